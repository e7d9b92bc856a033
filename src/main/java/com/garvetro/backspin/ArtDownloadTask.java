package com.garvetro.backspin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garvetro.backspin.dataAccess.AlbumArtDataAccess;
import com.garvetro.backspin.models.Album;
import com.garvetro.backspin.utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Looks up cover art for one album: searches MusicBrainz recordings by artist and release,
 * collects the matching release MBIDs, then fetches a cover from the Cover Art Archive. The result
 * is offered to the user in a dialog.
 */
public class ArtDownloadTask extends AsyncTask<Album, Void, byte[]> {
	
	/** The base URL used to search for art. Setting backspin.musicBrainzUrl replaces the server address. */
	private final String baseURL = System.getProperty("backspin.musicBrainzUrl", "http://www.musicbrainz.org") + "/ws/2/recording/?query=";
	
	/** A URI parameter name that should precede an artist search term. */
	private static final String artistParam = "artist:";
	
	/** A URI parameter name that should precede an album search term. */
	private static final String albumParam = "+release:"; 
	
	/** The base of the URI where MBIDs should be injected to search for art. Based off of the baseURL + (artist + album) search. Setting backspin.coverArtArchiveUrl replaces the server address. */
	private final String secondaryURL = System.getProperty("backspin.coverArtArchiveUrl", "http://coverartarchive.org") + "/release/";
	
	/** The error message that will be shown if the search fails or no art is found. */
	private String errorMessage = "";
	
	/** 
	 * The context to use in this AsyncTask.
	 * This needs to be a reference to the activity calling it so that the dialog can be properly displayed.
	 */
	private Context context;
	
	/** A reference to the album this tasked is given so that the cover is set properly onto the database if it exists. */
	private Album album;
	
	/**
	 * Must be the calling activity, because it is used to show dialogs and is later cast to
	 * MainActivity.
	 */
	public ArtDownloadTask(Context context) {
		
		this.context = context;
	}
	
	@Override
	public byte[] doInBackground(Album... albums) {
		
		// Disable connection pooling.
		System.setProperty("http.keepAlive","false");
		
		if (albums.length < 1) return null;
		
		HttpURLConnection urlConnection = null;
		
		album = albums[0];
		
		// If the passed album isn't valid, give up.
		if (album == null) {
			
			errorMessage = "Art could not be found";
			
			return null;
		}
		
		// Each name is escaped whole, so characters such as "&", "#", "+" or "%" stay part of it:
		// "Simon & Garfunkel" ends up as "Simon%20%26%20Garfunkel".
		String artist = Uri.encode(albums[0].getArtist()), 
			   albumName = Uri.encode(albums[0].getName());
		
		try
		{
			String urlString = baseURL  + artistParam + artist + albumParam + albumName;
			
			// Replace spaces with %20
			urlString = urlString.replaceAll(" ", "%20");
			
			URL url = new URL(urlString);
			
			urlConnection = (HttpURLConnection) url.openConnection();
		    
			urlConnection.setRequestProperty("Connection", "closed");
			
			// Tells the server that we don't want compressed responses.
			urlConnection.setRequestProperty("Accept-Encoding", "");
			
			urlConnection.setRequestProperty("User-Agent", context.getResources().getString(R.string.musicbrainz_user_agent_header));
			// Each timeout is 2 seconds. A timeout throws and ends up in the catch below.
			urlConnection.setConnectTimeout(2000);
			urlConnection.setReadTimeout(2000);
		       
			InputStream in = urlConnection.getInputStream();
		       
			// Load the bytes of the input xml into a string.
			int len = 0;
			byte[] buffer = new byte[4096];
		    ByteArrayOutputStream xmlBytes = new ByteArrayOutputStream();
		    		    
		    while (-1 != (len = in.read(buffer))) 
		    	xmlBytes.write(buffer, 0, len);
		    String xml = new String(xmlBytes.toByteArray(), "UTF-8");
			
			urlConnection.disconnect();
			
			// Now, parse for the MBIDs
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        parser.setInput(new StringReader(xml));
	        parser.nextTag();
			
			List<String> mbids = new ArrayList<String>();

			parser.require(XmlPullParser.START_TAG, null, null);
			
			String artistName = null;
			
	        while (parser.next() != XmlPullParser.END_DOCUMENT) {
	        	
	        	String name = parser.getName();
	        	
	        	if (name != null && name.equals("artist")) {
	        		
	        		// Reads the artist element only until the first end tag. Only the first name
	        		// child's text is taken.
	        		while (!(parser.next() == XmlPullParser.END_TAG)) {
	        			
	        			name = parser.getName();
	        			
		        		if (name != null && name.equals("name")) {
		        			
		        			artistName = null;
		        			
		        			while (artistName == null)
		        				if (parser.next() == XmlPullParser.TEXT)
		        					artistName = parser.getText();

		        			break;
		        		}
	        		}
	        	}
	        	
	        	// For each release tag, keep its MBID if it is new and the last artist name read matches the album's artist.
	            if (name != null && name.equals("release")) {
	            	
	                String mbid = parser.getAttributeValue(null, "id");
	                
	                // Compared against the unescaped artist, exact and case-sensitive. artistName
	                // holds the last artist name read, so it applies to every release that follows
	                // it. Duplicate MBIDs are dropped, so the list keeps first-seen order.
	                if (mbid != null && !mbids.contains(mbid) && artistName.equals(album.getArtist()))
	                	mbids.add(mbid);
	            }
	        }
	        
	        // Try each MBID, up to the configured retry limit.
	        int maxRetries = context.getResources().getInteger(R.integer.album_art_max_retries);
	        
	        // At most maxRetries releases are tried, in document order. With 5 MBIDs and a limit
	        // of 3, only the first three are fetched.
	        for (int i = 0; i < mbids.size() && i < maxRetries; i++) {
	        
		        byte[] rawImage = getImageBytes(mbids.get(i));
		        
		        if (null != rawImage) 
		        	return rawImage;
		        else {
		        	
		        	// The message is set only after the last attempt fails. If no MBIDs matched,
		        	// the loop never runs and errorMessage keeps its initial value.
		        	if ((i == mbids.size() - 1) || (i == maxRetries - 1))
		        		errorMessage = "Art could not be found";
		        }
	        }
			
			return null;
		}
		catch (Exception e)
		{
			// Any failure in the search, including XML parse errors, is reported as a connection
			// error.
			if (null != urlConnection) urlConnection.disconnect();
			e.printStackTrace();
			
			errorMessage = "Connection Error: Try again";
			
			return null;
		}
	}
	
	/**
	 * Given a music brainz ID, this will attempt to return the bytes
	 * of the release's cover image, or null if it could not be fetched.
	 * 
	 * @param mbid The MBID of the release to search for.
	 */
	private byte[] getImageBytes(String mbid) {
		
		try {
			
			String urlString = secondaryURL + mbid;
			
			URL url = new URL(urlString);
			
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("User-Agent", context.getResources().getString(R.string.musicbrainz_user_agent_header));
			
			// A 404 means this release has no art. Returning null lets the caller move on to the
			// next MBID. Other failures also return null through the catch below.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				
				urlConnection.disconnect();
				return null;
			}
			
	        InputStream in = urlConnection.getInputStream();
	        
	        byte[] buffer = readAll(in);
	        
	        urlConnection.disconnect();
	        
	        JSONObject json = new JSONObject(new String(buffer, "UTF-8"));
	        JSONArray images = (JSONArray) json.get("images");
	        
	        // Only the first listed image is used.
	        String imageUrl = images.getJSONObject(0).getString("image");
	        
	        url = new URL(imageUrl);
	        
	        urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestProperty("User-Agent", context.getResources().getString(R.string.musicbrainz_user_agent_header));
	        
	        
	        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				
				urlConnection.disconnect();
				return null;
			}
	        
	        in = urlConnection.getInputStream();
	        buffer = readAll(in);
	        
	        urlConnection.disconnect();
	        
	        return buffer;
		}
		catch (Exception e) { return null; }
	}
	
	/**
	 * Reads the given stream to its end and returns the bytes read.
	 * 
	 * @param in The stream to read.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int bytesRead;
		while (-1 != (bytesRead = in.read(chunk, 0, chunk.length)))
			out.write(chunk, 0, bytesRead);
		
		return out.toByteArray();
	}
	
	@Override
	public void onPostExecute(byte[] rawImage) {
		
		if (rawImage == null) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder
					.setTitle("Could not find album art.")
					.setMessage(errorMessage)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
		else {
			
			final View v = ((LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_album, null);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			int imageWidth = context.getResources().getInteger(R.integer.downloaded_art_pixel_width);
			
			// Bounds only
			options.inJustDecodeBounds = true;
			
			// With inJustDecodeBounds set, this call fills in only the width and height and
			// returns no bitmap. Those sizes drive the sample size below, which uses the same
			// target for width and height.
			BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
			
			// Calculate the sample size to use.
			options.inSampleSize = Utilities.calculateInSampleSize(options, imageWidth, imageWidth);
			
			// Decode bitmap for real
			options.inJustDecodeBounds = false;
			
			final Bitmap image = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
			
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument is ignored. These smaller bytes, not the
			// downloaded bytes, are what get stored. Bytes that decode to no image give none.
			if (image != null)
				image.compress(Bitmap.CompressFormat.PNG, 0, baos);
			final byte[] smallRawImage = baos.toByteArray();
			
			ImageView iv = (ImageView) v.findViewById(R.id.albumCoverIV);
			iv.setImageBitmap(image);
			
			v.findViewById(R.id.albumTrackCountTV).setVisibility(View.GONE);
			v.findViewById(R.id.artistNameTV).setVisibility(View.GONE);
			v.findViewById(R.id.albumNameTV).setVisibility(View.GONE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder
					.setView(v)
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						
							if (image != null) {
							
								AlbumArtDataAccess aada = new AlbumArtDataAccess(context.getApplicationContext());
								aada.insert(smallRawImage, album);
								
								// Updates the in-memory caches as well as the database, so the
								// open lists show the new cover without reloading it.
								AlbumsFragment.albumCovers.put(album.getOnDeviceId(), image);
								album.cacheCoverImage(image);
								
								((MainActivity) context).invalidateListViews();
								((MainActivity) context).updateCurrentSongUI();
								
								ImageView bottomBarIV = (ImageView) ((MainActivity) context).findViewById(R.id.topLabelAlbumIV);
								
								if (bottomBarIV != null)
									bottomBarIV.setImageBitmap(image);
								
								// Reset the album object's boolean that checks of db art.
								album.setHasCheckedForArt(false);
							}
						}
					})
					.setTitle("Use this image?")
					.show();
		}
	}
}
