// Stands in for org.cmc.music.metadata.IMusicMetadata of the MyID3 library (not served by any
// repository): the simplified tag values that FileAccess.updateSong changes.
package org.cmc.music.metadata;

/**
 * Only four setters are declared here; MyID3's interface also has getters and many more fields.
 */
public interface IMusicMetadata {
    void setSongTitle(String songTitle);

    void setArtist(String artist);

    void setAlbum(String album);

    void setComposer(String composer);
}
