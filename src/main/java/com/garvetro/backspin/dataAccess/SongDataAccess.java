/*
 * Reads and writes song records in the local SQLite "song" table, plus the companion
 * "streamedSong" table whose rows share the song's _id, all through the static SQLAccessManager.
 * Query methods build a WHERE clause from flags, walk the returned cursor, and turn each row into
 * a Song (or a StreamedSong when both album and artist ids are -1) through the cursorToSong
 * helpers. Write methods go the other way, turning a Song into ContentValues, and several of them
 * retry while the database is locked. The volatile doneLoading flag is cleared by getAllAsync and
 * set again by the background AsyncLoadTask, so other threads can poll for load completion.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.models.Artist;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.models.StreamedSong;
import com.garvetro.backspin.utilities.FileAccess;
import com.garvetro.backspin.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SongDataAccess {

    /**
     * Kept so delete can pass it to FileAccess when removing a song's file.
     */
    private Context myContext;
    /**
     * Projection for every "song" query here; cursorToSong looks each column up by name, so any
     * column it reads must stay in this list.
     */
    private String[] allColumns = {
            "_id",
            "name",
            "seconds",
            "uri",
            "fileName",
            "albumId",
            "artistId",
            "composer",
            "track",
            "artist",
            "album",
            "onDeviceId",
            "deleted",
            "disabled"
    };

    /**
     * Projection for "streamedSong" queries; its _id matches the _id of the song row it extends.
     */
    private String[] streamedColumns = {
            "_id",
            "remoteUri",
            "art",
            "expiration",
            "service",
            "metadataLoaded"
    };

    /**
     * Starts true so nothing appears to be loading before getAllAsync runs; volatile so a thread
     * polling getDoneLoading sees the write made by the background task.
     */
    private volatile boolean doneLoading = true;

    /**
     * Stores app context and opens SQL access
     * @param context app context
     */
    public SongDataAccess(Context context){
        // Opening SQL access here means every later query in this object assumes SQLAccessManager
        // is already open.
        myContext = context;
        SQLAccessManager.open(myContext);
    }

    /**
     * Reads false only while an AsyncLoadTask started by getAllAsync has not yet reached its last
     * step.
     */
    public boolean getDoneLoading() {
        return doneLoading;
    }

    /**
     * Retrieves all the songs from the database
     * @param activeOnly restricts results to songs not marked deleted that belong to an album
     * @param enabledOnly restricts results to songs not marked disabled
     * @return list of all the songs
     */
    public List<Song> getAll(boolean activeOnly, boolean enabledOnly){
        List<Song> songs = new ArrayList<Song>();

        // With neither flag set, restrictions stays null and the query has no WHERE clause, so
        // every row comes back.
        String restrictions = null;
        if(activeOnly) {
            restrictions = "deleted=0";
            restrictions += " AND albumId> -1";
        }
        if(enabledOnly) {
            // The null check avoids a leading " AND ": with both flags the clause is "deleted=0
            // AND albumId> -1 AND disabled=0", and with only enabledOnly it is "disabled=0".
            restrictions = (restrictions == null ? "" : restrictions + " AND ") + "disabled=0";
        }


        // Page size. returned starts equal to rows so the loop runs at least once.
        int rows = 1000;
        int offset = 0;
        int returned = rows;
        String limit;

        Cursor cursor;
        // load the songs in pages of "rows" entries
        while(returned == rows) {
            // SQLite reads "offset, count" as skip then take, so the pages are "0, 1000", then
            // "1000, 1000", and so on.
            limit = offset + ", " + rows;

            cursor = SQLAccessManager.query(
                    "song",
                    allColumns,
                    restrictions,
                    null, null, null,
                    "name COLLATE NOCASE",
                    limit);

            // offset grows by what was actually returned, which is also the value the loop test
            // compares against rows.
            returned = cursor.getCount();
            offset += returned;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Song song = cursorToSong(cursor, true);
                songs.add(song);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();

            // Duplicate filtering applies only to active listings, and only when the
            // hideDuplicateSongs option is 1.
            if(activeOnly  && MainActivity.options.getOption("hideDuplicateSongs") == 1){
                songs = Utilities.filterDuplicates(songs, true);
            }
        }

        return songs;
    }

    /**
     * Returns at once. The caller's list is filled on a pool thread, and the caller should wait
     * until getDoneLoading returns true before relying on it.
     */
    public void getAllAsync(boolean activeOnly, boolean enabledOnly, List<Song> songs) {
        // Cleared before the task starts so a poll made right after this call cannot see a stale
        // true.
        doneLoading = false;

        AsyncLoadTask t = new AsyncLoadTask(activeOnly, enabledOnly, songs);

        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    public Song getByInternalId(long internalId){
        // Matches the song's on-device id, not the table's own _id. If several rows match, the
        // first one in case-insensitive name order wins.
        String where = "onDeviceId=" + internalId;

        Cursor cursor = SQLAccessManager.query("song",
                allColumns,
                where,
                null, null, null,
                "name COLLATE NOCASE");
        Song song = null;
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            song = cursorToSong(cursor, true);
        }
        // make sure to close the cursor
        cursor.close();
        return song;
    }
    /**
     * Returns null when songName is null. A null artist or album simply leaves that condition out
     * of the query, and the values are bound as ? arguments instead of being spliced into the SQL.
     */
    public Song getByMetadata(String songName, String songArtist, String songAlbum) {
        if(songName != null) {
            String query = "SELECT * FROM song WHERE name = ?";
            List<String> whereArgs = new ArrayList<>();
            whereArgs.add(songName);

            if(songArtist != null) {
                query += " AND artist = ?";
                whereArgs.add(songArtist);
            }
            if(songAlbum != null) {
                query += " AND album = ?";
                whereArgs.add(songAlbum);
            }

            Cursor cursor = SQLAccessManager.rawQuery(query, whereArgs.toArray(new String[0]));

            Song song = null;
            cursor.moveToFirst();
            // Stops at the first row not marked deleted. If every match is deleted, song is left
            // holding the last deleted row; with no rows at all it stays null.
            while(!cursor.isAfterLast()) {
                song = cursorToSong(cursor, false);
                if(!song.isDeleted())
                    break;
                else
                    cursor.moveToNext();
            }

            cursor.close();

            // Both ids at -1 marks a streamed entry, so the row is reloaded with its stream
            // fields; this returns null if no streamedSong row shares its _id.
            if (song != null && song.getArtistId() == -1 && song.getAlbumId() == -1)
                song = getStreamedById(song.getId());
            return song;
        } else
            return null;
    }

    /**
     * Retrieves a specific song from the database that matches the supplied path
     * @param path the path of the song to be searched
     * @return the selected song
     */
    public Song getByUri(String path){
        String where = "uri=?";

        Cursor cursor = SQLAccessManager.query("song",
                allColumns,
                where,
                new String[]{path}, null, null, "name COLLATE NOCASE");
        Song song = null;
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            song = cursorToSong(cursor, true);
        }
        // make sure to close the cursor
        cursor.close();

        // Fallback used only when the exact path is not stored and external storage sits under
        // /storage/emulated/. The path's tail is grafted onto the current external storage root
        // and tried again.
        if(song == null) {
            // "fix" external paths that start with "/storage/
            try {
                if (Environment.getExternalStorageDirectory().getAbsolutePath().startsWith("/storage/emulated/")) {
                    // The tail starts at the position Utilities.nthInstanceOfChar gives for the
                    // third '/'. The second attempt below uses the second '/', keeping one more
                    // leading segment.
                    String fixedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + path.substring(Utilities.nthInstanceOfChar(path, 3, '/'));

                    where = "uri=?";

                    cursor = SQLAccessManager.query("song",
                            allColumns,
                            where,
                            new String[]{fixedPath}, null, null, "name COLLATE NOCASE");
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        song = cursorToSong(cursor, true);
                    }
                    cursor.close();

                    if (song == null) {
                        fixedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + path.substring(Utilities.nthInstanceOfChar(path, 2, '/'));

                        where = "uri=?";

                        cursor = SQLAccessManager.query("song",
                                allColumns,
                                where,
                                new String[]{fixedPath}, null, null, "name COLLATE NOCASE");
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                            song = cursorToSong(cursor, true);
                        }
                        cursor.close();
                    }
                }
            } catch (StringIndexOutOfBoundsException ex) {
                ex.printStackTrace();
                song = null;
            }
        }

        return song;
    }

    /**
     * Bulk-hides songs at the local storage level
     * @param paths paths of the songs to be hidden
     * @param hide whether to hide or show
     */
    public void disableSongsByUrl(List<String> paths, boolean hide) {
        // Runs in two passes: first a per-path UPDATE of the disabled column, then a fetch of each
        // song and a full update through update(Song).
        String query;
        for(String path : paths) {
            query = "UPDATE song"
                    + " SET disabled = " + (hide ? 1 : 0)
                    + " WHERE uri=?";
            // The cursor is closed right away; only the statement is wanted here, not rows.
            SQLAccessManager.rawQuery(query, new String[]{path}).close();
        }

        // bulk fetch
        List<Song> songs = new ArrayList<>();
        for(String path : paths) {
            // getByUri may return null, which the next loop skips, so the list can hold nulls.
            songs.add(getByUri(path));
        }

        for(Song song : songs) {
            if (song != null) {
                song.setDisabled(hide);
                // song is typed as Song, so Java chooses update(Song) even when the object is a
                // StreamedSong, and the write is keyed on onDeviceId.
                update(song);
            }
        }

    }

    /**
     * Gets a song by its ID
     * @param id id of the song to be searched
     * @return selected song
     */
    public Song getById(long id) {

        // Looks up by the table's _id, unlike getByInternalId.
        String where = "_id=" + id;

        Cursor cursor = SQLAccessManager.query("song",
                allColumns,
                where,
                null, null, null, "name COLLATE NOCASE");
        Song song = null;
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            song = cursorToSong(cursor, true);
        }
        // make sure to close the cursor
        cursor.close();

        // Both ids at -1 means a streamed row, so it is replaced by the StreamedSong that shares
        // this _id, or by null if there is none.
        if (song != null && song.getArtistId() == -1 && song.getAlbumId() == -1)
            song = getStreamedById(id);

        // A plain song without a uri is treated as not found. A StreamedSong is returned even when
        // its uri is null.
        if(song != null && (song.getUri() != null || song instanceof StreamedSong))
            return song;
        else
            return null;
    }

    /**
     * Retrieves a list of songs by Album ID
     * @param albumId ID to be used for searching
     * @param activeOnly restricts results to songs not marked deleted
     * @param enabledOnly restricts results to songs not marked disabled
     * @return list of songs to be returned
     */
    public List<Song> getByAlbumId(long albumId, boolean activeOnly, boolean enabledOnly){
        List<Song> songs = new ArrayList<Song>();

        // The id is concatenated straight into SQL; it is a long, so only digits and a sign can
        // appear.
        String where = "albumId=" + albumId;
        if(activeOnly) {
            where += " AND deleted=0";
        }
        if(enabledOnly) {
            where += " AND disabled=0";
        }

        Cursor cursor = SQLAccessManager.query("song",
                allColumns,
                where,
                null, null, null,
                "track");


        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Song song = cursorToSong(cursor, true);
            songs.add(song);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        if(activeOnly  && MainActivity.options.getOption("hideDuplicateSongs") == 1){
            // Passes false to filterDuplicates, as getByAlbumKeyAndArtistKey does; the artist and
            // full-library listings pass true.
            songs = Utilities.filterDuplicates(songs, false);
        }

        return songs;
    }

    /**
     * Same flow as getByAlbumId, but matches artistId and passes true to the duplicate filter.
     */
    public List<Song> getByArtistId(long artistId, boolean activeOnly, boolean enabledOnly){
        List<Song> songs = new ArrayList<Song>();

        String where = "artistId=" + artistId;
        if(activeOnly) {
            where += " AND deleted=0";
        }
        if(enabledOnly) {
            where += " AND disabled=0";
        }

        Cursor cursor = SQLAccessManager.query("song",
                allColumns,
                where,
                null, null, null,
                "track");


        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Song song = cursorToSong(cursor, true);
            songs.add(song);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();


        if(activeOnly  && MainActivity.options.getOption("hideDuplicateSongs") == 1){
            songs = Utilities.filterDuplicates(songs, true);
        }


        return songs; 
    }

    /**
     * Groups active, enabled songs by artistId and keeps only the groups with exactly one row.
     * Each group then has a single row for SELECT * to return: an artist with one song yields that
     * song, while an artist with three yields nothing.
     */
    public List<Song> getConsolidatedArtistSongs() {
        String query = "SELECT * FROM "
                + "song"
                + " WHERE "
                + "deleted"
                + " = 0 AND "
                + "disabled" + " = 0" +
                " GROUP BY "
                + "artistId"
                + " HAVING COUNT(*) = 1;";

        Cursor cursor = SQLAccessManager.rawQuery(query, null);

        cursor.moveToFirst();
        List<Song> songs = new ArrayList<>();
        while(!cursor.isAfterLast()){
            Song song = cursorToSong(cursor, true);
            songs.add(song);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        return songs;
    }

    /**
     * The query runs at once on the calling thread, but rows are only turned into songs when the
     * caller executes the returned task. Cancelling the task closes the cursor.
     */
    public AsyncTask<Void, Void, Void> getByArtistsAsync(final List<Song> songs, List<Artist> artists, boolean activeOnly){
        String where = "artistId in (";
        // For artists whose on-device ids are 3 and 5, this builds "artistId in ( 3, 5," and the
        // substring then drops the trailing comma before ")" closes the list.
        for(Artist a : artists)
            where += " " + a.getOnDeviceId() + ",";
        where = where.substring(0, where.length() - 1);
        where += ")";
        if(activeOnly) {
            where += " AND deleted=0";
        }

        // Final so the anonymous task below can reach the cursor, which it then owns and must
        // close.
        final Cursor cursor = SQLAccessManager.query("song",
                allColumns,
                where,
                null, null, null,
                "track");


        cursor.moveToFirst();

        return new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                // Picks up from the row moveToFirst positioned above, adding to the caller's list
                // from the background thread.
                while(!cursor.isAfterLast()){
                    Song song = cursorToSong(cursor, true);
                    songs.add(song);
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
                return null;
            }

            @Override
            public void onCancelled() {
                cursor.close();
            }
        };
    }

    /**
     * Gets a list of songs from the table by album key and artist key
     * @param albumKey album ID to search for
     * @param artistKey artist ID to search for
     * @param activeOnly restricts results to songs not marked deleted
     * @param enabledOnly restricts results to songs not marked disabled
     * @return list of matching songs
     */
    public List<Song> getByAlbumKeyAndArtistKey(long albumKey, long artistKey, boolean activeOnly, boolean enabledOnly){
        List<Song> songs = new ArrayList<Song>();

        // Both keys must match; the result is ordered by track number.
        String where = "albumId=" + albumKey + " AND artistId=" + artistKey;
        if(activeOnly) {
            where += " AND deleted=0";
        }
        if(enabledOnly) {
            where += " AND disabled=0";
        }

        Cursor cursor = SQLAccessManager.query("song",
                allColumns,
                where,
                null, null, null,
                "track");


        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Song song = cursorToSong(cursor, true);
            songs.add(song);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();


        if(activeOnly  && MainActivity.options.getOption("hideDuplicateSongs") == 1){
            songs = Utilities.filterDuplicates(songs, false);
        }


        return songs;
    }

    /**
     * Retrieves a specific streamedSong based on the supplied ID
     * @param id ID to be used to search
     * @return selected streamedSong
     */
    public StreamedSong getStreamedById(long id) {
        // Built in two steps: stream fields come from the streamedSong row, then the song row with
        // the same _id fills in the shared fields.
        StreamedSong streamedSong = new StreamedSong();

        String where = "_id=" + id;

        Cursor cursor = SQLAccessManager.query("streamedSong",
                streamedColumns,
                where,
                null, null, null, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            streamedSong.setRemotePath(cursor.getString(cursor.getColumnIndex("remoteUri")));
            streamedSong.setRawArt(cursor.getBlob(cursor.getColumnIndex("art")));
            streamedSong.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            streamedSong.setService(cursor.getInt(cursor.getColumnIndex("service")));
            streamedSong.setUrlExpirationDate(cursor.getString(cursor.getColumnIndex("expiration")));
            streamedSong.setMetadataLoaded(cursor.getInt(cursor.getColumnIndex("metadataLoaded")) == 1);
            // The first cursor is closed before being replaced, since the variable is reused for
            // the second query.
            cursor.close();
            cursor = SQLAccessManager.query(
                    "song",
                    allColumns,
                    "_id=" + streamedSong.getId(),
                    null,
                    null,
                    null,
                    "artist DESC"
            );
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){
                // Copies the song columns into the same object, so the result carries both sets of
                // fields. setId runs again here with the same value.
                cursorToSong(streamedSong, cursor);
                cursor.close();
                return streamedSong;
            }
            else{
                cursor.close();
                // A streamedSong row with no matching song row counts as not found.
                return null;
            }
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Gets a StreamedSong based on the supplied path
     * @param streamPath path to check for
     * @return selected streamedSong
     */
    public StreamedSong getStreamedByPath(String streamPath) {
        // Same two-step load as getStreamedById, but the first lookup binds the remote path as a ?
        // argument.
        StreamedSong streamedSong = new StreamedSong();

        String where = "remoteUri=?";

        Cursor cursor = SQLAccessManager.query("streamedSong",
                streamedColumns,
                where,
                new String[]{streamPath}, null, null, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            streamedSong.setRemotePath(cursor.getString(cursor.getColumnIndex("remoteUri")));
            streamedSong.setRawArt(cursor.getBlob(cursor.getColumnIndex("art")));
            streamedSong.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            streamedSong.setService(cursor.getInt(cursor.getColumnIndex("service")));
            streamedSong.setUrlExpirationDate(cursor.getString(cursor.getColumnIndex("expiration")));
            streamedSong.setMetadataLoaded(cursor.getInt(cursor.getColumnIndex("metadataLoaded")) == 1);
            cursor.close();
            cursor = SQLAccessManager.query(
                    "song",
                    allColumns,
                    "_id=" + streamedSong.getId(),
                    null,
                    null,
                    null,
                    null
            );
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){
                cursorToSong(streamedSong, cursor);
                cursor.close();
                return streamedSong;
            }
            else{
                cursor.close();
                return null;
            }
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Copies the song columns at the cursor into a supplied Song object
     * @param song Song object to update
     * @param cursor cursor that is pointed toward a certain song row
     */
    private void cursorToSong(Song song, Cursor cursor) {
        // Every column is found by name, so this works whatever the projection order, but each
        // name must be in the cursor. Stored flags count as true only when equal to 1.
        song.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        song.setName(cursor.getString(cursor.getColumnIndex("name")));
        song.setSeconds(cursor.getInt(cursor.getColumnIndex("seconds")));
        song.setUri(cursor.getString(cursor.getColumnIndex("uri")));
        song.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
        song.setAlbumId(cursor.getLong(cursor.getColumnIndex("albumId")));
        song.setArtistId(cursor.getLong(cursor.getColumnIndex("artistId")));
        song.setComposer(cursor.getString(cursor.getColumnIndex("composer")));
        song.setTrack(cursor.getInt(cursor.getColumnIndex("track")));
        song.setAlbumName(cursor.getString(cursor.getColumnIndex("album")));
        song.setArtistName(cursor.getString(cursor.getColumnIndex("artist")));
        song.setOnDeviceId(cursor.getLong(cursor.getColumnIndex("onDeviceId")));
        song.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
        song.setDisabled(cursor.getInt(cursor.getColumnIndex("disabled")) == 1);
    }

    /**
     * Picks the class from the row itself: a uri beginning with "http", or album and artist ids
     * both -1, gives a StreamedSong. The stream fields are read from the same cursor, so the
     * caller's cursor must carry both the song and streamedSong columns.
     */
    public static Song cursorToSong(Cursor cursor) {
        String uri = cursor.getString(cursor.getColumnIndex("uri"));
        Song song;
        if((uri != null && uri.startsWith("http"))
                || (
                cursor.getLong(cursor.getColumnIndex("albumId")) == -1
                && cursor.getLong(cursor.getColumnIndex("artistId")) == -1
        )) {
            song = new StreamedSong();
            ((StreamedSong)song).setRemotePath(cursor.getString(cursor.getColumnIndex("remoteUri")));
            ((StreamedSong)song).setRawArt(cursor.getBlob(cursor.getColumnIndex("art")));
            ((StreamedSong)song).setService(cursor.getInt(cursor.getColumnIndex("service")));
            ((StreamedSong)song).setUrlExpirationDate(cursor.getString(cursor.getColumnIndex("expiration")));
            ((StreamedSong)song).setMetadataLoaded(cursor.getInt(cursor.getColumnIndex("metadataLoaded")) == 1);
        } else {
            song = new Song();
        }
        song.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        song.setName(cursor.getString(cursor.getColumnIndex("name")));
        song.setSeconds(cursor.getInt(cursor.getColumnIndex("seconds")));
        // Reuses the uri already read for the type check instead of reading the column again.
        song.setUri(uri);
        song.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
        song.setAlbumId(cursor.getLong(cursor.getColumnIndex("albumId")));
        song.setArtistId(cursor.getLong(cursor.getColumnIndex("artistId")));
        song.setComposer(cursor.getString(cursor.getColumnIndex("composer")));
        song.setTrack(cursor.getInt(cursor.getColumnIndex("track")));
        song.setAlbumName(cursor.getString(cursor.getColumnIndex("album")));
        song.setArtistName(cursor.getString(cursor.getColumnIndex("artist")));
        song.setOnDeviceId(cursor.getLong(cursor.getColumnIndex("onDeviceId")));
        song.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
        song.setDisabled(cursor.getInt(cursor.getColumnIndex("disabled")) == 1);

        return song;
    }

    /**
     * Returns a song with the information from the supplied cursor
     * @param cursor cursor that is pointed toward a specific song
     * @param includeDeleted not used
     * @return song that matches the cursor
     */
    private Song cursorToSong(Cursor cursor, boolean includeDeleted) {

        // Always yields a plain Song, even for a streamed row; the callers that need stream fields
        // go through getStreamedById afterwards.
        Song song = new Song();

        cursorToSong(song, cursor);

        return song;
    }

    /**
     * Inserts a song into the database
     * @param song Song object to insert
     */
    public void insert(Song song){
        // Retries with no limit, sleeping 100 ms after each SQLiteDatabaseLockedException, until
        // the insert goes through.
        while (true) {
            try {
                ContentValues values = songToContentValues(song);
                // songToContentValues carries no _id, so the database assigns it. The returned row
                // id is stored on the song, cast to int, before the streamed row is written.
                song.setId((int) SQLAccessManager.insert("song", null, values));
                if (song instanceof StreamedSong) {
                    values = streamedSongToContentValues((StreamedSong) song);
                    // The streamed row takes the song's new _id (see streamedSongToContentValues),
                    // which is the link getStreamedById and getStreamedByPath rely on.
                    SQLAccessManager.insert("streamedSong", null, values);
                }
                break;
            } catch(SQLiteDatabaseLockedException ex) {
                ex.printStackTrace();

                SystemClock.sleep(100);
            }
        }
    }

    /**
     * Updates a song in the database
     * @param song Song object to update
     */
    public void update(Song song){
        while (true) {
            try {
                ContentValues values = songToContentValues(song);
                // Keyed on onDeviceId, so every row with that on-device id gets these values; _id
                // is left untouched because songToContentValues omits it.
                SQLAccessManager.update("song", values, "onDeviceId=" + song.getOnDeviceId(), null);
                break;
            } catch (SQLiteDatabaseLockedException e){
                SystemClock.sleep(100);
            }
        }
    }

    /**
     * Updates a song in the database, specially for streamed songs
     * @param song song object to be updated
     */
    public void update(StreamedSong song){
        // Unlike update(Song), both tables are keyed on _id here, and the lock retry covers the
        // pair of updates together.
        while (true) {
            try {
                ContentValues values = songToContentValues(song);
                ContentValues streamedValues = streamedSongToContentValues(song);
                SQLAccessManager.update("song", values, "_id=" + song.getId(), null);
                SQLAccessManager.update("streamedSong", streamedValues, "_id=" + song.getId(), null);
                break;
            } catch (SQLiteDatabaseLockedException e){
                SystemClock.sleep(100);
            }
        }
    }

    /**
     * Deletes a song and its associated existence on the device
     * @param song Song object to be deleted
     */
    public void delete(Song song){
        //delete the song's associated file on the device
        FileAccess.deleteSong(myContext, song);
        //delete the song's record in the database
        SQLAccessManager.delete("song", "onDeviceId=" + song.getOnDeviceId(), null);
    }

    /**
     * Marks a song deleted without remove it from the database
     * @param song Song object to be marked deleted
     */
    public void markDeleted(Song song){
        // Only the deleted column changes, so the row and its file stay, and active-only queries
        // stop returning it.
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        SQLAccessManager.update("song", values, "onDeviceId=" + song.getOnDeviceId(), null);
    }

    /**
     * Helper method that adds song info to ContentValues for easy SQL interaction
     * @param song Song object
     * @return ContentValues
     */
    private ContentValues songToContentValues(Song song) {
        // _id is left out on purpose: insert needs the database to assign it, and update must not
        // rewrite it.
        ContentValues values = new ContentValues();

        values.put("name", song.getName());
        values.put("seconds", song.getSeconds());
        values.put("uri", song.getUri());
        values.put("fileName", song.getFileName());
        values.put("albumId", song.getAlbumId());
        values.put("artistId", song.getArtistId());
        values.put("composer", song.getComposer());
        values.put("track", song.getTrack());
        values.put("album", song.getAlbumName());
        values.put("artist", song.getArtistName());
        values.put("onDeviceId", song.getOnDeviceId());
        values.put("deleted", song.isDeleted() ? 1 : 0);
        values.put("disabled", song.isDisabled() ? 1 : 0);

        return values;
    }

    /**
     * Helper method that adds streamedSong info to ContentValues for easy SQL interaction
     * @param song streamedSong object
     * @return ContentValues
     */
    private ContentValues streamedSongToContentValues(StreamedSong song) {
        ContentValues values = new ContentValues();

        // Unlike songToContentValues, _id is included, because the streamed row has to reuse the
        // song row's _id.
        values.put("_id", song.getId());
        values.put("art", song.getRawArt());
        values.put("remoteUri", song.getRemotePath());
        values.put("service", song.getService());
        values.put("metadataLoaded", song.isMetadataLoaded() ? 1 : 0);
        // When there is no expiration date the column is not put at all, so an update leaves the
        // stored expiration as it was.
        if(song.getUrlExpirationDate() != null) {
            // Stored as text holding the date, the 24-hour time and a numeric zone offset.
            values.put("expiration", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(song.getUrlExpirationDate()));
        }
        return values;
    }

    /**
     * This class performs asynchronous song loading
     */
    public class AsyncLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * The flags and target list are captured when the task is built and read later on the pool
         * thread.
         */
        private boolean activeOnly;
        private List<Song> songs;
        private boolean enabledOnly;

        public AsyncLoadTask(boolean activeOnly, boolean enabledOnly, List<Song> songs) {
            this.activeOnly = activeOnly;
            this.songs = songs;
            this.enabledOnly = enabledOnly;
        }

        @Override
        public Void doInBackground(Void ... params) {
            // The albumId condition is always applied here, even when activeOnly is false, unlike
            // getAll, and the query is not paged.
            String restrictions = "albumId> -1";

            if(activeOnly) {
                restrictions +=
                        " AND " +
                                "deleted=0";
            }
            if(enabledOnly) {
                restrictions += " AND disabled=0";
            }

            Cursor cursor;

            cursor = SQLAccessManager.query(
                    "song",
                    allColumns,
                    restrictions,
                    null, null, null,
                    "name COLLATE NOCASE");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        Song song = cursorToSong(cursor, true);
                        songs.add(song);
                    } while (cursor.moveToNext());
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            // make sure to close the cursor
            cursor.close();

            if(activeOnly  && MainActivity.options.getOption("hideDuplicateSongs") == 1){
                songs = Utilities.filterDuplicates(songs, true);
            }

            // Set last, after the list is filled and filtered, so a poller that sees true sees the
            // finished work.
            doneLoading = true;

            return null;
        }
    }

}
