/*
 * Serializable bundle of an id, a raw item list and a UserDAO, each null until set.
 */
package com.obmefen.momsays;

import com.obmefen.momsays.db.dao.UserDAO;

import java.io.Serializable;
import java.util.ArrayList;

public class UserRecord implements Serializable {

    public Integer id = null;
    public ArrayList items = null;
    public UserDAO userDao = null;
}
