/*
 * Checks that on Radio223808 a live stream whose status page failed is not asked again: after the
 * server restarts, a second track-info dialog shows the title but hides the status text.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

/** The mended spot of Radio223808: its live-stream listener records a failed status page. */
@RunWith(RobolectricTestRunner.class)
public class Radio223808Test {
    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        Station station = new Station("Radio223808");
        // The station is built inside the test instead of in a setUp method, so try/finally closes
        // it even when an assertion fails.
        try {
            int live = station.first("live");
            station.server.stop();
            station.trackInfo(live);
            station.get().removeDialog(2);
            station.server = RadioServer.start();
            View info = station.trackInfo(live);
            assertEquals(station.titles.get(live), Station.text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            station.close();
        }
    }
}
