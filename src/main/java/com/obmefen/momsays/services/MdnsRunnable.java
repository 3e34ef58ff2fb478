/*
 * Body of the cache service's background thread. It checks that the sync preference allows Wi-Fi
 * and that Wi-Fi is up. It then takes a multicast lock, creates JmDNS on the device's IPv4
 * address, and registers MdnsCacheListener for HTTP services. After that it sleeps in one-second
 * steps until it is interrupted, which is how the service stops it. Finally it releases the lock,
 * removes the listener and closes JmDNS. If a check fails or setup throws, the wait is skipped and
 * the thread goes straight to cleanup and ends.
 */
package com.obmefen.momsays.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.MainApplication;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

class MdnsRunnable implements Runnable {
    Context context;
    MDNSCacheService service;

    public MdnsRunnable(MDNSCacheService service) {
        this.context = service;
        this.service = service;
    }

    public void run() {
        boolean finish = false;

        DebugLog.log(MDNSCacheService.TAG, "begin mjmdns thread");

        // Either check failing sets finish, which skips both the setup block and the wait loop.
        if (!shouldStart() || !NetworkUtils.isWifiUp(context, (MainApplication) service.getApplication())) {
            finish = true;
            DebugLog.log(MDNSCacheService.TAG, "wifi not up, or should start returns false");
        }

        MdnsCacheListener listener = null;
        JmDNS jmdns = null;
        WifiManager.MulticastLock lock = null;
        if (!finish) {
            try {

                WifiManager wifiMgr = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
                // The lock lets the Wi-Fi interface deliver multicast packets, which mDNS
                // discovery depends on.
                lock = wifiMgr.createMulticastLock(MDNSCacheService.TAG);
                DebugLog.log(MDNSCacheService.TAG, "acquire mcast lock");
                lock.acquire();

                jmdns = JmDNS.create(InetAddress.getByName(NetworkUtils.getIpv4Address()));
                listener = new MdnsCacheListener(context, jmdns);
                DebugLog.log(MDNSCacheService.TAG, "call addServiceListener");
                jmdns.addServiceListener("_http._tcp.local.", listener);
            } catch (IOException ex) {
                ex.printStackTrace();
                finish = true;
            }
        }

        DebugLog.log(MDNSCacheService.TAG, "sleeping");
        // Once setup has succeeded, an interrupt is the only way out of this loop.
        while(!finish) {
            try {
                Thread.sleep(1000);
            }
            catch(InterruptedException ex) {
                DebugLog.log(MDNSCacheService.TAG, "Thread interrupted");
                finish = true;
            }
        }

        // isHeld is checked first because releasing an unheld reference-counted lock throws.
        if(lock != null && lock.isHeld()) {
            DebugLog.log(MDNSCacheService.TAG, "release mcast lock");
            lock.release();
        }

        if(jmdns != null) {
            DebugLog.log(MDNSCacheService.TAG, "call removeServiceListener");
            // jmdns is non-null only when its creation succeeded, and listener is assigned right
            // after it in the same try, so the same listener is removed.
            jmdns.removeServiceListener("_http._tcp.local.", listener);

            try {
                DebugLog.log(MDNSCacheService.TAG, "before jmDNS.close");
                jmdns.close();
                DebugLog.log(MDNSCacheService.TAG, "after jmDNS.close");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        DebugLog.log(MDNSCacheService.TAG, "mjmdns thread ends");
    }

    /**
     * Reads the sync switch preference, with a missing value treated as "wifi". It returns true
     * only for "wifi" or "both"; any other stored value returns false.
     */
    private boolean shouldStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String syncSwitchString = prefs.getString(context.getString(R.string.sync_switch_id), null);
        if(syncSwitchString == null) {
            syncSwitchString = "wifi";
        }

        boolean retval = syncSwitchString.equals("wifi") ||
                syncSwitchString.equals("both");

        DebugLog.log(MDNSCacheService.TAG, "shouldStart, sync switch: " + syncSwitchString + ", returns: " + retval);
        return retval;
    }

}
