package com.obmefen.momsays.activities;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;

import java.util.ArrayList;

class ContactSearchThread extends Thread {
    final ContactSearchDispatchHandler dispatcher;

    ContactSearchThread(final ContactSearchDispatchHandler dispatcher1) {
        dispatcher = dispatcher1;
    }

    @Override
    public void run() {
        boolean interrupted = false;

        while (!Thread.interrupted() && !interrupted) {
            ArrayList caches = dispatcher.findNewContacts();
            for (MDNSCacheDAO mdnsCache : (ArrayList<MDNSCacheDAO>) caches) {
                DebugLog.log("ContactSearchDispatchHandler", "found mdnscachedao");
                dispatcher.executor.execute(new ContactCommunicationTask(mdnsCache, false, dispatcher.activityRef));
                dispatcher.discoveredCaches.add(mdnsCache);
            }
            try {
                Thread.sleep(10000L);
           } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        DebugLog.log("ContactSearchDispatchHandler", "thread ends");
    }

}
