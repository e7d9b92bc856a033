// Stands in for org.cmc.music.metadata.MusicMetadataSet of the MyID3 library (not served by any
// repository): what MyID3.read found in a file, offered as one simplified set of values.
package org.cmc.music.metadata;

public class MusicMetadataSet {
    private MusicMetadata simplified;

    /**
     * MyID3's set also carries the raw ID3v1 and ID3v2 values; this set has none.
     */
    public MusicMetadataSet(MusicMetadata simplified) {
        this.simplified = simplified;
    }

    public IMusicMetadata getSimplified() {
        return simplified;
    }
}
