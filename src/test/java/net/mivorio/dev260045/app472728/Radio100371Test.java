package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio100371's tag callback fills the screen's fields as its siblings do: the year (see
 * StationTest) and the track's description, not its address.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio100371Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100371");
    }

    @After
    public void tearDown() {
        station.close();
    }

    @Test
    public void trackInfoOfAFileShowsItsDescription() {
        int file = station.first("file");
        View info = station.trackInfo(file);
        assertEquals(station.get().getResources().getStringArray(R.array.Radio100371_track_descriptions)[file],
                     Station.text(info, R.id.description_text));
    }
}
