package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The spots of Radio100326 that were mended. */
@RunWith(RobolectricTestRunner.class)
public class Radio100326Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100326");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** The tag callback ends the lookup as its siblings do, so a rotation does not start it again. */
    @Test
    public void theTagCallbackEndsTheLookup() {
        station.trackInfo(station.first("file"));
        Radio100326 screen = (Radio100326) station.get();
        assertNull(screen.pendingTrackInfoItem);
        assertNull(screen.infoTask);
    }
}
