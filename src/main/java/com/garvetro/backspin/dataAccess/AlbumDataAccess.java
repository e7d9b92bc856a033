/*
 * Reads and writes album rows and derives each album's song count from the song table. Reads join
 * album to song on the album's onDeviceId, skip songs flagged deleted or disabled, and count the
 * remaining distinct songs per album. cursorToAlbum turns each result row into an Album. Writes
 * retry every 100 ms for as long as SQLite reports the database locked, and update finds the row
 * by onDeviceId rather than _id.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.SystemClock;

import com.garvetro.backspin.models.Album;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AlbumDataAccess {
	private Context myContext;
	
	public AlbumDataAccess(Context context){
		myContext = context;
		SQLAccessManager.open(myContext);
	}

	public void deleteAll(){
		SQLAccessManager.delete("album", null, null);
	}
	
	public void deleteById(int id){
		SQLAccessManager.delete("album", "_id" + "=" + id, null);
	}
	
	public void insert(Album album)
	{
		// There is no retry limit; a lock that never clears keeps this thread sleeping in the
		// loop.
		while(true)
		{
			try{
			    ContentValues values = albumToContentValues(album, false);
			    SQLAccessManager.insert("album", null,
						      values);
			    break;
			    
			}
			catch (SQLiteDatabaseLockedException e)
			{
				// Retry while the database is locked
				SystemClock.sleep(100);
			}
		}
	}
	
	public void update(Album album)
	{
		while(true)
		{
			try
			{
				ContentValues values = albumToContentValues(album, true);
			    SQLAccessManager.update("album",  values, "onDeviceId" + "=" + album.getOnDeviceId(), null);
				break;
			    
			}
			catch (SQLiteDatabaseLockedException e)
			{
				// Retry while the database is locked
				SystemClock.sleep(100);
			}
		}
	}
	
	public List<Album> getAll(){
		List <Album> albums = new ArrayList<Album>();
	    String[] params = {"album", "song", "onDeviceId", "albumId", "deleted", "disabled"};
		// With params filled in this reads SELECT album.*, count(distinct song.onDeviceId) as
		// count FROM album inner join song ON album.onDeviceId = song.albumId WHERE deleted = 0
		// AND disabled = 0 GROUP BY song.albumId. The inner join leaves out albums with no
		// qualifying song, and an album with three matching songs, one of them deleted, gets count
		// 2. The pattern has no apostrophes, which MessageFormat would treat as quoting.
		String query = MessageFormat.format("SELECT {0}.*, count(distinct {1}.{2}) as count FROM {0} inner join {1} ON {0}.{2} = {1}.{3} WHERE {4} = 0 AND {5} = 0 GROUP BY {1}.{3};", params);
		Cursor cursor = SQLAccessManager.rawQuery(query, null);
		
	    // On an empty result moveToFirst leaves isAfterLast true, so the loop adds nothing and an
	    // empty list is returned.
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	albums.add(cursorToAlbum(cursor));
	        cursor.moveToNext();
	     }
		cursor.close();
		return albums;
	}
	
	public Album getByDeviceId(long id){
		   Album album = null;
		   String[] params = {"album", "song", "onDeviceId", "albumId", "deleted", "disabled"};
		   // Same join as getAll, narrowed to album.onDeviceId bound to the id as text; null is
		   // returned when no row matches.
		   String query = MessageFormat.format("SELECT {0}.*, count(distinct {1}.{2}) as count FROM {0} inner join {1} ON {0}.{2} = {1}.{3} WHERE {4} = 0 AND {5} = 0 AND {0}.{2} = ? GROUP BY {1}.{3};", params);
			String[] vars = {"" + id};
			Cursor cursor = SQLAccessManager.rawQuery(query, vars);
			
		    cursor.moveToFirst();
		    
		    if (!cursor.isAfterLast()) {
				     album = cursorToAlbum(cursor);
				 }
			cursor.close();
		   return album;
	}
	
	public Album getByName(String name){
		   Album album = null;
		   String[] params = {"album", "song", "onDeviceId", "name","albumId", "deleted", "disabled"};
		   // Here {3} is name and {4} is albumId, so the indexes differ from the other two
		   // queries; the name must match exactly and only the first matching row is used.
		   String query = MessageFormat.format("SELECT {0}.*, count(distinct {1}.{2}) as count FROM {0} inner join {1} ON {0}.{2} = {1}.{4} WHERE {0}.{3} = ? AND {5} = 0 AND {6} = 0 GROUP BY {1}.{4};", params);
			String[] vars = {name};
			Cursor cursor = SQLAccessManager.rawQuery(query, vars);
			
		    cursor.moveToFirst();
		    
		    if (!cursor.isAfterLast()) {
				     album = cursorToAlbum(cursor);
				 }
			cursor.close();
		   return album;
	}
	
	private Album cursorToAlbum(Cursor cursor) {
		Album album = new Album();
		album.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
	    album.setName(cursor.getString(cursor.getColumnIndex("name")));
	    album.setCoverURI(cursor.getString(cursor.getColumnIndex("uri")));
	    album.setOnDeviceId(cursor.getLong(cursor.getColumnIndex("onDeviceId")));
	    album.setId(cursor.getInt(cursor.getColumnIndex("_id")));
	    // count exists only as the alias in the join queries, so the cursor must come from one of
	    // them.
	    album.setSongCount(cursor.getInt(cursor.getColumnIndex("count")));
	    album.setArtId(cursor.getInt(cursor.getColumnIndex("artId")));
	    return album;
	  }
	
	private ContentValues albumToContentValues(Album album, boolean update){
		ContentValues values = new ContentValues();
		 
		 values.put("name", album.getName());
		 values.put("uri", album.getCoverURI());
		 values.put("artist", album.getArtist());
		 values.put("onDeviceId", album.getOnDeviceId());
		 values.put("artId", album.getArtId());
		 return values;
	}
}
