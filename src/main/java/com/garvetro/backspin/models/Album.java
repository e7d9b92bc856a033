/*
 * Holds one album's library data and supplies its cover bitmap and its list row. getCoverImage
 * looks in four places in order: the shared album cover map in AlbumsFragment keyed by on-device
 * id, the album's own soft-referenced bitmap, the album art table by art id, and finally the image
 * file at the cover URI, decoded at reduced size. Each lookup stores its result in the soft
 * reference so a later call can reuse it until memory pressure clears it. getAlbumView inflates or
 * reuses a row, fills in the name and shows the cover or a placeholder.
 */
package com.garvetro.backspin.models;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvetro.backspin.AlbumsFragment;
import com.garvetro.backspin.R;
import com.garvetro.backspin.dataAccess.AlbumArtDataAccess;
import com.garvetro.backspin.utilities.Utilities;

import java.lang.ref.SoftReference;

public class Album implements Listable {

    private String name;
    private String artist;
    /**
     * Key into the shared cover map in AlbumsFragment; Artist also passes album ids to the album
     * lookup by device id.
     */
    private long onDeviceId;
    private int id;
    private int songCount;
    /**
     * Row id in the album art table; -1 means no stored art, so getCoverImage falls back to the
     * cover file.
     */
    private int artId;
    private String coverURI;
    private boolean hasCheckedForArt;

    /**
     * Cached cover; a soft reference lets the garbage collector drop the bitmap under memory
     * pressure, after which getCoverImage loads it again.
     */
    private SoftReference<Bitmap> albumArt = null;

    public Album() {

    }

    public long getOnDeviceId() {
        return onDeviceId;
    }

    public void setOnDeviceId(long onDeviceId) {
        this.onDeviceId = onDeviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getArtId() {
        return artId;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public String getCoverURI() {
        return coverURI;
    }

    public void cacheCoverImage(Bitmap bitmap) {
        this.albumArt = new SoftReference<Bitmap>(bitmap);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Bitmap getCoverImage(Context context) {
        Bitmap bitmap = null;

        // The shared cover map wins over the local cache, and its bitmap is also put into the soft
        // reference so the album keeps it.
        if( AlbumsFragment.albumCovers.get(onDeviceId) != null) {
            this.albumArt = new SoftReference<Bitmap>(AlbumsFragment.albumCovers.get(this.onDeviceId));
            bitmap = AlbumsFragment.albumCovers.get(this.onDeviceId);
        } else if (albumArt != null && albumArt.get() != null && !albumArt.get().isRecycled()) {
            // Reached only when the reference still holds a bitmap that has not been recycled,
            // since a recycled bitmap cannot be drawn.
            bitmap = albumArt.get();
        } else if (this.getArtId() != -1) { //-1 represents no album art present
            //Use album art from DB
            AlbumArtDataAccess albumArtDataAccess = new AlbumArtDataAccess(context.getApplicationContext());
            // Encoded image bytes from the art table, decoded at full size with no downsampling.
            byte[] rawImage = albumArtDataAccess.getById(this.getArtId());
            bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            albumArt = new SoftReference<Bitmap>(bitmap);
        } else { //Load from file

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: fills options with the file's width and height without allocating
            // pixels, so the sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.getCoverURI(), options);

            // Thumbnail target; the helper picks the sample factor from the file's measured size
            // and this 150 by 150 target.
            int newWidth = 150;
            int newHeight = 150;

            // Calculate inSampleSize
            options.inSampleSize = Utilities.calculateInSampleSize(options, newWidth, newHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The second pass decodes pixels at the chosen sample size; decodeFile returns null
            // when the file cannot be decoded, and getAlbumView then shows the placeholder.
            bitmap = BitmapFactory.decodeFile(this.getCoverURI(), options);

            this.albumArt = new SoftReference<Bitmap>(bitmap);
        }

        return bitmap;
    }

    public void setCoverURI(String coverURI) {
        this.coverURI = coverURI;
    }

    @Override
    public View getAlbumView(View convertView, Activity activity, boolean collapsable) {
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = convertView;

        // A recycled row keeps its layout; only a new row is inflated, using either the
        // collapsible or the fixed header layout.
        if (rowView == null) {
            if(collapsable) {
                rowView = inflater.inflate(R.layout.item_album_header, null);
            } else {
                rowView = inflater.inflate(R.layout.item_album_header_not_collapsable, null);
            }
        }

        ImageView albumCoverIV = (ImageView) rowView.findViewById(R.id.albumCoverIV);
        TextView albumNameTV = (TextView) rowView.findViewById(R.id.albumNameTV);
        albumNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.EXTRABOLD, activity));
        albumNameTV.setText(this.getName());

        albumCoverIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Loads the cover on the calling thread, which may mean a database read or a file decode.
        Bitmap coverBitmap = this.getCoverImage(activity);
        if (coverBitmap != null) {
            albumCoverIV.setImageBitmap(coverBitmap);
        } else {
            albumCoverIV.setImageResource(R.drawable.ic_album_missing);
        }

        return rowView;
    }

    public boolean hasCheckedForArt() {
        return hasCheckedForArt;
    }

    public void setHasCheckedForArt(boolean b) {
        hasCheckedForArt = b;
    }
}
