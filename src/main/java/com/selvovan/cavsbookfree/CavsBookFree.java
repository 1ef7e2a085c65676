/*
 * Main menu screen: a one-second timer drives startup and upkeep, and the menu opens the song
 * book, search, remote, favorites and settings. The timer task runs on its own thread and only
 * posts messages, which mHandler then handles on the main thread. After a license gate, it posts
 * one MSG_INIT_DB per process, polls the application for the service binder until one is present,
 * and once the song database has loaded it initializes the service or pushes a changed server IP
 * to it. It also asks for a reload when the service reports new data. loadList and reloadList do
 * the database work on worker threads behind a progress dialog. mDb and mServiceBinder are static
 * and outlive this activity instance.
 */
package com.selvovan.cavsbookfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CavsBookFree extends ListActivity {

	/**
	 * Null until the worker thread in loadList has built it; MSG_INIT_DB builds it only when it is
	 * still null.
	 */
	public static SongDb mDb;
	private static CavsBackService mServiceBinder;
	private static final String TAG = "CAVS";
	private static boolean bDbg = false;
	private static boolean bDbgRemoCon = false;
	
	public static String mstrQuery;
	/**
	 * Set to -1 for browsing the whole book, or to one of the CV_SEARCH_ values below for a
	 * search.
	 */
	public static int miSearchMode;
    public static final int CV_SEARCH_TITLE = 0;
    public static final int CV_SEARCH_ARTIST = 1;
    public static final int CV_SEARCH_LYRIC = 2;
    /**
     * When set to true, the next timer tick clears it and posts a single MSG_RELOAD_DB.
     */
    public static boolean mbSongListUpdated;
    /**
     * Null means no language filter; it is set just before displaySongBook.
     */
    public static String mstrCodePage;
	
	private ArrayList <String> mlistItems;
	private CavsConfig cfg;
	/**
	 * The server IP last handed to the service; -1 until initService, so the first comparison
	 * afterwards is against a real value.
	 */
	private int miOldServerIp;
	private boolean mbDataLoaded;
	private boolean mbImageDisplay;
	private int miIdleTimeout;
	/**
	 * The counter must go above this value, so with the one-second tick MSG_IDLE goes out about
	 * every 11 seconds while the window has focus and no key is pressed.
	 */
	private final int IDLE_WAIT = 10;
	private Timer mTimer;
	private int mnCodeSelector;
	/**
	 * Static, so once MSG_INIT_DB has been posted it is not posted again in this process, even by
	 * a recreated activity.
	 */
	private static boolean mbInitDb = false;
	private boolean mbBackPressed;
	private ProgressDialog dlgWait;

	private boolean mbCheckLicenseCode;
	private boolean mbLicenseCode;
	private CavsApplication mApp;
	private final int MSG_IDLE = 1200;
	private final int MSG_INIT_DB = 1201;
	private final int MSG_RELOAD_DB = 1202;
	private final int MSG_LOADED = 1203;
	private final int MSG_INIT_SERVICE = 1210;
	private final int MSG_CHECK_BINDER = 1220;
	private final int MSG_SONGBOOK = 1300;
	private final int MSG_CHECK_LICENSE = 1400;
	private final int MSG_INVALID_LICENSE_ID = 1401;
	private final int MSG_CANCEL_LICENSE_ID = 1402;
	private final int AesDataLength = 128;
	/**
	 * Matches the language dialog item by item: slot 0 is null for All, then one code per listed
	 * language.
	 */
	private String[] mstrCodes;
	

	final String ConnectivityChange = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Held only while the activity is resumed: acquired in onResume and released in onPause and
	 * onDestroy.
	 */
	private PowerManager.WakeLock mWl=null;
	private WifiManager.WifiLock mWifiLock=null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (CavsApplication) getApplicationContext();
        cfg = mApp.getConfig();

        getResources().getStringArray(R.array.main_menu1);
        
        mlistItems = new ArrayList<String>();
        mlistItems.add("Song Book");
        mlistItems.add("Search by Title");
        mlistItems.add("Search by Artist");
        // checkItemOption renames this entry on every resume; the order of this list must match
        // the position switch in onListItemClick.
        mlistItems.add("item3");
        mlistItems.add("Favorite List");
        mlistItems.add("Settings");
        
        ArrayAdapter <String> aa = new ArrayAdapter <String> (this, android.R.layout.simple_list_item_1, mlistItems);
        setListAdapter(aa);
        
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        
        // Stays hidden until onWindowFocusChanged makes it visible.
        lv.setVisibility(View.INVISIBLE);
        
        // A recreated activity whose database load was already started starts as loaded instead of
        // loading again; until that load has set mDb, the timer and the Song Book wait for it.
        mbDataLoaded = mbInitDb;
        
        // May be null if binding has not finished yet; the timer keeps retrying through
        // MSG_CHECK_BINDER.
        mServiceBinder = mApp.getServiceBinder();
        miOldServerIp = -1;
        
        // Only an ACTION_SEARCH launch does anything here: its query is passed on to SelectList.
        handleIntent(getIntent());
        
        mbLicenseCode = true;
        mbCheckLicenseCode = true;
        
        mTimer = new Timer();
        // First run after 300 ms, then every 1000 ms on the Timer thread, so all UI work goes
        // through mHandler.
        mTimer.schedule(new LocalTimerTask(), 300, 1000);
        miIdleTimeout = 0;
        mbImageDisplay = true;
        
        mbBackPressed = false;
        
    }
    
    class LocalTimerTask extends TimerTask {
        @Override
        public void run() {
        	// Posts MSG_CHECK_LICENSE only after mbCheckLicenseCode has been cleared, and sets the
        	// flag again so it goes out once for each clearing.
        	if (!mbCheckLicenseCode) {
        		mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_LICENSE));
        		mbCheckLicenseCode = true;
        	}
        	if (mbLicenseCode) {
	        	if (!mbInitDb) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT_DB));
					mbInitDb = true;
	        	}
	        	
	        	if (mbImageDisplay) {
	        		miIdleTimeout ++;
	        		// The count runs 1, 2, … 11; at 11 it goes back to 0 and one MSG_IDLE is
	        		// posted.
	        		if (miIdleTimeout > IDLE_WAIT) {
	        			miIdleTimeout = 0;
	        			mHandler.sendMessage(mHandler.obtainMessage(MSG_IDLE));
	        		}
	        	}
				
				if (mServiceBinder == null) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_BINDER));
				} else {
					// mbDataLoaded can be true while mDb is still null, for a recreated activity
					// whose load is still running, so both are checked.
					if (mbDataLoaded && mDb != null) {
						if (!mServiceBinder.initialized()) {
							mServiceBinder.initService(mDb.getTotalCount(), cfg.mlDbTimeStamp, cfg.miServerIp);
							miOldServerIp = cfg.miServerIp;
						} else {
							// For example, if the server IP is changed in settings from A to B,
							// the next tick sees B differ from A, stores it and sends it to the
							// service once.
							if (miOldServerIp != cfg.miServerIp) {
								miOldServerIp = cfg.miServerIp;
								mServiceBinder.setServerAddress(miOldServerIp);
							}
						}
						
						// The update flag is reset at once, so one report from the service leads
						// to one reload.
						if (mServiceBinder.checkDbUpdate()) {
							mServiceBinder.resetDbUpdate();
							// one reload below, even when mbSongListUpdated is set too
							mbSongListUpdated = true;
						}
					}
				}
				if (mbSongListUpdated) {
					mbSongListUpdated = false;
					mHandler.sendMessage(mHandler.obtainMessage(MSG_RELOAD_DB));
				}
        	}
        }
      }
    
    /**
     * Created on the main thread, so handleMessage runs there, as the ProgressDialog in loadList
     * requires.
     */
    private Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case MSG_INIT_DB:
					// An earlier instance already built the database, so it is only marked as
					// loaded.
					if (mDb == null)
						loadList();
					else 
						mbDataLoaded = true;
	            	break;
	            	
	            case MSG_RELOAD_DB:
					reloadList();
	            	break;
	            	
	            case MSG_LOADED:
					// Passes the song count after a reload to the service; by this point
					// reloadList has used mDb, so it is set.
					if (mServiceBinder != null)
						mServiceBinder.setSongCount(mDb.getTotalCount());
	            	break;

	            case MSG_CHECK_BINDER:
					mServiceBinder = mApp.getServiceBinder();
	            	break;
	            	
	            case MSG_INVALID_LICENSE_ID:
					// No break here: after the toast, control falls into the next case and the
					// activity finishes.
					Toast.makeText(getApplicationContext(), "Invalid license ID.", Toast.LENGTH_LONG).show();
				
				case MSG_CANCEL_LICENSE_ID:
					finish();
					break;
	            	
	            case MSG_SONGBOOK:
            		// -1 means no dialog was shown and the book opens unfiltered; otherwise the
            		// chosen dialog index selects from mstrCodes, where 0 is null for All.
            		if (mnCodeSelector>=0)
            			mstrCodePage = mstrCodes[mnCodeSelector];
            		else
            			mstrCodePage = null;
	            		
	    			displaySongBook();
	            	break;
	        }
	    }
	};
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if (bDbg) Log.i(TAG,"main focus "+hasFocus);
    	
    	// The list first appears on the first focus, and each return of focus restarts the idle
    	// count.
    	if (hasFocus) {
    		ListView lv = getListView();
    		lv.setVisibility(View.VISIBLE);
    		miIdleTimeout = 0;
    		mbImageDisplay = true;
    		
    	} else {
    		mbImageDisplay = false;
    	}
    }
    
    /**
     * For example, if only the languages at indexes 0 and 2 have songs, count is 2, the items are
     * All, language 0 and language 2, and mstrCodes is null, code 0 and code 2; picking the third
     * item sets mnCodeSelector to 2.
     */
    private void selectLanguage() {
    	int n;
    	
    	if (mstrCodes!=null)
    		mstrCodes=null;
    	mnCodeSelector = -1;
    	
    	int []index = new int [32];
    	int count = 0;
    	// Scans at most 32 language indexes and stops at the first index with no code, so index
    	// can never overflow.
    	for (n=0; n<32; n++) {
			String strCode = CvUtils.getLanguageCode(n);
			if (strCode==null)
				break;
    		if (mDb.countCodePage(strCode)>0) {
    			index[count] = n;
    			count ++ ;
    		}   		
    	}
    	
    	// With zero or one language there is nothing to choose, so the selector stays -1 and the
    	// book opens unfiltered.
    	if (count>1) {
	    	CharSequence [] items = new CharSequence [count+1];
	    	mstrCodes = new String [count+1];
	    	items[0] = "All";
	    	mstrCodes[0] = null;
	    	
	    	for (n=0; n<count; n++) {
				String strCode = CvUtils.getLanguageCode(index[n]);
				String str = CvUtils.getLanguage(index[n]);
	
				if (strCode==null)
					break;
				
	    		if (mDb.countCodePage(strCode)>0) {
	    			items[n+1] = str;
	    			mstrCodes[n+1] = strCode;
	    		}
	    	}
	    	// Matches item 0, which setSingleChoiceItems marks as checked, so pressing Select
	    	// without touching a row means All.
	    	mnCodeSelector = 0;
	    	
	    	AlertDialog dlg =  new AlertDialog.Builder(this)
	    	.setTitle("Select Song List Type")
	    	.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int whichButton){
		    		mnCodeSelector = whichButton;
	    		}
	    	})
	    	.setPositiveButton("Select", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_SONGBOOK));
	    		}
	    	})
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    		}
	    	})
	    	.create();
	    	dlg.show();

		} else {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SONGBOOK));
		}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// Every menu item does nothing unless mbLicenseCode is set.
    	if (mbLicenseCode) {
	    	mbBackPressed = false;
	        switch (position) {
	        case 0://song book menu
				// Does nothing until the database has loaded.
				if (mDb == null) break;
				mbImageDisplay = false;
	        	// An empty query with search mode -1 marks a browse of the whole book.
	        	mstrQuery="";
				miSearchMode = -1;
				mDb.clearSelection();
	        	selectLanguage();
	        	break;
	        	
	        case 1://search by title
	        case 2://search by artist
				if (mDb != null) {
					if (bDbg) Log.i(TAG,"start searching.");
					miSearchMode = (position==1) ? CV_SEARCH_TITLE : CV_SEARCH_ARTIST;
					mDb.clearSelection();
		            ListView lv = getListView();
					lv.setVisibility(View.INVISIBLE);
					
		            // Opens the system search UI; the query comes back later as an ACTION_SEARCH
		            // intent.
		            onSearchRequested();
				}
	        	break;
	        	
	        case 3://Remote Controller Menu
				if (bDbgRemoCon) {
		        	// The debug path skips the connection check and also requires a bound service.
		        	mServiceBinder.setFlagRemocon((byte)2);
					Intent intent = new Intent(getApplicationContext(), RemoteController.class);
					startActivity(intent);
				} else {
					// Remote and favorite screens open only while the service is connected.
					if (mServiceBinder!=null && mServiceBinder.connectionStatus()==CavsBackService.CONNECTED) {
						Intent intent = new Intent(getApplicationContext(), RemoteController.class);
						startActivity(intent);
					} else {
						Toast.makeText(this, "Server not connected.", Toast.LENGTH_SHORT).show();
					}
				}
	        	break;
	        	
	        case 4://favorite menu
	        	if (mServiceBinder!=null && mServiceBinder.connectionStatus()==CavsBackService.CONNECTED)
	        		startActivity(new Intent(this, Favorite.class));
	        	else
	        		Toast.makeText(this, "Server not connected.", Toast.LENGTH_SHORT).show();
	        	break;
	        
	        case 5://setting menu
				Intent intent = new Intent(getApplicationContext(), SetupPref.class);
	        	startActivity(intent);
	        	break;
	        }
    	}
    }
    
	@Override
	public void onPause() {
		super.onPause();
		// The locks are set to null after release so that lockPower in onResume makes new ones.
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
		if (mWl != null) {
			mWl.release();
			mWl = null;
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG,"Resume");
		super.onResume();
		
		lockPower();
        
        // Sets the label at position 3 each time the screen returns.
        checkItemOption();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (bDbg) Log.i(TAG,"onKeyDown"+keyCode);
		// Back must be pressed twice to leave
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first Back only warns and consumes the key; a second Back in a row goes to super
			// and leaves the activity; any other key resets this.
			if (!mbBackPressed) {
				mbBackPressed = true;
				Toast.makeText(this, "Press again to Exit.", Toast.LENGTH_LONG).show();
				return true;
			}
		} else {
			mbBackPressed = false;
		}
		miIdleTimeout = 0;
		return super.onKeyDown(keyCode, event);
    }
	
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            
            mstrQuery = intent.getStringExtra(SearchManager.QUERY);
            Intent intent1 = new Intent(this, SelectList.class);
            intent1.putExtra("param1", mstrQuery);
            startActivity(intent1);
            
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        }

    }
 
    
    public void lockPower() {
        if (mWl == null){
            PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen fully on while this screen is resumed.
            mWl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
            mWl.acquire();
        }
        
        if (mWifiLock == null){
            WifiManager wifiManager  = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock("wifilock");
            // Reference counted, so each acquire needs its own release; here each lock object is
            // acquired once and released once.
            mWifiLock.setReferenceCounted(true);
            mWifiLock.acquire();
        }
    }	
    
	private void displaySongBook() {
        Intent intent = new Intent(this, SelectList.class);
        // For the song book this is an empty query.
        intent.putExtra("param1", mstrQuery);
        startActivity(intent);
	}

    private void loadList() {
    	// Indeterminate and not cancelable, so the menu is blocked until the worker dismisses it.
    	dlgWait = ProgressDialog.show(this, null, "Loading song list...", true, false);
    	Thread thread = new Thread(new Runnable() {
    		public void run() {
				mDb = new SongDb(getApplicationContext());
				dlgWait.dismiss();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT_SERVICE));
				// Set only after mDb is assigned, so a tick that sees the flag also finds the
				// database.
				mbDataLoaded = true;
    		}
    	});
    	thread.start();
        
    }	

    private void reloadList() {
    	dlgWait = ProgressDialog.show(this, null, "Loading song list...", true, false);
    	Thread thread = new Thread(new Runnable() {
    		public void run() {
		    	// MSG_LOADED is posted only after the reload has finished, so the service gets the
		    	// new count.
		    	mDb.reload();
				dlgWait.dismiss();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_LOADED));
    		}
    	});
    	thread.start();
    }
    
	/**
	 * These static accessors dereference mServiceBinder, so they need a bound service: it is null
	 * before binding and after onDestroy.
	 */
	public static boolean getTempoFlag() {
		return mServiceBinder.getFlagTempo();
	}
	public static boolean getPitchFlag() {
		return mServiceBinder.getFlagPitch();
	}
	public static boolean getCustomerNameFlag() {
		return mServiceBinder.getFlagCustomerName();
	}
	public static byte getRemoconFlag() {
		return mServiceBinder.getFlagRemocon();
	}
    
    @Override
    public void onDestroy() {
    	if (bDbg) Log.d(TAG,"destroy.");
    	// Cancelling the timer stops further messages to a destroyed activity.
    	if (mTimer!=null) mTimer.cancel();
    	if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
		if (mWl != null) {
			mWl.release();
			mWl = null;
		}
		if (mServiceBinder != null) {
			// The service is disabled and the static binder cleared, so a later instance gets it
			// again from the application.
			mServiceBinder.disableService();
			mServiceBinder = null;
		}
		super.onDestroy();
    }

    private void checkItemOption() {
        mlistItems.set(3, "Queue Status");
        
        ArrayAdapter <String> aa = (ArrayAdapter <String>) getListAdapter();
        // The adapter holds mlistItems itself, so after the change to the list this refresh shows
        // the new label.
        aa.notifyDataSetChanged();
    }

}
