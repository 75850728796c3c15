package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The spot mended in Radio100386: its elapsed-time blink was inverted. */
@RunWith(RobolectricTestRunner.class)
public class Radio100386Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100386");
    }

    @After
    public void tearDown() {
        station.close();
    }

    private int timeAfterATick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return station.get().findViewById(R.id.time_current).getVisibility();
    }

    /** The elapsed time blinks while paused, as on every other station, and stays while playing. */
    @Test
    public void theTimeBlinksOnlyWhilePaused() {
        station.play(station.first("file"));
        assertEquals(View.VISIBLE, timeAfterATick());
        station.click(R.id.pause);
        station.host.await("paused", () -> station.audio().isPaused());
        assertEquals(View.INVISIBLE, timeAfterATick());
        station.click(R.id.play);
        station.host.await("playing again", () -> station.audio().isPlaying());
        assertEquals(View.VISIBLE, timeAfterATick());
    }
}
