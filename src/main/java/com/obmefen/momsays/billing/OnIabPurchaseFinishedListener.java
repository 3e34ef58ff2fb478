package com.obmefen.momsays.billing;

/**
 * Gets the result of a purchase flow; the purchase is null unless the result is a success.
 */
public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
}
