package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

/** The spot mended in Radio100306: the listener counts of a live stream's track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio100306Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100306");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** Two listeners from one address: the current count comes first, then the unique count. */
    @Test
    public void liveTrackInfoShowsTheCurrentThenTheUniqueListeners() throws Exception {
        int live = station.first("live");
        InputStream one = new URL(station.uris.get(live)).openStream();
        InputStream two = new URL(station.uris.get(live)).openStream();
        try {
            one.read();
            two.read();
            String status = Station.text(station.trackInfo(live), R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 2 (1 unique)"));
        } finally {
            one.close();
            two.close();
        }
    }
}
