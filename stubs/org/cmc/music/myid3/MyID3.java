// Stands in for org.cmc.music.myid3.MyID3 of the MyID3 library (not served by any repository).
// The ID3 tags are read and written by mp3agic (com.mpatric:mp3agic).
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

    /**
     * Reads title, artist, album and composer from the file's ID3v2 tag, or its ID3v1 tag when
     * there is no ID3v2 tag (ID3v1 has no composer). A file without tags gives empty values. A
     * file that is not an MPEG audio file throws.
     */
    public MusicMetadataSet read(File file) throws IOException {
        Mp3File mp3File = open(file);
        MusicMetadata metadata = new MusicMetadata();
        if (mp3File.hasId3v2Tag()) {
            ID3v2 tag = mp3File.getId3v2Tag();
            metadata.setSongTitle(tag.getTitle());
            metadata.setArtist(tag.getArtist());
            metadata.setAlbum(tag.getAlbum());
            metadata.setComposer(tag.getComposer());
        } else if (mp3File.hasId3v1Tag()) {
            metadata.setSongTitle(mp3File.getId3v1Tag().getTitle());
            metadata.setArtist(mp3File.getId3v1Tag().getArtist());
            metadata.setAlbum(mp3File.getId3v1Tag().getAlbum());
        }
        return new MusicMetadataSet(metadata);
    }

    /**
     * Writes the values into the file's ID3v2 tag (one is added when the file has none) and into
     * its ID3v1 tag when it has one. The file is rewritten through a temporary file beside it.
     */
    public void update(File file, MusicMetadataSet set, MusicMetadata values) throws IOException {
        // The set argument is ignored here, and the file's present tags are read again instead,
        // while MyID3 builds the new tags from the set it is given.
        Mp3File mp3File = open(file);
        ID3v2 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : new ID3v24Tag();
        tag.setTitle(values.getSongTitle());
        tag.setArtist(values.getArtist());
        tag.setAlbum(values.getAlbum());
        tag.setComposer(values.getComposer());
        mp3File.setId3v2Tag(tag);
        if (mp3File.hasId3v1Tag()) {
            mp3File.getId3v1Tag().setTitle(values.getSongTitle());
            mp3File.getId3v1Tag().setArtist(values.getArtist());
            mp3File.getId3v1Tag().setAlbum(values.getAlbum());
        }

        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            mp3File.save(temp.getAbsolutePath());
        } catch (Exception e) {
            temp.delete();
            throw new IOException(e);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Could not replace " + file);
        }
    }

    private static Mp3File open(File file) throws IOException {
        try {
            return new Mp3File(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
