/*
 * Keeps one TCP connection to the karaoke machine and runs every command on a single-thread
 * executor, so commands are answered in the order they were posted. initService creates the
 * executor and posts the connect job, which reads the FLAGS answer and downloads the song list
 * when needed before setting the status to CONNECTED. Later jobs go through request, which returns
 * null unless connected. Results reach the screens through volatile fields and the lock-guarded
 * book list, which they poll with the check and reset methods. disableService, also run from
 * onDestroy, shuts the executor and closes the socket; any post after that is dropped.
 */
package com.selvovan.cavsbookfree;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Talks to the karaoke machine over TCP, at the configured address and PORT, one command line
 * at a time: FLAGS (tempo, pitch, customer-name flags, remote-control byte, song list time),
 * SONGS (a count, then that many tab-separated songs: number, title, artist, lyric, language
 * code), QUEUE (the current song, 0 for none, then the queued numbers), FAVORITES (numbers) and
 * KEY code. All network I/O runs on the service's own thread.
 */
public class CavsBackService extends Service {
	public static final int PORT = 7950;
	/**
	 * The only non-zero status; close sets it back to 0.
	 */
	public static final int CONNECTED = 10;
	private static final String TAG = "CavsSvc";

	private final IBinder mBinder = new cvBackBinder();
	private ExecutorService mExec;
	private Socket mSocket;
	private BufferedReader mIn;
	private Writer mOut;
	private volatile boolean mbInit;
	private volatile int miStatus;
	private volatile int miSongCount;
	private volatile long mlDbTime;
	private volatile int miServerIp;
	private volatile boolean mbDbUpdate;
	private volatile boolean mbTempo;
	private volatile boolean mbPitch;
	private volatile boolean mbCustomerName;
	private volatile byte mbRemocon;
	/**
	 * Guarded by the service's lock, as is mbBookListChanged, because the service thread writes
	 * them while screens read them.
	 */
	private final int [] miBookList = new int [32];
	private boolean mbBookListChanged;

	public class cvBackBinder extends Binder {
		public CavsBackService getService() {
			return CavsBackService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		disableService();
		super.onDestroy();
	}

	public synchronized void initService(int count, long dbTime, int ip) {
		miSongCount = count;
		mlDbTime = dbTime;
		miServerIp = ip;
		// Later calls reuse the executor, so a second initService only updates the values and
		// reconnects.
		if (mExec == null)
			mExec = Executors.newSingleThreadExecutor();
		mbInit = true;
		post(mConnect);
	}

	public boolean initialized() {
		return mbInit;
	}

	public int connectionStatus() {
		return miStatus;
	}

	public void setServerAddress(int ip) {
		miServerIp = ip;
		// Reconnects after any jobs already queued; with no executor yet the post is dropped, and
		// the next initService overwrites this address.
		post(mConnect);
	}

	public void setSongCount(int n) {
		miSongCount = n;
	}

	public boolean checkDbUpdate() {
		return mbDbUpdate;
	}

	public void resetDbUpdate() {
		mbDbUpdate = false;
	}

	public boolean getFlagTempo() {
		return mbTempo;
	}

	public boolean getFlagPitch() {
		return mbPitch;
	}

	public boolean getFlagCustomerName() {
		return mbCustomerName;
	}

	public byte getFlagRemocon() {
		return mbRemocon;
	}

	public void setFlagRemocon(byte b) {
		mbRemocon = b;
	}

	/**
	 * Asks the machine for its queue; the answer updates the book list.
	 */
	public void requestBookList() {
		post(new Runnable() {
			public void run() {
				String line = request("QUEUE");
				if (line == null)
					return;
				// copyOf pads a short answer with zeros and cuts a long one at 32: "123 45 678"
				// gives slots 0 to 2 as 123, 45 and 678, and the rest 0.
				int [] list = Arrays.copyOf(parseNumbers(line), 32);
				synchronized (CavsBackService.this) {
					// The flag is raised only when the content changes, so polling an unchanged
					// queue leaves it clear.
					if (!Arrays.equals(list, miBookList)) {
						System.arraycopy(list, 0, miBookList, 0, 32);
						mbBookListChanged = true;
					}
				}
			}
		});
	}

	/**
	 * Slot 0 is the current song, 1..31 the queue, 0 where empty.
	 */
	public synchronized int getBookList(int n) {
		return miBookList[n];
	}

	public synchronized boolean checkBookList() {
		return mbBookListChanged;
	}

	public synchronized void resetBookList() {
		mbBookListChanged = false;
	}

	public synchronized void clearBookList() {
		Arrays.fill(miBookList, 0);
	}

	public void sendRcCode(final int code) {
		post(new Runnable() {
			public void run() {
				request("KEY " + code);
			}
		});
	}

	/**
	 * The machine's favourite song numbers; blocks until the service's thread has them, so it
	 * is not for the main thread.
	 */
	public int [] getFavorites() {
		ExecutorService exec;
		synchronized (this) {
			// Read under the lock because disableService may set it to null at the same time.
			exec = mExec;
		}
		if (exec == null)
			return new int [0];
		try {
			// Running on the same single thread makes this wait for every job posted before it.
			String line = exec.submit(new Callable<String>() {
				public String call() {
					return request("FAVORITES");
				}
			}).get();
			return line == null ? new int [0] : parseNumbers(line);
		} catch (Exception e) {
			return new int [0];
		}
	}

	public synchronized void disableService() {
		mbInit = false;
		if (mExec != null) {
			// shutdownNow drops the queued jobs; close then makes a read that the service thread
			// is blocked in throw, since Socket reads do not react to interrupts.
			mExec.shutdownNow();
			mExec = null;
		}
		close();
	}

	private synchronized void post(Runnable job) {
		try {
			// Before initService or after disableService there is no executor, and the job is
			// dropped.
			if (mExec != null)
				mExec.execute(job);
		} catch (RejectedExecutionException e) {
			Log.d(TAG, "service stopped.");
		}
	}

	private final Runnable mConnect = new Runnable() {
		public void run() {
			// Drops any earlier connection first, so a new address never reuses the old socket;
			// address 0 leaves the service disconnected.
			close();
			int ip = miServerIp;
			if (ip == 0)
				return;
			try {
				Socket sock = new Socket();
				byte [] addr = { (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip };
				// 3 s to connect, then 10 s for each read; a silent machine makes readLine throw
				// SocketTimeoutException, an IOException.
				sock.connect(new InetSocketAddress(InetAddress.getByAddress(addr), PORT), 3000);
				sock.setSoTimeout(10000);
				mSocket = sock;
				mIn = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
				mOut = new OutputStreamWriter(sock.getOutputStream(), "UTF-8");
				// The answer needs five space-separated fields; fewer throw
				// ArrayIndexOutOfBoundsException and non-numbers NumberFormatException, both
				// caught below as RuntimeException.
				String [] flags = send("FLAGS").split(" ");
				mbTempo = "1".equals(flags[0]);
				mbPitch = "1".equals(flags[1]);
				mbCustomerName = "1".equals(flags[2]);
				mbRemocon = Byte.parseByte(flags[3]);
				long listTime = Long.parseLong(flags[4]);
				// Held time 0 with 5 songs and a machine time of 100 downloads; equal times with 5
				// songs do not; a count of 0 always downloads.
				if (listTime > mlDbTime || miSongCount == 0)
					downloadSongs(listTime);
				// Set only after the flags and any download, so request refuses commands until the
				// connection is fully set up.
				miStatus = CONNECTED;
				Log.d(TAG, "connected to " + CavsConfig.ipToString(ip));
			} catch (IOException | RuntimeException e) {
				Log.d(TAG, "connect failed: " + e);
				close();
			}
		}
	};

	private void downloadSongs(long listTime) throws IOException {
		int count = Integer.parseInt(send("SONGS").trim());
		List<String []> songs = new ArrayList<String []>();
		for (int n = 0; n < count; n++) {
			// The -1 limit keeps trailing empty fields, so a song with an empty language code
			// still has five; a shorter line is read and skipped, so exactly count lines are
			// consumed.
			String [] song = readLine().split("\t", -1);
			if (song.length >= 5)
				songs.add(song);
		}
		SongListDb db = new SongListDb(this).open();
		db.replaceSongs(songs);
		db.close();
		// The next connect compares against this count and time.
		miSongCount = songs.size();
		mlDbTime = listTime;
		((CavsApplication) getApplication()).updateDbTime(listTime);
		// Stays set until resetDbUpdate.
		mbDbUpdate = true;
	}

	/**
	 * Sends a command while connected and returns the answer's first line; null when not
	 * connected or when the connection failed (it is closed then).
	 */
	private String request(String cmd) {
		// After any failure the status is 0, so commands return null until mConnect runs again.
		if (miStatus != CONNECTED)
			return null;
		try {
			return send(cmd);
		} catch (IOException e) {
			Log.d(TAG, "connection lost: " + e);
			close();
			return null;
		}
	}

	private String send(String cmd) throws IOException {
		mOut.write(cmd + "\n");
		mOut.flush();
		return readLine();
	}

	private String readLine() throws IOException {
		String line = mIn.readLine();
		// End of stream becomes an IOException, so callers treat a closed connection like any
		// other I/O failure.
		if (line == null)
			throw new IOException("closed by the machine");
		return line;
	}

	private static int [] parseNumbers(String line) {
		String [] parts = line.trim().split("\\s+");
		// A blank line splits into one empty part and gives an empty array; "0" gives { 0 }.
		int [] nums = new int [parts[0].length() == 0 ? 0 : parts.length];
		for (int n = 0; n < nums.length; n++)
			nums[n] = Integer.parseInt(parts[n]);
		return nums;
	}

	private void close() {
		miStatus = 0;
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
		}
		mSocket = null;
	}
}
