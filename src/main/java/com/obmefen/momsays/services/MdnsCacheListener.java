/*
 * Reacts to JmDNS events for the HTTP service type that MdnsRunnable registers it for. It keeps a
 * cache of peer services whose names contain "msaysd" or "msayss". When such a service is added, a
 * resolve is requested for it unless its name contains the last five characters of this phone's
 * id. The resolved event then writes the service's name, first IPv4 address, port and resolve time
 * through the cache DAO. A removed event deletes every cached device or service entry with the
 * same name.
 */
package com.obmefen.momsays.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.DatabaseHelper;
import com.obmefen.momsays.db.MdnsCacheTable;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;

import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

class MdnsCacheListener implements ServiceListener {
    Context context;
    JmDNS jmdns;

    public MdnsCacheListener(Context context, JmDNS jmdns) {
        this.context = context;
        this.jmdns = jmdns;
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        String serviceName = event.getName();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String localId = UtilityTable.getPhoneId(db);
        // Example: an id ending in "a1b2c" gives last5 "a1b2c", and any service name containing it
        // is treated as this phone's own announcement and skipped.
        String last5 = localId.substring(localId.length() - 5);

        DebugLog.log(MDNSCacheService.TAG, "serviceAdded: " + serviceName);

        if (serviceName.contains("msaysd") || serviceName.contains("msayss")) {
            if (!serviceName.contains(last5)) {
                DebugLog.log(MDNSCacheService.TAG, "call requestServiceInfo: " + event.getName());
                // With the persistent flag true, JmDNS calls serviceResolved again whenever new
                // information for the service arrives.
                jmdns.requestServiceInfo(event.getType(), event.getName(), true);
            }
            else {
                DebugLog.log(MDNSCacheService.TAG, "don't call requestServiceInfo on myself");
            }
        }
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        // remove devices in cache
        ArrayList<MDNSCacheDAO> cachedDevices = MdnsCacheTable.getMsaysDevicesSince(context, null);
        // Both queries are called with null, and their results are merged so one loop checks
        // devices and services together.
        cachedDevices.addAll(MdnsCacheTable.getMsaysServicesSince(context, null));
        for (MDNSCacheDAO cache : cachedDevices) {
            // The match is by exact name, and every entry with that name is deleted, not just the
            // first.
            if (cache.mServiceName.equals(event.getName())) {
                DebugLog.log(MDNSCacheService.TAG, "serviceRemoved: " + event.getName());
                cache.delete(context);
            }
        }
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        String serviceName = event.getName();
        DebugLog.log(MDNSCacheService.TAG, "serviceResolved: " + serviceName);

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String localId = UtilityTable.getPhoneId(db);
        String last5 = localId.substring(localId.length() - 5);

        // The own-id filter is applied here too, so a resolve of this phone's own service never
        // reaches the cache.
        if (serviceName.contains("msaysd") || serviceName.contains("msayss")) {
            DebugLog.log(MDNSCacheService.TAG, "relevant service, last 5: " + last5);
            if (!serviceName.contains(last5)) {
                updateCache(event);
            }
        }
    }

    private void updateCache(ServiceEvent event) {
        DebugLog.log(MDNSCacheService.TAG, "updateCache");

        String serviceName = event.getName();
        // Only the first IPv4 address is stored, even when the service reports several.
        String ip = event.getInfo().getInet4Addresses()[0].getHostAddress();
        int port = event.getInfo().getPort();
        long lastResolved = System.currentTimeMillis();

        DebugLog.log(MDNSCacheService.TAG, "update cache for service: " + serviceName);

        MDNSCacheDAO cache = new MDNSCacheDAO();
        cache.mServiceName = serviceName;
        cache.mIPAddress = ip;
        cache.mPort = port;
        cache.mLastResolvedTime = lastResolved;
        // Each resolve writes the current time, so mLastResolvedTime reflects the latest resolve
        // seen.
        cache.insertOrUpdate(context);

    }

}
