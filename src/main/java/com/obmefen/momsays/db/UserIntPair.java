/*
 * A serializable record that pairs a user name with two integer counts. Equality and hashing use
 * only userName, so two entries with the same name are equal whatever their counts.
 */
package com.obmefen.momsays.db;

import java.io.Serializable;

public class UserIntPair implements Serializable {
    public String userName = null;
    public Integer firstCount = 0;
    public Integer secondCount = 0;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof UserIntPair)) {
            return false;
        }

        UserIntPair lComp = (UserIntPair) o;

        return userName.equals(lComp.userName);
    }

    @Override
    public int hashCode() {
        return userName.hashCode();
    }
}
