/*
 * Drives the main screen, the settings screen and CavsConfig under Robolectric, with songs from
 * TestSupport.writeSongs where the list matters. Screens start through TestSupport, which also
 * closes them after each test, and the tests wait on the main looper with idleUntil or an explicit
 * idle. They cover list loading and reloading, a screen recreated while the list is still loading,
 * leaving the app, BookDialog's pitch bar, the stored defaults and the address check.
 */
package com.selvovan.cavsbookfree;

import static com.selvovan.cavsbookfree.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CavsBookFreeTest {

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	@Test
	public void startShowsMenuAndLoadsSongList() throws Exception {
		TestSupport.writeSongs();
		CavsBookFree main = TestSupport.startMain(null);
		ListAdapter menu = main.getListAdapter();
		List<Object> items = new ArrayList<>();
		for (int n = 0; n < menu.getCount(); n++)
			items.add(menu.getItem(n));
		assertEquals(Arrays.asList("Song Book", "Search by Title", "Search by Artist", "Queue Status",
			"Favorite List", "Settings"), items);
		// The five written songs are the ones the static SongDb reports.
		assertEquals(5, CavsBookFree.mDb.getTotalCount());

		// the machine's update and an app update in one timer tick reload the list once; holding
		// the list keeps a reload from ending before a second one could begin
		synchronized (CavsBookFree.mDb) {
			// Set by reflection, the flag makes the service report a downloaded list without any
			// connection.
			ReflectionHelpers.setField(TestSupport.app().getServiceBinder(), "mbDbUpdate", true);
			CavsBookFree.mbSongListUpdated = true;
			// SongDb.reload is synchronized on the list held here, so the reload blocks and its
			// loading dialog stays shown.
			idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
			// The pause and the idle give a second reload the chance to start while the first one
			// waits.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the lock is released, every loading dialog must close.
		idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void recreatedWhileLoadingWaitsForTheList() throws Exception {
		TestSupport.writeSongs();
		TestSupport.startMain(null);
		TestSupport.tearDown();
		CavsBookFree.mDb = null; // as while the first screen's load still runs
		CavsBookFree main = TestSupport.start(CavsBookFree.class, new Intent(Intent.ACTION_MAIN));
		// Position 0 is Song Book, clicked while mDb is null; after 1.5 s the list is supplied,
		// and the service must then end up initialized.
		main.getListView().performItemClick(null, 0, 0);
		Thread.sleep(1500);
		CavsBookFree.mDb = new SongDb(TestSupport.app());
		idleUntil(() -> TestSupport.app().getServiceBinder().initialized());
	}

	@Test
	public void backTwiceLeaves() {
		CavsBookFree main = TestSupport.startMain(null);
		pressBack(main);
		// The first press only shows this toast; the second finishes the screen.
		assertEquals("Press again to Exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void bookDialogShowsSongAndPitch() {
		// SetupPref serves only as a PreferenceActivity to host the BookDialog added to its
		// screen.
		SetupPref screen = TestSupport.start(SetupPref.class, null);
		BookDialog book = new BookDialog(screen, null);
		book.setKey("book");
		screen.getPreferenceScreen().addPreference(book);
		book.setInfo("My Way", "And now, the end is near");
		shadowOf(Looper.getMainLooper()).idle();
		screen.getListView().performItemClick(null, 1, 1);
		View dialog = book.getDialog().getWindow().getDecorView();
		assertEquals("My Way", ((TextView) dialog.findViewById(R.id.book_title)).getText().toString());
		assertEquals("And now, the end is near", ((TextView) dialog.findViewById(R.id.book_lyric)).getText().toString());
		SeekBar pitch = dialog.findViewById(R.id.seekbar_pitch);
		// The pitch bar runs 0 to 24 and starts at 12; moving it to 15 and pressing OK stores 15
		// under the preference's key.
		assertEquals(24, pitch.getMax());
		assertEquals(12, pitch.getProgress());
		pitch.setProgress(15);
		((AlertDialog) book.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, book.getSharedPreferences().getInt("book", -1));
	}

	@Test
	public void firstStartStoresDefaults() {
		CavsConfig cfg = new CavsConfig(TestSupport.app());
		// The app already stored its defaults on start, so a fresh load finds address 0, time 0
		// and mode 2.
		assertTrue(cfg.loadConfig() != 0);
		assertEquals(0, cfg.miServerIp);
		assertEquals(0, cfg.mlDbTimeStamp);
		assertEquals(2, cfg.mnRcMode);
		// Deleting the file removes the address key, which loadConfig takes as nothing stored.
		TestSupport.app().deleteSharedPreferences("cavs_config");
		cfg = new CavsConfig(TestSupport.app());
		assertEquals(0, cfg.loadConfig());
		cfg.initConfig();
		assertTrue(new CavsConfig(TestSupport.app()).loadConfig() != 0);
	}

	@Test
	public void settingsSetTheMachineAddress() throws Exception {
		TestSupport.startStandIn();
		CavsBookFree main = TestSupport.startMain(null);
		// Menu entry 5 is Settings.
		SetupPref setup = TestSupport.startFromMenu(main, 5, SetupPref.class);
		TestSupport.setAddress(setup, "127.0.0.1");
		CavsConfig cfg = TestSupport.app().getConfig();
		assertEquals(TestSupport.LOCALHOST, cfg.miServerIp);
		CavsConfig stored = new CavsConfig(TestSupport.app());
		stored.loadConfig();
		assertEquals(TestSupport.LOCALHOST, stored.miServerIp);
		// The app hands the new address to the service, which connects.
		idleUntil(() -> TestSupport.app().getServiceBinder().connectionStatus() == CavsBackService.CONNECTED);

		// Three parts fail parseIp: the toast shows, and both the live and the stored config keep
		// 127.0.0.1.
		TestSupport.setAddress(setup, "1.2.3");
		assertEquals("Invalid address: 1.2.3", ShadowToast.getTextOfLatestToast());
		assertEquals(TestSupport.LOCALHOST, cfg.miServerIp);
		stored.loadConfig();
		assertEquals(TestSupport.LOCALHOST, stored.miServerIp);
	}

	private static void pressBack(CavsBookFree main) {
		// Down and up are both sent, then the looper runs so the toast or the finish takes effect.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
