package com.obmefen.momsays.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixsavo.ipc.IRemoteService;
import com.obmefen.momsays.DebugLog;

/**
 * Finishes the helper's setup once the billing service is bound: setup succeeds if the service
 * supports subscriptions.
 */
class BillingServiceConnection implements ServiceConnection {
    final IabHelper helper;
    final SetupFinishedListener listener;

    BillingServiceConnection(IabHelper helper, SetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        DebugLog.log("IabHelper", "billing service connected");
        IabResult result;
        // IRemoteService has no proxy, so only a binder that implements it can be used
        if (binder instanceof IRemoteService) {
            helper.service = (IRemoteService) binder;
            try {
                result = new IabResult(helper.service.queryStatus(3, helper.context.getPackageName(), "subs"), "subscriptions support checked");
            } catch (RemoteException e) {
                result = new IabResult(6, "billing service failed: " + e);
            }
        } else {
            result = new IabResult(3, "billing service not usable");
        }
        DebugLog.log("IabHelper", result.message);
        listener.onSetupFinished(result);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        DebugLog.log("IabHelper", "billing service disconnected");
    }
}
