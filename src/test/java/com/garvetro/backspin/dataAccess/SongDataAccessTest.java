/*
 * Stores a streamed song whose link expiry is set four hours ahead, then looks it up by path
 * through a second SongDataAccess. It checks that the same expiry Date comes back.
 */
package com.garvetro.backspin.dataAccess;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.garvetro.backspin.models.StreamedSong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SongDataAccessTest {

    @Test
    public void aStreamedSongKeepsItsLinkExpiryThroughTheDatabase() {
        // A static helper left by an earlier test is closed first, so this test's database work
        // starts from the current application's context.
        if (ReflectionHelpers.getStaticField(SQLAccessManager.class, "helper") != null) {
            SQLAccessManager.close();
        }
        Context context = RuntimeEnvironment.getApplication();
        StreamedSong song = new StreamedSong("/Music/a.mp3", (DropboxAPI<AndroidAuthSession>) null);
        // Dividing by 1000 and multiplying back drops the milliseconds, so equality does not rest
        // on them being kept. For example, 10,500 ms becomes 10 s plus 14,400 s, which is
        // 14,410,000 ms.
        Date expires = new Date((System.currentTimeMillis() / 1000 + 4 * 3600) * 1000);
        // The expiry is written by reflection because the song has no API (null) to fetch a real
        // link.
        ReflectionHelpers.setField(song, "urlExpirationDate", expires);

        new SongDataAccess(context).insert(song);
        assertEquals(expires, new SongDataAccess(context).getStreamedByPath("/Music/a.mp3").getUrlExpirationDate());
    }
}
