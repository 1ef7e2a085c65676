/*
 * Loads the song table into memory: reload reads each row's number, title and code, builds a title
 * map keyed by the number as an int and a count for each language code, then swaps both in. Titles
 * are static, so findTitle works without an instance; counts belong to the instance.
 */
package com.selvovan.cavsbookfree;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * The song list as the main screen and the queue use it: the titles by song number and the
 * count of songs in each language.
 */
public class SongDb {
	private static volatile Map<Integer, String> msTitles = new HashMap<Integer, String>();
	private Map<String, Integer> mCodeCounts = new HashMap<String, Integer>();
	private SongListDb mListDb;

	public SongDb(Context context) {
		mListDb = new SongListDb(context).open();
		reload();
	}

	/**
	 * Reads the list again, after the service replaced it.
	 */
	public synchronized void reload() {
		Map<Integer, String> titles = new HashMap<Integer, String>();
		Map<String, Integer> counts = new HashMap<String, Integer>();
		Cursor c = mListDb.getAllSongs();
		while (c.moveToNext()) {
			try {
				// Parsing drops the leading zeros, so "00678" becomes key 678; a row whose number
				// is not an integer is skipped and not counted for its language.
				titles.put(Integer.parseInt(c.getString(0)), c.getString(1));
			} catch (NumberFormatException e) {
				continue;
			}
			Integer n = counts.get(c.getString(2));
			counts.put(c.getString(2), n == null ? 1 : n + 1);
		}
		c.close();
		// Both maps are built aside and swapped in whole, so a concurrent findTitle sees either
		// the old titles or the new ones.
		msTitles = titles;
		mCodeCounts = counts;
	}

	public synchronized int getTotalCount() {
		// Counts distinct numbers, since a repeated number overwrites its entry, while the
		// language counts include every parsed row.
		return msTitles.size();
	}

	public synchronized int countCodePage(String code) {
		Integer n = mCodeCounts.get(code);
		return n == null ? 0 : n;
	}

	/**
	 * The title of song number sno, whatever its leading zeros; null when there is none.
	 */
	public static String findTitle(int sno) {
		return msTitles.get(sno);
	}

	/**
	 * Clears the language that the Song Book chose.
	 */
	public void clearSelection() {
		CavsBookFree.mstrCodePage = null;
	}
}
