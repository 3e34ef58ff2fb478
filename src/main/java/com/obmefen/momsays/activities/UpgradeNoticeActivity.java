package com.obmefen.momsays.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;

/**
 * Shows the static "what's new" notice picked from the navigation drawer.
 */
public class UpgradeNoticeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("UpgradeNoticeActivity", "onCreate");
        setContentView(R.layout.activity_upgrade_notice);
    }
}
