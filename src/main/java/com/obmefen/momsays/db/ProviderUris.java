/*
 * Builds content URIs whose authority and paths match the patterns registered in MomSaysProvider's
 * UriMatcher; for example, a query on TASK_MY_TASKS_URI reaches its case 2. Two-segment paths use
 * appendEncodedPath because appendPath would encode the slash, turning "TaskTable/my_tasks" into
 * the single segment "TaskTable%2Fmy_tasks", which no pattern matches.
 */
package com.obmefen.momsays.db;

import android.content.ContentResolver;
import android.net.Uri;

public final class ProviderUris {

	public static final Uri TASK_URI = new Uri.Builder().
			scheme(ContentResolver.SCHEME_CONTENT).
			authority("com.obmefen.momsays.provider").
			appendPath("TaskTable").build();

	public static final Uri TASK_MY_TASKS_URI = new Uri.Builder().
			scheme(ContentResolver.SCHEME_CONTENT).
			authority("com.obmefen.momsays.provider").
			appendEncodedPath("TaskTable/my_tasks").build();

	public static final Uri TASK_NOT_MY_TASKS_URI = new Uri.Builder().
			scheme(ContentResolver.SCHEME_CONTENT).
			authority("com.obmefen.momsays.provider").
			appendEncodedPath("TaskTable/not_my_tasks").build();
	
	public static final Uri TASK_COMPLETED_URI = new Uri.Builder().
			scheme(ContentResolver.SCHEME_CONTENT).
			authority("com.obmefen.momsays.provider").
			appendEncodedPath("TaskTable/completed").build();

	public static final Uri USER_PAIRED_URI = new Uri.Builder().
			scheme(ContentResolver.SCHEME_CONTENT).
			authority("com.obmefen.momsays.provider").
			appendEncodedPath("UserTable/paired").build();

	public static final Uri USER_URI = new Uri.Builder().
			scheme(ContentResolver.SCHEME_CONTENT).
			authority("com.obmefen.momsays.provider").
			appendPath("UserTable").build();

}
