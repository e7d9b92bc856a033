/*
 * Reads and writes genre rows. Unlike albums and artists, a genre's song count is a stored count
 * column written with the rest of the genre rather than computed from songs. Writes retry every
 * 100 ms while the database is locked, update matches by onDeviceId, and reads return Genre
 * objects built by cursorToGenre.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.SystemClock;

import com.garvetro.backspin.models.Genre;

import java.util.ArrayList;
import java.util.List;

public class GenreDataAccess {
	
	private String[] allColumns = {"_id", "name", "onDeviceId","count"};
	
	private Context myContext;
	
	public GenreDataAccess(Context context){
		myContext = context;
		SQLAccessManager.open(myContext);
	}

	public void deleteAll(){
		SQLAccessManager.delete("genre", null, null);
	}
	
	public void deleteById(int id){
		SQLAccessManager.delete("genre", "_id" + "=" + id, null);
	}
	
	public void insert(Genre genre)
	{
		while(true)
		{
			try{
			    ContentValues values = genreToContentValues(genre);
			    SQLAccessManager.insert("genre", null,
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
	
	public void update(Genre genre)
	{
		while(true)
		{
			try
			{
				ContentValues values = genreToContentValues(genre);
			    SQLAccessManager.update("genre",  values, "onDeviceId" + "=" + genre.getOnDeviceId(), null);
				break;
			    
			}
			catch (SQLiteDatabaseLockedException e)
			{
				// Retry while the database is locked
				SystemClock.sleep(100);
			}
		}
	}
	
	
	public List<Genre> getAll(){
		
		List <Genre> genres = new ArrayList<Genre>();
		
		// Hides the '<unknown>' genre and any genre whose stored count is zero or less; results
		// are ordered by name ignoring case, so "jazz" and "Jazz" sort next to each other.
		String selection = "name<> '<unknown>' AND count> 0";
		Cursor cursor = SQLAccessManager.query("genre",
		        allColumns, selection, null, null, null, "name" + " COLLATE NOCASE");

		 cursor.moveToFirst();
		 
		 while (!cursor.isAfterLast()) {
		 genres.add(cursorToGenre(cursor));
		     cursor.moveToNext();
		 }
		 
		 cursor.close();
		 return genres;
	}
	
	public Genre getByOnDeviceId(long id){
		Genre genre = null;
		// Only the first row is taken if several genres share this onDeviceId; null means none
		// matched.
		String selection = "onDeviceId" + "=" + id;
		
		Cursor cursor = SQLAccessManager.query("genre",
		        allColumns, selection, null, null, null, "name" + " COLLATE NOCASE");

		 cursor.moveToFirst();
		 
		 if (!cursor.isAfterLast()) {
			 genre = cursorToGenre(cursor);
		 }
		 
		 cursor.close();
		 
		 return genre;
	}
	
	private Genre cursorToGenre(Cursor cursor) {
	    Genre genre = new Genre();
	    genre.setName(cursor.getString(cursor.getColumnIndex("name")));
	    genre.setOnDeviceId(cursor.getLong(cursor.getColumnIndex("onDeviceId")));
	    genre.setId(cursor.getInt(cursor.getColumnIndex("_id")));
	    genre.setCount(cursor.getInt(cursor.getColumnIndex("count")));
	    return genre;
	  }
	
	private ContentValues genreToContentValues(Genre genre){
		ContentValues values = new ContentValues();
		 
		 values.put("name", genre.getName());
		 // count is persisted from the Genre itself, so callers must set it before insert or
		 // update for getAll to list the genre.
		 values.put("count", genre.getCount());
		 values.put("onDeviceId", genre.getOnDeviceId());
		 return values;
	}

}
