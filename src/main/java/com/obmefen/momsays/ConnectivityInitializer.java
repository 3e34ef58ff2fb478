/*
 * Runnable that fetches the system ConnectivityManager through NetworkUtils.context and stores it
 * in NetworkUtils' static field, so that context must be set before run.
 */
package com.obmefen.momsays;

import android.content.Context;
import android.net.ConnectivityManager;

final class ConnectivityInitializer implements Runnable
{
	public void run()
	{
		NetworkUtils.connectivityManager = (ConnectivityManager) NetworkUtils.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		DebugLog.log(NetworkUtils.LOG_TAG, "got connman");
	}
}
