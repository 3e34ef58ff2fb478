/*
 * Carries a finished query's result and inventory from the worker thread to the main looper, where
 * run calls the listener once with both.
 */
package com.obmefen.momsays.billing;

/**
 * Delivers an inventory query result on the main thread.
 */
class InventoryResultRunnable implements Runnable {
    final QueryInventoryFinishedListener listener;
    final IabResult result;
    final Inventory inventory;

    InventoryResultRunnable(QueryInventoryFinishedListener listener, IabResult result, Inventory inventory) {
        this.listener = listener;
        this.result = result;
        this.inventory = inventory;
    }

    @Override
    public void run() {
        listener.onQueryInventoryFinished(result, inventory);
    }
}
