/*
 * Posts and cancels the app's notifications and handles the buttons on the Wi-Fi prompt.
 * markChangesAvailable and markCompletionsAvailable only set static flags; notifyPending later
 * reads and clears them, posting one notification for each flag that was set. checkTasksDue asks
 * TaskManager for a count and posts the due notification. showWifiApPrompt posts a prompt whose
 * Allow and Deny buttons start NotifyToolsActionService, which stores the choice and cancels the
 * prompt.
 */
package com.obmefen.momsays;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.obmefen.momsays.activities.TaskListActivity;
import com.obmefen.momsays.activities.WifiAPListActivity;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.WifiApTable;
import com.obmefen.momsays.db.dao.WifiApDao;
import com.obmefen.momsays.services.MDNSCacheService;
import com.obmefen.momsays.services.NetworkServersService;
import com.obmefen.momsays.services.SyncService;

public class NotifyTools {

	public static final String TAG = NotifyTools.class.getName();

	/**
	 * These flags live only in process memory, so a flag that is set but not yet handled is lost
	 * when the process restarts.
	 */
	private static boolean changesAvailable = false;
	private static boolean completionsAvailable = false;
	
	/**
	 * Despite its name, this method blocks the caller for up to one second while the task runs. If
	 * the task is still running after that, it is interrupted, which only asks it to stop.
	 */
	public static void cancelItemsCompletedAsync(final Context context){
		Thread t = new Thread(new CancelItemsCompletedTask(context), "msays.cancel_changes_available");
		t.start();
		try {
			t.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// not a big deal
		}
		if(t.isAlive()){
			t.interrupt();
		}
	}
	
	/**
	 * Same bounded run-and-interrupt pattern as cancelItemsCompletedAsync. All three threads share one name.
	 */
	public static void cancelChangesAvailableAsync(final Context context){
		Thread t = new Thread(new CancelChangesAvailableTask(context), "msays.cancel_changes_available");
		t.start();
		try {
			t.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// not a big deal
		}
		if(t.isAlive()){
			t.interrupt();
		}
	}
	
	/**
	 * Works like the other cancel methods: it waits up to 1000 ms and then interrupts the task.
	 */
	public static void cancelTaskDueAsync(final Context context){
		Thread t = new Thread(new CancelTaskDueTask(context), "msays.cancel_changes_available");
		t.start();
		try {
			t.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// not a big deal
		}
		if(t.isAlive()){
			t.interrupt();
		}
	}
	
	public static void dismissChangesAvailable(Context context){
	}
	
	public static void dismissItemsCompleted(Context context){
	}
	
	public static void markChangesAvailable(){
		DebugLog.log(TAG, "setChangesAvailable");
		changesAvailable = true;
	}
	
	public static void markCompletionsAvailable(){
		DebugLog.log(TAG, "setCompletionsAvailable");
		completionsAvailable = true;
	}

	
	/**
	 * Each entry is in milliseconds and the entries alternate between off and on, starting with
	 * off. This pattern lasts 410 ms in all.
	 */
	private static long[] vibrate = { 
			0, // Start without a delay 
			300, // Vibrate for 300 milli seconds
			10, // Sleep for 10 milli seconds
			100 }; // Vibrate again for 100 milli seconds
	
	/**
	 * Holds the same four entries in the reverse on-order, a short pulse and then a long one, so
	 * that a due task feels different.
	 */
	private static long[] dueVibrate = { 
			0, // Start without a delay 
			100, // Vibrate for 100 milli seconds
			10, // Sleep for 10 milli seconds
			300 }; // Vibrate again for 300 milli seconds
	
	private static void showItemsCompletedNotification(Context context){
		DebugLog.log(TAG, "notifyItemsCompleted");
		// Each kind of notification has its own ID: 4 for completions, 0 for changes, 1 for due
		// tasks and 6 for the Wi-Fi prompt. Posting again with the same ID replaces the earlier
		// notification instead of adding another.
		final int NOTIFICATION_ID = 4;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		
		Notification.Builder builder = new Notification.Builder(context);
		
		Intent launchIntent = new Intent(context, TaskListActivity.class);
		launchIntent.putExtra("extra_list_type", "list_type_history");
		
		// Because FLAG_UPDATE_CURRENT is set, an existing PendingIntent with the same request code
		// and intent gets its extras replaced rather than being created again.
		PendingIntent launchPIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentTitle(context.getString(R.string.notify_items_completed_title))
			.setSmallIcon(R.drawable.ic_launcher);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_launcher)); 
		builder.setContentText(context.getString(R.string.notify_items_completed_text));
		
		builder.setContentIntent(launchPIntent);
		
		builder.setVibrate(vibrate);
		
		builder.setLights(0xFF126E1B, 1000, 1000); // first one is the greenish color
		
		builder.setAutoCancel(true);
		
		Notification note = builder.build();
		
		// These fields are assigned after build(), so they overwrite whatever light values the
		// builder put on the notification.
		note.ledARGB = 0xFF126E1B; // first one is the default greenish color
		note.ledOffMS = 1000;
		note.ledOnMS = 1000;
		
		// This assignment replaces any defaults that the builder set.
		note.defaults = Notification.DEFAULT_ALL;
		
		notificationManager.notify(NOTIFICATION_ID, note);
	}
	
	private static void showChangesAvailableNotification(Context context){
		DebugLog.log(TAG, "notifyChangesAvailable");
		final int NOTIFICATION_ID = 0;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		
		Notification.Builder builder = new Notification.Builder(context);
		
		// Unlike the completions notification, this intent carries no list type extra.
		PendingIntent launchPIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, 
				new Intent(context, TaskListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentTitle(context.getString(R.string.notification_changes_available_title))
				.setSmallIcon(R.drawable.ic_launcher);
		
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_launcher)); 
		
		builder.setContentText(context.getString(R.string.notification_changes_available_text));
		
		builder.setContentIntent(launchPIntent);
		
		builder.setVibrate(vibrate);
		
		builder.setLights(0xFF126E1B, 1000, 1000); // first one is the greenish color
		
		builder.setAutoCancel(true);
		
		Notification note = builder.build();
		
		note.ledARGB = 0xFF126E1B; // first one is the default greenish color
		note.ledOffMS = 1000;
		note.ledOnMS = 1000;
		
		note.defaults = Notification.DEFAULT_ALL;
		
		notificationManager.notify(NOTIFICATION_ID, note);
	}
	
	/**
	 * Public so that code outside this class can post it directly; checkTasksDue also calls it.
	 */
	public static void showTaskDueNotification(Context context, int count){
		final int NOTIFICATION_ID = 1;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		
		Notification.Builder builder = new Notification.Builder(context);
		
		PendingIntent launchPIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, new Intent(context, TaskListActivity.class), 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentTitle(context.getString(R.string.notification_task_due_title))
				.setSmallIcon(R.drawable.ic_launcher);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_launcher)); 
		builder.setContentText(context.getString(R.string.notification_changes_available_text));
		
		builder.setContentIntent(launchPIntent);
		
		builder.setVibrate(dueVibrate);
		
		builder.setLights(0xFF126E1B, 1000, 1000); // first one is the default greenish color
		
		builder.setAutoCancel(true);
		
		// The count appears as a number on the notification; with 3 due tasks, for example, it
		// shows 3.
		builder.setNumber(count);
		
		Notification note = builder.build();
		
		note.ledARGB = 0xFF126E1B; // first one is the default greenish color
		note.ledOffMS = 1000;
		note.ledOnMS = 1000;
		
		note.defaults = Notification.DEFAULT_ALL;
		
		notificationManager.notify(NOTIFICATION_ID, note);

	}


	/**
	 * Each flag is cleared before its notification is posted. If markChangesAvailable is called
	 * twice and then notifyPending runs twice, one notification is posted and the second call does
	 * nothing. When both flags are set, both notifications are posted, each with its own ID.
	 */
	public static void notifyPending(Context context) {
		DebugLog.log(TAG, "notify");
		if(changesAvailable){
			changesAvailable = false;
			showChangesAvailableNotification(context);
		}

		if(completionsAvailable){
			completionsAvailable = false;
			showItemsCompletedNotification(context);
		}
	}

	public static void checkTasksDue(Context context) {
		// A count of zero or less posts nothing and leaves any due notification already showing.
		int count = TaskManager.getNotifyCount(context);

		if(count > 0){
			showTaskDueNotification(context, count);
		}
	}

	public static void showWifiApPrompt(String ssid, Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
				
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("Found a new Wifi AP")
			.setContentText("Allow syncing on " + ssid + "?");
		
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_launcher));
		
		builder.setAutoCancel(true);
		
		// The request code is the prompt's own notification ID, so it cannot collide with the
		// other launch intents, which use 0, 1 and 4.
		PendingIntent pIntent = PendingIntent.getActivity(context, NotifyTools.NOTIFICATION_ID_WIFIAP, new Intent(context,
				WifiAPListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentIntent(pIntent);
		
		// ------- Allow/Deny buttons 
		int allowReqCode = 0;
		Intent allowIntent = new Intent(context, NotifyToolsActionService.class);
		allowIntent.setAction(NotifyToolsActionService.ACTION_ALLOW);
		allowIntent.putExtra(NotifyToolsActionService.EXTRA_SSID_KEY, ssid);
		PendingIntent allowPendingIntent = PendingIntent.getService(context, allowReqCode,
				allowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.ic_action_accept, context.getString(R.string.allow), 
				allowPendingIntent);
			
		int denyReqCode = 0;
		Intent denyIntent = new Intent(context, NotifyToolsActionService.class);
			denyIntent.setAction(NotifyToolsActionService.ACTION_DENY);
		denyIntent.putExtra(NotifyToolsActionService.EXTRA_SSID_KEY, ssid);
		PendingIntent denyPendingIntent = PendingIntent.getService(context, denyReqCode,
				denyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.ic_action_remove, context.getString(R.string.deny), 
				denyPendingIntent);
		// end Allow/Deny buttons
			
		builder.setPriority(Notification.PRIORITY_MAX);
		builder.setDefaults(Notification.DEFAULT_ALL);
		// Uses the fixed ID 6, so a new prompt replaces the last one and cancelWifiApPrompt can
		// remove it.
		notificationManager.notify(NotifyTools.NOTIFICATION_ID_WIFIAP, builder.build());
				
	}

	public static void cancelWifiApPrompt(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		notificationManager.cancel(NotifyTools.NOTIFICATION_ID_WIFIAP);
	}	

	/**
	 * This ID serves as the notification ID and as the request code of the launch intent.
	 */
	public static final int NOTIFICATION_ID_WIFIAP = 6;

	/**
	 * As an IntentService, it handles each button intent on a worker thread, one at a time.
	 */
	public static class NotifyToolsActionService extends IntentService {
		private static final String TAG = "WifiAPActionService";
		public static final String ACTION_ALLOW = "allow";
		public static final String ACTION_DENY = "deny";
		public static final String EXTRA_SSID_KEY = "extra_ssid_key";
		
		/**
		 * Handled below by stopping NetworkServersService and SyncService.
		 */
		public static final String ACTION_STOP_SYNC = "action_stop_sync";
		
		
		public NotifyToolsActionService(){
			super("WifiAPActionService");
			
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			DebugLog.log(TAG, "onHandleIntent");
			String action = intent.getAction();
			DebugLog.log(TAG, "action: " + action);
			// The intent must carry an action, because getAction() returning null would throw
			// here.
			if(action.equals(ACTION_ALLOW) || action.equals(ACTION_DENY)){
				String ssid = intent.getStringExtra(EXTRA_SSID_KEY);
				// An AP that is not yet stored is inserted first and then read back.
				WifiApDao wifiApDao = WifiApTable.getWifiApBySsid(ssid, this);
				if(wifiApDao == null){
					WifiApTable.insertIfNeeded(ssid, this);
					wifiApDao = WifiApTable.getWifiApBySsid(ssid, this);
				}
				// Only the accept_yn column is written, with "Y" for allow and "N" for deny.
				ContentValues v = new ContentValues();
				
				if(action.equals(ACTION_ALLOW)){
					v.put("accept_yn", "Y");
					// Allowing also marks this SSID as the active AP and starts MDNSCacheService;
					// denying does neither.
					UtilityTable.setActiveAp(ssid, this);
					DebugLog.log(TAG, "action allow");
					
					Intent mdnsCacheIntent = new Intent(this, MDNSCacheService.class);
					startService(mdnsCacheIntent);
					
				} else if (action.equals(ACTION_DENY)){
					v.put("accept_yn", "N");
					DebugLog.log(TAG, "action deny");
				}
				
				// now db
				if(wifiApDao != null){
					wifiApDao.update(this, v);	
				}
				NotifyTools.cancelWifiApPrompt(this);
			} else if (action.equals(ACTION_STOP_SYNC)){
				NetworkServersService.stop(this);
				SyncService.stop(this);
			}
		}

	}
}
