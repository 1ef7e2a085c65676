/*
 * Holds the settings in public fields and moves them to and from one private SharedPreferences
 * file: loadConfig fills the fields, saveConfig writes all three back, and initConfig stores the
 * defaults. The presence of the address key is what marks that settings were ever stored.
 */
package com.selvovan.cavsbookfree;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences: the remote-control mode, the time of the song
 * list the app holds and the karaoke machine's IPv4 address packed in an int (0 for none).
 */
public class CavsConfig {
	private static final String PREFS = "cavs_config";
	private static final String KEY_RC_MODE = "rc_mode";
	private static final String KEY_DB_TIME = "db_time";
	private static final String KEY_SERVER_IP = "server_ip";

	public int mnRcMode;
	public long mlDbTimeStamp;
	public int miServerIp;
	private SharedPreferences mPrefs;

	public CavsConfig(Context context) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Returns 0 when nothing has been stored yet, non-zero otherwise.
	 */
	public int loadConfig() {
		if (!mPrefs.contains(KEY_SERVER_IP))
			return 0;
		mnRcMode = mPrefs.getInt(KEY_RC_MODE, 2);
		mlDbTimeStamp = mPrefs.getLong(KEY_DB_TIME, 0);
		miServerIp = mPrefs.getInt(KEY_SERVER_IP, 0);
		return 1;
	}

	public void initConfig() {
		mnRcMode = 2;
		mlDbTimeStamp = 0;
		miServerIp = 0;
		saveConfig();
	}

	public void saveConfig() {
		// commit writes synchronously, so a new CavsConfig can read the values as soon as this
		// returns.
		mPrefs.edit().putInt(KEY_RC_MODE, mnRcMode).putLong(KEY_DB_TIME, mlDbTimeStamp)
			.putInt(KEY_SERVER_IP, miServerIp).commit();
	}

	/**
	 * "a.b.c.d" packed as a<<24|b<<16|c<<8|d; 0 when it is not a dotted IPv4 address.
	 */
	public static int parseIp(String str) {
		String [] parts = str.trim().split("\\.", -1);
		if (parts.length != 4)
			return 0;
		int ip = 0;
		for (String part : parts) {
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255)
				return 0;
			ip = (ip << 8) | Integer.parseInt(part);
		}
		return ip;
	}

	public static String ipToString(int ip) {
		return (ip >>> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
