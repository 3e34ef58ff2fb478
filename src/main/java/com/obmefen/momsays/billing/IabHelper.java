package com.obmefen.momsays.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.ixsavo.ipc.IRemoteService;
import com.obmefen.momsays.DebugLog;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play billing service (version 3 of its API) for the subscriptions of this app.
 * The service is bound by its action and package and used through {@link IRemoteService}.
 * A purchase only counts when its data verifies against the app's public key; with no key,
 * nothing verifies.
 */
public class IabHelper {
    final Context context;
    final String base64Key;
    IRemoteService service = null;
    BillingServiceConnection connection = null;
    boolean bound = false;
    OnIabPurchaseFinishedListener purchaseListener = null;
    int requestCode;

    public IabHelper(Context context, String base64Key) {
        this.context = context;
        this.base64Key = base64Key;
    }

    /**
     * Binds the billing service; the listener hears the outcome, at once if binding fails.
     */
    public void startSetup(SetupFinishedListener listener) {
        DebugLog.log("IabHelper", "startSetup");
        connection = new BillingServiceConnection(this, listener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onSetupFinished(new IabResult(3, "billing service unavailable on device"));
        }
    }

    /**
     * Asks the service for the store listings of the given subscription SKUs off the main thread;
     * the listener is called on the main thread.
     */
    public void queryInventoryAsync(ArrayList<String> skus, QueryInventoryFinishedListener listener) {
        new InventoryQueryThread(service, context.getPackageName(), skus, listener).start();
    }

    /**
     * Starts the Play buy screen for a subscription; its result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult result;
        try {
            Bundle buyIntentBundle = service.getDetails(3, context.getPackageName(), sku, "subs", "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                this.requestCode = requestCode;
                purchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "no buy intent for " + sku);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            result = new IabResult(6, "purchase flow failed: " + e);
        }
        DebugLog.log("IabHelper", result.message);
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Hands the buy screen's result to the purchase listener.
     * @return false if the request code is not that of the pending purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        IabResult result = new IabResult(1, "purchase canceled");
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (response != 0) {
                result = new IabResult(response, "purchase failed");
            } else if (!verifyPurchase(base64Key, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(6, "purchase signature not verified");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(0, "purchase verified");
                } catch (JSONException e) {
                    result = new IabResult(6, "bad purchase data");
                }
            }
        }
        DebugLog.log("IabHelper", result.message);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void dispose() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * True only if the signature is a SHA1withRSA signature of the purchase data by the key.
     */
    static boolean verifyPurchase(String base64Key, String purchaseData, String signature) {
        if (TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
