/*
 * Brings the app's local library tables in line with the Android MediaStore, rewrites song tags,
 * and copies playlists between MediaStore and the app. findAndSaveSongData holds a partial wake
 * lock while it reads song, album, artist and genre rows. It inserts or updates each row in its
 * data-access table, keyed by on-device id, then prunes local rows whose id was not seen. Songs
 * are stored before albums and artists because the compilation check and the artist song counts
 * read the song table. updateSong writes ID3 tags with MyID3, adjusts artist and album counts,
 * asks the media scanner to rescan, and re-syncs the edited rows after a delay.
 */
package com.garvetro.backspin.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.garvetro.backspin.FoldersFragment;
import com.garvetro.backspin.ImportProgressFragment;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;
import com.garvetro.backspin.dataAccess.AlbumDataAccess;
import com.garvetro.backspin.dataAccess.ArtistDataAccess;
import com.garvetro.backspin.dataAccess.GenreDataAccess;
import com.garvetro.backspin.dataAccess.PlaylistSongDataAccess;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Album;
import com.garvetro.backspin.models.AndroidPlaylist;
import com.garvetro.backspin.models.Artist;
import com.garvetro.backspin.models.Genre;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.models.StreamedSong;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class FileAccess
{
    /**
     * Columns read by cursorToSong, which finds each one by name with getColumnIndex, so every
     * column it reads must be listed here. updateSong's delayed re-query reuses this projection.
     */
    private static final String[] songProjection = new String[] {
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.COMPOSER,
        MediaStore.Audio.Media.TITLE_KEY,
        MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ARTIST_ID};
    
    /**
     * Columns read by cursorToAlbum. ALBUM_ART supplies the cover path and NUMBER_OF_SONGS the
     * initial song count.
     */
    private static final String[] albumProjection = new String[] { 
    	MediaStore.Audio.Albums._ID,
    	MediaStore.Audio.Albums.ALBUM,
    	MediaStore.Audio.Albums.ALBUM_ART,
    	MediaStore.Audio.Albums.ARTIST,
    	MediaStore.Audio.Albums.NUMBER_OF_SONGS };
    
    /**
     * Only the name and id are read; artist song counts are computed from the local song table
     * instead.
     */
    private static final String[] artistProjection = new String[] {
    	MediaStore.Audio.Artists.ARTIST,
    	MediaStore.Audio.Artists._ID };
    
    private static final String[] playlistProjection = new String[] {
    	MediaStore.Audio.Playlists._ID,
    	MediaStore.Audio.Playlists.NAME };
    
    /**
     * AUDIO_ID links a member to the song's MediaStore _ID, and PLAY_ORDER gives its position.
     */
    private static final String[] playlistSongProjection = new String[] {
    	MediaStore.Audio.Playlists.Members._ID,
    	MediaStore.Audio.Playlists.Members.AUDIO_ID,
    	MediaStore.Audio.Playlists.Members.PLAY_ORDER };
    		
	/**
	 * Queries go to the external volume only; the delayed runnable in updateSong reads songUri
	 * too.
	 */
	private static Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private static Uri albumUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
	private static Uri artistUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
	private static Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	
	/**
	 * Runs synchronously on the calling thread; only the folder cache task goes to the background.
	 * context is cast to Activity when the progress dialog is present or the executor rejects the
	 * task. The progress maximum is songs + 2 × albums + 2 × artists + 2 × genres, because each
	 * album, artist and genre increments twice and each song once. For example, 100 songs, 10
	 * albums, 5 artists and 3 genres give 100 + 20 + 10 + 6 = 136.
	 */
	public static void findAndSaveSongData(final Context context, final ImportProgressFragment progressFragment, Resources resources)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running if the screen turns off during a long scan.
		// Both branches of the songCur null check release it.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileLoadWakeLock");
		wakeLock.acquire();
		
		// Caches per-folder song counts in parallel with the import on the shared thread pool.
		final AsyncTask<Void, Void, Void> folderCacheTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... args)
			{
				FoldersFragment.cacheSongCounts(context);
				return null;
			}
		};
		
		try
		{
			// If the pool rejects the task, it is retried once, 100 ms later, from the UI thread.
			folderCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch(RejectedExecutionException e)
		{
			((Activity) context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A Handler built with no arguments binds to the current thread's looper, so
					// it is created inside runOnUiThread to post onto the main thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							folderCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}, 100);
				}
			});
		}
		
		// Excludes rows not flagged as music, such as ringtones and notifications.
		String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0";
		
		ContentResolver cr = context.getContentResolver();
		Cursor songCur = cr.query(songUri, songProjection, selection, null, null);
		Cursor albumCur = cr.query(albumUri, albumProjection, null, null, null);
		Cursor artistCur = cr.query(artistUri, artistProjection, null, null, null);
		// Genres are gathered before the progress maximum is set so their count can be included in
		// it.
		List<Genre> genres = getAllGenres(context, cr);
		
		if(progressFragment != null && progressFragment.getDialog() != null)
		{
			int count = 0;
			
			if(songCur != null)
				count += songCur.getCount();
			if(albumCur != null)
				count += (albumCur.getCount() * 2);
			if(artistCur != null)
				count += (artistCur.getCount() * 2);
			
			count += genres.size() * 2;
			
			progressFragment.getDialog().setMax(count);
		}
		
		// Without a song cursor, nothing is synced; the wake lock is only released.
		if(songCur == null)
		{
			if(wakeLock != null)
				wakeLock.release();
		}
		else
		{
			/*
			 * Update the database based on the files found in external storage.
			 */
			SongDataAccess songDA = new SongDataAccess(context.getApplicationContext());
			// Records every on-device id found in this scan; the pruning loop compares against it.
			List<Long> songIds = new ArrayList<Long>();
			
			songCur.moveToFirst();
			
			while(!songCur.isAfterLast())
			{
				try
				{
					Song foundSong = cursorToSong(songCur);
					// The existing local row decides whether the found song is inserted or
					// updated.
					Song song = songDA.getByInternalId(foundSong.getOnDeviceId());
					
					// The disabled flag is recomputed on every scan, so a change to the excluded
					// paths takes effect on the next import.
					foundSong.setDisabled(ExcludedPaths.isPathExcluded(foundSong.getUri(), context));

					try
					{
						// Insert and update failures are swallowed. The id is still recorded, so a
						// song that failed to save is not marked deleted.
						if(song == null)
						{
							songDA.insert(foundSong);
						}
						else
						{
							songDA.update(foundSong);
						}
					}
					catch(Exception e)
					{
					}
					
					songIds.add(foundSong.getOnDeviceId());
					
					songCur.moveToNext();
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
					// The unreadable row is skipped, so the loop goes on to the next one.
					songCur.moveToNext();
					continue;
				}
				
				// Rows that threw IllegalStateException hit continue and skip this increment, so
				// the bar can stop short of its maximum.
				if(progressFragment != null && progressFragment.getDialog() != null)
					progressFragment.getDialog().incrementProgressBy(1);
			}
			
			songCur.close();
			
			if(progressFragment != null && progressFragment.getDialog() != null)
			{
				((Activity) context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressFragment.setTitle(R.string.organizing_library);
					}
				});
			}
			
			// Local songs missing from this scan are marked deleted rather than removed. Streamed
			// songs, whose URI starts with "http", are never in MediaStore, so they are kept.
			for(Song song: songDA.getAll(true, true))
			{
				if(!songIds.contains(song.getOnDeviceId()) && !song.getUri().startsWith("http"))
				{
					songDA.markDeleted(song);
				}
				else
				{
					// The cast to Long selects List.remove(Object); a plain long would resolve to
					// remove(int index) and drop the wrong element.
					songIds.remove((Long) song.getOnDeviceId());
				}
			}
			
			/*
			 * Update the album table
			 */
			AlbumDataAccess albumDA = new AlbumDataAccess(context.getApplicationContext());
			List<Long> albumIds = new ArrayList<Long>();
			
			albumCur.moveToFirst();
			
			while(!albumCur.isAfterLast())
			{
				// Album rows come from MediaStore's album table, independent of which songs were
				// stored above.
				Album foundAlbum = cursorToAlbum(albumCur);
				
				//Albums whose first song is flagged as a compilation are shown as various artists
				List<Song> songs = songDA.getByAlbumId(foundAlbum.getOnDeviceId(), true, true);
				
				if(songs.size() > 0)
				{
					try
					{
						// setDataSource is given the file path of the album's first song. The
						// RuntimeException catch covers an unreadable path and a
						// NumberFormatException from parseInt on a non-numeric tag.
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(songs.get(0).getUri());
						
						if(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION) != null)
						{
							// For example, a compilation value of "1" parses to 1 > 0 and sets the
							// artist to the localized various-artists string; "0" keeps the
							// MediaStore artist.
							if(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION)) > 0)
							{
								foundAlbum.setArtist(resources.getString(R.string.various_artists));
							}
						}
					}
					catch(RuntimeException e)
					{
						e.printStackTrace();
					}
				}
				
				if(progressFragment != null && progressFragment.getDialog() != null)
					progressFragment.getDialog().incrementProgressBy(1);
				
				Album album = albumDA.getByDeviceId(foundAlbum.getOnDeviceId());
				
				try
				{
					if(album == null)
					{
						albumDA.insert(foundAlbum);
					}
					else
					{
						// cursorToAlbum always sets art id -1, so the stored art id is copied
						// over; without this, every update would reset it to -1.
						foundAlbum.setArtId(album.getArtId());
						albumDA.update(foundAlbum);
					}
				}
				catch(Exception e)
				{
				}
				
				albumIds.add(foundAlbum.getOnDeviceId());
				
				if(progressFragment != null && progressFragment.getDialog() != null)
					progressFragment.getDialog().incrementProgressBy(1);
				
				// A failing moveToNext is logged, and the loop test then decides whether to
				// continue.
				try
				{
					albumCur.moveToNext();
				}
				catch(java.lang.IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
			
			albumCur.close();
			
			// Unlike songs, albums not seen in the scan are deleted outright.
			for(Album album: albumDA.getAll())
			{
				if(!albumIds.contains(album.getOnDeviceId()))
				{
					albumDA.deleteById(album.getId());
				}
				else
				{
					albumIds.remove((Long) album.getOnDeviceId());
				}
			}
			
			/*
			 * Update the artist table
			 */
			ArtistDataAccess artistDataAccess = new ArtistDataAccess(context.getApplicationContext());
			List<Long> artistIds = new ArrayList<Long>();
			
			artistCur.moveToFirst();
			
			while(!artistCur.isAfterLast())
			{
				Artist foundArtist = cursorToArtist(artistCur);
				Artist artist = artistDataAccess.getByOnDeviceId(foundArtist.getOnDeviceId());
				
				// The artist's count is taken from the local song table just updated, not from
				// MediaStore.
				foundArtist.setSongCount(songDA.getByArtistId(foundArtist.getOnDeviceId(), true, false).size());
				
				if(progressFragment != null && progressFragment.getDialog() != null)
					progressFragment.getDialog().incrementProgressBy(1);
				
				try
				{
					if(artist == null)
					{
						artistDataAccess.insert(foundArtist);
					}
					else
					{
						artistDataAccess.update(foundArtist);
					}
				}
				catch(Exception e)
				{
				}
				
				artistIds.add(foundArtist.getOnDeviceId());
				
				if(progressFragment != null && progressFragment.getDialog() != null)
					progressFragment.getDialog().incrementProgressBy(1);
				
				try
				{
					artistCur.moveToNext();
				}
				catch(java.lang.IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
			
			artistCur.close();
			
			for(Artist artist: artistDataAccess.getAll())
			{
				// An artist is also removed when its stored song count is 0, even if MediaStore
				// still lists it.
				if(!artistIds.contains(artist.getOnDeviceId()) || artist.getSongCount() == 0)
				{
					artistDataAccess.deleteById(artist.getId());
				}
				else
				{
					artistIds.remove((Long) artist.getOnDeviceId());
				}
			}
			
			/*
			 * Update the genre table
			 */
			List<Long> genreIds = new ArrayList<Long>();
			GenreDataAccess genreDataAccess = new GenreDataAccess(context.getApplicationContext());
			
			// Genre counts were already set by getAllGenres, so each genre is stored as found.
			for(Genre genre : genres)
			{
				Genre existingGenre = genreDataAccess.getByOnDeviceId(genre.getOnDeviceId());
				
				if(progressFragment != null && progressFragment.getDialog() != null)
					progressFragment.getDialog().incrementProgressBy(1);
				
				try
				{
					if(existingGenre == null)
					{
						genreDataAccess.insert(genre);
					}
					else
					{
						genreDataAccess.update(genre);
					}
				}
				catch(Exception e)
				{
				}
				
				if(progressFragment != null && progressFragment.getDialog() != null)
					progressFragment.getDialog().incrementProgressBy(1);
				
				genreIds.add(genre.getOnDeviceId());
			}
			
			// Genres no longer in MediaStore are deleted; matched ids are removed from the list by
			// object, as with songs.
			for(Genre genre: genreDataAccess.getAll())
			{
				if(!genreIds.contains(genre.getOnDeviceId()))
				{
					genreDataAccess.deleteById(genre.getId());
				}
				else
				{
					genreIds.remove((Long) genre.getOnDeviceId());
				}
			}
			
			if(wakeLock != null)
				wakeLock.release();
		}
	}
	
	/**
	 * Builds one Genre per MediaStore genre and runs one member query per genre to count its
	 * songs. Members whose file path is excluded are not counted, so the count can be lower than
	 * MediaStore's member count. A NullPointerException while walking the members is logged, and
	 * the count reached so far is kept.
	 */
	private static List<Genre> getAllGenres(Context context, ContentResolver cr)
	{
		List<Genre> genres = new ArrayList<Genre>();
		
		Uri genreUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		String[] genreProjection  = new String[] { MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID };
		
		Cursor genreCur = cr.query(genreUri, genreProjection, null, null, null);
		
		if(genreCur != null)
		{
			genreCur.moveToFirst();
			
			while(!genreCur.isAfterLast())
			{
				Genre genre = cursorToGenre(genreCur);
				// The volume name "external" matches the external URIs used for the other tables.
				Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre.getOnDeviceId());				
				// Only the DATA path of each member is needed, for the exclusion check.
				String[] projection = new String[] { MediaStore.Audio.Genres.Members._ID, MediaStore.Audio.Media.DATA };
				Cursor songsByGenreCur = cr.query(uri, projection, null, null, null);
				
				int songCount = 0;
				
				try
				{
					songsByGenreCur.moveToFirst();
					
					while(!songsByGenreCur.isAfterLast())
					{
						String songUri = songsByGenreCur.getString(songsByGenreCur.getColumnIndex(MediaStore.Audio.Media.DATA));
						
						if(!ExcludedPaths.isPathExcluded(songUri, context))
							songCount++;
						
						songsByGenreCur.moveToNext();
					}
				}
				catch(NullPointerException e)
				{
					e.printStackTrace();
				}
				
				genre.setCount(songCount);
				
				songsByGenreCur.close();
				
				genres.add(genre);
				genreCur.moveToNext();
			}
			
			genreCur.close();
		}
		
		return genres;
	}
	
	/**
	 * Lists the local songs in a genre, ordered by artist and then title through the sort clause.
	 * Each member's _ID is treated as a song's on-device id and resolved with getByInternalId. A
	 * null cursor returns an empty list.
	 */
	public static List<Song> getAllSongsByGenreOnDeviceId(long id, boolean enabledOnly, Context context)
	{
		List<Song> songs = new ArrayList<Song>();
		
		ContentResolver cr = context.getContentResolver();
		
		Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
		String[] projection = new String[] { MediaStore.Audio.Genres.Members._ID, MediaStore.Audio.Genres.Members.ARTIST, MediaStore.Audio.Genres.Members.TITLE };
		Cursor songsByGenreCur = cr.query(uri, projection, null, null, MediaStore.Audio.Genres.Members.ARTIST + ", " + MediaStore.Audio.Genres.Members.TITLE);
		
		if(songsByGenreCur != null)
		{
			songsByGenreCur.moveToFirst();
			
			SongDataAccess songDataAccess = new SongDataAccess(context.getApplicationContext());
			
			while(!songsByGenreCur.isAfterLast())
			{
				long songInternalId = songsByGenreCur.getLong(songsByGenreCur.getColumnIndex(MediaStore.Audio.Genres.Members._ID));
				Song song = songDataAccess.getByInternalId(songInternalId);
				
				// With enabledOnly false, disabled songs are included too. Members missing from
				// the local song table, such as non-music audio, are skipped.
				if(song != null && (!enabledOnly || !song.isDisabled()))
					songs.add(song);
				
				songsByGenreCur.moveToNext();
			}
			
			songsByGenreCur.close();
		}
		
		return songs;
	}
	
	//Returns a song object created from a cursor
	private static Song cursorToSong(Cursor cur)
	{
		// Album and artist names that are null become "", so later name comparisons and lookups
		// never see null.
		Song song = new Song();
		
		song.setName(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE)));
		song.setArtistId(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
		song.setUri(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA)));
		song.setFileName(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
		// The cast applies to the long before the division, and integer division truncates: 215900
		// ms gives 215 seconds.
		song.setSeconds((int) cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000);
		song.setComposer(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.COMPOSER)));
		song.setAlbumId(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
		song.setTrack(cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.TRACK)));
		song.setAlbumName(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
		if(song.getAlbumName() == null)
			song.setAlbumName("");
		song.setArtistName(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
		if(song.getArtistName() == null)
			song.setArtistName("");
		// Resetting the flag means that a song previously marked deleted is restored when the scan
		// finds it again and updates its row.
		song.setDeleted(false);
		song.setOnDeviceId(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID)));
		
		return song;
	}
	
	//Returns an album object from a cursor
	private static Album cursorToAlbum(Cursor cur)
	{
		// Reads one album row; art id -1 marks "no stored art", which findAndSaveSongData replaces
		// with the existing id on update.
		Album album = new Album();
		
		album.setOnDeviceId(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Albums._ID)));
		album.setName(cur.getString(cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM)));
		if(album.getName() == null)
			album.setName("");
		album.setCoverURI(cur.getString(cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)));
		// The artist column is looked up through the Media ARTIST constant against
		// albumProjection.
		album.setArtist(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
		if(album.getArtist() == null)
			album.setArtist("");
		album.setSongCount(cur.getInt(cur.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
		album.setArtId(-1);
		
		return album;
	}
	
	//Returns an artist object from a cursor
	private static Artist cursorToArtist(Cursor cur)
	{
		Artist artist = new Artist();
		
		artist.setOnDeviceId(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Artists._ID)));
		artist.setName(cur.getString(cur.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
		if(artist.getName() == null)
			artist.setName("");
		
		return artist;
	}
	
	//Returns a genre object from a cursor
	private static Genre cursorToGenre(Cursor cur)
	{
		Genre genre = new Genre();
		
		genre.setName(cur.getString(cur.getColumnIndex(MediaStore.Audio.Genres.NAME)));
		if(genre.getName() == null)
			genre.setName("");
		// The genre id is read with getInt, so it is held as an int before being stored as the
		// on-device id.
		genre.setOnDeviceId(cur.getInt(cur.getColumnIndex(MediaStore.Audio.Genres._ID)));
		
		return genre;
	}
	
	//Removes a song from external storage and from the content resolver
	public static void deleteSong(Context context, Song song)
	{
		// The result of File.delete is not checked, and the MediaStore row is removed by _id
		// either way. Local library tables are not changed here.
		File songFile = new File(song.getUri());
		songFile.delete();
		
		ContentResolver cr = context.getContentResolver();
		cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = " + song.getOnDeviceId(), null);
	}
	
	/*
	 * Updates the metadata of a file based on a given song.
	 * params represent the columns to edit.
	 * Allowed params are:
	 *  - title
	 *  - artist
	 *  - album
	 *  - composer
	 */
	
	public static void updateSong(final Context context, final Song song, List<String> params)
	{
		// params holds MediaStore column names: TITLE, ARTIST, ALBUM and COMPOSER are acted on. An
		// empty list, a null song or a null URI returns with nothing changed.
		if(params.size() == 0)
			return;
		
		if(song == null || song.getUri() == null)
			return;

		File file = new File(song.getUri());
		MusicMetadataSet srcSet = null;
		
		try
		{
			// If reading the tags fails, srcSet stays null, and the method only logs; no counts
			// change and no rescan is requested.
			srcSet = new MyID3().read(file);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		
		if(srcSet == null)
		{
			Log.i("MetadataEdit", "NULL");
		}
		else
		{
		    // Tag setters act on the simplified view, which is later written back to the file
		    // together with srcSet.
		    IMusicMetadata metadata = srcSet.getSimplified();

		    if(params.contains(MediaStore.Audio.Media.TITLE))
		    	metadata.setSongTitle(song.getName());
		    
		    if(params.contains(MediaStore.Audio.Media.ARTIST))
		    {
		    	metadata.setArtist(song.getArtistName());
		    	
				ArtistDataAccess artistDA = new ArtistDataAccess(context.getApplicationContext());
				// The old artist, found by the song's current artist id, loses one song and is
				// deleted when this was its last one. For example, a count of 3 becomes 2, while a
				// count of 1 removes the row.
				Artist oldArtist = artistDA.getByOnDeviceId(song.getArtistId());
				
				if(oldArtist != null)
				{
					if(oldArtist.getSongCount() == 1)
					{
						artistDA.deleteById(oldArtist.getId());
					}
					else
					{
						oldArtist.setSongCount(oldArtist.getSongCount() - 1);
						artistDA.update(oldArtist);
					}
				}
				
				// The new artist is matched by exact name. If no local artist has that name, the
				// song keeps its old artist id.
				Artist newArtist = artistDA.getByName(song.getArtistName());
				
				if(newArtist != null)
				{
					SongDataAccess sda = new SongDataAccess(context.getApplicationContext());
					
					song.setArtistId(newArtist.getOnDeviceId());
					sda.update(song);
					
					newArtist.setSongCount(newArtist.getSongCount() + 1);
					artistDA.update(newArtist);
				}
		    }
		    
		    if(params.contains(MediaStore.Audio.Media.ALBUM))
		    {
		    	metadata.setAlbum(song.getAlbumName());
		    	
				AlbumDataAccess albumDA = new AlbumDataAccess(context.getApplicationContext());
				// Same count bookkeeping as for artists, keyed by the song's current album id, and
				// the new album is matched by name.
				Album oldAlbum = albumDA.getByDeviceId(song.getAlbumId());
				
				if(oldAlbum != null)
				{
					if(oldAlbum.getSongCount() == 1)
					{
						albumDA.deleteById(oldAlbum.getId());
					}
					else
					{
						oldAlbum.setSongCount(oldAlbum.getSongCount() - 1);
						albumDA.update(oldAlbum);
					}
				}
				
				Album newAlbum = albumDA.getByName(song.getAlbumName());
				
				if(newAlbum != null)
				{
					SongDataAccess sda = new SongDataAccess(context.getApplicationContext());
					
					song.setAlbumId(newAlbum.getOnDeviceId());
					sda.update(song);
					
					newAlbum.setSongCount(newAlbum.getSongCount() + 1);
					albumDA.update(newAlbum);
				}
		    }
		    
		    if(params.contains(MediaStore.Audio.Media.COMPOSER))
		    	metadata.setComposer(song.getComposer());
		    
		    try
		    {
		        // A failed write is only logged; the rescan below is still requested.
		        new MyID3().update(file, srcSet, (MusicMetadata) metadata);
		    }
		    catch(Exception ex)
		    {
		    	ex.printStackTrace();
		    }
		    
			// Asks the media scanner to re-read this one file so MediaStore picks up the new tags.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			
			//Give the media scanner time to pick up the edited file before reading it back
			Handler handler = new Handler();
			// Posting needs a Looper on the calling thread, and the body casts context to
			// MainActivity, so this path expects to be called from that activity on the main
			// thread.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ContentResolver cr = context.getContentResolver();
					// Rows are matched on the new title, so every music row with that exact title
					// is re-synced, not only the edited file.
					String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + android.provider.MediaStore.Audio.Media.TITLE + " == ?";
					Cursor songCur = cr.query(songUri, songProjection, selection, new String[] { String.valueOf(song.getName()) }, null);
					
					if(songCur != null)
					{
						songCur.moveToFirst();
						SongDataAccess songDA = new SongDataAccess(context.getApplicationContext());
						
						while(!songCur.isAfterLast())
						{
							Song foundSong = cursorToSong(songCur);
							foundSong.setDisabled(ExcludedPaths.isPathExcluded(foundSong.getUri(), context));
							
							Song byInternalId = songDA.getByInternalId(foundSong.getOnDeviceId());
							
							try
							{
								if(byInternalId == null)
								{
									songDA.insert(foundSong);
								}
								else
								{
									songDA.update(foundSong);
								}
								
								ArtistDataAccess artistDA = new ArtistDataAccess(context.getApplicationContext());
								Artist foundArtist = artistDA.getByOnDeviceId(foundSong.getArtistId());
								
								// When the song's artist id is not in the local table, MediaStore
								// artists with the song's artist name are upserted, with counts
								// recomputed from the song table. Otherwise the existing artist's
								// count goes up by one.
								if(foundArtist == null)
								{
									String artistSelection = android.provider.MediaStore.Audio.Artists.ARTIST + " == ?";
									Cursor artistCur = cr.query(artistUri, artistProjection, artistSelection, new String[] { String.valueOf(song.getArtistName()) }, null);
									
							        artistCur.moveToFirst();
									
									while(!artistCur.isAfterLast())
									{
										foundArtist = cursorToArtist(artistCur);
										Artist artist = artistDA.getByOnDeviceId(foundArtist.getOnDeviceId());
										
										foundArtist.setSongCount(songDA.getByArtistId(foundArtist.getOnDeviceId(), true, false).size());
										
										if(artist == null)
										{
											artistDA.insert(foundArtist);
										}
										else
										{
											artistDA.update(foundArtist);
										}
										
										artistCur.moveToNext();
									}
									
							        artistCur.close();
								}
								else
								{
									foundArtist.setSongCount(foundArtist.getSongCount() + 1);
									
									artistDA.update(foundArtist);
								}
								
								AlbumDataAccess albumDA = new AlbumDataAccess(context.getApplicationContext());
								Album foundAlbum = albumDA.getByDeviceId(foundSong.getAlbumId());
								
								// Mirrors the artist step: an unknown album id triggers a name
								// query with recomputed counts; a known album gains one song.
								if(foundAlbum == null)
								{
									String albumSelection = android.provider.MediaStore.Audio.Albums.ALBUM + " == ?";
									Cursor albumCur = cr.query(albumUri, albumProjection, albumSelection, new String[] { String.valueOf(song.getAlbumName()) }, null);
									
							        albumCur.moveToFirst();
									
									while(!albumCur.isAfterLast())
									{
										foundAlbum = cursorToAlbum(albumCur);
										Album album = albumDA.getByDeviceId(foundAlbum.getOnDeviceId());
										
										foundAlbum.setSongCount(songDA.getByAlbumId(foundAlbum.getOnDeviceId(), true, true).size());
										
										try
										{
											if(album == null)
											{
												albumDA.insert(foundAlbum);
											}
											else
											{
												albumDA.update(foundAlbum);
											}
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
										
										albumCur.moveToNext();
									}
									
							        albumCur.close();
								}
								else
								{
									foundAlbum.setSongCount(foundAlbum.getSongCount() + 1);
									
									albumDA.update(foundAlbum);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							songCur.moveToNext();
						}
						
						// Recreating the activity reloads its screens from the updated tables.
						songCur.close();
						
						((MainActivity) context).recreate();
					}				
				}
			}, 300);
		}
	}
	
	//Returns a set of ContentValues for a song, based on a specified array of columns
	private static ContentValues songToContentValues(Song song, List<String> params)
	{
		// Only the four recognised keys are copied, and any other key is ignored. An empty params
		// list gives empty values.
		ContentValues values = new ContentValues();
		
		for(String key : params)
		{
			if(key.equals(MediaStore.Audio.Media.TITLE))
			{
				values.put(MediaStore.Audio.Media.TITLE, song.getName());
			}
			else if(key.equals(MediaStore.Audio.Media.ARTIST))
			{
				values.put(MediaStore.Audio.Media.ARTIST, song.getArtistName());
			}
			else if(key.equals(MediaStore.Audio.Media.COMPOSER))
			{
				values.put(MediaStore.Audio.Media.COMPOSER, song.getComposer());
			}
			else if(key.equals(MediaStore.Audio.Media.ALBUM))
			{
				values.put(MediaStore.Audio.Media.ALBUM, song.getAlbumName());
			}
		}
		
		return values;
	}
	
	//Returns the names and ids of all playlists in external storage
	//Playlist data is not loaded
	public static List<AndroidPlaylist> getPlaylistNames(Context context)
	{
		// Rows with a null name are skipped. A row that throws IllegalStateException is logged,
		// and the cursor moves past it.
		ContentResolver cr = context.getContentResolver();
		Cursor playlistCur = cr.query(playlistUri, playlistProjection, null, null, null);
		List<AndroidPlaylist> androidPlaylists = new ArrayList<AndroidPlaylist>();
		
		playlistCur.moveToFirst();
		
		while(!playlistCur.isAfterLast())
		{
			try
			{
				String name = playlistCur.getString(playlistCur.getColumnIndex(MediaStore.Audio.Playlists.NAME));
				long id = playlistCur.getLong(playlistCur.getColumnIndex(MediaStore.Audio.Playlists._ID));
				
				if(name != null)
					androidPlaylists.add(new AndroidPlaylist(name, id));
				
				playlistCur.moveToNext();
			}
			catch(IllegalStateException ex)
			{
				ex.printStackTrace();
				playlistCur.moveToNext();
			}
		}
		
		playlistCur.close();
		
		return androidPlaylists;
	}
	
	//Creates a new playlist from a device playlist and adds its songs to it
	public static void importPlaylist(Context context, AndroidPlaylist aPlaylist)
	{
			// Creates the app playlist first, then adds each MediaStore member whose AUDIO_ID
			// matches a local song's on-device id, at its PLAY_ORDER position. Members with no
			// local song are skipped and left out of the stored song count.
			ContentResolver cr = context.getContentResolver();
			
			Playlist playlist = Utilities.createNewPlaylist(aPlaylist.name, false, context);
			
			// The IS_MUSIC filter drops non-music members before they are looked up.
			Cursor playlistSongCur = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", aPlaylist.id), playlistSongProjection, android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0 ", null, null);
			
			playlistSongCur.moveToFirst();
			
			int songCount = 0;
			
			while(!playlistSongCur.isAfterLast())
			{
				try
				{
					SongDataAccess sda = new SongDataAccess(context);
					PlaylistSongDataAccess psda = new PlaylistSongDataAccess(context);
					
					long audioId = playlistSongCur.getLong(playlistSongCur.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
					Song song = sda.getByInternalId(audioId);
					
					if(song != null)
					{
						psda.addSongToPlaylist(song.getId(), playlist.getId(), true, null, playlistSongCur.getInt(playlistSongCur.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)));
						
						songCount++;
					}
					
					playlistSongCur.moveToNext();
				}
				catch(IllegalStateException ex)
				{
					ex.printStackTrace();
					playlistSongCur.moveToNext();
				}
			}
			
			new PlaylistsDataAccess(context);
			
			playlist.setSongCount(songCount);
			// Marks the playlist as not loaded, so exportPlaylist and other callers load its songs
			// from the table before use.
			playlist.setLoaded(false);
			PlaylistsDataAccess.update(playlist);
			
			playlistSongCur.close();
	}
	
	/*
	 * Exports a playlist to the device's external storage
	 */
	public static void exportPlaylist(MainActivity activity, Playlist playlist)
	{
		// Matches a device playlist by exact name. On a match, the device copy is deleted and
		// recreated, so it is replaced rather than merged. The break stops after the first match.
		// Without a match, a new device playlist is created. Either way, the members directory of
		// the newly inserted playlist receives one row per exportable song.
		List<AndroidPlaylist> playlists = getPlaylistNames(activity);
		ContentResolver cr = activity.getContentResolver();
		boolean found = false;
		
		for(AndroidPlaylist androidPlaylist : playlists)
		{
			if(androidPlaylist.name.equals(playlist.getName()))
			{
				found = true;
				
				//Delete the existing playlist
				cr.delete(playlistUri, "name = $1", new String[] { playlist.getName() });
				
				// The playlist's songs must be loaded before getPlaylistSongs is read below.
				if(!playlist.isLoaded())
					playlist.loadOnMainThread(activity);
				
				Uri uri = cr.insert(playlistUri, playlistToContentValues(playlist));
				
				// Members are inserted under the new playlist's own URI plus the members
				// directory.
				uri = Uri.withAppendedPath(uri, MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
				
				for(PlaylistSong playlistSong : playlist.getPlaylistSongs())
				{
					ContentValues values = playlistSongToContentValues(playlistSong);
					
					if(values != null)
						cr.insert(uri, values);
				}
				
				break;
			}
		}
		
		if(!found)
		{
			if(!playlist.isLoaded())
				playlist.loadOnMainThread(activity);
			
			Uri uri = cr.insert(playlistUri, playlistToContentValues(playlist));
			
			uri = Uri.withAppendedPath(uri, MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
			
			for(PlaylistSong playlistSong : playlist.getPlaylistSongs())
			{
				ContentValues values = playlistSongToContentValues(playlistSong);
				
				if(values != null)
					cr.insert(uri, values);
			}
		}
	}
	
	private static ContentValues playlistToContentValues(Playlist playlist)
	{
		ContentValues values = new ContentValues();
		
		values.put(MediaStore.Audio.Playlists.NAME, playlist.getName());
		
		return values;
	}
	
	private static ContentValues playlistSongToContentValues(PlaylistSong playlistSong)
	{
		ContentValues values = new ContentValues();
		
		// Songs with no MediaStore row return null and are skipped by the caller: a missing song,
		// a streamed song, a negative on-device id or a deleted song.
		if(playlistSong.getSong() == null || playlistSong.getSong() instanceof StreamedSong || playlistSong.getSong().getOnDeviceId() < 0 || playlistSong.getSong().isDeleted())
			return null;
		
		values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, playlistSong.getSong().getOnDeviceId());
		// The app's sort value becomes the device play order.
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playlistSong.getSort());
		
		return values;
	}
	
	/**
	 * Loads a genre's enabled songs in the background into a list owned by the caller. When the
	 * number found differs from the genre's stored count, the genre row is updated with the new
	 * count. doneLoading becomes true only after a non-null member cursor has been fully read; it
	 * stays false when the query returns null.
	 */
	public static class GenreSongLoadTask extends AsyncTask<Void, Void, Void>
	{
		private Genre genre;
		private Context context;
		/**
		 * The caller's list is appended to, not cleared, so songs already in it count toward the
		 * size compared with the genre count.
		 */
		private List<Song> songs;
		private boolean doneLoading;
		
		public GenreSongLoadTask(Genre genre, Context context, List<Song> songs)
		{
			this.genre = genre;
			this.context = context;
			this.songs = songs;
		}
		
		@Override
		public Void doInBackground(Void... params)
		{
			ContentResolver cr = context.getContentResolver();
			Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre.getOnDeviceId());
			String[] projection = new String[] { MediaStore.Audio.Genres.Members._ID, MediaStore.Audio.Genres.Members.ARTIST, MediaStore.Audio.Genres.Members.TITLE };
			Cursor songsByGenreCur = cr.query(uri, projection, null, null, MediaStore.Audio.Genres.Members.ARTIST + ", " + MediaStore.Audio.Genres.Members.TITLE);
			
			if(songsByGenreCur != null)
			{
				songsByGenreCur.moveToFirst();
				
				SongDataAccess songDataAccess = new SongDataAccess(context.getApplicationContext());
				
				while(!songsByGenreCur.isAfterLast())
				{
					long songInternalId = songsByGenreCur.getLong(songsByGenreCur.getColumnIndex(MediaStore.Audio.Genres.Members._ID));
					Song song = songDataAccess.getByInternalId(songInternalId);
					
					if(song != null && !song.isDisabled())
						songs.add(song);
					
					songsByGenreCur.moveToNext();
				}
				
				if(songs.size() != genre.getCount())
				{
					GenreDataAccess gda = new GenreDataAccess(context.getApplicationContext());
					genre.setCount(songs.size());
					gda.update(genre);
				}
				
				songsByGenreCur.close();
				
				doneLoading = true;
			}
			
			return null;
		}
		
		public boolean getDoneLoading()
		{
			return doneLoading;
		}
	}
}
