package com.obmefen.momsays;

import com.obmefen.momsays.db.dao.UserDAO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable bundle of the tasks sent through the internet server, the sender's server id and,
 * for a blind pair request, the sender's user.
 */
public class RecordPayload implements Serializable {
    public ArrayList items;
    public Integer userId;
    public UserDAO userDao;

    /**
     * Fixed so serialized payloads stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 3870562918473016625L;

}
