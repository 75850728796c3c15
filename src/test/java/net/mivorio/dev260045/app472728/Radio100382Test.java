/*
 * Checks that the live stream's track-info dialog on Radio100382 includes the max-listeners line
 * formatted from RadioServer.MAX_LISTENERS.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

/** Radio100382's live track info shows the server's maximum as the maximum listeners. */
@RunWith(RobolectricTestRunner.class)
public class Radio100382Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100382");
    }

    @After
    public void tearDown() {
        station.close();
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheMaximumListeners() {
        // The whole status text is the assertion message, so a failure prints what the dialog
        // showed; contains lets other status lines sit around the expected one.
        String status = Station.text(station.trackInfo(station.first("live")), R.id.shoutcast_text);
        assertTrue(status, status.contains(
            station.get().getString(R.string.metadata_max_listeners, RadioServer.MAX_LISTENERS)));
    }
}
