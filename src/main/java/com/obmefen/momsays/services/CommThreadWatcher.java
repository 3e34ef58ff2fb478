package com.obmefen.momsays.services;

import com.obmefen.momsays.DebugLog;

public class CommThreadWatcher extends Thread {

	Thread watchedThread;
	boolean canceled;
	
	public CommThreadWatcher(Thread watchedThread) {
		super();
		DebugLog.log("CommThreadWatcher", "ctor");
		
        this.watchedThread = watchedThread;
        this.canceled = false;
    }

	@Override
	public void run() {
		DebugLog.log("CommThreadWatcher", "run");
		try {
			canceled = false;
			Thread.sleep(60000);
			DebugLog.log("CommThreadWatcher", "wake from sleep");
			
            //if it hasn't been canceled and the thread is still alive, interrupt it
            if (!canceled && watchedThread.isAlive()) {
                DebugLog.log("CommThreadWatcher", "thread is still alive");
                watchedThread.interrupt();
            } else {
            	DebugLog.log("CommThreadWatcher", "canceled or thread is dead");
            }
		} catch (InterruptedException ex) {
			DebugLog.log("CommThreadWatcher", "caught InterruptedException, mCanceled: " + canceled);
			
			//catch the interruption; this probably means the thread was canceled
			if (!canceled) {
				ex.printStackTrace();				
			}
		} 
		DebugLog.log("CommThreadWatcher", "thread ends");
	}
	
    //marks the watcher as canceled and interrupts its sleep
    public static void cancel(CommThreadWatcher watcher) {
    	DebugLog.log("CommThreadWatcher", "cancel");
        watcher.canceled = true;
        watcher.interrupt();
    }

}
