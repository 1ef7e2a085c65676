package com.selvovan.cavsbookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app as Android would under Robolectric, against the stand-in from stubs/. */
class TestSupport {
	static final File STAND_IN_DATA = new File("target/standin");
	/**
	 * The loopback address in the same parsed form that startMain stores in the config's
	 * miServerIp.
	 */
	static final int LOCALHOST = CavsConfig.parseIp("127.0.0.1");
	/**
	 * Shared by every test in the JVM: start appends each controller and tearDown destroys and
	 * clears them, so each test should end with tearDown.
	 */
	private static final List<ActivityController<?>> controllers = new ArrayList<>();

	static CavsApplication app() {
		return (CavsApplication) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until cond holds, for 10 s at most. */
	static void idleUntil(BooleanSupplier cond) {
		for (int n = 0; n < 200 && !cond.getAsBoolean(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle runs any work posted even when cond already held; if time ran out, the
		// assertion fails the test.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cond.getAsBoolean());
	}

	/** Starts the stand-in once, on a fresh copy of its data files in target/standin. */
	static void startStandIn() throws Exception {
		STAND_IN_DATA.mkdirs();
		for (String name : new String[] { "songs.tsv", "queue.txt", "favorites.txt" })
			Files.copy(Paths.get("stubs", name), new File(STAND_IN_DATA, name).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		if (!standInListens()) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/KaraokeMachine.java", String.valueOf(CavsBackService.PORT), STAND_IN_DATA.getPath())
				.redirectErrorStream(true).redirectOutput(new File(STAND_IN_DATA, "standin.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			// Polls the port for up to 10 s until the new process accepts connections.
			idleUntil(TestSupport::standInListens);
		}
	}

	private static boolean standInListens() {
		// Connecting and closing at once is the probe; a refused connection, or any other
		// IOException, means nothing is listening yet.
		try (Socket s = new Socket("127.0.0.1", CavsBackService.PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static String standInLog() {
		try {
			return new String(Files.readAllBytes(new File(STAND_IN_DATA, "standin.log").toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	/** Writes the stand-in's songs into the app's database the way the service does. */
	static void writeSongs() throws IOException {
		List<String[]> songs = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs/songs.tsv")))
			songs.add(line.split("\t"));
		SongListDb db = new SongListDb(app()).open();
		db.replaceSongs(songs);
		db.close();
	}

	/**
	 * Starts the main screen and waits until its song list is loaded and handed to the service;
	 * with an address, until the service has connected and the main screen holds the machine's
	 * songs.
	 */
	static CavsBookFree startMain(String address) {
		// Clears the static state that outlives activity instances, so that this start loads the
		// list again; the wait below takes mDb turning non-null as the sign of loading.
		ReflectionHelpers.setStaticField(CavsBookFree.class, "mbInitDb", false);
		CavsBookFree.mDb = null;
		// delivers this run's service connection, in place of the last test's service
		shadowOf(Looper.getMainLooper()).idle();
		CavsApplication app = app();
		// With a null address, the configured IP is left as the last test set it.
		if (address != null)
			app.getConfig().miServerIp = CavsConfig.parseIp(address);
		CavsBookFree main = start(CavsBookFree.class, new Intent(Intent.ACTION_MAIN));
		idleUntil(() -> CavsBookFree.mDb != null && app.getServiceBinder().initialized());
		// A title for song number 123 is the sign that the machine's list has reached the app's
		// song database.
		if (address != null)
			idleUntil(() -> app.getServiceBinder().connectionStatus() == CavsBackService.CONNECTED
				&& SongDb.findTitle(123) != null);
		return main;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() drives the activity through create, start and resume until it is visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** Clicks an entry of the main menu and starts the screen it asks for. */
	static <T extends Activity> T startFromMenu(CavsBookFree main, int position, Class<T> cls) {
		// The position doubles as the item id; no row view is passed.
		main.getListView().performItemClick(null, position, position);
		return startNext(cls);
	}

	static <T extends Activity> T startNext(Class<T> cls) {
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the intent queued by the click; the assertion checks its target before that same
		// intent, with its extras, starts cls.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** Types an address into Settings and presses OK. */
	static void setAddress(SetupPref setup, String address) {
		// Clicking the first row opens the server_ip preference's dialog, which getDialog below
		// then returns.
		setup.getListView().performItemClick(null, 0, 0);
		EditTextPreference pref = (EditTextPreference) setup.findPreference("server_ip");
		pref.getEditText().setText(address);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the preference change and anything it posts run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Closes the screens a test opened, which stops their timers and the service. */
	static void tearDown() {
		// Pause, stop and destroy are called in lifecycle order, which is what stops each screen's
		// timers.
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
		controllers.clear();
		CavsBackService service = app().getServiceBinder();
		// The binder is null when no service was ever bound, so there is nothing to disable.
		if (service != null)
			service.disableService();
	}
}
