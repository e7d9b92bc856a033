/*
 * Maps playlist rows, each with a name, a temp flag and a stored song count, to Playlist objects
 * and back over the shared SQLAccessManager connection. The lookups read one or all rows and can
 * have each Playlist load its songs through the activity, while insert, update and the deletes
 * write rows back. The static update and getByIdNoSongs need no instance, so other data access
 * code, such as the playlist-entry class, adjusts song counts through them.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.SystemClock;

import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.models.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsDataAccess {
	/**
	 * Static so the static lookups can use it too.
	 */
	private static String[] allColumns = { SQLiteHelper.COLUMN_ID,
			SQLiteHelper.COLUMN_NAME, SQLiteHelper.COLUMN_TEMP,
			SQLiteHelper.COLUMN_SONG_COUNT };
	private Context myContext;

	public PlaylistsDataAccess(Context context) {
		this.myContext = context;

		SQLAccessManager.open(myContext);
	}

	public void deleteAll() {
		SQLAccessManager.delete(SQLiteHelper.TABLE_PLAYLIST, null, null);
	}

	/**
	 * Entries are deleted first, so no playlistSong row is left pointing at the removed playlist.
	 */
	public void deleteById(int id) {
		SQLAccessManager.delete(SQLiteHelper.TABLE_PLAYLIST_SONG,
				SQLiteHelper.COLUMN_PLAYLIST_ID + "=" + id, null);

		SQLAccessManager.delete(SQLiteHelper.TABLE_PLAYLIST,
				SQLiteHelper.COLUMN_ID + "=" + id, null);
	}

	/**
	 * Stores a new row and writes its generated id onto the given object, which is also returned;
	 * retries every 100 ms while the database is locked.
	 */
	public Playlist insert(Playlist playlist) {
		while (true) {
			try {
				ContentValues values = playlistToContentValues(playlist);

				long insertId = SQLAccessManager.insert(
						SQLiteHelper.TABLE_PLAYLIST, null, values);
				playlist.setId((int) insertId);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				SystemClock.sleep(100);
			}
		}

		return playlist;
	}

	/**
	 * Writes name, temp flag and count to the row with the playlist's id. The lock is on the
	 * class, so only one call to this method runs at a time across all threads.
	 */
	public static synchronized void update(Playlist playlist) {
		while (true) {
			try {
				ContentValues values = playlistToContentValues(playlist);

				SQLAccessManager.update(SQLiteHelper.TABLE_PLAYLIST, values,
						SQLiteHelper.COLUMN_ID + "=" + playlist.getId(), null);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				SystemClock.sleep(100);
			}
		}
	}

	/**
	 * hideTemp keeps only rows whose temp is 0, and rows come back sorted by name ignoring case.
	 * With initializeSongs, each playlist loads its songs, one load per row.
	 */
	public List<Playlist> getAll(boolean hideTemp, boolean initializeSongs,
			MainActivity activity) {
		List<Playlist> playlists = new ArrayList<Playlist>();

		String whereClause = null;
		if (hideTemp) {
			whereClause = SQLiteHelper.COLUMN_TEMP + "=0";
		}

		Cursor cursor = SQLAccessManager.query(SQLiteHelper.TABLE_PLAYLIST, allColumns,
				whereClause, null, null, null, SQLiteHelper.COLUMN_NAME
				+ " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Playlist playlist = cursorToPlaylist(cursor);

			if (initializeSongs) {
				playlist.loadSongs(activity);
			}

			playlists.add(playlist);
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();
		return playlists;
	}

	/**
	 * Returns null when no row matches; songs are loaded only when asked for and a row was found.
	 */
	public Playlist getById(long id, boolean initializeSongs,
			MainActivity activity) {
		Playlist playlist = null;
		String whereClause = SQLiteHelper.COLUMN_ID + "=" + id;

		Cursor cursor = SQLAccessManager.query(SQLiteHelper.TABLE_PLAYLIST,
				allColumns, whereClause, null, null, null, null);

		if (cursor.getCount() == 0) {
			// no matching records
			cursor.close();
			return playlist;
		}

		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			playlist = cursorToPlaylist(cursor);
		}
		// make sure to close the cursor
		cursor.close();

		if (initializeSongs) {
			playlist.loadSongs(activity);
		}

		return playlist;
	}

	/**
	 * The same lookup without songs or an activity, so static code can call it.
	 */
	public static Playlist getByIdNoSongs(long id) {
		Playlist playlist = null;
		String whereClause = SQLiteHelper.COLUMN_ID + "=" + id;

		Cursor cursor = SQLAccessManager.query(SQLiteHelper.TABLE_PLAYLIST, allColumns,
				whereClause, null, null, null, null);

		if (cursor.getCount() == 0) {
			// no records exist
			cursor.close();
			return playlist;
		}

		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			playlist = cursorToPlaylist(cursor);
		}
		// make sure to close the cursor
		cursor.close();

		return playlist;
	}

	/**
	 * Matches the name exactly, passed as a bound argument; if several rows share the name, the
	 * first one the query returns is used.
	 */
	public Playlist getByName(String name, boolean initializeSongs,
			MainActivity activity) {
		Playlist playlist = null;
		String whereClause = SQLiteHelper.COLUMN_NAME + "=?";
		String[] whereArgs = { String.valueOf(name) };

		Cursor cursor = SQLAccessManager.query(SQLiteHelper.TABLE_PLAYLIST,
				allColumns, whereClause, whereArgs, null, null, null);

		if (cursor.getCount() == 0) {
			cursor.close();
			return playlist;
		}

		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			playlist = cursorToPlaylist(cursor);
		}

		cursor.close();

		if (initializeSongs) {
			playlist.loadSongs(activity);
		}

		return playlist;
	}

	private static Playlist cursorToPlaylist(Cursor cursor) {
		Playlist playlist = new Playlist();
		playlist.setName(cursor.getString(cursor
				.getColumnIndex(SQLiteHelper.COLUMN_NAME)));

		int tempInt = cursor.getInt(cursor
				.getColumnIndex(SQLiteHelper.COLUMN_TEMP));
		// Any stored value other than 1 reads as false.
		boolean temp = tempInt == 1;
		playlist.setTemp(temp);

		playlist.setId(cursor.getInt(cursor
				.getColumnIndex(SQLiteHelper.COLUMN_ID)));

		playlist.setSongCount(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_SONG_COUNT)));

		return playlist;
	}

	private static ContentValues playlistToContentValues(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.COLUMN_NAME, playlist.getName());
		// Stored as 1 or 0, matching the test in cursorToPlaylist and the hideTemp filter in
		// getAll.
		values.put(SQLiteHelper.COLUMN_TEMP, playlist.isTemp() ? 1 : 0);
		values.put(SQLiteHelper.COLUMN_SONG_COUNT, playlist.getSongCount());

		return values;
	}
}
