package com.obmefen.momsays.billing;

/**
 * Told whether the billing service could be bound and supports subscriptions.
 */
public interface SetupFinishedListener {
    void onSetupFinished(IabResult result);
}
