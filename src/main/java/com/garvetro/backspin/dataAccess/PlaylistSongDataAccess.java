/*
 * Reads and writes playlist entries, the rows that link a playlist to a song with a sort position,
 * over the shared SQLAccessManager connection. getByPlaylistId joins entries with their songs and
 * any streamed-song data, swaps entries that point at deleted songs for live matches, and hands
 * the growing list to the Playlist in batches while it reads. Single adds go through getNextSort
 * so the new entry lands after the last one, and batch adds run in AddSongTask on a background
 * thread. Each add or delete also rewrites the playlist's stored song count through
 * PlaylistsDataAccess, unless the caller says it does that itself.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.models.StreamedSong;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSongDataAccess {
	/**
	 * Columns of the entry table alone, for queries that do not join songs.
	 */
	private String[] allColumns = { SQLiteHelper.COLUMN_ID, SQLiteHelper.COLUMN_SONG_ID, SQLiteHelper.COLUMN_PLAYLIST_ID, SQLiteHelper.COLUMN_SORT };
	/**
	 * Alias for the entry's own _id in the joined query, where the song and streamedSong tables
	 * also bring an _id column.
	 */
	private static final String PLAYLIST_SONG_ID_ALIAS = "playist_song_id_alias";
	private Context myContext;

	public PlaylistSongDataAccess(Context context) {
		this.myContext = context;

		// Opening here lets every method assume the shared database is ready; SQLAccessManager
		// skips the open if it already has a connection.
		SQLAccessManager.open(context);
	}

	public void deleteAll() {
		SQLAccessManager.delete(SQLiteHelper.TABLE_PLAYLIST_SONG, null, null);
	}

	/**
	 * Returns the playlist's entries ordered by sort, each holding its song. When playlist is
	 * non-null, updateRate must be positive, because it is used as a modulus; activity and
	 * loadStreamedSongUri are not read here.
	 */
	public List<PlaylistSong> getByPlaylistId(int playlistId, Playlist playlist,
			int updateRate, MainActivity activity, boolean loadStreamedSongUri) {
		List<PlaylistSong> playlistSongs = new ArrayList<PlaylistSong>();

		// The inner JOIN drops entries whose song row is gone, while the LEFT OUTER JOIN keeps
		// songs with no streamedSong row, whose streamed columns come back null.
		String query = "SELECT *, playlistSong._id as " + PLAYLIST_SONG_ID_ALIAS + " FROM "
				+ SQLiteHelper.TABLE_PLAYLIST_SONG + " JOIN "
				+ SQLiteHelper.TABLE_SONG + " ON " + SQLiteHelper.TABLE_PLAYLIST_SONG
				+ "." + SQLiteHelper.COLUMN_SONG_ID + " = "
				+ SQLiteHelper.TABLE_SONG + "." + SQLiteHelper.COLUMN_ID
				+ " LEFT OUTER JOIN " + SQLiteHelper.TABLE_STREAMED_SONG + " ON "
				+ SQLiteHelper.TABLE_SONG + "." + SQLiteHelper.COLUMN_ID + " = "
				+ SQLiteHelper.TABLE_STREAMED_SONG + "." + SQLiteHelper.COLUMN_ID
				+ " WHERE " + SQLiteHelper.COLUMN_PLAYLIST_ID + "="
				+ playlistId + " ORDER BY " + SQLiteHelper.COLUMN_SORT + ";";

		Cursor cursor = SQLAccessManager.rawQuery(query, null);

		cursor.moveToFirst();
		int count = 0;
		while (!cursor.isAfterLast()) {
			PlaylistSong playlistSong = cursorToPlaylistSong(cursor, true);
			playlistSong.setSong(SongDataAccess.cursorToSong(cursor));
			// The joined row holds several _id columns, so the song's id is taken from the entry's
			// songId column instead.
			playlistSong.getSong().setId(playlistSong.getSongId());

			// A deleted song is replaced by a live song with the same name, artist and album, and
			// the entry is saved pointing at it; if none is found, the deleted song stays.
			if (playlistSong.getSong().isDeleted()) {
				Song song = playlistSong.getSong();
				SongDataAccess sda = new SongDataAccess(myContext.getApplicationContext());
				Song originalSong = sda.getByMetadata(song.getName(), song.getArtistName(),
						song.getAlbumName());
				if (originalSong != null && !originalSong.isDeleted()) {
					playlistSong.setSong(originalSong);
					playlistSong.setSongId(originalSong.getId());
					this.update(playlistSong);
				}

				// This tests the song as read from the row, before any replacement.
				if (song instanceof StreamedSong && playlist != null) {
					playlist.setHasDropboxSongs(true);
				}
			}

			playlistSongs.add(playlistSong);

			cursor.moveToNext();

			count += 1;
			// Every updateRate rows the list goes to the playlist with the index where the latest
			// batch starts: with updateRate 20, the call after row 40 passes 20. Rows after the
			// last full batch reach the caller only through the return value.
			if (playlist != null && ((count % updateRate) == 0)) {
				int location = count - updateRate;
				try {
                    playlist.updatePlaylistSongs(playlistSongs, location);
                } catch (RuntimeException e) {
                    // fall back to refreshing from the start of the list
                    playlist.updatePlaylistSongs(playlistSongs, 0);
                }
			}
		}

		// make sure to close the cursor
		cursor.close();

		return playlistSongs;
	}

	/**
	 * Looks up one entry and attaches its song, read by a separate query. With no matching row,
	 * the newly built PlaylistSong is returned with a song looked up by whatever songId it was
	 * built with.
	 */
	public PlaylistSong getById(long id) {
		PlaylistSong playlistSong = new PlaylistSong();

		String whereClause = SQLiteHelper.COLUMN_ID + "=" + id;

		Cursor cursor = SQLAccessManager.query(SQLiteHelper.TABLE_PLAYLIST_SONG, allColumns,
				whereClause, null, null, null, null);

		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			playlistSong = cursorToPlaylistSong(cursor, false);
		}
		// make sure to close the cursor
		cursor.close();

		SongDataAccess sda = new SongDataAccess(myContext.getApplicationContext());
		playlistSong.setSong(sda.getById(playlistSong.getSongId()));

		return playlistSong;
	}

	/**
	 * True when an entry in any playlist refers to the song's id.
	 */
	public boolean songInPlaylist(Song song) {
		String whereClause = SQLiteHelper.COLUMN_SONG_ID + "=" + song.getId();

		Cursor cursor = SQLAccessManager.query(SQLiteHelper.TABLE_PLAYLIST_SONG, allColumns,
				whereClause, null, null, null, null);

		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Adds the entry after the playlist's last one.
	 */
	public PlaylistSong addSongToPlaylist(int songId, int playlistId,
			boolean callerUpdatesSongCount, MainActivity activity) {

		return addSongToPlaylist(songId, playlistId, callerUpdatesSongCount, activity, getNextSort(playlistId));
	}

	/**
	 * The sort after the playlist's highest; the first entry gets 1.
	 */
	private int getNextSort(int playlistId) {
		// With existing sorts 1, 2 and 5 in this playlist, MAX gives 5 and the result is 6.
		Cursor cursor = SQLAccessManager.rawQuery("SELECT MAX(" + SQLiteHelper.COLUMN_SORT + ") FROM "
				+ SQLiteHelper.TABLE_PLAYLIST_SONG + " WHERE " + SQLiteHelper.COLUMN_PLAYLIST_ID + " = ?",
				new String[] { String.valueOf(playlistId) });
		cursor.moveToFirst();
		int sort = cursor.getInt(0) + 1;
		cursor.close();
		return sort;
	}

	/**
	 * Inserts an entry at the given sort, leaving the sorts of other entries unchanged, and
	 * returns it re-read from the table.
	 */
	public PlaylistSong addSongToPlaylist(int songId, int playlistId,
			boolean callerUpdatesSongCount, MainActivity activity,
			int sort) {

		ContentValues values = new ContentValues();

		values.put(SQLiteHelper.COLUMN_SONG_ID, songId);
		values.put(SQLiteHelper.COLUMN_PLAYLIST_ID, playlistId);
		values.put(SQLiteHelper.COLUMN_SORT, sort);

		long insertId = SQLAccessManager.insert(SQLiteHelper.TABLE_PLAYLIST_SONG, null,
				values);

		// Callers pass true when they update the playlist's song count themselves.
		if (!callerUpdatesSongCount) {
			// increment the song count of the playlist
			PlaylistsDataAccess pda = new PlaylistsDataAccess(myContext);
			// getById returns null when no playlist has this id.
			Playlist playlist = pda.getById(playlistId, false, activity);
			playlist.setSongCount(playlist.getSongCountCol() + 1);
			PlaylistsDataAccess.update(playlist);
		}

		// Re-reading gives the caller the stored row with its song attached.
		return getById(insertId);
	}

	/**
	 * Returns at once. The task appends entries to playlistSongs from its background thread as it
	 * inserts them, so the caller's list changes while the task runs.
	 */
	public void addSongsToPlaylistAsync(List<Integer> songIds,
			int playlistId, List<PlaylistSong> playlistSongs,
			MainActivity activity) {

		AddSongTask task = new AddSongTask(songIds, playlistId, playlistSongs, activity);
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queuing behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * An inner class, so it uses the outer instance's context, getNextSort and getById.
	 */
	public class AddSongTask extends AsyncTask<Void, Void, Void> {
		List<Integer> songIds;
		int playlistId;
		List<PlaylistSong> playlistSongs;
		MainActivity mainActivity;
		Handler handler;

		public AddSongTask(List<Integer> songIds, int playlistId, List<PlaylistSong> playlistSongs,
				MainActivity activity) {
			// Copied so later changes to the caller's list do not alter the ids inserted or the
			// count added.
			this.songIds = new ArrayList<Integer>(songIds);
			this.playlistId = playlistId;
			// Not copied: the task appends to the caller's own list.
			this.playlistSongs = playlistSongs;
			this.mainActivity = activity;
		}

		@Override
		public Void doInBackground(Void... params) {
			for (Integer songId : songIds) {
				insertSong(songId);
			}

			PlaylistsDataAccess pda = new PlaylistsDataAccess(myContext);
			Playlist playlist = pda.getById(playlistId, false, mainActivity);
			playlist.setSongCount(playlist.getSongCountCol() + songIds.size());
			PlaylistsDataAccess.update(playlist);

			return null;
		}

		private void insertSong(int songId) {
			ContentValues values = new ContentValues();
			values.put(SQLiteHelper.COLUMN_SONG_ID, songId);
			values.put(SQLiteHelper.COLUMN_PLAYLIST_ID, playlistId);
			// The sort is taken once, before the retry loop, so a retry reuses the same value.
			values.put(SQLiteHelper.COLUMN_SORT, getNextSort(playlistId));

			// Retries every 100 ms for as long as the database reports itself locked; any other
			// exception leaves the loop.
			while (true) {
				try {
					long insertId = SQLAccessManager.insert(SQLiteHelper.TABLE_PLAYLIST_SONG, null, values);
					PlaylistSong playlistSong = getById(insertId);

					if (playlistSong != null) {
						playlistSongs.add(getById(insertId));
					}
					break;
				}
				catch (SQLiteDatabaseLockedException e) {
					SystemClock.sleep(100);
				}
			}
		}
	}

	/**
	 * Sets one entry's sort by its id and leaves the other entries as they are, retrying every 100
	 * ms while the database is locked.
	 */
	public void updateSort(int playlistSongId, int sort) {
		while (true) {
			try {
				ContentValues values = new ContentValues();
				values.put(SQLiteHelper.COLUMN_SORT, sort);

				SQLAccessManager.update(
						SQLiteHelper.TABLE_PLAYLIST_SONG,
						values,
						SQLiteHelper.COLUMN_ID + "=" + playlistSongId,
						null);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				SystemClock.sleep(100);
			}
		}
	}

	/**
	 * Rewrites every stored column of the entry from the object, keyed by its id; getByPlaylistId
	 * calls this after swapping in a live song.
	 */
	public void update(PlaylistSong playlistSong) {
		while (true) {
			try {
				ContentValues values = songToContentValues(playlistSong);

				SQLAccessManager.update(
						SQLiteHelper.TABLE_PLAYLIST_SONG,
						values,
						SQLiteHelper.COLUMN_ID + "=" + playlistSong.getId(),
						null);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				SystemClock.sleep(100);
			}
		}
	}

	private ContentValues songToContentValues(PlaylistSong song) {
		ContentValues values = new ContentValues();
		// _id is included, so an update writes the same id back.
		values.put(SQLiteHelper.COLUMN_ID, song.getId());
		values.put(SQLiteHelper.COLUMN_SONG_ID, song.getSongId());
		values.put(SQLiteHelper.COLUMN_SORT, song.getSort());
		values.put(SQLiteHelper.COLUMN_PLAYLIST_ID, song.getPlaylistId());

		return values;
	}

	/**
	 * Lowers the playlist's count before the row is deleted. The playlist must exist, since
	 * getByIdNoSongs returns null when no row matches; the handler is not used here.
	 */
	public void deletePlaylistSong(int playlistId, int id, Handler handler) {
		// update playlist song count
		Playlist playlist = PlaylistsDataAccess.getByIdNoSongs(playlistId);
		playlist.setSongCount(playlist.getSongCountCol() - 1);
		PlaylistsDataAccess.update(playlist);

		SQLAccessManager.delete(SQLiteHelper.TABLE_PLAYLIST_SONG, SQLiteHelper.COLUMN_ID + "=" + id, null);
	}

	/**
	 * Pass aliasColumnId true only for cursors from the joined query, where the entry id is under
	 * PLAYLIST_SONG_ID_ALIAS.
	 */
	private PlaylistSong cursorToPlaylistSong(Cursor cursor, boolean aliasColumnId) {
		PlaylistSong playlistSong = new PlaylistSong();
		if (aliasColumnId) {
			playlistSong.setId(cursor.getInt(cursor.getColumnIndex(PlaylistSongDataAccess.PLAYLIST_SONG_ID_ALIAS)));
		}
		else {
			playlistSong.setId(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_ID)));
		}
		playlistSong.setSongId(cursor.getInt(cursor
				.getColumnIndex(SQLiteHelper.COLUMN_SONG_ID)));
		playlistSong.setSort(cursor.getInt(cursor
				.getColumnIndex(SQLiteHelper.COLUMN_SORT)));
		playlistSong.setPlaylistId(cursor.getInt(cursor
				.getColumnIndex(SQLiteHelper.COLUMN_PLAYLIST_ID)));
		return playlistSong;
	}
}
