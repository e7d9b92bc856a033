// Stands in for org.cmc.music.metadata.MusicMetadata of the MyID3 library (not served by any
// repository). It holds the title, artist, album and composer of one file; the getters are for
// MyID3.update, which writes them.
package org.cmc.music.metadata;

/**
 * Only title, artist, album and composer are held here, and the object is built without arguments,
 * while MyID3's class holds many more values and takes a name when it is built.
 */
public class MusicMetadata implements IMusicMetadata {
    private String songTitle;
    private String artist;
    private String album;
    private String composer;

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }
}
