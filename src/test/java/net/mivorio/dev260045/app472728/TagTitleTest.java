/*
 * Checks, for eight stations, that the track info of a file is headed by its title tag exactly and
 * also shows its artist tag. Each run builds its own Station and closes it in a finally block,
 * since there is no setUp or tearDown.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/** The stations that keep their own tag callback, which heads the track info with the file's title tag. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TagTitleTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // A fixed list, not filtered by -Dstations.
        return Arrays.asList(new Object[][] {
            {"Radio100318"}, {"Radio100322"}, {"Radio100334"}, {"Radio100351"}, {"Radio100396"},
            {"Radio223808"}, {"Radio223810"}, {"Radio253129"},
        });
    }

    private final String name;

    public TagTitleTest(String name) {
        this.name = name;
    }

    @Test
    public void theTitleTagHeadsTheTrackInfoOfAFile() throws Exception {
        Station station = new Station(name);
        try {
            int file = station.first("file");
            DataSource source = DataSource.toDataSource(station.uris.get(file), new HashMap<String, String>());
            // Both tags are registered for the same data source the app reads, before the track
            // info is opened.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
            View info = station.trackInfo(file);
            // The heading must equal the tag alone, with no list title in front.
            assertEquals("Tagged title", Station.text(info, R.id.title_text));
            assertEquals("The Hosts", Station.text(info, R.id.artist_text));
        } finally {
            station.close();
        }
    }
}
