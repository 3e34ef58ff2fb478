package com.obmefen.momsays.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NotifyTools;
import com.obmefen.momsays.R;

/**
 * Lists the known Wifi APs. A ticked AP is allowed for local syncing, an unticked one is not.
 * Opened from the "Found a new Wifi AP" notification.
 */
public class WifiAPListActivity extends Activity {
    private static final String TAG = "WifiAPListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log(TAG, "onCreate");
        setContentView(R.layout.activity_wifi_ap_list);

        // The list is open now, so the notification's prompt is no longer needed.
        NotifyTools.cancelWifiApPrompt(this);

        RecyclerView apRecycler = (RecyclerView) findViewById(R.id.wifi_ap_list_recycler);
        apRecycler.setLayoutManager(new LinearLayoutManager(this));
        apRecycler.setAdapter(new WifiAPListAdapter(this, this));
    }

    /**
     * Hands the user's choice for the AP to the service behind the notification's Allow/Deny
     * buttons.
     */
    public void setApAccepted(boolean accepted, String ssid) {
        DebugLog.log(TAG, "setApAccepted: " + accepted + ", ssid: " + ssid);
        startService(new Intent(this, NotifyTools.NotifyToolsActionService.class)
                .setAction(accepted ? NotifyTools.NotifyToolsActionService.ACTION_ALLOW
                        : NotifyTools.NotifyToolsActionService.ACTION_DENY)
                .putExtra(NotifyTools.NotifyToolsActionService.EXTRA_SSID_KEY, ssid));
    }
}
