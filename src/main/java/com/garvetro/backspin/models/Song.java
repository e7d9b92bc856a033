/*
 * Holds one track's library fields and builds its list-row views for an Android list adapter.
 * Views are recycled: each view method inflates a layout only when convertView is null, then
 * refills the name text, fonts and add-to-playlist button on every call. The button is shown and
 * wired only while MainActivity reports the playlist panel open. A tap adds the song's id to the
 * active playlist, and a long press opens AddToPlaylistPopup. setNameView is used by getHalfView
 * and prefixes a service icon when the object is a StreamedSong, and equality is by uri, or by
 * name when this song has no uri.
 */
package com.garvetro.backspin.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvetro.backspin.AddToPlaylistPopup;
import com.garvetro.backspin.HighlightButtonTouchListener;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;
import com.garvetro.backspin.utilities.Utilities;

public class Song implements Listable {
    private long artistId;
    private long albumId;
	private int id;
	private int track;
	private String name;
	private int seconds;
	private String uri;
	private String composer;
    private String fileName;
    private String albumName;
    private String artistName;
    /**
     * StreamedSong sets this and the artist and album ids to -1 as placeholders.
     */
    private long onDeviceId;
    private boolean disabled;
    private boolean deleted = false;


    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public long getOnDeviceId() {
        return onDeviceId;
    }

    public void setOnDeviceId(long onDeviceId) {
        this.onDeviceId = onDeviceId;
    }

	/**
	 * Two songs match when this song's uri equals the other's. If this uri is null, names are
	 * compared instead, and a null name on this song makes the NullPointerException be swallowed
	 * so the result stays false. The getClass check requires the argument to be exactly a Song, so
	 * an argument that is a StreamedSong never compares equal.
	 */
	@Override
	public boolean equals(Object other) {
        boolean result = false;
        if (other != null && other.getClass() == Song.class) {
            if (this.getUri() == null) {
                try {
                    result = this.getName().equals(((Song)other).getName());
                }
                catch (NullPointerException e) {}
            }
            else {
                // A non-null uri here against a null uri on the other song gives false.
                result = this.getUri().equals(((Song)other).getUri());
            }
        }
        return result;
	}
	
	/**
	 * Fills a half-height row for an album track list, hiding the artist line and prefixing the
	 * track number when it is positive. The activity must be a MainActivity or the cast throws
	 * ClassCastException.
	 */
	@Override
	public View getAlbumView(View convertView, final Activity activity, boolean abilityToAdd) {
		final MainActivity mainActivity = (MainActivity) activity;
		final Song song = this;
		// Only a fresh row is inflated; a recycled row keeps its layout and has every field
		// refilled below.
		if (convertView == null) {	
			LayoutInflater inflater = (LayoutInflater) activity.
				getBaseContext().getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_song_half, null);
		}
		final View rowView = convertView;
		TextView songNameTV = (TextView) convertView.findViewById(R.id.trackNameTV);
        TextView artistNameTV = (TextView) convertView.findViewById(R.id.artistNameTV);
        songNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, activity));
        artistNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, activity));
		Button addToPlaylistBtn = (Button) convertView.findViewById(R.id.addToPlaylistBtn);
        artistNameTV.setVisibility(View.GONE);

        String title = "";
        // A track of 0 or less leaves the title without a number. Example: track 1007 has four
        // digits, so substring(2) gives "07", parsed to 7, and the title starts "7. "; track 12
        // stays "12. ".
        if (getTrack()>0) {
            String track = Integer.toString(getTrack());
            int trackNumber = getTrack();
            // longer track numbers carry a prefix; keep only the digits after the first two
            if (track.length()>3) {
                trackNumber = Integer.parseInt(track.substring(2));
            }
            title = trackNumber+". ";
        }

        songNameTV.setText(title+getName());


		// Listeners are set again on every call because a recycled row may still carry the
		// listeners of the song it showed before.
		if (mainActivity.isPlaylistPanelOpen()) {
            addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener(mainActivity, addToPlaylistBtn));
			addToPlaylistBtn.setVisibility(View.VISIBLE);
			addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    mainActivity.addSongToActivePlaylist(song.getId(), rowView);
				}
			});
            addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so no click fires after it.
                    AddToPlaylistPopup popup = new AddToPlaylistPopup(activity, song);
                    popup.show();
                    return true;
                }
            });
		}
		else {
			addToPlaylistBtn.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * For a StreamedSong, a single space is appended and covered by an ImageSpan of the service
	 * logo, scaled to a square of the text's line height, then a space and the name follow.
	 * DROPBOX_SERVICE gets the Dropbox icon and every other service value the Drive icon. A null
	 * name falls back to the remote file name for streamed songs and to fileName otherwise.
	 */
	public void setNameView(TextView nameView, Activity activity) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (this instanceof StreamedSong) {
			sb.append(" ");
            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(),
                    ((((StreamedSong)this).getService() == StreamedSong.DROPBOX_SERVICE)
                            ? R.drawable.icon_dropbox
                            : R.drawable.icon_google_drive
            ));
			Bitmap myLogo = Bitmap.createScaledBitmap(bm, nameView.getLineHeight(), nameView.getLineHeight(), true);
            ImageSpan span = new ImageSpan(activity, myLogo);
            // The span covers exactly the one placeholder space just appended, from length-1 to
            // length, so the icon is drawn in its place.
            sb.setSpan(span, sb.length()-1, sb.length(), 0);
			sb.append(" ");
            sb.append(((getName() != null) ? getName() : ((StreamedSong)this).getRemoteName()));
		}
        else {
            sb.append(((getName() != null) ? getName() : getFileName()));
        }
        nameView.setText(sb);
	}

	/**
	 * Builds a row for general song lists with the artist line shown and the name set through
	 * setNameView. Unlike getAlbumView, the add button here also requires abilityToAdd, and a new
	 * row uses the one-line layout when smallCell is set or the device is a portrait phone, else
	 * the half layout.
	 */
	public View getHalfView(View convertView, final Activity activity, boolean abilityToAdd, boolean smallCell) {
		final Song song = this;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.
					getBaseContext().getSystemService
							(Context.LAYOUT_INFLATER_SERVICE);
			// The layout choice is made only when inflating, so a recycled row keeps whichever
			// layout it was created with.
			if (smallCell == true || Utilities.isPortraitPhone(activity.getResources())) {
				convertView = inflater.inflate(R.layout.item_song_one_line, null);
			}
			else {
				convertView = inflater.inflate(R.layout.item_song_half, null);
			}
		}
		final MainActivity mainActivity = (MainActivity) activity;
		final View rowView = convertView;
        TextView trackName = (TextView) rowView.findViewById(R.id.trackNameTV);
        TextView artistName = (TextView) rowView.findViewById(R.id.artistNameTV);
        trackName.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, activity));
        artistName.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, activity));
		Button addToPlaylistBtn = (Button) rowView.findViewById(R.id.addToPlaylistBtn);

        setNameView(trackName, activity);
		artistName.setText(this.getArtistName());
		
		if (abilityToAdd && mainActivity.isPlaylistPanelOpen()) {
            addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener(mainActivity, addToPlaylistBtn));
			addToPlaylistBtn.setVisibility(View.VISIBLE);
			addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainActivity.addSongToActivePlaylist(song.getId(), rowView);
				}
			});
            addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AddToPlaylistPopup popup = new AddToPlaylistPopup(activity, song);
                    popup.show();
                    return true;
                }
            });
		}
		else {
			addToPlaylistBtn.setVisibility(View.GONE);
		}
		
		
		
		return rowView;
	}


}
