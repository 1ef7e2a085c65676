/*
 * Keeps the configuration and the link to the background service for the whole process. onCreate
 * loads the configuration and falls back to defaults when loadConfig returns 0, then forces
 * mnRcMode to 2. It binds to CavsBackService and also starts it. Binding is asynchronous, so
 * getServiceBinder returns null until onServiceConnected runs and again after a disconnect, and
 * every caller has to check for that.
 */
package com.selvovan.cavsbookfree;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class CavsApplication extends Application {
	public static final boolean mbfreeVersion = true;
	private static final String TAG = "CAVSApp";
	/**
	 * Static, so every instance and caller sees the same binder.
	 */
	private static CavsBackService mServiceBinder;
	private Intent bindIntent;
	public CavsConfig mConfig;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mConfig = new CavsConfig(getApplicationContext());
		if (mConfig.loadConfig()==0)
			mConfig.initConfig();
		// Set after the load, so whatever value was stored is overridden.
		mConfig.mnRcMode = 2;

		bindIntent = new Intent(this, CavsBackService.class);
		boolean ret = bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
		if (!ret) {
			Log.d(TAG, "service binding error.");
		}
		// Started as well as bound, so the service does not depend on the binding alone;
		// onTerminate stops it.
		startService(new Intent(this, CavsBackService.class)); 
		Log.d(TAG,"started.");
	}
	
	@Override
	public void onTerminate() {
		Log.d(TAG,"terminated.");
		stopService(new Intent(this, CavsBackService.class)); 
		super.onTerminate();
	}
	
	public CavsConfig getConfig() {
		return mConfig;
	}
	
	/**
	 * Saves at once, so the new timestamp is stored before this returns.
	 */
	public void updateDbTime(long t) {
		mConfig.mlDbTimeStamp = t;
		mConfig.saveConfig();
	}
	
	public CavsBackService getServiceBinder() {
		return mServiceBinder;
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mServiceBinder = ((CavsBackService.cvBackBinder)service).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			mServiceBinder = null;
		}
	};


}
