/*
 * Background loop that polls for newly cached devices every 10 seconds, queues one non-pairing
 * exchange for each on the dispatcher's pool, and records each queued service so it is not
 * contacted twice.
 */
package com.obmefen.momsays.activities;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

class ContactSearchThread extends Thread {
    final ContactSearchDispatchHandler dispatcher;

    ContactSearchThread(final ContactSearchDispatchHandler dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        boolean interrupted = false;

        // Thread.interrupted clears the flag, so the local flag carries an interrupt caught during
        // sleep to the next check.
        while (!Thread.interrupted() && !interrupted) {
            ArrayList caches = dispatcher.findNewContacts();
            for (MDNSCacheDAO mdnsCache : (ArrayList<MDNSCacheDAO>) caches) {
                DebugLog.log("ContactSearchDispatchHandler", "found mdnscachedao");
                try {
                    dispatcher.executor.execute(new ContactCommunicationTask(mdnsCache, false, dispatcher.activityRef));
                } catch (RejectedExecutionException e) {
                    // the search was stopped and its pool shut down
                    interrupted = true;
                    break;
                }
                // A service is recorded only after its task was accepted by the pool.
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
