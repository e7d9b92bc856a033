/*
 * Persists two kinds of settings: named integer options in the option table and equalizer presets
 * in the equalizer table. Each kind has inserts, updates by _id, a name-ordered list and lookups.
 * cursorToOption and cursorToEqualizer turn rows into models, and the two ToContentValues helpers
 * go the other way. Writes retry every 100 ms for as long as the database is locked. The inserts
 * return the new row id cast to int so callers can keep it for later updates.
 */
package com.garvetro.backspin.dataAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.SystemClock;
import android.util.Log;

import com.garvetro.backspin.models.EqualizerModel;
import com.garvetro.backspin.models.Option;

import java.util.ArrayList;
import java.util.List;

public class OptionDataAccess {
	
	/**
	 * Column set for the option table; value is read back as an int.
	 */
	private String[] allOptionColumns = {"_id", "name", "value"};
	
	/**
	 * Equalizer rows hold a name, a bass boost, ten band levels in band0 to band9 and a preset
	 * number.
	 */
	private String[] allEqualizerColumns = {"_id", "name", "bassBoost",
			"band0", "band1", "band2",
			"band3", "band4", "band5",
			"band6", "band7", "band8",
			"band9", "preset"};
		
		private Context myContext;
		
		public OptionDataAccess(Context context){
			myContext = context;
			SQLAccessManager.open(myContext);
		}

		/**
		 * Clears only the option table; equalizer rows are left in place.
		 */
		public void deleteAll(){
			SQLAccessManager.delete("option", null, null);
		}
		
		public void deleteOptionById(int id){
			SQLAccessManager.delete("option", "_id" + "=" + id, null);
		}
		
		public void deleteEqualizerById(int id){
			SQLAccessManager.delete("equalizer", "_id" + "=" + id, null);
		}
		
		public int insert(Option option)
		{
			// The initial 0 is never returned: the loop exits only after insert assigns the id,
			// and any exception other than a lock propagates.
			int insertId = 0;
			
			while(true)
			{
				try{
				    ContentValues values = optionToContentValues(option);
				    insertId = (int) SQLAccessManager.insert("option", null,
							      values);
				    break;
				    
				}
				catch (SQLiteDatabaseLockedException e)
				{
					// Retry while the database is locked
					SystemClock.sleep(100);
				}
			}
			return  insertId;
		}
		
		public void update(Option option)
		{
			while(true)
			{
				try
				{
					ContentValues values = optionToContentValues(option);
					// Matches by _id, so the Option must carry the id returned by insert or loaded
					// from a read.
					SQLAccessManager.update("option",  values, "_id" + "=" + option.getId(), null);
					break;
				}
				catch (SQLiteDatabaseLockedException e)
				{
					// Retry while the database is locked
					SystemClock.sleep(100);
				}
			}
		}
		
		/**
		 * Same retry loop as the option insert, writing the name, bass boost, all ten bands and
		 * the preset as one row.
		 */
		public int insert(EqualizerModel equalizer)
		{
			int insertId = 0;
			
			while(true)
			{
				try{
				    ContentValues values = equalizerToContentValues(equalizer);
				    insertId = (int) SQLAccessManager.insert("equalizer", null,
							      values);
				    break;
				    
				}
				catch (SQLiteDatabaseLockedException e)
				{
					// Retry while the database is locked
					SystemClock.sleep(100);
				}
			}
			return  insertId;
		}
		
		public void update(EqualizerModel equalizer)
		{
			while(true)
			{
				try
				{
					ContentValues values = equalizerToContentValues(equalizer);
					// The EqualizerModel must carry the _id returned by insert or read from a row,
					// since that id alone picks the row to overwrite.
					SQLAccessManager.update("equalizer",  values, "_id" + "=" + equalizer.getId(), null);
					break;
				}
				catch (SQLiteDatabaseLockedException e)
				{
					// Retry while the database is locked
					SystemClock.sleep(100);
				}
			}
		}
		
		public List<Option> getAll(){
			List <Option> options = new ArrayList<Option>();
			
			// Excludes any option named '<unknown>' and orders the rest by name ignoring case.
			String selection = "name" + "<>" + " '<unknown>'";
			Cursor cursor = SQLAccessManager.query("option",
			        allOptionColumns, selection, null, null, null, "name" + " COLLATE NOCASE");

			 cursor.moveToFirst();
			 
			 while (!cursor.isAfterLast()) {
			 options.add(cursorToOption(cursor));
			     cursor.moveToNext();
			 }
			 
			 cursor.close();
			 return options;
		}
		
		public Option getByName(String name){
			Option option = null;
			String selection = "name" + "=?";
			
			Cursor cursor = SQLAccessManager.query("option",
			        allOptionColumns, selection, new String[] {String.valueOf(name)}, null, null, "name" + " COLLATE NOCASE");

			 cursor.moveToFirst();
			 
			 if (!cursor.isAfterLast()) {
				 option = cursorToOption(cursor);
			 }
			 
			 cursor.close();
			 
			 return option;
		}
		
		/**
		 * Same '<unknown>' filter and case-insensitive name order as getAll, applied to the
		 * equalizer table.
		 */
		public List<EqualizerModel> getAllEqualizers(){
			List <EqualizerModel> equalizers = new ArrayList<EqualizerModel>();
			
			String selection = "name" + "<>" + " '<unknown>'";
			Cursor cursor = SQLAccessManager.query("equalizer",
			        allEqualizerColumns, selection, null, null, null, "name" + " COLLATE NOCASE");

			 cursor.moveToFirst();
			 
			 while (!cursor.isAfterLast()) {
			 equalizers.add(cursorToEqualizer(cursor));
			     cursor.moveToNext();
			 }
			 
			 cursor.close();
			 return equalizers;
		}
		
		public EqualizerModel getEqualizerById(int id){
			EqualizerModel equalizer = null;
			String selection = "_id" + "=" + id;
			
			Cursor cursor = SQLAccessManager.query("equalizer",
			        allEqualizerColumns, selection, null, null, null, null);

			 cursor.moveToFirst();
			 
			 // null means no equalizer row has this id.
			 if (!cursor.isAfterLast()) {
				 equalizer = cursorToEqualizer(cursor);
			 }
			 
			 cursor.close();
			 
			 return equalizer;
		}
		
		public EqualizerModel getEqualizerByName(String name){
			EqualizerModel equalizer = null;
			String selection = "name" + "=?";
			
			Cursor cursor = SQLAccessManager.query("equalizer",
			        allEqualizerColumns, selection, new String[] {String.valueOf(name)}, null, null, "name" + " COLLATE NOCASE");

			 // Returns the first equalizer row whose name equals the argument, or null when there
			 // is none.
			 cursor.moveToFirst();
			 
			 if (!cursor.isAfterLast()) {
				 equalizer = cursorToEqualizer(cursor);
			 }
			 
			 cursor.close();
			 
			 return equalizer;
		}
		
		private Option cursorToOption(Cursor cursor) {
		    Option option = new Option();
		    option.setName(cursor.getString(cursor.getColumnIndex("name")));
		    option.setValue(cursor.getInt(cursor.getColumnIndex("value")));
		    option.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		    return option;
		  }
		
		private EqualizerModel cursorToEqualizer(Cursor cursor) {
			EqualizerModel eq = new EqualizerModel();

			eq.setName(cursor.getString(cursor.getColumnIndex("name")));
			eq.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			eq.setBassBoost(cursor.getInt(cursor.getColumnIndex("bassBoost")));
			// Logs the loaded bass boost at error level under the tag bassBoost, paired with the
			// SAVED log on write.
			Log.e("bassBoost", "LOADED: " + eq.getBassBoost());
			
			// Bands are added in column order, so list index n always holds band n.
			List<Integer> bands = new ArrayList<Integer>();
			bands.add(cursor.getInt(cursor.getColumnIndex("band0")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band1")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band2")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band3")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band4")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band5")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band6")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band7")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band8")));
			bands.add(cursor.getInt(cursor.getColumnIndex("band9")));
			
			eq.setBands(bands);
			// The stored preset is read as an int and narrowed to short, keeping only its low 16
			// bits if it is larger.
			eq.setPreset((short) cursor.getInt(cursor.getColumnIndex("preset")));
			
			return eq;
		}
		
		private ContentValues optionToContentValues(Option option){
			ContentValues values = new ContentValues();
		
			values.put("name", option.getName());
			values.put("value", option.getValue());
			
			return values;
		}
		
		private ContentValues equalizerToContentValues(EqualizerModel equalizer){

			ContentValues values = new ContentValues();

			values.put("name", equalizer.getName());
			values.put("bassBoost", equalizer.getBassBoost());
			
			Log.e("bassBoost", "SAVED: " + equalizer.getBassBoost());
			
			// getBands() must hold at least ten entries, since indexes 0 to 9 are read directly
			// and a shorter list throws IndexOutOfBoundsException.
			values.put("band0", equalizer.getBands().get(0));
			values.put("band1", equalizer.getBands().get(1));
			values.put("band2", equalizer.getBands().get(2));
			values.put("band3", equalizer.getBands().get(3));
			values.put("band4", equalizer.getBands().get(4));
			values.put("band5", equalizer.getBands().get(5));
			values.put("band6", equalizer.getBands().get(6));
			values.put("band7", equalizer.getBands().get(7));
			values.put("band8", equalizer.getBands().get(8));
			values.put("band9", equalizer.getBands().get(9));
			
			values.put("preset", equalizer.getPreset());
			
			return values;
		}
}
