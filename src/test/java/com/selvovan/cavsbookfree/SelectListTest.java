/*
 * Opens SelectList from the main menu over the five songs from TestSupport.writeSongs, either
 * through the Song Book language dialog or through a search intent, and reads each row's two text
 * lines once the list container becomes visible. The expected rows follow title order, show
 * numbers without their leading zeros and join artist and lyric in the second line.
 */
package com.selvovan.cavsbookfree;

import static com.selvovan.cavsbookfree.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectListTest {
	private CavsBookFree main;

	@Before
	public void setUp() throws Exception {
		TestSupport.writeSongs();
		main = TestSupport.startMain(null);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	@Test
	public void songBookListsAllOrOneLanguage() {
		AlertDialog dialog = openSongBook();
		assertArrayEquals(new CharSequence[] { "All", "English", "Korean", "Japanese" }, shadowOf(dialog).getItems());
		// Confirming with the first item, All, lists every song ordered by title.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SelectList list = TestSupport.startNext(SelectList.class);
		assertEquals("SongList - 5 songs", title(list));
		// Stored 00678 shows as 678, and the second line is "artist / lyric".
		assertEquals(Arrays.asList("678 - Arirang|Folk / Arirang, arirang, arariyo", "45 - My Way|Frank Sinatra / And now, the end is near",
			"1020 - Spring Day|BTS / I miss you", "7 - Sukiyaki|Kyu Sakamoto / Ue o muite arukou",
			"123 - Yesterday Once More|Carpenters / When I was young"), rows(list));

		dialog = openSongBook();
		// Item 2 is Korean; only Arirang and Spring Day carry that code.
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		list = TestSupport.startNext(SelectList.class);
		assertEquals(Arrays.asList("678 - Arirang|Folk / Arirang, arirang, arariyo", "1020 - Spring Day|BTS / I miss you"), rows(list));
	}

	@Test
	public void searchByTitle() throws Exception {
		// Menu entry 1 searches titles, and "ar" matches only Arirang.
		SelectList list = search(1, "ar");
		assertEquals("SongList - 'ar' found 1 songs", title(list));
		assertEquals(Arrays.asList("678 - Arirang|Folk / Arirang, arirang, arariyo"), rows(list));

		list = search(1, "zzz");
		// With no match, the title names the query and there are no rows.
		assertEquals("SongList - no songs found for 'zzz'", title(list));

		// closed before its rows are in: it lets go of its cursor and database
		ActivityController<SelectList> closed = Robolectric.buildActivity(SelectList.class,
			new Intent().putExtra("param1", "a")).create();
		Cursor cursor = ReflectionHelpers.getField(closed.get(), "mCursor");
		SongListDb db = ReflectionHelpers.getField(closed.get(), "mListDb");
		closed.destroy();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cursor.isClosed());
		assertFalse(ReflectionHelpers.<SQLiteDatabase>getField(db, "mDb").isOpen());
	}

	@Test
	public void searchByArtist() {
		// Menu entry 2 searches artists, and "ar" matches only Carpenters.
		SelectList list = search(2, "ar");
		assertEquals("SongList - 'ar' found 1 songs", title(list));
		assertEquals(Arrays.asList("123 - Yesterday Once More|Carpenters / When I was young"), rows(list));
	}

	private AlertDialog openSongBook() {
		main.getListView().performItemClick(null, 0, 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a search entry of the menu, then sends the query as Android's search box does. */
	private SelectList search(int menuEntry, String query) {
		main.getListView().performItemClick(null, menuEntry, menuEntry);
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// Starting CavsBookFree again with the search intent passes the query on; startNext then
		// takes the SelectList it started.
		TestSupport.start(CavsBookFree.class, intent);
		return TestSupport.startNext(SelectList.class);
	}

	private static String title(SelectList list) {
		return ((TextView) list.findViewById(R.id.titlebar_text)).getText().toString();
	}

	/** Waits until the list is filled, then reads each row as "title line|second line". */
	private static List<String> rows(SelectList list) {
		// The container becomes visible only once the rows are in, so reading before then would
		// find no rows.
		idleUntil(() -> list.findViewById(R.id.list_container).getVisibility() == View.VISIBLE);
		ListView view = list.findViewById(R.id.listitems);
		ListAdapter adapter = view.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int n = 0; n < adapter.getCount(); n++) {
			View row = adapter.getView(n, null, view);
			rows.add(((TextView) row.findViewById(R.id.list_title)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.list_lyric)).getText());
		}
		return rows;
	}
}
