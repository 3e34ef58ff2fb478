package com.obmefen.momsays.billing;

/**
 * Outcome of a billing call: the Play response code (0 = OK, 1 = user canceled,
 * 3 = billing unavailable, 6 = error) and a message for the log.
 */
public class IabResult {
    final int response;
    final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
