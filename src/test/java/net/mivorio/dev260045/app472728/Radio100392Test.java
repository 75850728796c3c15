package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The spot mended in Radio100392: its track-info helpers reset the track-info state only. */
@RunWith(RobolectricTestRunner.class)
public class Radio100392Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100392");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** Showing a file's track info asks the manager for no refresh, so the list is not saved again. */
    @Test
    public void trackInfoRefreshesNothing() {
        File saved = station.get().getFileStreamPath("Radio100392_playlist.json");
        station.host.await("the first save", () -> saved.exists());
        assertTrue(saved.delete());
        int file = station.first("file");
        assertEquals(station.titles.get(file), Station.text(station.trackInfo(file), R.id.title_text));
        long end = System.currentTimeMillis() + 1500;
        station.host.await("a while", () -> System.currentTimeMillis() > end);
        assertFalse(saved.exists());
    }
}
