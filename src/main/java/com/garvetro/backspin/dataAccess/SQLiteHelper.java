/*
 * Defines the names of every table, column and index the app's SQLite database uses, the SQL that
 * creates each table, and the open helper that applies them. SQLiteOpenHelper calls onCreate when
 * no database file exists yet and onUpgrade when the stored version is lower than the one passed
 * to the constructor. The data access classes build their queries from these constants, so
 * renaming a constant's value changes the column that code reads without changing existing
 * databases. Any change to a create statement needs a matching step in onUpgrade, because installs
 * that already have the database never run onCreate again.
 */
package com.garvetro.backspin.dataAccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLAccessManager creates the single instance of this helper and opens a writable database from
 * it.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	// tables
	public static final String TABLE_SONG = "song";
	public static final String TABLE_PLAYLIST = "playlist";
	/**
	 * Each row links one playlist to one song and holds its position in sort; the same song can
	 * appear many times.
	 */
	public static final String TABLE_PLAYLIST_SONG = "playlistSong";
	public static final String TABLE_ALBUM = "album";
	public static final String TABLE_ARTIST = "artist";
	public static final String TABLE_GENRE = "genre";
	public static final String TABLE_SONG_GENRE = "songGenre";
	public static final String TABLE_OPTION = "option";
	public static final String TABLE_EQUALIZER = "equalizer";
	/**
	 * Its rows carry no key of their own and reuse the _id of the matching song row, which is how
	 * playlist queries join the two tables.
	 */
	public static final String TABLE_STREAMED_SONG = "streamedSong";
	public static final String TABLE_ALBUM_ART = "albumArt";

	// indexes
	public static final String INDEX_URI = "songIndexUri";
	/**
	 * These names are used only in the create index statements.
	 */
	public static final String INDEX_INTERNAL_ID = "songIndexInternalId";

	// shared columns
	public static final String COLUMN_ID = "_id";
	/**
	 * On the song table, album and artist hold names as text beside the albumId and artistId
	 * references.
	 */
	public static final String COLUMN_ALBUM = "album";
	public static final String COLUMN_ALBUM_ID = "albumId";
	public static final String COLUMN_ARTIST = "artist";
	public static final String COLUMN_ARTIST_ID = "artistId";
	/**
	 * Shared by the song, album, artist, genre, playlist, option and equalizer tables.
	 */
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_URI = "uri";
	/**
	 * Position of an entry within its playlist; playlist reads order by it, and getNextSort picks
	 * one past the highest.
	 */
	public static final String COLUMN_SORT = "sort";
	public static final String COLUMN_GENRE_ID = "genreId";
	public static final String COLUMN_SONG_ID = "songId";
	/**
	 * A stored count on the playlist, album and artist tables that callers update themselves;
	 * nothing here recomputes it from rows.
	 */
	public static final String COLUMN_SONG_COUNT = "songCount";
	/**
	 * Indexed on the song table by INDEX_INTERNAL_ID.
	 */
	public static final String COLUMN_ON_DEVICE_ID = "onDeviceId";
	public static final String COLUMN_COUNT = "count";
	public static final String COLUMN_PLAYLIST_ID = "playlistId";

	// song specific columns
	public static final String COLUMN_SECONDS = "seconds";
	public static final String COLUMN_TRACK = "track";
	public static final String COLUMN_FILE_NAME = "fileName";
	public static final String COLUMN_COMPOSER = "composer";
	/**
	 * Stored as an integer flag; the playlist reader swaps a deleted song for a live one with the
	 * same name, artist and album.
	 */
	public static final String COLUMN_DELETED = "deleted";
	/**
	 * Added by onUpgrade for older databases, with a default of 0.
	 */
	public static final String COLUMN_DISABLED = "disabled";
	public static final String COLUMN_METADATA_LOADED = "metadataLoaded";
	/**
	 * A column named remoteUri on the streamedSong table.
	 */
	public static final String COLUMN_REMOTE_PATH = "remoteUri";

	// playlist specific columns
	public static final String COLUMN_TEMP = "temp";

	// remote service specific colums
	public static final String COLUMN_ART = "art";
	/**
	 * Stored as an integer on streamedSong rows, with expiration kept as text beside it.
	 */
	public static final String COLUMN_SERVICE = "service";
	public static final String COLUMN_EXPIRATION = "expiration";

	// option columns
	public static final String COLUMN_VALUE = "value";

	// equalizer columns
	public static final String COLUMN_BAND0 = "band0";
	/**
	 * The equalizer table has ten band columns, band0 to band9, plus preset and bassBoost.
	 */
	public static final String COLUMN_BAND1 = "band1";
	public static final String COLUMN_BAND2 = "band2";
	public static final String COLUMN_BAND3 = "band3";
	public static final String COLUMN_BAND4 = "band4";
	public static final String COLUMN_BAND5 = "band5";
	public static final String COLUMN_BAND6 = "band6";
	public static final String COLUMN_BAND7 = "band7";
	public static final String COLUMN_BAND8 = "band8";
	public static final String COLUMN_BAND9 = "band9";
	public static final String COLUMN_BASS_BOOST = "bassBoost";
	public static final String COLUMN_PRESET = "preset";

	// album art reference on the album table
	public static final String COLUMN_ART_ID = "artId";

	// album columns
	public static final String COLUMN_COVER_URI = "uri";

	// app db version
	private static final int DATABASE_VERSION = 32;

	/**
	 * File name of the database in the app's database directory, passed to the superclass.
	 */
	private static final String DATABASE_NAME = "lwsMusicPlayer.db";

	// creates the song sql table
	public static final String DATABASE_CREATE_SONG = "create table "
			+ TABLE_SONG + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " string, " + COLUMN_SECONDS + " integer, " + COLUMN_URI
			+ " string, " + COLUMN_FILE_NAME + " string, " + COLUMN_ALBUM_ID
			+ " integer, " + COLUMN_ARTIST_ID + " integer, " + COLUMN_ALBUM
			+ " string, " + COLUMN_ARTIST + " string, " + COLUMN_TRACK
			+ " integer, " + COLUMN_ON_DEVICE_ID + " integer, "
			+ COLUMN_DELETED + " integer, " + COLUMN_DISABLED + " integer, "
			+ COLUMN_COMPOSER + " string);";

	/**
	 * Has no primary key: _id here is the song id, joined to song._id. SQLite gives columns
	 * declared string numeric affinity, so text that looks like a number is stored as a number.
	 */
	public static final String DATABASE_CREATE_STREAMED_SONG = "create table "
			+ TABLE_STREAMED_SONG + "(" + COLUMN_ID + " integer, "
			+ COLUMN_ART + " blob, " + COLUMN_SERVICE + " integer, " + COLUMN_EXPIRATION
			+ " string, " + COLUMN_REMOTE_PATH + " string, "
			+ COLUMN_METADATA_LOADED + " integer)";

	// creates the uri index on the song table
	public static final String DATABASE_CREATE_URI_INDEX = "create index "
			+ INDEX_URI + " on " + TABLE_SONG + "(" + COLUMN_URI + ");";

	// creates the internal id index on the song table
	public static final String DATABASE_CREATE_INTERNAL_ID_INDEX = "create index "
			+ INDEX_INTERNAL_ID + " on " + TABLE_SONG + "(" + COLUMN_ON_DEVICE_ID + ");";

	// creates the album sql table
	public static final String DATABASE_CREATE_ALBUM = "create table "
			+ TABLE_ALBUM + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " string, " + COLUMN_ARTIST + " string, " + COLUMN_COVER_URI
			+ " string, " + COLUMN_SONG_COUNT + " integer, " + COLUMN_ART_ID + " integer, "
			+ COLUMN_ON_DEVICE_ID + " integer)";

    // creates the sql table for album art
    public static final String DATABASE_CREATE_ALBUM_ART = "create table "
            + TABLE_ALBUM_ART + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_ALBUM_ID + " integer, "
            + COLUMN_ART + " blob);";

	// creates the sql table for artists
	public static final String DATABASE_CREATE_ARTIST = "create table "
			+ TABLE_ARTIST + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME + " string, " + COLUMN_SONG_COUNT + " integer, "
			+ COLUMN_ON_DEVICE_ID + " integer)";

    // creates the sql table for genres
    public static final String DATABASE_CREATE_GENRE = "create table "
            + TABLE_GENRE + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_ON_DEVICE_ID + " integer, "
            + COLUMN_COUNT + " integer, " + COLUMN_NAME + " string)";

    // creates the sql table for the songGenre table
    public static final String DATABASE_CREATE_SONG_GENRE = "create table "
            + TABLE_SONG_GENRE + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_SONG_ID + " integer, "
            + COLUMN_GENRE_ID + " integer)";

	// creates the playlist sql table
	public static final String DATABASE_CREATE_PLAYLIST = "create table "
			+ TABLE_PLAYLIST + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " string, " + COLUMN_SONG_COUNT + " integer, " + COLUMN_TEMP + " integer)";

	// creates the playlistSong sql table
	public static final String DATABASE_CREATE_PLAYLIST_SONG = "create table "
			+ TABLE_PLAYLIST_SONG + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_PLAYLIST_ID
			+ " integer, " + COLUMN_SONG_ID + " integer, " + COLUMN_SORT
			+ " integer)";

	// creates the option sql table
	public static final String DATABASE_CREATE_OPTION = "create table "
			+ TABLE_OPTION + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " string, " + COLUMN_VALUE + " integer);";

	// creates the equalizer sql table
	public static final String DATABASE_CREATE_EQUALIZER = "create table "
			+ TABLE_EQUALIZER + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " string, " + COLUMN_BAND0 + " integer, " + COLUMN_BAND1
			+ " integer, " + COLUMN_BAND2 + " integer, " + COLUMN_BAND3
			+ " integer, " + COLUMN_BAND4 + " integer, " + COLUMN_BAND5
			+ " integer, " + COLUMN_BAND6 + " integer, " + COLUMN_BAND7
			+ " integer, " + COLUMN_BAND8 + " integer, " + COLUMN_BAND9
			+ " integer, " + COLUMN_PRESET + " integer, " + COLUMN_BASS_BOOST
			+ " integer);";

	/**
	 * The null factory makes SQLite use its default cursors.
	 */
	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when the database file is first created, and builds the current schema in full,
	 * including the disabled column.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_SONG);
		// The song table must exist before its two indexes can be created on it.
		database.execSQL(DATABASE_CREATE_URI_INDEX);
		database.execSQL(DATABASE_CREATE_INTERNAL_ID_INDEX);
		// The streamed song table is built right after the song table it extends by shared id.
		database.execSQL(DATABASE_CREATE_STREAMED_SONG);
		database.execSQL(DATABASE_CREATE_ALBUM);
		database.execSQL(DATABASE_CREATE_ARTIST);
		database.execSQL(DATABASE_CREATE_GENRE);
		database.execSQL(DATABASE_CREATE_SONG_GENRE);
		// The playlist table, and then its entry table.
		database.execSQL(DATABASE_CREATE_PLAYLIST);
		database.execSQL(DATABASE_CREATE_PLAYLIST_SONG);
		database.execSQL(DATABASE_CREATE_OPTION);
		database.execSQL(DATABASE_CREATE_EQUALIZER);
		// Album art goes last; nothing in these statements depends on the order of the remaining
		// tables.
		database.execSQL(DATABASE_CREATE_ALBUM_ART);
	}

	/**
	 * Runs only on existing databases whose stored version is lower than DATABASE_VERSION,
	 * receiving the stored and new versions.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // A database at any version below 32 gets the disabled column; every song row already
	    // present reads as 0 in it.
	    if (oldVersion < 32) {
	        db.execSQL("ALTER TABLE " + TABLE_SONG + " ADD COLUMN "
                    + COLUMN_DISABLED + " integer DEFAULT 0");
        }
    }
}
