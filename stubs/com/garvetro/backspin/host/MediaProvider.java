/*
 * Stands in for the platform's media provider (MediaStore, authority "media") when the app runs
 * under Robolectric, where there is none. It indexes the audio files under the folder named by the
 * system property backspin.musicDir (and its subfolders), reading each file's tags with mp3agic,
 * and answers the MediaStore queries, inserts and deletes that FileAccess makes: audio media,
 * albums, artists, genres and their members, playlists and their members. Each query first
 * brings the index in line with the folder, as the platform's media scanner would. As on a
 * device, an album's art is the image embedded in one of its files' ID3v2 tags, written once to a
 * file in the provider's cache folder, whose path the albums answer as album_art. A test
 * registers it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package com.garvetro.backspin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaProvider extends ContentProvider
{
	private SQLiteDatabase db;
	
	// Last-modified time of each file seen in the folder, so a file is read again only when it
	// changes.
	private final Map<String, Long> indexed = new HashMap<String, Long>();
	
	@Override
	public boolean onCreate()
	{
		// Tables and views are named after the uri segment that reaches them:
		// content://media/external/audio/<name>[/<id>/members]. Ids come from AUTOINCREMENT, so a
		// file, an artist, an album or a genre keeps its id for the provider's life. title_key is
		// asked for by the app but read by nothing, so it stays empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, composer TEXT, track INTEGER, duration INTEGER, genre TEXT, genre_id INTEGER, is_music INTEGER, album_art TEXT)");
		db.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE (kind, name))");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, MAX(album_art) AS album_art, artist, COUNT(*) AS numsongs FROM media GROUP BY album_id");
		db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist FROM media GROUP BY artist_id");
		db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM media WHERE genre_id IS NOT NULL GROUP BY genre_id");
		db.execSQL("CREATE VIEW playlist_members AS SELECT members._id AS _id, playlist_id, audio_id, play_order, is_music FROM members JOIN media ON media._id = audio_id");
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		scan();
		
		List<String> path = uri.getPathSegments();
		String table = path.get(2);
		
		// Genre members are the genre's audio rows, so their _id is the audio id; playlist members
		// are member rows joined to their audio.
		if(path.size() == 5)
		{
			selection = (selection == null ? "" : "(" + selection + ") AND ") + (table.equals("genres") ? "genre_id" : "playlist_id") + " = ?";
			selectionArgs = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
			selectionArgs[selectionArgs.length - 1] = path.get(3);
			table = table.equals("genres") ? "media" : "playlist_members";
		}
		
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		List<String> path = uri.getPathSegments();
		
		if(path.size() == 5)
		{
			values = new ContentValues(values);
			values.put("playlist_id", Long.parseLong(path.get(3)));
			return ContentUris.withAppendedId(uri, db.insert("members", null, values));
		}
		
		return ContentUris.withAppendedId(uri, db.insert(path.get(2), null, values));
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return db.delete(uri.getPathSegments().get(2), selection, selectionArgs);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Every update throws here, while the platform's media provider updates rows, such as a
		// playlist's name or the play order of its members.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getType(Uri uri)
	{
		// Every uri answers a null type here, while the platform's media provider answers the MIME
		// type of the row or directory that the uri reaches.
		return null;
	}
	
	// Brings the media table in line with the folder: new or changed files are read, rows of
	// files that are gone are removed. Files are taken in path order, so the first scan numbers
	// them by path.
	private synchronized void scan()
	{
		List<File> files = new ArrayList<File>();
		listFiles(new File(System.getProperty("backspin.musicDir")), files);
		Collections.sort(files);
		
		Set<String> paths = new HashSet<String>();
		
		for(File file : files)
		{
			String path = file.getAbsolutePath();
			paths.add(path);
			
			Long modified = indexed.put(path, file.lastModified());
			
			if(modified != null && modified == file.lastModified())
				continue;
			
			try
			{
				ContentValues values = readTags(file);
				
				if(db.update("media", values, "_data = ?", new String[] { path }) == 0)
					db.insert("media", null, values);
			}
			catch(Exception e)
			{
				// Not an audio file mp3agic can read: it gets no row.
			}
		}
		
		for(String path : new ArrayList<String>(indexed.keySet()))
		{
			if(!paths.contains(path))
			{
				indexed.remove(path);
				db.delete("media", "_data = ?", new String[] { path });
			}
		}
	}
	
	private static void listFiles(File folder, List<File> files)
	{
		File[] children = folder.listFiles();
		
		if(children == null)
			return;
		
		for(File child : children)
		{
			if(child.isDirectory())
				listFiles(child, files);
			else
				files.add(child);
		}
	}
	
	// One media row from a file's ID3 tags (version 2 when present, else version 1). As on a
	// device, a missing title is the file name without its extension and a missing artist or
	// album is "<unknown>".
	private ContentValues readTags(File file) throws Exception
	{
		Mp3File mp3 = new Mp3File(file.getPath());
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		String name = file.getName();
		
		String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		String artist = MediaStore.UNKNOWN_STRING;
		String album = MediaStore.UNKNOWN_STRING;
		String composer = null;
		String genre = null;
		byte[] image = null;
		int track = 0;
		
		if(tag != null)
		{
			title = orElse(tag.getTitle(), title);
			artist = orElse(tag.getArtist(), artist);
			album = orElse(tag.getAlbum(), album);
			genre = orElse(tag.getGenreDescription(), null);
			
			if(tag instanceof ID3v2)
			{
				composer = orElse(((ID3v2) tag).getComposer(), null);
				image = ((ID3v2) tag).getAlbumImage();
			}
			
			try
			{
				// A track may be written "3/12".
				track = Integer.parseInt(tag.getTrack().split("/")[0].trim());
			}
			catch(Exception e)
			{
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("_display_name", name);
		values.put("title", title);
		values.put("artist", artist);
		values.put("artist_id", nameId("artist", artist));
		values.put("album", album);
		values.put("album_id", nameId("album", album));
		values.put("composer", composer);
		values.put("track", track);
		values.put("duration", mp3.getLengthInMilliseconds());
		values.put("genre", genre);
		values.put("genre_id", genre == null ? null : nameId("genre", genre));
		// Every file that can be read is marked as music here, while the platform's scanner sets
		// is_music to 0 for files in ringtone, notification and alarm folders.
		values.put("is_music", 1);
		
		// The album's art is written once, from the first of its files read with an image.
		File art = new File(getContext().getCacheDir(), "album" + values.getAsLong("album_id"));
		
		if(image != null && !art.exists())
			Files.write(art.toPath(), image);
		
		values.put("album_art", image == null ? null : art.getPath());
		
		return values;
	}
	
	private long nameId(String kind, String name)
	{
		db.execSQL("INSERT OR IGNORE INTO names (kind, name) VALUES (?, ?)", new Object[] { kind, name });
		return DatabaseUtils.longForQuery(db, "SELECT _id FROM names WHERE kind = ? AND name = ?", new String[] { kind, name });
	}
	
	private static String orElse(String value, String fallback)
	{
		return value == null || value.trim().length() == 0 ? fallback : value;
	}
}
