package com.selvovan.cavsbookfree;

import static com.selvovan.cavsbookfree.TestSupport.idleUntil;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android would, with Robolectric as its host: CavsApplication binds its
 * real CavsBackService, the launcher screen CavsBookFree opens, and its Settings point the app at
 * the karaoke machine on 127.0.0.1. Not part of the test run; with the stand-in from stubs/
 * running, start it with: mvn -B -q test -Dtest=CavsStart
 */
@RunWith(RobolectricTestRunner.class)
public class CavsStart {

	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CavsBookFree main = TestSupport.start(CavsBookFree.class, launch);
		TestSupport.setAddress(TestSupport.startFromMenu(main, 5, SetupPref.class), "127.0.0.1");
		CavsApplication app = TestSupport.app();
		System.out.println("Connecting to the karaoke machine at 127.0.0.1:" + CavsBackService.PORT + " ...");
		// Both conditions must hold: the static SongDb has rows and the service's connection is
		// fully set up.
		idleUntil(() -> CavsBookFree.mDb != null && CavsBookFree.mDb.getTotalCount() > 0
			&& app.getServiceBinder().connectionStatus() == CavsBackService.CONNECTED);

		ListAdapter menu = main.getListAdapter();
		System.out.println("Main screen menu:");
		for (int n = 0; n < menu.getCount(); n++)
			System.out.println("  " + menu.getItem(n));
		System.out.println("Songs loaded: " + CavsBookFree.mDb.getTotalCount());
		System.out.println("Service connectionStatus: " + app.getServiceBinder().connectionStatus() + " (connected)");
	}
}
