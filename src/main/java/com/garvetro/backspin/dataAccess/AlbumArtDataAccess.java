/*
 * Keeps album cover images as blobs in the albumArt table, one row per album. insert deletes the
 * album's old art row and adds the new blob tagged with the album's _id. It then writes the new
 * row id into the Album and saves the album through AlbumDataAccess, so the album row and the art
 * row reference each other.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garvetro.backspin.models.Album;

public class AlbumArtDataAccess {

	private String[] allColumns = {"_id", "art", 
			"albumId"};
	
	private Context myContext;
	
		public AlbumArtDataAccess(Context context){
			myContext = context;
		}
		
		public void deleteAll(){
			SQLAccessManager.delete("albumArt", null, null);
		}
		
		public void deleteById(int id){
			SQLAccessManager.delete("albumArt", "_id" + "=" + id, null);

		}
		
		
		
		public void getAll(){
			Cursor cursor;
		    cursor = SQLAccessManager.query("albumArt",
			        allColumns, null, null, null, null, null);

		    cursor.moveToFirst();
		    
		    while (!cursor.isAfterLast()) {
			     int albumId = cursor.getInt(cursor.getColumnIndex("albumId"));
			     int id = cursor.getInt(cursor.getColumnIndex("_id"));
			     System.out.println("ALBUM ART ENTRY: " + albumId + " " + id);
			     cursor.moveToNext();
			 }
			 cursor.close();
			
		}
		
		public void insert(byte[] art, Album album)
		{
			// An artId of -1 marks an album with no art yet; any other artId is deleted first so
			// the album keeps a single art row.
			if (album.getArtId() != -1)
				deleteById(album.getArtId());
			
			ContentValues values = artToContentValues(art, album);
		    long insertId = SQLAccessManager.insert("albumArt", null,
		        values);
		    
		    AlbumDataAccess ada = new AlbumDataAccess(myContext.getApplicationContext());
		       
		    // update finds the album row by onDeviceId, so that row must already exist before art
		    // is attached.
		    album.setArtId((int) insertId);
		    
		    ada.update(album);
		}
		
		public byte[] getById(int id)
		{
			Cursor cursor;
		    cursor = SQLAccessManager.query("albumArt",
			        allColumns, "_id" + "=" + id, null, null, null, null);

		    // The first row is read without checking that the cursor has one, so the id must exist
		    // in albumArt.
		    cursor.moveToFirst();
		    
		    byte[] albumArt = cursor.getBlob( cursor.getColumnIndex("art"));
		    
		    cursor.close();
		    
		    return albumArt;
		}
		
		
		
		private ContentValues artToContentValues(byte[] art, Album album){
			ContentValues values = new ContentValues();
			 
			values.put("art", art);
			values.put("albumId", album.getId());
			
			return values;
		}
		
		
}
