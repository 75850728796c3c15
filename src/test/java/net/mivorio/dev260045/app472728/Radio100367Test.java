/*
 * Checks that showing a file's track info on Radio100367 leaves the toolbar's refresh item
 * collapsed, so the request expands no action view on it.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertFalse;

import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio100367's track-info helpers reset the dialog's state and leave the refresh item alone. */
@RunWith(RobolectricTestRunner.class)
public class Radio100367Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100367");
    }

    @After
    public void tearDown() {
        station.close();
    }

    @Test
    public void trackInfoStartsNoRefreshSpinner() {
        station.trackInfo(station.first("file"));
        // The refresh item is looked up in the toolbar's own menu, and isActionViewExpanded is
        // false both for a collapsed action view and for none at all.
        Toolbar toolbar = (Toolbar) station.get().findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }
}
