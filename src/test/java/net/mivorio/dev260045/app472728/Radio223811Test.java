/*
 * Checks that showing dialog 3 on Radio223811 without a chosen item gives the
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Radio223811 hands a track-info request with no item to its helper ErrorToastRunnable. */
@RunWith(RobolectricTestRunner.class)
public class Radio223811Test {
    @Test
    public void trackInfoWithNoItemSaysItCannotGetTheInfo() throws Exception {
        Station station = new Station("Radio223811");
        try {
            station.get().showDialog(3);
            // The wait is on any toast appearing; the text is compared afterwards, so a toast with
            // other text still fails the test.
            station.host.await("the toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals(station.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            station.close();
        }
    }
}
