/*
 * Shows a song's title and lyric next to a pitch seek bar in a preference dialog, and on OK stores
 * the bar's position as this preference's integer value. setInfo has to run before the dialog view
 * is built, because onCreateDialogView copies mstrTitle and mstrLyric into the text views at that
 * moment. Each time the view is built, the bar starts at the middle of its range and does not read
 * back a stored value. onDialogClosed reads mSeekBarPitch, which exists only once the view has
 * been built.
 */
package com.selvovan.cavsbookfree;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class BookDialog extends DialogPreference implements
									SeekBar.OnSeekBarChangeListener,
									View.OnClickListener {
    private SeekBar mSeekBarTempo;
    private SeekBar mSeekBarPitch;
    public String mstrTitle;
    public String mstrLyric;
	
    public BookDialog(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
        setPositiveButtonText(R.string.book_ok);
        setNegativeButtonText(R.string.book_cancel);
        
    }
    
    /**
     * Only stores the strings; they are shown the next time the dialog view is built.
     */
    public void setInfo(String ttl, String lyric) {
    	mstrTitle = ttl;
    	mstrLyric = lyric;
    }
    
    @Override
    protected View onCreateDialogView() {
    	View vw;
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        vw = li.inflate(R.layout.book_dialog, null);
        
        // Title and lyric
        TextView tv = (TextView) vw.findViewById(R.id.book_title);
        tv.setText(mstrTitle);
        tv = (TextView) vw.findViewById(R.id.book_lyric);
        tv.setText(mstrLyric);

        // Pitch Control
        mSeekBarPitch = (SeekBar) vw.findViewById(R.id.seekbar_pitch);
        // Range 0 to 24 with progress 12, so the bar starts at the centre with 12 steps on each
        // side.
        mSeekBarPitch.setMax(24);
        mSeekBarPitch.setProgress(12);
        mSeekBarPitch.setOnSeekBarChangeListener(this);
        
        return(vw);
    }
    @Override
    public void onClick(View v) {
    }
    
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
    }

    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onStopTrackingTouch(SeekBar seek) {
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
      super.onDialogClosed(positiveResult);
     
      // On "OK", save the chosen pitch and notify listeners of the change
      if (positiveResult) {
        // persistInt writes only when shouldPersist allows it, meaning the preference has a key
        // and is persistent; notifyChanged is still called either way.
        if (shouldPersist()) persistInt(mSeekBarPitch.getProgress());
        notifyChanged();
      }
    }
}
