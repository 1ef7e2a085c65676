/*
 * Lists songs from SongListDb: either the matches for the title passed in the 'param1' extra or,
 * when that is empty, every song for CavsBookFree.mstrCodePage. onCreate opens the database and
 * the cursor, then a worker thread sends one MSG_UPDATE per cursor row followed by MSG_DONE.
 * mHandler, on the UI thread, turns the cursor's current row into a Songlist, appends it to msl,
 * advances the cursor and refreshes the adapter. MSG_DONE swaps the loading view for the list, and
 * onDestroy closes the cursor and the database.
 */
package com.selvovan.cavsbookfree;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectList extends Activity implements DialogInterface.OnClickListener {

	private static final String TAG = "CavsSel";
	private static boolean bDbg = false;
	
	private TextView mTitleText;
	private ListView mListVw;
    private SongListDb mListDb;
    private View mLoadingContainer;
    private View mListContainer;
    private View mRootVw;
    
	public static final int MSG_UPDATE = 0;
	public static final int MSG_DONE = 1;
	
    private LayoutInflater mInflater;
    private Cursor mCursor;

    private ArrayList<Songlist> msl = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.songlist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        
        String strTitle = getIntent().getExtras().getString("param1");
        
        if(bDbg) Log.d(TAG,"SelectList started... ["+strTitle+"]");
		
        mTitleText = (TextView) findViewById(R.id.titlebar_text);        
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootVw = mInflater.inflate(R.layout.songlist, null);
        
        mLoadingContainer = mRootVw.findViewById(R.id.loading_container);
        mListContainer = mRootVw.findViewById(R.id.list_container);
        
        // From here on the containers are the ones inside the activity's own content view, so the
        // visibility changes below affect what is displayed.
        mLoadingContainer = findViewById(R.id.loading_container);
        mListContainer = findViewById(R.id.list_container);
         
        mListVw = (ListView) mListContainer.findViewById(R.id.listitems);
        mListVw.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        mListVw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				if(mCursor != null){
					// ArrayAdapter uses the position as the row id, so id selects the cursor row
					// at the clicked position.
					mCursor.moveToPosition((int)id);
					mCursor.getString(0);
					mCursor.getString(1);
					mCursor.getString(2);
					mCursor.getString(3);
				}
			}
		});		

        
        if(bDbg) Log.d(TAG,"SelectSong open DB...");
        
        mListDb = new SongListDb(getApplicationContext());
        mListDb.open();

        if(bDbg) Log.d(TAG,"req cursor.");

        // A non-empty title searches by title; an empty one lists everything.
        if(strTitle.length() > 0)
        	mCursor = mListDb.getTitleMatches(strTitle);
        else 
        	mCursor = mListDb.getAllListByTitle(CavsBookFree.mstrCodePage);
        

        msl = new ArrayList<Songlist>();
		// A null cursor only sets the title text; no worker thread is started and the list stays
		// empty.
		if (mCursor == null) {
			if (strTitle.length() > 0) {
				mTitleText.setText("SongList "+getString(R.string.no_results, strTitle));
			} else {
				mTitleText.setText("SongList empty list");
			}
        }else{
			int nTotal = mCursor.getCount();
			String str;
			if (strTitle.length() > 0) {
				// The count covers all rows, so query 'love' with 12 rows gives SongList - 'love'
				// found 12 songs. The quoted text comes from CavsBookFree.mstrQuery.
				str = String.format("SongList - '%s' found %d songs", CavsBookFree.mstrQuery, nTotal);
			} else {
				str = String.format("SongList - %d songs", nTotal);
			}
			mTitleText.setText(str);
	        mListContainer.setVisibility(View.INVISIBLE);
	        mLoadingContainer.setVisibility(View.VISIBLE);
	        // The adapter wraps msl itself; each row appended to msl is announced to it.
	        SonglistAdapter adapter = new SonglistAdapter(this, R.layout.list_row, msl);
	        mListVw.setAdapter(adapter);
	        // the rows are added on the UI thread, one message per cursor row
	        new Thread(new Runnable() {
	            public void run() {
	            	// The worker only counts rows; every cursor read happens on the UI thread in
	            	// mHandler. Because both message kinds go to the same handler in order,
	            	// MSG_DONE is handled after every MSG_UPDATE.
	            	int nTotal = mCursor.getCount();
	                if(bDbg) Log.d(TAG,"init items "+nTotal);
	                for(int n=0; n<nTotal; ++n) {
	                    Message msg = mHandler.obtainMessage(MSG_UPDATE);
	                    mHandler.sendMessage(msg);
	                }
	                Message msg = mHandler.obtainMessage(MSG_DONE);
	                mHandler.sendMessage(msg);
	                if(bDbg) Log.d(TAG,"done.");
	            }
	        }).start();
		}
	}


    /**
     * Created in a field initializer, so it is bound to the looper of the UI thread that
     * constructs the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    // rows still queued when onDestroy closed the cursor are dropped
                    if (mCursor.isClosed()) break;
                    // Columns 0 to 3 are passed as number, song, artist and lyric, the order
                    // Songlist's constructor expects.
                    msl.add(new Songlist(mCursor.getString(0),mCursor.getString(1),mCursor.getString(2),mCursor.getString(3)));
                    mCursor.moveToNext();
                    ((SonglistAdapter) mListVw.getAdapter()).notifyDataSetChanged();
                    break;
                case MSG_DONE:
                	mListContainer.setVisibility(View.VISIBLE);
                	mLoadingContainer.setVisibility(View.GONE);
                    break;
            }
        }
    };	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mCursor may be null when the query found nothing, but onCreate always sets mListDb.
		if (mCursor != null) mCursor.close();
		mListDb.close();
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only logs which button was pressed.
		if(which == DialogInterface.BUTTON_POSITIVE){
			Log.d(TAG,"*** clicked item ***");
		}else{
			Log.d(TAG,"*** clicked Cancel ***");
		}
	}

	
	class Songlist {
	    private String title;
	    private String lyric;
	    
	    public Songlist(String no, String song, String artist, String lyric){
	    	// Two display strings are built once: the number, passed through
	    	// CvUtils.deletePrefixZero, joined to the song with ' - ', and the artist joined to
	    	// the lyric with ' / '.
	    	this.title = CvUtils.deletePrefixZero(no)+" - "+song;
	    	this.lyric = artist+ " / "+lyric;
	    }
	 
	    public String getTitle(){
	        return title;
	    }
	    
	    public String getLyric(){
	        return lyric;
	    }
	}
	
    private class SonglistAdapter extends ArrayAdapter<Songlist> {
        private ArrayList<Songlist> items;
	 
	    public SonglistAdapter(Context context, int textViewResourceId, ArrayList<Songlist> items) {
	            super(context, textViewResourceId, items);
	            this.items = items;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            // A recycled row view is reused; a new one is inflated only when none is offered.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.list_row, null);
	            }
	            
	            Songlist t = items.get(position);
	            if (t != null) {
    		            TextView tt = (TextView) v.findViewById(R.id.list_title);
                    TextView bt = (TextView) v.findViewById(R.id.list_lyric);
	                // Either text view is skipped if the row layout lacks it.
	                if (tt != null) tt.setText(t.getTitle());                            
	                if(bt != null) bt.setText(t.getLyric());
	            }
	            return v;
	    }
    }	
	
    
    //////////////////////////////////////////////////
    // end of SelectList
    
}
