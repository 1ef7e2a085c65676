/*
 * Shows the machine's favourite song numbers as a list: a worker thread calls the service's
 * blocking getFavorites, then the rows are built on the UI thread with titles from SongDb's static
 * title map. When the service returns no numbers, the list stays empty.
 */
package com.selvovan.cavsbookfree;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the karaoke machine's favourite songs, number and title, fetched through the service
 * off the main thread.
 */
public class Favorite extends ListActivity {
	private ArrayList<String> mlistItems = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Favorite List");
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mlistItems);
		setListAdapter(mAdapter);

		final CavsBackService service = ((CavsApplication) getApplicationContext()).getServiceBinder();
		new Thread(new Runnable() {
			public void run() {
				final int [] favorites = service.getFavorites();
				runOnUiThread(new Runnable() {
					public void run() {
						for (int sno : favorites) {
							String title = SongDb.findTitle(sno);
							// 45 with the title My Way gives "45 - My Way"; 999 with no title
							// gives "999".
							mlistItems.add(title == null ? String.valueOf(sno) : sno + " - " + title);
						}
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
