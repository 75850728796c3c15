package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The spots mended in Radio100294: the track info of its asset shows the track's description. */
@RunWith(RobolectricTestRunner.class)
public class Radio100294Test {
    private Station station;
    private String description;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100294");
        description = station.get().getResources()
            .getStringArray(R.array.Radio100294_track_descriptions)[station.first("asset")];
    }

    @After
    public void tearDown() {
        DataSource.reset();
        station.close();
    }

    /** The tag callback: the asset's tags, and its description where the code put its address. */
    @Test
    public void trackInfoOfTheAssetShowsItsTagsAndDescription() {
        // The asset is read through a file descriptor of the APK, which has no name to key on.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        View info = station.trackInfo(station.first("asset"));
        assertEquals("The Station", Station.text(info, R.id.artist_text));
        assertEquals("Chimes", Station.text(info, R.id.album_text));
        assertEquals("2025", Station.text(info, R.id.year_text));
        assertEquals(description, Station.text(info, R.id.description_text));
    }

    /** $17: an asset that cannot be opened still shows its title and description. */
    @Test
    public void anAssetThatCannotBeOpenedShowsItsDescription() {
        station.audio().getPlaylist().folder = "missing";
        int asset = station.first("asset");
        View info = station.trackInfo(asset);
        assertEquals(station.titles.get(asset), Station.text(info, R.id.title_text));
        assertEquals(description, Station.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
