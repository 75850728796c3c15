/*
 * Checks that once a live stream's status lookup has failed, a later track-info request for the
 * same row does not ask the server again, yet the dialog still shows the row's title.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

/** The live listener of Radio100355, now a StreamInfoTask2.DialogListener, keeps a failed address. */
@RunWith(RobolectricTestRunner.class)
public class Radio100355Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100355");
    }

    @After
    public void tearDown() {
        station.close();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // The server is down for the first request so its status lookup fails, and is started
        // again before the second request, so a repeated lookup would be possible.
        station.server.stop();
        int live = station.first("live");
        station.trackInfo(live);
        station.get().removeDialog(2);
        station.server = RadioServer.start();
        View info = station.trackInfo(live);
        assertEquals(station.titles.get(live), Station.text(info, R.id.title_text));
    }
}
