package com.obmefen.momsays.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NotifyTools;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.WifiApTable;
import com.obmefen.momsays.db.dao.WifiApDao;
import com.obmefen.momsays.services.MDNSCacheService;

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
     * Stores the user's choice for the AP the same way the notification's Allow/Deny buttons do:
     * accepting also makes this AP the active one and starts the mDNS cache service.
     */
    public void setApAccepted(boolean accepted, String ssid) {
        DebugLog.log(TAG, "setApAccepted: " + accepted + ", ssid: " + ssid);
        WifiApDao wifiApDao = WifiApTable.getWifiApBySsid(ssid, this);
        ContentValues v = new ContentValues();

        if (accepted) {
            v.put("accept_yn", "Y");
            UtilityTable.setActiveAp(ssid, this);

            Intent mdnsCacheIntent = new Intent(this, MDNSCacheService.class);
            startService(mdnsCacheIntent);
        } else {
            v.put("accept_yn", "N");
        }

        if (wifiApDao != null) {
            wifiApDao.update(this, v);
        }
    }
}
