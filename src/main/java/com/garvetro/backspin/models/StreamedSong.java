/*
 * Models a song stored on Dropbox or Google Drive and fills in its playable uri and tag data from
 * the remote file. Each constructor starts the song with placeholder fields: ids of -1, empty
 * text, zero seconds and a name taken from the last path segment. The uri comes from a Dropbox
 * link at construction, from setDbApi with getNewUri, from setDriveApi, or lazily inside
 * downloadMetadata. downloadMetadata then reads tags through a MediaMetadataRetriever shared by
 * every instance, stores them and passes the song to SongDataAccess. The service field picks the
 * branch: Dropbox requests go through the Dropbox API, and Drive requests carry a bearer access
 * token.
 */
package com.garvetro.backspin.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.garvetro.backspin.DriveApi;
import com.garvetro.backspin.dataAccess.SongDataAccess;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StreamedSong extends Song {

	/**
	 * One retriever is static and shared by all instances, so each downloadMetadata call replaces
	 * the data source that any other call set.
	 */
	private static MediaMetadataRetriever metaData = new MediaMetadataRetriever();

	/**
	 * Service codes stored in service; setNameView treats any value other than DROPBOX_SERVICE as
	 * Drive.
	 */
	public static final int DROPBOX_SERVICE = 0;
	public static final int DRIVE_SERVICE = 1;

	private byte[] rawImage;
	private String path;
	private int service;
	private DropboxAPI<AndroidAuthSession> dbApi;
	private String accessToken = null;
	private boolean metadataLoaded = false;
	private Date urlExpirationDate;
	/**
	 * Set true whenever a uri is assigned from a link or from DriveApi; the Drive url constructor
	 * leaves it false.
	 */
	private boolean uriLoaded = false;

	public StreamedSong() {

	}

	/**
	 * Uses a ready Dropbox link, so the uri and its expiry are known at once. Example: path
	 * /Music/a.mp3 gives the name a.mp3, and a path with no slash gives the whole path because
	 * lastIndexOf returns -1.
	 */
	public StreamedSong(String path, DropboxAPI.DropboxLink link) {
		this.path = path;
		this.urlExpirationDate = link.expires;
		this.service = DROPBOX_SERVICE;
		this.setDeleted(false);
		this.setId(-1);
		this.setName(path.substring(path.lastIndexOf('/')+1));
		this.setSeconds(0);
		this.setUri(link.url);
		this.uriLoaded = true;
		this.setAlbumId(-1);
		this.setArtistId(-1);
		this.setComposer("");
		this.setAlbumName("");
		this.setArtistName("");
		this.setOnDeviceId(-1);
	}

	/**
	 * Keeps only the API handle; the uri stays null until downloadMetadata or setDbApi with
	 * getNewUri fetches a link, and the expiry stays null.
	 */
	public StreamedSong(String path, DropboxAPI<AndroidAuthSession> dbApi) {
		this.path = path;
		this.urlExpirationDate = null;
		this.dbApi = dbApi;
		this.service = DROPBOX_SERVICE;
		this.setDeleted(false);
		this.setId(-1);
		this.setName(path.substring(path.lastIndexOf('/')+1));
		this.setSeconds(0);
		this.setUri(null); //skip setting the uri for now
		this.setAlbumId(-1);
		this.setArtistId(-1);
		this.setComposer("");
		this.setAlbumName("");
		this.setArtistName("");
		this.setOnDeviceId(-1);
	}

	/**
	 * Drive songs get their url and token directly but no expiry date, and uriLoaded is left
	 * false.
	 */
	public StreamedSong(String path, String url, String accessToken) {
		this.accessToken = accessToken;
		this.service = DRIVE_SERVICE;
		this.path = path;
		this.setDeleted(false);
		this.setId(-1);
		this.setName(path.substring(path.lastIndexOf('/')+1));
		this.setSeconds(0);
		this.setUri(url);
		this.setAlbumId(-1);
		this.setArtistId(-1);
		this.setComposer("");
		this.setAlbumName("");
		this.setArtistName("");
		this.setOnDeviceId(-1);
	}

	/**
	 * Decodes the stored bytes on each call into a new Bitmap, or returns null when no embedded
	 * picture was read.
	 */
	public Bitmap getArt() {
		return rawImage == null ? null : BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
	}

	public byte[] getRawArt() {
		return rawImage;
	}

	public void setRawArt(byte[] rawArt) {
		this.rawImage = rawArt;
	}

	public String getRemotePath() {
		return path;
	}
	
	public void setRemotePath(String path) {
		this.path = path;
	}
	
	/**
	 * Example: a/b/c.mp3 gives c.mp3.
	 */
	public String getRemoteName() {
		return path.lastIndexOf('/') == -1 
				? getRemotePath() 
				: path.substring(path.lastIndexOf('/')+1);
	}

	public Date getUrlExpirationDate() {
		return urlExpirationDate;
	}

	/**
	 * Parsed with the pattern SongDataAccess stores it in. On a parse failure or null input, the
	 * previous expiry is kept.
	 */
	public void setUrlExpirationDate(String sDate) {
		try {
			urlExpirationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public int getService() {
		return service;
	}

	public void setService(int service) {
		this.service = service;
	}

	/**
	 * Does nothing for a Dropbox song unless a Dropbox API is set, and stops without reading, saving
	 * or calling back when the stream cannot be opened. It makes network requests on the calling
	 * thread, so call it off the UI thread.
	 */
	public void downloadMetadata(final Runnable onCompletedCallback, Context context) {
		if (dbApi != null || service == DRIVE_SERVICE) {

			// A Dropbox song built without a link gets one here; on a DropboxException the uri
			// stays null.
			if (getUri() == null && service == DROPBOX_SERVICE) {
				try {
					DropboxAPI.DropboxLink link = dbApi.media(path, true);
					this.setUri(link.url);
					this.uriLoaded = true;
					this.urlExpirationDate = link.expires;
				} catch (DropboxException e) {
					e.printStackTrace();
				}
			}

			// A data source that cannot be opened ends the call before any field, the database or
			// the callback is touched.
			if (service == DROPBOX_SERVICE) {
				try {
					metaData.setDataSource(getUri(), new HashMap<String, String>());
				} catch (RuntimeException e) {
					e.printStackTrace();
					return;
				}
			} else {
				try {
					Map<String,String> headerMap = new HashMap<String, String>();
					// Drive downloads authenticate with an Authorization bearer header built from
					// the stored access token.
					headerMap.put("Authorization", "Bearer "+accessToken);
					metaData.setDataSource(getUri(), headerMap);
				}
				catch (RuntimeException e) {
					e.printStackTrace();
					return;
				}
			}
			// A tag read may return null when the file lacks that tag, so the composer, album and
			// artist set below can become null.
			rawImage = metaData.getEmbeddedPicture();
			super.setName(metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			// An empty or missing title falls back to the last path segment.
			if (getName()==null || getName().equals("")) {
				setName(path.substring(path.lastIndexOf('/')+1));
			}

			Integer lengthInMs = null;
			// A missing duration makes parseInt(null) throw NumberFormatException, leaving 0
			// seconds. Example: 215999 ms becomes 215 s by integer division.
			try {
				lengthInMs = Integer.parseInt(metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

			}
			catch (NumberFormatException e) {}
			if (lengthInMs == null) {
				super.setSeconds(0);
			}
			else {
				super.setSeconds(lengthInMs/1000);
			}
			super.setComposer(metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
			super.setAlbumName(metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			super.setArtistName(metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));

			// Set only after all tags are stored, and before the song is saved and the callback
			// runs on this same thread.
			metadataLoaded = true;

			SongDataAccess sda = new SongDataAccess(context.getApplicationContext());
			sda.update(this);
			if (onCompletedCallback != null)
				onCompletedCallback.run();
		}
	}

	public boolean isMetadataLoaded() {
		return metadataLoaded;
	}

	public void setMetadataLoaded(boolean b) {
		metadataLoaded = b;
	}

	public void setDbApi(DropboxAPI<AndroidAuthSession> dbApi) {
		this.dbApi = dbApi;
	}

	/**
	 * Proceeds when a new API is given or the current one has an authenticated session; a null
	 * argument keeps the current API. With getNewUri, a fresh media link replaces the uri and
	 * expiry, and a DropboxException keeps the old ones.
	 */
	public void setDbApi(DropboxAPI<AndroidAuthSession> dbApi, boolean getNewUri) {
		if (dbApi != null
				|| (this.dbApi != null && this.dbApi.getSession().authenticationSuccessful())) {
			if (dbApi != null)
				this.dbApi = dbApi;
			if (getNewUri) {
				try {
					DropboxAPI.DropboxLink link = this.dbApi.media(path, true);
					this.setUri(link.url);
					this.uriLoaded = true;
					this.urlExpirationDate = link.expires;
				} catch (DropboxException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes the current token and the url that DriveApi builds for the remote path, and marks the
	 * uri as loaded.
	 */
	public void setDriveApi(DriveApi driveApi) {
		this.accessToken = driveApi.getAccessToken();
		this.setUri(driveApi.getUri(this.getRemotePath()));
		this.uriLoaded = true;
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	public boolean getUriLoaded() {
		return uriLoaded;
	}

	public void setUriLoaded() {
		this.uriLoaded = true;
	}
}
