/*
 * Checks that showing dialog 3 on the Radio100359 screen, with no track chosen, ends in a toast
 * carrying the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Radio100359's own error runnable, renamed from TrackInfoErrorRunnable.2, tells the user. */
@RunWith(RobolectricTestRunner.class)
public class Radio100359Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100359");
    }

    @After
    public void tearDown() {
        station.close();
    }

    @Test
    public void trackInfoWithNoTrackTellsTheUser() {
        station.get().showDialog(3);
        // The toast is not there at once, so the test waits through host.await until a toast text
        // has been recorded before comparing it.
        station.host.await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(station.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
