/*
 * Receives intents and does nothing with them: onHandleIntent is empty, so starting this service
 * has no effect beyond creating it.
 */
package com.obmefen.momsays;

import android.app.IntentService;
import android.content.Intent;

public class ServerUtils$ServerShutdownService extends IntentService {
        
        public ServerUtils$ServerShutdownService() {
            super( "msays.ServerShutdownService" );
        }

        @Override
        protected void onHandleIntent(Intent intent) {
        }
        
    } // End class ServerShutdownService
