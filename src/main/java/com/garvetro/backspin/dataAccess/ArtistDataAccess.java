/*
 * Reads and writes artist rows, deriving each artist's song count from the song table. Reads join
 * artist to song on the artist's onDeviceId, skip deleted or disabled songs and count distinct
 * songs per artist. cursorToArtist builds an Artist from the _id, name, onDeviceId and count
 * columns. Insert and update retry every 100 ms while the database is locked, and update matches
 * rows by onDeviceId.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.SystemClock;

import com.garvetro.backspin.models.Artist;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ArtistDataAccess {
	
	private Context myContext;
	
	public ArtistDataAccess(Context context){
		myContext = context;
		SQLAccessManager.open(myContext);
	}
	public void deleteAll(){
		SQLAccessManager.delete("artist", null, null);
	}
	
	public void deleteById(int id){
		SQLAccessManager.delete("artist", "_id" + "=" + id, null);
	}
	
	public void insert(Artist artist)
	{
		while(true)
		{
			try{
			    ContentValues values = artistToContentValues(artist, false);
			    SQLAccessManager.insert("artist", null,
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
	
	public void update(Artist artist)
	{
		while(true)
		{
			try
			{
				ContentValues values = artistToContentValues(artist, true);
			    SQLAccessManager.update("artist",  values, "onDeviceId" + "=" + artist.getOnDeviceId(), null);
				break;
			    
			}
			catch (SQLiteDatabaseLockedException e)
			{
				// Retry while the database is locked
				SystemClock.sleep(100);
			}
		}
	}
	
	public List<Artist> getAll(){
		List <Artist> artists = new ArrayList<Artist>();
		// getAll's pattern uses only indexes 0, 1 and 4 to 7, so the _id and name entries go
		// unused here.
		Object[] params = {"artist", "song",
				"_id", "name",
				"onDeviceId", "artistId",
				"deleted", "disabled"};
		// Expands to SELECT artist.*, count(distinct song.onDeviceId) as count FROM artist inner
		// join song ON artist.onDeviceId = song.artistId WHERE deleted = 0 AND disabled = 0 GROUP
		// BY song.artistId, so artists with no qualifying song are absent from the list.
		String query = MessageFormat.format("SELECT {0}.*, count(distinct {1}.{4}) as count FROM {0} inner join {1} ON {0}.{4} = {1}.{5} WHERE {6} = 0 AND {7} = 0 GROUP BY {1}.{5};", params);
		
		Cursor cursor = SQLAccessManager.rawQuery(query, null);
		
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	artists.add(cursorToArtist(cursor));
	        cursor.moveToNext();
	     }
		cursor.close();
		return artists;
	}
	
	public Artist getByOnDeviceId(long id){
		Artist artist = null;
		String[] params = {"artist", "song",
				"_id", "name",
				"onDeviceId", "artistId",
				"deleted", "disabled"};
		
		// Selects only _id, name, onDeviceId and the count, exactly the columns cursorToArtist
		// reads. null is returned when the artist does not exist or has no qualifying song.
		String query = MessageFormat.format("SELECT {0}.{2}, {0}.{3}, {0}.{4}, count(distinct {1}.{4}) as count FROM {0} inner join {1} ON {0}.{4} = {1}.{5} WHERE {6} = 0 AND {7} = 0 AND {0}.{4} = ? GROUP BY {1}.{5};", params);
		String[] vars = {"" + id};
		Cursor cursor = SQLAccessManager.rawQuery(query, vars);
		
		cursor.moveToFirst();
		
		if (!cursor.isAfterLast()) {
			artist = cursorToArtist(cursor);
		 }	
		cursor.close();
		return artist;
	}

	public Artist getByName(String name){
		Artist artist = null;
		String[] params = {"artist", "song",
				"_id", "name",
				"onDeviceId", "artistId",
				"deleted", "disabled"};
		String query = MessageFormat.format("SELECT {0}.{2}, {0}.{3}, {0}.{4}, count(distinct {1}.{4}) as count FROM {0} inner join {1} ON {0}.{4} = {1}.{5} WHERE {6} = 0 AND {7} = 0 AND {0}.{3} = ? GROUP BY {1}.{5};", params);
		// String concatenation turns a null name into the text "null", which is then matched as a
		// literal name.
		String[] vars = {"" + name};
		Cursor cursor = SQLAccessManager.rawQuery(query, vars);
		
		cursor.moveToFirst();
		
		if (!cursor.isAfterLast()) {
			artist = cursorToArtist(cursor);
		 }	
		
		cursor.close();
		return artist;
	}
	
	private Artist cursorToArtist(Cursor cursor) {
		Artist artist = new Artist();
		artist.setName(cursor.getString(cursor.getColumnIndex("name")));
		artist.setOnDeviceId(cursor.getLong(cursor.getColumnIndex("onDeviceId")));
		artist.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		artist.setSongCount(cursor.getInt(cursor.getColumnIndex("count")));
		
		return artist;
	}
	
	/**
	 * Only name and onDeviceId are written; the song count is never stored because the reads
	 * compute it.
	 */
	private ContentValues artistToContentValues(Artist artist, boolean update){
		ContentValues values = new ContentValues();
		 values.put("name", artist.getName());
		 values.put("onDeviceId", artist.getOnDeviceId());
		
		return values;
	}
}
