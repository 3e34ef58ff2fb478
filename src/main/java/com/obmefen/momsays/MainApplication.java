/*
 * Holds state shared across the whole app: an analytics tracker, created on first request, and a
 * one-permit semaphore that callers can use to take turns.
 */
package com.obmefen.momsays;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.Semaphore;

public class MainApplication extends Application {
	public static final String TAG = MainApplication.class.getName();
	
	private Tracker tracker = null;
	
	public Semaphore semaphore = new Semaphore(1);
	
	/**
	 * Synchronized so that two threads asking at the same time still create only one tracker.
	 */
	public synchronized Tracker getTracker(){
		if (tracker==null){	
			tracker = GoogleAnalytics.getInstance(this)
					.newTracker(getString(R.string.ga_tracking_id));
		}
		return tracker;
	}
}
