package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import radioserver.RadioServer;

/** The spots mended in Radio100310. */
@RunWith(RobolectricTestRunner.class)
public class Radio100310Test {
    private Station station;

    @Before
    public void setUp() throws Exception {
        station = new Station("Radio100310");
    }

    @After
    public void tearDown() {
        station.close();
    }

    /** A screen opened while its manager expands the list shows the refresh spinner. */
    @Test
    public void aScreenOpenedWhileTheListExpandsShowsTheSpinner() {
        station.get().getSharedPreferences(Radio100310_PlaylistManager.PREF_FILE, 0).edit()
            .putString(Radio100310_PlaylistManager.PREF_STATUS, PlaylistStatus.EXPANDING.name()).commit();
        Activity again = station.openAgain().get();
        station.host.await("the spinner", () -> {
            Toolbar toolbar = (Toolbar) again.findViewById(R.id.toolbar);
            return toolbar.getMenu().findItem(R.id.refresh) != null
                && toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded();
        });
    }

    /** The screen saves its list when it stops while its manager is idle. */
    @Test
    public void stoppingTheScreenSavesItsList() {
        File saved = station.get().getFileStreamPath("Radio100310_playlist.json");
        station.host.await("the first save", () -> saved.exists());
        station.host.await("the manager to be idle",
                           () -> !Radio100310_PlaylistManager.isSavingOrExpanding(station.get()));
        assertTrue(saved.delete());
        station.screen.pause().stop();
        station.host.await("the save on stop", () -> saved.exists());
        station.screen.restart().resume();
    }

    /** A live stream whose status page could not be had is remembered, so it is not asked again. */
    @Test
    public void aFailedStatusPageIsRemembered() throws Exception {
        station.server.stop();
        int live = station.first("live");
        station.trackInfo(live);
        assertEquals(station.uris.get(live), ((Radio100310) station.get()).lastFetchedHtml);
        station.server = RadioServer.start();
    }
}
