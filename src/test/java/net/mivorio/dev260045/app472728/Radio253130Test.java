/*
 * Covers both outcomes of Radio253130's dialog 3 request: an asset item whose file cannot be
 * opened still gives a dialog with its title, and a second request then gives the
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Radio253130's track-info request hands its results to its helpers Radio253130StreamInfoListener..$18. */
@RunWith(RobolectricTestRunner.class)
public class Radio253130Test {
    @Test
    public void anAssetThatCannotBeOpenedShowsTheTrackAloneAndNoTrackGivesAToast() throws Exception {
        Station station = new Station("Radio253130");
        try {
            Radio253130 screen = (Radio253130) station.get();
            // Setting gettingTrackItem directly takes the place of picking a row; the item names
            // an asset path, missing.mp3, whose tags the screen then tries to read.
            screen.gettingTrackItem = new AudioItem("missing.mp3", "Lost show", "Not in the APK.",
                                                    AudioItem.TrackType.ASSET);
            screen.showDialog(3);
            station.host.await("the track alone", () -> ShadowDialog.getLatestDialog() != null
                               && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            assertEquals("Lost show", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text))
                         .getText().toString());

            // The test expects the first request to have cleared gettingTrackItem, so this request
            // has no item and must end in the toast.
            screen.showDialog(3);
            station.host.await("the toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            station.close();
        }
    }
}
