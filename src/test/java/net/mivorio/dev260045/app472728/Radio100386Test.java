package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The spot mended in Radio100386 (its elapsed-time blink was inverted), and its asset. */
@RunWith(RobolectricTestRunner.class)
public class Radio100386Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100386");
    }

    @After
    public void tearDown() {
        DataSource.reset();
        station.close();
    }

    private int timeAfterATick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return station.get().findViewById(R.id.time_current).getVisibility();
    }

    /** The elapsed time blinks while paused, as on every other station, and stays while playing. */
    @Test
    public void theTimeBlinksOnlyWhilePaused() {
        station.play(station.first("file"));
        assertEquals(View.VISIBLE, timeAfterATick());
        station.click(R.id.pause);
        station.host.await("paused", () -> station.audio().isPaused());
        assertEquals(View.INVISIBLE, timeAfterATick());
        station.click(R.id.play);
        station.host.await("playing again", () -> station.audio().isPlaying());
        assertEquals(View.VISIBLE, timeAfterATick());
    }

    /** The job test of its asset, the one track kind that only two stations have. */
    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        int asset = station.first("asset");
        // The asset is read through a file descriptor of the APK, which has no name to key on.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        View info = station.trackInfo(asset);
        assertEquals(station.titles.get(asset), Station.text(info, R.id.title_text));
        assertEquals("The Station", Station.text(info, R.id.artist_text));
        assertEquals("2025", Station.text(info, R.id.year_text));
    }
}
