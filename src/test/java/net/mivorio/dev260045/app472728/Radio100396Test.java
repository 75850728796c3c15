package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The spot mended in Radio100396: its isRemote() meant 'downloadable'; the downloads now ask
 * isDownloadable() and the share asks isRemote() whether to append the address.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio100396Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100396");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** A live stream cannot be downloaded, but its address is still shared. */
    @Test
    public void sharingTheLiveStreamNamesItsAddress() {
        int live = station.first("live");
        station.play(live);
        shadowOf(station.get()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(station.get()).getNextStartedActivity();
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(station.uris.get(live)));
    }
}
