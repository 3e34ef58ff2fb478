package com.obmefen.momsays.billing;

/**
 * Gets the result of an inventory query, on the main thread.
 */
public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inv);
}
