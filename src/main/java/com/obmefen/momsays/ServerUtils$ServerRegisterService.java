/*
 * Starts a RegisterWorkThread when the primary user is not yet registered, keeping at most one
 * such thread alive per service instance, and interrupts it when the service is destroyed.
 */
package com.obmefen.momsays;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obmefen.momsays.db.dao.UserDAO;

public class ServerUtils$ServerRegisterService extends Service {
        
        /**
         * The worker the service currently owns; it is replaced only after it has terminated.
         */
        Thread registerThread;

        @Override
        public void onCreate() {
            super.onCreate();
            
            DebugLog.log( "ServerUtils.RegisterServer", "onCreate" );
            
            this.registerThread = 
                    new RegisterWorkThread( this, this );
            
        } // End method onCreate
        
        @Override
        public int onStartCommand( Intent intent, int flags, int startId ) {
            
            DebugLog.log( "ServerUtils.RegisterServer", "onStartCommand" );
            
            UserDAO me = UserDAO.getPrimaryUser( this );
            // A thread still in the NEW state from onCreate is started directly; if a thread is
            // running or the user is registered, nothing starts.
            if( this.registerThread.isAlive() == false && me.isRegistered() == false ) {
                
                // a thread runs once: an earlier, finished exchange gets a new one
                if( this.registerThread.getState() == Thread.State.TERMINATED ) {
                    this.registerThread = new RegisterWorkThread( this, this );
                }
                this.registerThread.start();
                
            } // End if need to start a register-thread
            
            // START_NOT_STICKY: if the process is killed, the system does not restart the service
            // on its own.
            return START_NOT_STICKY;
            
        } // End method onStartCommand

        @Override
        public IBinder onBind(Intent intent) {
            // The service is started, never bound, so onBind returns null.
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            DebugLog.log( "ServerUtils.RegisterServer", "onDestroy" );
            
            // Interrupts the running worker and waits at most 500 ms for it; if it has not stopped
            // by then, onDestroy returns anyway, and an interrupt of this wait is ignored.
            if( this.registerThread.isAlive() ) {
                
                this.registerThread.interrupt();
                try {
                    this.registerThread.join( 500 );
                } catch (InterruptedException e) {}
                
            } // End if thread is alive
            
        } // End method onDestroy
        
    } // End class ServerRegisterService
