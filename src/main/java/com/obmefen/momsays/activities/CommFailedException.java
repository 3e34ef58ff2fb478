/*
 * Checked exception signalling that a contact exchange with a peer failed.
 */
package com.obmefen.momsays.activities;

public class CommFailedException extends Exception {

    public CommFailedException(final String message) {
        super(message);
    }

}
