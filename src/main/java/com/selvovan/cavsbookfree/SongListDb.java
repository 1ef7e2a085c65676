/*
 * Keeps the songs in one SQLite table at schema version 1, which open() makes writable before any
 * query. The service replaces the whole table through replaceSongs after a download; the screens
 * read it through the title-ordered list queries, and SongDb reads every row through getAllSongs.
 */
package com.selvovan.cavsbookfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The database of songs: number as the machine writes it (with leading zeros), title, artist,
 * lyric (its first line) and language code. The list cursors have the columns no, song, artist,
 * lyric, ordered by title; one with no row comes back as null, any other on its first row.
 */
public class SongListDb extends SQLiteOpenHelper {
	private static final String DB_NAME = "songs.db";
	private static final String TABLE = "songs";
	private static final String [] LIST_COLUMNS = { "no", "song", "artist", "lyric" };
	private SQLiteDatabase mDb;

	public SongListDb(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, no TEXT, song TEXT,"
			+ " artist TEXT, lyric TEXT, code TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SongListDb open() {
		mDb = getWritableDatabase();
		return this;
	}

	/**
	 * Songs whose title, or artist in artist search mode, contains q.
	 */
	public Cursor getTitleMatches(String q) {
		// The search mode is read from CavsBookFree's static field when the query runs; lower on
		// both sides with instr finds q anywhere regardless of case, so "ar" matches "Arirang".
		String column = (CavsBookFree.miSearchMode == CavsBookFree.CV_SEARCH_ARTIST) ? "artist" : "song";
		return first(mDb.query(TABLE, LIST_COLUMNS, "instr(lower(" + column + "), lower(?)) > 0",
			new String [] { q }, null, null, "song"));
	}

	/**
	 * All songs, or only those of language code when it is not null.
	 */
	public Cursor getAllListByTitle(String code) {
		return first(mDb.query(TABLE, LIST_COLUMNS, code == null ? null : "code = ?",
			code == null ? null : new String [] { code }, null, null, "song"));
	}

	/**
	 * All songs with the columns no, song, code, in no order.
	 */
	public Cursor getAllSongs() {
		// Not moved to its first row and possibly empty, so the caller steps with moveToNext and
		// closes it.
		return mDb.query(TABLE, new String [] { "no", "song", "code" }, null, null, null, null, null);
	}

	/**
	 * Replaces the whole list in one transaction; each song is { no, title, artist, lyric, code }.
	 */
	public void replaceSongs(List<String []> songs) {
		mDb.beginTransaction();
		try {
			// endTransaction without setTransactionSuccessful rolls the delete back, so a failure
			// midway keeps the old list.
			mDb.delete(TABLE, null, null);
			// One ContentValues is reused; each put overwrites the previous song's value for its
			// column, and every row sets all five.
			ContentValues cv = new ContentValues();
			for (String [] s : songs) {
				cv.put("no", s[0]);
				cv.put("song", s[1]);
				cv.put("artist", s[2]);
				cv.put("lyric", s[3]);
				cv.put("code", s[4]);
				mDb.insert(TABLE, null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * The caller owns a returned cursor and must close it.
	 */
	private static Cursor first(Cursor c) {
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		return c;
	}
}
