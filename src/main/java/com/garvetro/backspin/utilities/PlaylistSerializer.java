/*
 * Converts a playlist to and from XSPF-style XML, and drives the Android dialogs around export and
 * import. serialize writes one track element per PlaylistSong, and showExportWindow sends that
 * output either to a chosen folder or to a cache file handed to a send chooser. deserialize looks
 * up a playlist by the file name and asks before replacing one that already exists.
 * deserializePlaylist then walks the XML, calling deserializeSong for each track to find or create
 * a Song and link it to the playlist. The playlist field is shared state: import reassigns it, and
 * callbacks posted to the UI thread read it afterwards.
 */
package com.garvetro.backspin.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dropbox.client2.DropboxAPI;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.PlaylistImportPopup;
import com.garvetro.backspin.PlaylistsFragment;
import com.garvetro.backspin.R;
import com.garvetro.backspin.dataAccess.PlaylistSongDataAccess;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.models.StreamedSong;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PlaylistSerializer
{
	XmlSerializer xmlSerializer;
	/**
	 * The playlist being exported, or after deserialize the playlist being filled; posted
	 * runnables read this field when they run, so they see its latest assignment.
	 */
	Playlist playlist;
	/**
	 * Cast to MainActivity when an empty playlist is serialized and throughout import, so those
	 * paths need a MainActivity.
	 */
	Activity activity;

	public PlaylistSerializer(Playlist playlist, Activity activity)
	{
		this.playlist = playlist;
		xmlSerializer = android.util.Xml.newSerializer();
		this.activity = activity;
	}

	public void serialize(OutputStream outputStream)
	{
		// An empty song list is treated as not yet loaded and is filled first; a playlist that
		// really has no songs still yields an empty trackList.
		if (playlist.getPlaylistSongs().size() == 0)
		{
			playlist.loadOnMainThread((MainActivity)activity);
		}

		try
		{
			xmlSerializer.setOutput(outputStream, "UTF-8");
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag(null, "playlist");
			xmlSerializer.attribute(null, "version", "1");
			xmlSerializer.attribute(null, "xmlns", "http://xspf.org/ns/0/");
			xmlSerializer.startTag(null, "trackList");

			for (PlaylistSong song : playlist.getPlaylistSongs())
			{
				xmlSerializer.startTag(null, "track");
				xmlSerializer.startTag(null,"title");
				// Null metadata is written as empty text, so every track carries all four child
				// elements.
				xmlSerializer.text(song.getSong().getName() == null ? "" : song.getSong().getName());
				xmlSerializer.endTag(null, "title");
				xmlSerializer.startTag(null, "creator");
				xmlSerializer.text(song.getSong().getArtistName() == null ? "" : song.getSong().getArtistName());
				xmlSerializer.endTag(null,"creator");
				xmlSerializer.startTag(null,"album");
				xmlSerializer.text(song.getSong().getAlbumName() == null ? "" : song.getSong().getAlbumName());
				xmlSerializer.endTag(null,"album");
				xmlSerializer.startTag(null,"location");
				// Streamed songs are written as service, a space, then the remote path; for
				// example service 1 and path /a.mp3 gives "1 /a.mp3". deserializeSong reads this
				// back by looking for the space at index 1, so only a one-character service number
				// is recognized.
				xmlSerializer.text(song.getSong() instanceof StreamedSong ?
					((StreamedSong)song.getSong()).getService() + " " + ((StreamedSong)song.getSong()).getRemotePath() :
					song.getSong().getUri());
				xmlSerializer.endTag(null, "location");
				xmlSerializer.endTag(null, "track");
			}

			xmlSerializer.endTag(null, "trackList");
			xmlSerializer.endTag(null, "playlist");
			xmlSerializer.endDocument();
		}
		catch (IOException ex)
		{
			// The error is only printed, and the caller gets no signal; the stream may hold
			// partial XML.
			ex.printStackTrace();
		}
	}

	public void deserialize(final String filename, final FileInputStream inputStream, final PlaylistsFragment.PlaylistRunnable onCompletionRunnable)
	{
		PlaylistsDataAccess pda = new PlaylistsDataAccess(activity.getApplicationContext());
		// The file name acts as the playlist name, so an existing playlist with that name triggers
		// the overwrite prompt.
		playlist = pda.getByName(filename, false, (MainActivity)activity);
		if (playlist == null)
		{
			/**
			 * no playlist with same name exists.  Create a new playlist
			 */
			playlist = Utilities.createNewPlaylist(filename, false, activity);
			// In this path parsing runs on the calling thread; deserializePlaylist posts its own
			// UI work, so it may be called off the UI thread.
			boolean success = deserializePlaylist(inputStream);
			if (success)
			{
				if (onCompletionRunnable != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onCompletionRunnable.run(playlist);
						}
					});
				}
			}
			else
			{
				// On a parse error or cancel, the newly created playlist is deleted again.
				PlaylistsDataAccess pda2 = new PlaylistsDataAccess(activity.getApplicationContext());
				pda2.deleteById(playlist.getId());
			}
		}
		else
		{
			// Answering No leaves the existing playlist as it is, and the completion callback
			// never runs.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new AlertDialog.Builder(activity)
							.setTitle("Playlist \"" + playlist.getName() + "\" already extists")
							.setMessage("Do you want to override it?")
							.setNegativeButton("No", null)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									// The old playlist is deleted before a new one with the same
									// name is created, and the field then points at the new one,
									// which the task and callback use.
									PlaylistsDataAccess pda = new PlaylistsDataAccess(activity.getApplicationContext());
									pda.deleteById(playlist.getId());
									playlist = Utilities.createNewPlaylist(filename, false, activity);
									// The click runs on the UI thread, so parsing moves to a pool
									// thread; the captured input stream must still be open when
									// the user answers.
									new AsyncTask<Void, Void, Void>()
									{
										@Override
										public Void doInBackground(Void... params)
										{
											boolean success = deserializePlaylist(inputStream);
											if (success)
											{
												if (onCompletionRunnable != null)
												{
													activity.runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															onCompletionRunnable.run(playlist);
														}
													});
												}
											}
											else
											{
												PlaylistsDataAccess pda2 = new PlaylistsDataAccess(activity.getApplicationContext());
												pda2.deleteById(playlist.getId());

											}
											return null;
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

								}
							}).show();
				}
			});
		}
	}

	private boolean deserializePlaylist(FileInputStream inputStream)
	{
		// Shown and updated through runOnUiThread because this method may run on a background
		// thread.
		final PlaylistImportPopup popup = new PlaylistImportPopup(activity);

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				popup.show();
			}
		});

		XmlPullParser parser = android.util.Xml.newPullParser();
		try
		{
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.next();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Cancel is checked once per parser event, so import stops between tracks and
				// returns false, and the caller deletes the playlist.
				if (popup.isCanceled())
				{
					return false;
				}

				// Only track start tags are handled; deserializeSong consumes up to the closing
				// track tag, so the next() below moves past it.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("track"))
				{
					deserializeSong(parser, playlist);
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							popup.addSong();
						}
					});
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException ex)
		{
			ex.printStackTrace();
			// Malformed XML or a read error returns false, and the caller then deletes the
			// playlist.
			return false;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return false;
		}

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				popup.dismiss();
				// The flag is set by deserializeSong when any location had a service prefix.
				if (playlist.hasDropboxSongs())
				{
					new AlertDialog.Builder(activity)
						.setMessage("The imported playlist contains Dropbox/Drive files.  These will only play if you are connected to the same Cloud accounts as the playlist creator.")
						.setPositiveButton(R.string.ok, null)
						.show();
				}
			}
		});

		return true;
	}

	private void deserializeSong(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException
	{
		// A child that is missing or empty leaves its value null; title, creator and album then
		// feed the metadata lookup.
		String title = null;
		String creator = null;
		String album = null;
		String location = null;

		try
		{
			// Stays -1 for a plain location; otherwise it holds the digit parsed before the space.
			int cloudService = -1;
			// nextTag skips whitespace between the child elements. After each child's text is read,
			// the next() below consumes its end tag, so the first END_TAG seen here is the closing
			// track tag. An empty child returns END_TAG at once, and the continue moves past it.
			while (parser.nextTag() != XmlPullParser.END_TAG)
			{
				if (parser.getName().equals("title"))
				{
					if (parser.next() == XmlPullParser.END_TAG)
					{
						continue;
					}
					title = parser.getText();
				}
				else if (parser.getName().equals("creator"))
				{
					if (parser.next() == XmlPullParser.END_TAG)
					{
						continue;
					}
					creator = parser.getText();
				}
				else if (parser.getName().equals("album"))
				{
					if (parser.next() == XmlPullParser.END_TAG)
					{
						continue;
					}
					album = parser.getText();
				}
				else if (parser.getName().equals("location"))
				{
					if (parser.next() == XmlPullParser.END_TAG)
					{
						continue;
					}
					location = parser.getText();
					// For "1 /a.mp3", index 1 is a space, so cloudService becomes 1 and location
					// becomes "/a.mp3". A location shorter than two characters throws here, and
					// the catch below skips the whole track.
					if (location.charAt(1) == ' ') // remote file: service number followed by a space
					{
						cloudService = Integer.parseInt("" + location.charAt(0));
						location = location.substring(2);
						playlist.setHasDropboxSongs(true);
					}
				}

				// Consumes the child's end tag after its text, so the next nextTag lands on the
				// following sibling or on the track's end tag.
				parser.next();
			}

			// Lookup goes by exact URI first, then by title, artist and album, so a song already
			// in the library is reused rather than added twice.
			Song song = null;
			SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
			if (location != null)
				song = sda.getByUri(location);
			if (song == null)
				song = sda.getByMetadata(title, creator, album);
			if (song == null)
			{
				// With no match, a plain location becomes a Song marked deleted with its ids set
				// to -2; a prefixed one becomes a StreamedSong built from the path alone.
				if (cloudService == -1)
				{
					song = new Song();
					song.setUri(location);
					song.setName(title);
					song.setArtistName(creator);
					song.setAlbumName(album);
					song.setDeleted(true);
					song.setOnDeviceId(-2L);
					song.setArtistId(-2L);
					song.setAlbumId(-2L);
				}
				else
				{
					song = new StreamedSong(location, (DropboxAPI) null);
				}
				// The song is inserted before linking, because the link below uses song.getId().
				sda.insert(song);
			}

			PlaylistSongDataAccess psda = new PlaylistSongDataAccess(activity.getApplicationContext());
			PlaylistSong playlistSong = psda.addSongToPlaylist(song.getId(), playlist.getId(), false, (MainActivity)activity);
			playlistSong.setSong(song);
			// Both the stored link and the in-memory list are updated, so the completion callback
			// receives the playlist with its songs in place.
			playlist.getPlaylistSongs().add(playlistSong);
		}
		catch (Exception e)
		{
			// A failure in one track is printed, and that track is left out; parsing continues
			// with the next element.
			e.printStackTrace();
		}
	}

	public void showExportWindow()
	{
		View popupView = activity.getLayoutInflater().inflate(R.layout.export_popup, null);
		final EditText nameView = (EditText)popupView.findViewById(R.id.export_playlist_name);
		nameView.setText(playlist.getName());
		final RadioButton deviceButton = (RadioButton)popupView.findViewById(R.id.button_device);
		// Saving to the device is the preselected choice, and the name field starts as the
		// playlist name.
		deviceButton.toggle();
		final RadioButton emailButton = (RadioButton)popupView.findViewById(R.id.button_email);
		new AlertDialog.Builder(activity)
			.setTitle("Export Playlist")
			.setView(popupView)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				if (deviceButton.isChecked())
				{
					FileBrowser browser = new FileBrowser(activity, FileBrowser.FileType.FOLDER, true, "Export Playlist");
					browser.show();
					browser.setOnPathSelectedListener(new FileBrowser.PathSelectedListener()
					{
						@Override
						public void onSelected(String path)
						{
							try
							{
								// For a typed name of Road and a picked folder of /sdcard/Music,
								// this writes /sdcard/Music/Road.xspf.
								File file = new File(path, nameView.getText().toString() + ".xspf");
								FileOutputStream outputStream = new FileOutputStream(file);
								serialize(outputStream);
								outputStream.close();
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
				else if (emailButton.isChecked())
				{
					try
					{
						// The email path names the file after the playlist's own name, not the
						// typed name, and writes it to the external cache directory.
						File tempFile = new File(activity.getExternalCacheDir().getAbsoluteFile().getAbsolutePath() + "/" + playlist.getName() + ".xspf");
						FileOutputStream outputStream = new FileOutputStream(tempFile);
						serialize(outputStream);
						outputStream.close();
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "PLAYLIST");
						// The cache file is attached as a file URI, and the chooser lets the user
						// pick the app that sends it.
						Uri uri = Uri.parse("file://" + tempFile.getAbsolutePath());
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						activity.startActivity(Intent.createChooser(intent, "Send Email..."));
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}).show();
	}
}
