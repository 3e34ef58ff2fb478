/*
 * Checked exception whose message appends " failure" to the given text, so "sync" becomes "sync
 * failure".
 */
package com.obmefen.momsays.services;

class FailureException extends Exception {
    public FailureException(String string) {
        super(string + " failure");
    }
}
