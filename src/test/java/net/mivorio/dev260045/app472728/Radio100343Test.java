package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The spots of Radio100343 that were mended. */
@RunWith(RobolectricTestRunner.class)
public class Radio100343Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100343");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** The tag callback ends the lookup as its siblings do, instead of redrawing the refresh item. */
    @Test
    public void theTagCallbackEndsTheLookup() {
        station.trackInfo(station.first("file"));
        Radio100343 screen = (Radio100343) station.get();
        assertNull(screen.trackInfoItem);
        assertNull(screen.trackInfoTask);
    }

    /** The manager hands a loaded list to the service's static hook, so a track waiting for it plays. */
    @Test
    public void aLoadedListReachesTheWaitingService() {
        File saved = station.get().getFileStreamPath("Radio100343_playlist.json");
        station.host.await("the first save", () -> saved.exists());
        int file = station.first("file");
        AudioService audio = station.audio();
        audio.setPlaylist(null);
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, station.get(), AudioService.class)
                             .putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", Radio100343.class.getName())
                             .putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", file), 0, 1);
        station.get().startService(Radio100343_PlaylistManager.createLoadIntent(station.get(), saved.getName()));
        station.host.await("the waiting track", () -> audio.isPlaying());
        assertEquals(station.uris.get(file), audio.getCurrentItem().uri);
    }
}
