/*
 * Checks that a Radio100318 screen opened while the playlist manager's stored status is EXPANDING
 * shows the refresh spinner. The test writes the status itself under the manager's own preferences
 * name and key.
 */
package net.mivorio.dev260045.app472728;


import android.app.Activity;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The spots mended in Radio100318. */
@RunWith(RobolectricTestRunner.class)
public class Radio100318Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100318");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** The manager's calls by its own names: a screen opened while it expands shows the spinner. */
    @Test
    public void aScreenOpenedWhileTheListExpandsShowsTheSpinner() {
        // commit writes synchronously, so the screen opened next already reads EXPANDING.
        station.get().getSharedPreferences("net.mivorio.dev260045.app472728.Radio100318.PlaylistManager", 0)
            .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        Activity again = station.openAgain().get();
        // await keeps pumping the main thread and services until the spinner shows, and fails
        // after 20 seconds.
        station.host.await("the spinner", () -> {
            Toolbar toolbar = (Toolbar) again.findViewById(R.id.toolbar);
            // The item is checked for null first, as the menu may not hold the refresh item yet.
            return toolbar.getMenu().findItem(R.id.refresh) != null
                && toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded();
        });
    }
}
