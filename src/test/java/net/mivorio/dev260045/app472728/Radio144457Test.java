package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

/** The spots mended in Radio144457: its tag result and its calls to its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Radio144457Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio144457");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** The tags come through the helper callback: the row's title stays, the tags fill the rest. */
    @Test
    public void tagsOfAFileShowUnderTheTrackTitle() {
        int file = station.first("file");
        DataSource source = DataSource.toDataSource(station.uris.get(file), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Guests");
        View info = station.trackInfo(file);
        assertEquals(station.titles.get(file), Station.text(info, R.id.title_text));
        assertEquals("The Guests", Station.text(info, R.id.artist_text));
    }

    /** onStop asks the manager whether it is saving or expanding before it saves the list. */
    @Test
    public void stoppingTheScreenSavesTheList() {
        File saved = station.get().getFileStreamPath("Radio144457_playlist.json");
        station.host.await("the first save", () -> saved.exists());
        assertTrue(saved.delete());
        station.screen.pause().stop();
        station.host.await("the save on stop", () -> saved.exists());
        station.screen.start().resume();
    }
}
