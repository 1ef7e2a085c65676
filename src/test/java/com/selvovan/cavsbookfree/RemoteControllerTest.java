package com.selvovan.cavsbookfree;

import static com.selvovan.cavsbookfree.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIn();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	@Test
	public void queueStatusFollowsTheMachine() throws Exception {
		CavsBookFree main = TestSupport.startMain("127.0.0.1");
		// Menu entry 3 is Queue Status.
		RemoteController rc = TestSupport.startFromMenu(main, 3, RemoteController.class);
		TextView current = rc.findViewById(R.id.textView2);
		TextView queue = rc.findViewById(R.id.textView1);
		// The current song 123 shows with its title; the queued songs show as "[ n ] title" lines.
		idleUntil(() -> current.getText().toString().equals("123\nYesterday Once More"));
		assertEquals("[ 45 ] My Way\n[ 678 ] Arirang\n", queue.getText().toString());

		// "999 7" makes 999 current, and 999 has no title, so "not found" shows.
		Files.write(new File(TestSupport.STAND_IN_DATA, "queue.txt").toPath(), "999 7\n".getBytes());
		idleUntil(() -> current.getText().toString().equals("999\nnot found"));
		assertEquals("[ 7 ] Sukiyaki\n", queue.getText().toString());

		// closing the screens stops their timers' threads
		TestSupport.tearDown();
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
	}

	@Test
	public void keypadSendsKeyCodes() {
		CavsBookFree main = TestSupport.startMain("127.0.0.1");
		// Mode 0 is set before the screen opens; digit 5 must then reach the machine's log as a
		// key code.
		TestSupport.app().getConfig().mnRcMode = 0;
		RemoteController rc = TestSupport.startFromMenu(main, 3, RemoteController.class);
		rc.findViewById(R.id.rc_num5).performClick();
		idleUntil(() -> TestSupport.standInLog().contains("key 0x205"));

		CavsBackService service = TestSupport.app().getServiceBinder();
		// Address 0 makes mConnect close the socket and return, so the status drops to 0 and the
		// next key gets a toast.
		service.setServerAddress(0);
		service.getFavorites(); // the service's thread has closed the connection by now
		rc.findViewById(R.id.rc_num7).performClick();
		assertEquals("Server not connected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favoriteListsTheMachineFavorites() {
		CavsBookFree main = TestSupport.startMain("127.0.0.1");
		// Menu entry 4 is Favorite List; 999 has no title, so its row shows only the number.
		Favorite favorite = TestSupport.startFromMenu(main, 4, Favorite.class);
		ListAdapter rows = favorite.getListAdapter();
		idleUntil(() -> rows.getCount() == 3);
		assertEquals("45 - My Way", rows.getItem(0));
		assertEquals("1020 - Spring Day", rows.getItem(1));
		assertEquals("999", rows.getItem(2));
	}

	@Test
	public void notConnectedOpensNeither() {
		CavsBookFree main = TestSupport.startMain(null);
		// Without an address, neither entry 3 nor entry 4 opens a screen; each click only shows a
		// toast.
		for (int entry : new int[] { 3, 4 }) {
			main.getListView().performItemClick(null, entry, entry);
			assertEquals("Server not connected.", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
		}
	}
}
