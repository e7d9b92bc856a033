/*
 * Writes a bare MP3 of twenty frames to a temporary file. FileAccess.updateSong then runs twice:
 * first with title and composer, then with only the title after the name changes. The file is read
 * back with mp3agic to check three things: the second title, the composer from the first write,
 * and the same frame count.
 */
package com.garvetro.backspin.utilities;

import static org.junit.Assert.assertEquals;

import android.provider.MediaStore;

import com.garvetro.backspin.models.Song;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The tag editor's write (FileAccess.updateSong through the MyID3 stand-in) changes the chosen
 * tags in the file and keeps the others.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void updateSongRewritesTheChosenTags() throws Exception {
        // 20 silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each), untagged.
        File file = temp.newFile("song.mp3");
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < 20; i++) {
            // Each frame is a fresh zeroed array, so only its first three bytes are set and the
            // other 414 stay zero.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            out.write(frame);
        }
        out.close();

        Song song = new Song();
        // updateSong finds the file through the song's uri, which here is the absolute path.
        song.setUri(file.getAbsolutePath());
        song.setName("Morning Song");
        song.setComposer("Ann Writer");
        FileAccess.updateSong(RuntimeEnvironment.getApplication(), song,
                Arrays.asList(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.COMPOSER));
        song.setName("Evening Song");
        FileAccess.updateSong(RuntimeEnvironment.getApplication(), song,
                Arrays.asList(MediaStore.Audio.Media.TITLE));

        Mp3File mp3File = new Mp3File(file);
        assertEquals("Evening Song", mp3File.getId3v2Tag().getTitle());
        assertEquals("Ann Writer", mp3File.getId3v2Tag().getComposer());
        // Twenty frames back show that tag writing left the audio frames intact.
        assertEquals(20, mp3File.getFrameCount());
    }
}
