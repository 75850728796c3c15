package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

/** The spot mended in Radio120816: its track-info helpers in place of the screen's own listeners. */
@RunWith(RobolectricTestRunner.class)
public class Radio120816Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio120816");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** DialogResultListener keeps the uri whose status page failed, so it is not asked again. */
    @Test
    public void aFailedStatusPageIsNotAskedAgain() throws Exception {
        int live = station.first("live");
        station.server.stop();
        station.trackInfo(live);
        station.get().removeDialog(2);
        station.server = RadioServer.start();
        View info = station.trackInfo(live);
        assertEquals(station.titles.get(live), Station.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
