package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

/** The spot mended in Radio100314: its live stream's status page, read through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio100314Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100314");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** A status page that could not be had is remembered, so that stream is not asked again. */
    @Test
    public void aFailedStatusPageIsRemembered() throws Exception {
        station.server.stop();
        int live = station.first("live");
        station.trackInfo(live);
        assertEquals(station.uris.get(live), ((Radio100314) station.get()).lastBadUrl);
        station.server = RadioServer.start();
    }
}
