package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Radio253129 keeps its own tag callback, which heads the track info with the file's title tag. */
@RunWith(RobolectricTestRunner.class)
public class Radio253129Test {
    @Test
    public void theTitleTagHeadsTheTrackInfoOfAFile() throws Exception {
        Station station = new Station("Radio253129");
        try {
            int file = station.first("file");
            DataSource source = DataSource.toDataSource(station.uris.get(file), new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
            View info = station.trackInfo(file);
            assertEquals("Tagged title", Station.text(info, R.id.title_text));
            assertEquals("The Hosts", Station.text(info, R.id.artist_text));
        } finally {
            station.close();
        }
    }
}
