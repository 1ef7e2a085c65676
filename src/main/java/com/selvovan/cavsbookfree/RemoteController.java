/*
 * Shows the current and queued song numbers reported by CavsBackService and, in remote-control
 * mode, sends key codes to it from on-screen buttons. A Timer thread fires every 300 ms and sends
 * a message to mHandler, which posts refreshList onto the UI thread. refreshList reads the
 * service's book list and redraws the two text views through updateBookList. miFirstInstance is
 * shared by onCreate, onResume and refreshList: it blocks refreshing until onResume runs, and then
 * makes the first three refreshes clear the service's list. A screen wake lock and a Wi-Fi lock
 * are held from onCreate until onDestroy.
 */
package com.selvovan.cavsbookfree;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteController extends Activity implements View.OnClickListener {

	/**
	 * Codes handed to sendRcCode: control keys run from 0x100 to 0x10A, and each digit key is
	 * 0x200 plus the digit, so the 7 button sends 0x207. Every code is positive, which onClick
	 * relies on.
	 */
	private static final int RcKeyPrev = 0x100;
	private static final int RcKeyPlay = 0x101;
	private static final int RcKeyStop = 0x102;
	private static final int RcKeyNext = 0x103;
	private static final int RcKeyDel = 0x104;
	private static final int RcKeyPitchUp = 0x105;
	private static final int RcKeyPitchDown = 0x106;
	private static final int RcKeyTempoUp = 0x107;
	private static final int RcKeyTempoDown = 0x108;
	private static final int RcKeyContSingle = 0x109;
	private static final int RcKeyVocal = 0x10A;
	private static final int RcKeyNum0 = 0x200;
	private static final int RcKeyNum1 = 0x201;
	private static final int RcKeyNum2 = 0x202;
	private static final int RcKeyNum3 = 0x203;
	private static final int RcKeyNum4 = 0x204;
	private static final int RcKeyNum5 = 0x205;
	private static final int RcKeyNum6 = 0x206;
	private static final int RcKeyNum7 = 0x207;
	private static final int RcKeyNum8 = 0x208;
	private static final int RcKeyNum9 = 0x209;
	
	private TextView mTextVw;
	private TextView mTextVw2;
	private TextView mTitleText;
	/**
	 * Refresh gate: -1 blocks refreshList, a positive value counts the remaining refreshes that
	 * first clear the service's list, and 0 means normal refreshing.
	 */
	private int miFirstInstance;
	private CavsBackService mServiceBinder;
	private Timer mTimer;

	/**
	 * Built in a field initializer on the UI thread, so handleMessage runs there; the timer thread
	 * reaches the views only through this handler.
	 */
	private final Handler mHandler = new Handler() {
        private boolean mbCritical;
        @Override
        public void handleMessage(Message msg) {
            if (!mbCritical) {
                mbCritical = true;
                mTextVw.post(new Runnable() {
                    public void run() {
                    	refreshList();
                    }
                });
                mbCritical = false;
            }
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        CavsApplication app = (CavsApplication)getApplicationContext();
        mServiceBinder = app.getServiceBinder();
		boolean bRc;
		// Remote-control layouts are used only when the configured mode is 0 and the service's
		// remocon flag is above 1; otherwise a status-only layout is shown.
		if(app.mConfig.mnRcMode == 0 && mServiceBinder.getFlagRemocon() > 1){
			bRc = true; //use remote control
		} else {
			bRc = false;
		}
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        
        float scale = getResources().getDisplayMetrics().density;
        
        // Width picks landscape or portrait; with remote control, a density above 1.0 picks an hd
        // layout and the other dimension above 480 picks hd2. For example, 800x480 at density 1.5
        // gives remocon_hd_land, because the height is not above 480.
        if(disp.getWidth()>=800){
			if(bRc){
	        	if(scale > 1.0){
	        		if(disp.getHeight() > 480){
	        			setContentView(R.layout.remocon_hd2_land);
	        		} else {
	        			setContentView(R.layout.remocon_hd_land);
	        		}
	        	} else {
	        		setContentView(R.layout.remocon_land);
	        	}
			} else {
   	        	setContentView(R.layout.que_status_land);
			}
        }else{
			if(bRc){
	        	if(scale > 1.0){
	        		if(disp.getWidth() > 480){
	        			setContentView(R.layout.remocon_hd2);
	        		} else {
	        			setContentView(R.layout.remocon_hd);
	        		}
	        	} else {
	        		setContentView(R.layout.remocon);
	        	}
			} else {
   	        	setContentView(R.layout.que_status);
			}
        }
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        mTitleText = (TextView) findViewById(R.id.titlebar_text);
        mTitleText.setText("CAVS RemoteController");
        mTitleText.setTextColor(0xFFFFFFFF);
        
        mTextVw = (TextView) findViewById(R.id.textView1);
        mTextVw2 = (TextView) findViewById(R.id.textView2);
        mTextVw2.setTextColor(0xFFFFFF00);

        // Buttons are looked up and wired only in remote-control mode, that is, only when one of
        // the remocon layouts was set above.
        if(bRc){	//use remote control

            Button btn = (Button)findViewById(R.id.rc_num0);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num1);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num2);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num3);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num4);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num5);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num6);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num7);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num8);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_num9);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_tempo_up);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_tempo_down);
            btn.setOnClickListener(this);
    		btn = (Button)findViewById(R.id.rc_pitch_up);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_pitch_down);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_continuous);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_vocal);
            btn.setOnClickListener(this);
    		btn = (Button)findViewById(R.id.rc_prev);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_next);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_play);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_stop);
            btn.setOnClickListener(this);
            btn = (Button)findViewById(R.id.rc_del);
            btn.setOnClickListener(this);
        }
        
		// Starts negative so timer ticks that arrive before onResume do nothing.
		miFirstInstance = -1;
		lockPower();
		
		mTimer = new Timer();
		// The first run is after 300 ms, then every 300 ms on the Timer's own thread, until
		// onDestroy cancels it.
		mTimer.schedule(new LocalTimerTask(), 300, 300);
    }

	@Override
	public void onResume() {
		super.onResume(); 
		// Each resume makes the next three refreshes clear the service's list before checking it:
		// the value goes 3, 2, 1, then stays at 0 for plain refreshes.
		miFirstInstance = 3;
	}

	private void refreshList(){
		// Does nothing without a service or before the first onResume.
		if(mServiceBinder == null || miFirstInstance < 0) return;
		if(miFirstInstance > 0){
			mServiceBinder.clearBookList();	
			--miFirstInstance;
		}
		
		// The displayed text changes only when checkBookList reports new data, and resetBookList
		// then marks that data as consumed. A new request is sent on every tick, whether or not
		// anything was shown.
		if(mServiceBinder.checkBookList()){
			updateBookList();
			mServiceBinder.resetBookList();
		}
		
		mServiceBinder.requestBookList();
	}
	
	private void updateBookList(){
		String str;
		int sno;
		
		// Entry 0 is the current song, shown in mTextVw2. A 0 there means none and prints 00000;
		// otherwise it prints the number, a newline, and the title or 'not found'.
		sno = mServiceBinder.getBookList(0);
		if(sno == 0){
			mTextVw2.setText("00000");
		}else{
			mTextVw2.setText(String.valueOf(sno)+"\n");
			str = SongDb.findTitle(sno);
			if(str == null){
				mTextVw2.append("not found");
			} else {
				mTextVw2.append(str);
			}
		}
		mTextVw2.invalidate();
		
		// Entries 1 to 31 form the queue. Entries not above 0 are skipped, and the rest print as
		// '[ 1234 ] Title', or as '[ 1234 ]' when the title lookup returns null.
		mTextVw.setText("");
		for(int n=1; n<32; ++n){
			sno = mServiceBinder.getBookList(n);
			if(sno > 0){
				str = SongDb.findTitle(sno);
				if(str != null){
					str = "[ "+sno+" ] "+str+"\n";
				} else {
					str = "[ "+sno+" ]\n";
				}
				mTextVw.append(str);
			}
		}
		mTextVw.invalidate();
	}


	/**
	 * Clicks are ignored, with a toast, unless the service is connected. An id not in the switch
	 * leaves rcCode at -1, so nothing is sent.
	 */
	public void onClick(View v) {
		
		int rcCode = -1;
		if((mServiceBinder == null)||(mServiceBinder.connectionStatus()!=CavsBackService.CONNECTED)){
			Toast.makeText(this, "Server not connected.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		switch (v.getId()) {
		case R.id.rc_prev:		
			rcCode = RcKeyPrev;
			break;
		case R.id.rc_next:
			rcCode = RcKeyNext;
			break;		
		case R.id.rc_play:
			rcCode = RcKeyPlay;
			break;	
		case R.id.rc_stop:
			rcCode = RcKeyStop;
			break;		
		case R.id.rc_del:
			rcCode = RcKeyDel;
			break;				
		case R.id.rc_pitch_up:
			rcCode = RcKeyPitchUp;
			break;
		case R.id.rc_pitch_down:
			rcCode = RcKeyPitchDown;
			break;		
		case R.id.rc_tempo_up:
			rcCode = RcKeyTempoUp;
			break;
		case R.id.rc_tempo_down:
			rcCode = RcKeyTempoDown;
			break;		
		case R.id.rc_continuous:
			rcCode = RcKeyContSingle;
			break;
		case R.id.rc_vocal:
			rcCode = RcKeyVocal;
			break;		
		case R.id.rc_num0:
			rcCode = RcKeyNum0;
			break;
		case R.id.rc_num1:
			rcCode = RcKeyNum1;
			break;		
		case R.id.rc_num2:
			rcCode = RcKeyNum2;
			break;
		case R.id.rc_num3:
			rcCode = RcKeyNum3;
			break;	
		case R.id.rc_num4:
			rcCode = RcKeyNum4;
			break;
		case R.id.rc_num5:
			rcCode = RcKeyNum5;
			break;		
		case R.id.rc_num6:
			rcCode = RcKeyNum6;
			break;
		case R.id.rc_num7:
			rcCode = RcKeyNum7;
			break;	
		case R.id.rc_num8:
			rcCode = RcKeyNum8;
			break;
		case R.id.rc_num9:
			rcCode = RcKeyNum9;
			break;			
			
		
		default:
			break;
		}

		// Skips the -1 left by an unmatched id, since every key code is positive.
		if(rcCode > 0){	
			mServiceBinder.sendRcCode(rcCode);
		}		
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further ticks from reaching mHandler.
        mTimer.cancel();
        
        // Each lock is released once and nulled, matching the single acquire in lockPower.
        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
        if (mWl != null) {
            mWl.release();
            mWl = null;
        }    
    }	
	
	//-------------------------------------
	// power manager
	
	private PowerManager.WakeLock mWl = null;
	private WifiManager.WifiLock mWifiLock = null;
	
	
	/**
	 * The null checks make this acquire each lock at most once while it is held. FULL_WAKE_LOCK
	 * keeps the screen and CPU on, and the Wi-Fi lock keeps the radio up while the list is polled.
	 */
	private void lockPower()
    {
        if (mWl == null) {
        	PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            mWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
            mWl.acquire();
        }
        
        if(mWifiLock == null){
        	WifiManager wfm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        	mWifiLock = wfm.createWifiLock("wifilock");
        	// With reference counting, every acquire must be matched by one release before the
        	// lock is freed; here there is one of each.
        	mWifiLock.setReferenceCounted(true);
        	mWifiLock.acquire();
        }
    }	
	
	
	/**
	 * Runs on the Timer's thread, so it only hands a message to the UI thread instead of touching
	 * views; the message's what value is not read.
	 */
	class LocalTimerTask extends TimerTask { 
		public void run() { 
			mHandler.sendMessage(mHandler.obtainMessage(0));
		} 
	}

}
