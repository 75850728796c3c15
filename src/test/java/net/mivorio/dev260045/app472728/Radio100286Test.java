/*
 * Checks that Radio100286 keeps an open track info across recreation: the title shown for the
 * first live track must come back in the new screen's trackInfoTitle, with showingTrackInfo set.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio100286 saves the keys its onCreate reads back, so an open track info survives rotation. */
@RunWith(RobolectricTestRunner.class)
public class Radio100286Test {
    @Test
    public void theTrackInfoShownBeforeRotationIsKeptAcrossIt() throws Exception {
        Station station = new Station("Radio100286");
        try {
            String title = Station.text(station.trackInfo(station.first("live")), R.id.title_text);
            station.screen.recreate();
            Radio100286 again = (Radio100286) station.get();
            assertTrue(again.showingTrackInfo);
            assertEquals(title, again.trackInfoTitle);
        } finally {
            // In finally, so the station is closed even when an assertion fails.
            station.close();
        }
    }
}
