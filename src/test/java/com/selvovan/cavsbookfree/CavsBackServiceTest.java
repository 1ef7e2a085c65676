/*
 * Runs the real service against the machine started by TestSupport.startStandIn on the local
 * address, and checks the song-list download, queue polling and reconnecting. Each test connects
 * through initService and waits with idleUntil until connectionStatus reports CONNECTED; tearDown
 * shuts the executor and the socket.
 */
package com.selvovan.cavsbookfree;

import static com.selvovan.cavsbookfree.TestSupport.LOCALHOST;
import static com.selvovan.cavsbookfree.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CavsBackServiceTest {
	private CavsBackService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIn();
		shadowOf(Looper.getMainLooper()).idle();
		service = TestSupport.app().getServiceBinder();
	}

	@After
	public void tearDown() {
		service.disableService();
	}

	private void connect(int songCount, long dbTime) {
		service.initService(songCount, dbTime, LOCALHOST);
		idleUntil(() -> service.connectionStatus() == CavsBackService.CONNECTED);
	}

	@Test
	public void syncDownloadsANewerSongList() {
		// A held count of 0 forces the download whatever the time.
		connect(0, 0);
		assertTrue(service.checkDbUpdate());
		// The test expects the machine's list time to be the songs file's modification time, and
		// the app config to hold the same value.
		long listTime = new File(TestSupport.STAND_IN_DATA, "songs.tsv").lastModified();
		assertEquals(listTime, TestSupport.app().getConfig().mlDbTimeStamp);
		Cursor songs = new SongListDb(TestSupport.app()).open().getAllListByTitle(null);
		assertEquals(5, songs.getCount());
		assertEquals("00678", songs.getString(0));
		assertEquals("Arirang", songs.getString(1));

		service.disableService();
		service.resetDbUpdate();
		// The count and time just downloaded meet neither download condition, so the update flag
		// stays clear.
		connect(5, listTime);
		assertFalse(service.checkDbUpdate());
	}

	@Test
	public void bookListFollowsTheMachineQueue() {
		// Long.MAX_VALUE with a non-zero count skips the download.
		connect(5, Long.MAX_VALUE);
		service.requestBookList();
		idleUntil(service::checkBookList);
		assertEquals(123, service.getBookList(0));
		assertEquals(45, service.getBookList(1));
		assertEquals(678, service.getBookList(2));
		// The queue holds three numbers, so slot 3 is padding.
		assertEquals(0, service.getBookList(3));

		service.resetBookList();
		service.requestBookList();
		service.getFavorites(); // the service's thread has handled the queue's answer by now
		assertFalse(service.checkBookList());

		service.clearBookList();
		// After clearBookList the stored array differs from the answer again, so the flag is
		// raised anew.
		service.requestBookList();
		idleUntil(service::checkBookList);
		assertEquals(123, service.getBookList(0));
	}

	@Test
	public void connectsOnceTheAddressNamesTheMachine() {
		service.initService(5, Long.MAX_VALUE, CavsConfig.parseIp("127.0.0.2"));
		service.getFavorites(); // the connection attempt has ended by now
		assertNotEquals(CavsBackService.CONNECTED, service.connectionStatus());
		service.setServerAddress(LOCALHOST);
		idleUntil(() -> service.connectionStatus() == CavsBackService.CONNECTED);
	}
}
