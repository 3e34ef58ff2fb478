/*
 * Drives contact discovery from messages on its looper: message 1 starts a background search
 * thread, message 2 stops it and its worker pool, and message 4 sends a pairing request to a
 * user's cached device. The search thread calls findNewContacts to get devices not yet contacted
 * and hands each to the shared pool as a ContactCommunicationTask. The handler owns the pool, the
 * task queue and the list of services already contacted, which the search thread reads and
 * extends.
 */
package com.obmefen.momsays.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.MdnsCacheTable;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;
import com.obmefen.momsays.db.dao.UserDAO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ContactSearchDispatchHandler extends Handler {
    /**
     * Services already handed to a task, matched by service name; it is not cleared when a search
     * restarts, so services contacted earlier are skipped.
     */
    ArrayList discoveredCaches;
    final WeakReference activityRef;
    ThreadPoolExecutor executor;
    LinkedBlockingDeque taskQueue;
    /**
     * Time of the last device query; while null, the next query is made with null as its lower
     * bound.
     */
    Long lastCheckTime = null;
    Thread dispatchThread;
    Handler uiHandler;

    public ContactSearchDispatchHandler(final Looper looper, final Handler handler, final ContactListActivity activity) {
        super(looper);
        uiHandler = handler;
        discoveredCaches = new ArrayList();
        taskQueue = new LinkedBlockingDeque();
        // With an unbounded queue, ThreadPoolExecutor stays at its core size, so exchanges run one
        // at a time on a single worker.
        executor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS, taskQueue);
        dispatchThread = null;
        activityRef = new WeakReference(activity);

    }

    @Override
    public void handleMessage(final Message msg)
    {
        DebugLog.log("ContactSearchDispatchHandler", "handleMessage");

        // Message 2 shuts the pool down, so any later message builds a new one on the same queue;
        // shutdownNow drains that queue, so it starts empty.
        if (executor.isShutdown()) {
            DebugLog.log("ContactSearchDispatchHandler", "restarting thread pool");
            executor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS, taskQueue);
        }

        if (msg.what == 1) {
            DebugLog.log("ContactSearchDispatchHandler", "MSG_START_SEARCH");
            // Resetting the time makes the next scan query with no lower bound, while
            // discoveredCaches still filters out services already contacted.
            lastCheckTime = null;
            // A live thread is kept, so repeated start messages do not create parallel searches.
            if (null == dispatchThread || !dispatchThread.isAlive()) {
                DebugLog.log("ContactSearchDispatchHandler", "creating/starting new dispatch thread");
                dispatchThread = new ContactSearchThread(this);
                dispatchThread.start();
            }
       } else if (msg.what == 2) {
            DebugLog.log("ContactSearchDispatchHandler", "MSG_STOP_SEARCH");
            if (null != dispatchThread) {
                DebugLog.log("ContactSearchDispatchHandler", "shutting down");
                // shutdownNow interrupts running exchanges and drops queued ones; the search
                // thread stops on its interrupt or when its next submit is rejected.
                executor.shutdownNow();
                dispatchThread.interrupt();
                // a start that comes before the old thread has ended makes a new one
                dispatchThread = null;
            }
        } else if (msg.what == 4) {
            DebugLog.log("ContactSearchDispatchHandler", "MSG_PAIR_REQUEST");
            // The pairing target is looked up from the user in the device cache; a missing
            // activity or cache entry is only logged.
            if (msg.obj instanceof UserDAO) {
                ContactListActivity activity = (ContactListActivity)activityRef.get();
                if (null != activity) {
                    MDNSCacheDAO mdnscacheDAOPairRequest = MdnsCacheTable.findByUserPhone((UserDAO)msg.obj, activity);
                    if (null != mdnscacheDAOPairRequest) {
                        executor.execute(new ContactCommunicationTask(mdnscacheDAOPairRequest, true, this.activityRef));
                    } else {
                        DebugLog.log("ContactSearchDispatchHandler", "mdnsCacheDAOPairRequest is null");
                    }
                } else {
                    DebugLog.log("ContactSearchDispatchHandler", "contactListActivity is null");
                }
            } else {
                // Any other object type for message 4 is treated as a programming error.
                throw new IllegalStateException("bad msg obj");
            }
        } else {
            super.handleMessage(msg);
        }
    }

    /**
     * Runs on the search thread. It queries devices seen since the previous call, moves
     * lastCheckTime to now, and keeps those whose service name is not in discoveredCaches, without
     * adding them there itself. With no activity it returns an empty list and leaves the time
     * unchanged.
     */
    final ArrayList findNewContacts() {
        DebugLog.log("ContactSearchDispatchHandler", "checkForNewContacts");
        ArrayList newCaches = new ArrayList();

        ContactListActivity activity = (ContactListActivity)activityRef.get();
        if (null != activity) {
            ArrayList mdnsCaches = MdnsCacheTable.getMsaysDevicesSince(activity, lastCheckTime);
            lastCheckTime = System.currentTimeMillis();
            for (MDNSCacheDAO cache : (ArrayList<MDNSCacheDAO>) mdnsCaches) {
                DebugLog.log("ContactSearchDispatchHandler", "looking at mdnscache: " + cache.mServiceName);
                boolean found = false;
                for (MDNSCacheDAO discoveredCache : (ArrayList<MDNSCacheDAO>) discoveredCaches) {
                    DebugLog.log("ContactSearchDispatchHandler", "comparing to: " + discoveredCache.mServiceName);

                    if (discoveredCache.mServiceName.equals(cache.mServiceName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    newCaches.add(cache);
                }
            }
        } else {
            DebugLog.log("ContactSearchDispatchHandler", "activity is null");
        }
        DebugLog.log("ContactSearchDispatchHandler", "found " + newCaches.size() + " new contacts");

        return newCaches;
    }

}
