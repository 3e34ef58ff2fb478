package com.obmefen.momsays.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.PurchaseAdapter;
import com.obmefen.momsays.R;
import com.obmefen.momsays.billing.IabHelper;

import java.util.ArrayList;

/**
 * Lists the ad-free subscriptions from Google Play. Tapping one that is not purchased starts its
 * purchase; tapping a purchased one asks whether to cancel it, which goes through our server.
 */
public class InAppPurchaseActivity extends Activity {
    private static final String TAG = "InAppPurchaseActivity";
    static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Gets the outcome of a {@link SubscriptionCancelThread}: 0 = canceled, 1 = failed.
     */
    static Handler purchaseHandler;

    PlayCommDialogFragment waitDialog = null;
    CancelProgressDialogFragment cancelWaitDialog = null;
    boolean inventoryLoaded = false;
    PurchaseAdapter purchaseAdapter;
    RecyclerView purchaseRecycler;
    IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log(TAG, "onCreate");
        setContentView(R.layout.activity_in_app_purchase);

        purchaseHandler = new InAppUpdateHandler(Looper.getMainLooper(), this);

        purchaseRecycler = (RecyclerView) findViewById(R.id.in_app_purchase_recycler);
        purchaseRecycler.setLayoutManager(new LinearLayoutManager(this));
        purchaseAdapter = new PurchaseAdapter(this);
        purchaseRecycler.setAdapter(purchaseAdapter);

        waitDialog = new PlayCommDialogFragment();
        waitDialog.show(getFragmentManager(), "play_comm_dialog");
        iabHelper = new IabHelper(this, NetworkUtils.getCombinedResourceString(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // started here, once the wait dialog has been created, since a failed setup cancels it
        iabHelper.startSetup(new InAppSetupListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        DebugLog.log(TAG, "onDestroy");
        iabHelper.dispose();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    /**
     * Empties the list and asks Google Play for the ad-free subscriptions again.
     */
    void buildInventoryList() {
        DebugLog.log(TAG, "buildInventoryList");
        purchaseAdapter.clearItems();
        ArrayList<String> skus = new ArrayList<>();
        skus.add(getString(R.string.no_ad_monthly_sku));
        skus.add(getString(R.string.no_ad_yearly_sku));
        iabHelper.queryInventoryAsync(skus, new InAppInventoryListener(this, skus));
    }

    /**
     * A purchased item that is not canceled yet offers to cancel; an item not purchased starts
     * the purchase.
     */
    public void onLineItemClicked(int position) {
        DebugLog.log(TAG, "onLineItemClicked: " + position);
        PurchaseItem item = (PurchaseItem) purchaseAdapter.items.get(position);
        if (item.purchased) {
            if (item.purchaseState == null || item.purchaseState != 1) {
                ConfirmCancelDialogFragment confirmDialog = new ConfirmCancelDialogFragment();
                Bundle args = new Bundle();
                args.putString("sku_key", item.sku);
                confirmDialog.setArguments(args);
                confirmDialog.show(getFragmentManager(), "confirm_cancel_dialog");
            }
        } else {
            iabHelper.launchSubscriptionPurchaseFlow(this, item.sku, PURCHASE_REQUEST_CODE, new InAppPurchaseListener(this));
        }
    }

    /**
     * Asks our server to cancel the stored subscription (the thread reads its sku and token from
     * the preferences); the outcome arrives at {@link #purchaseHandler}.
     */
    void cancelSubscription(String sku) {
        DebugLog.log(TAG, "cancelSubscription: " + sku);
        cancelWaitDialog = new CancelProgressDialogFragment();
        cancelWaitDialog.show(getFragmentManager(), "cancel_progress_dialog");
        new SubscriptionCancelThread(this).start();
    }
}
