/*
 * Handles messages sent to the cache service's messenger: code 1 is logged as a hello, and every
 * other code goes to the default handler.
 */
package com.obmefen.momsays.services;

import android.os.Handler;
import android.os.Message;

import com.obmefen.momsays.DebugLog;

class HelloHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 1:
                DebugLog.log(MDNSCacheService.TAG, "service say hello");
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
