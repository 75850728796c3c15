/*
 * Drives every listed station screen through its user-facing jobs on Robolectric, one
 * parameterized run per station name: list, play, pause, skip, modes, refresh and reload, track
 * info, share, download, cancel, Up navigation and rotation. Each test gets a fresh Station built
 * from the name in setUp and closed in tearDown, and reaches the player, adapter, cache, host and
 * server through that object. Asynchronous results are polled with station.host.await instead of
 * being asserted at once. Track indexes come from station.first and pick the matching entries in
 * the parallel uris and titles lists.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import radioserver.RadioServer;

/**
 * The jobs of every station screen that is built, each reached from the start screen as a user
 * would. -Dstations=RadioNNNNNN,... runs the named ones alone.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    /**
     * Runs follow this order; each name also prefixes the playlist file checked in the refresh
     * test, for example Radio100290_playlist.json.
     */
    private static final String[] STATIONS = {
        "Radio100290",
        "Radio100286",
        "Radio100294",
        "Radio100306",
        "Radio100310",
        "Radio100314",
        "Radio100318",
        "Radio100322",
        "Radio100326",
        "Radio100334",
        "Radio100339",
        "Radio100343",
        "Radio100351",
        "Radio100355",
        "Radio100359",
        "Radio100367",
        "Radio100371",
        "Radio100375",
        "Radio100382",
        "Radio100386",
        "Radio100392",
        "Radio100396",
        "Radio100399",
        "Radio120816",
        "Radio144457",
        "Radio171487",
        "Radio190664",
        "Radio190665",
        "Radio223808",
        "Radio223809",
        "Radio223810",
        "Radio223811",
        "Radio223813",
        "Radio223814",
        "Radio253129",
        "Radio253130",
    };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // With no -Dstations all 36 names run; names must match exactly, so
        // -Dstations=Radio100290,Radio999999 yields one run, and a space after a comma makes that
        // name match nothing.
        String only = System.getProperty("stations", "");
        List<Object[]> out = new ArrayList<>();
        for (String station : STATIONS) {
            if (only.isEmpty() || Arrays.asList(only.split(",")).contains(station)) {
                out.add(new Object[] {station});
            }
        }
        return out;
    }

    private final String name;
    /**
     * Replaced before every test, so a test that swaps station.server only changes this run's
     * instance.
     */
    private Station station;

    public StationTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        station = new Station(name);
    }

    @After
    public void tearDown() {
        station.close();
    }

    @Test
    public void openAndList() {
        // Reads the text of the whole window through the first row's root view, so every title in
        // the list must appear somewhere on screen.
        String shown = Host.screenText(station.row(0).getRootView());
        for (String title : station.titles) {
            assertTrue(shown, shown.contains(title));
        }
        assertEquals(station.label, station.get().getTitle());
    }

    @Test
    public void tapATrackToPlayIt() {
        int file = station.first("file");
        station.play(file);
        assertEquals(station.uris.get(file), station.audio().getCurrentItem().uri);
        assertEquals(station.titles.get(file), station.text(R.id.track_title));
        assertEquals(View.VISIBLE, station.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.get().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pausePlayAndStop() {
        station.play(station.first("file"));
        // Advances the main looper three seconds so playback has a nonzero position before the
        // pause; the later check requires pausedAt > 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        station.click(R.id.pause);
        station.host.await("paused", () -> station.audio().isPaused());
        int pausedAt = station.audio().getPosition();
        assertEquals(View.VISIBLE, station.get().findViewById(R.id.play).getVisibility());
        station.click(R.id.play);
        station.host.await("playing again", () -> station.audio().isPlaying());
        // Resuming must not rewind: a position of at least pausedAt shows play continued rather
        // than restarted.
        assertTrue("resumes where it paused", station.audio().getPosition() >= pausedAt && pausedAt > 0);

        station.click(R.id.stop);
        station.host.await("stopped", () -> station.audio().isStopped());
        assertFalse(station.audio().hasCurrentTrack());
        assertEquals(station.get().getString(R.string.no_track), station.text(R.id.track_title));
    }

    @Test
    public void nextAndPrevious() {
        int file = station.first("file");
        station.play(file);
        station.click(R.id.next);
        // Requires uris to hold an entry after file; the null check keeps the lambda from failing
        // while the player is between tracks.
        station.host.await("the next track", () -> station.audio().getCurrentItem() != null
                           && station.uris.get(file + 1).equals(station.audio().getCurrentItem().uri));
        station.click(R.id.prev);
        station.host.await("the track before", () -> station.audio().getCurrentItem() != null
                           && station.uris.get(file).equals(station.audio().getCurrentItem().uri));
    }

    @Test
    public void shuffleAndRepeatMenuItems() {
        station.play(station.first("file"));
        shadowOf(station.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(station.get()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, station.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, station.audio().getPlaylist().repeatMode);
        // The indicators step on from the current modes: shuffle off, repeat all to off.
        station.click(R.id.indicator_shuffle);
        station.click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, station.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, station.audio().getPlaylist().repeatMode);
    }

    /** The saved list, once it is whole. */
    private int savedTracks(File saved) {
        // Any read or parse failure, including a missing or half-written file, gives -1, so the
        // await below keeps polling until the item count equals uris.size().
        try {
            return new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("items").length();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void refreshSavesTheListAndANewScreenLoadsIt() throws Exception {
        // getFileStreamPath resolves against the activity's private files directory.
        File saved = station.get().getFileStreamPath(name + "_playlist.json");
        // For expandable stations the save made on opening is awaited and deleted first, so the
        // later check only sees the save caused by refresh.
        if (station.expandable) {
            station.host.await("the first save", () -> saved.exists());
            assertTrue(saved.delete());
        }
        shadowOf(station.get()).clickMenuItem(R.id.refresh);
        station.host.await("the list again", () -> station.adapter().getItemCount() == station.uris.size());
        if (station.expandable) {
            station.host.await("the saved list", () -> savedTracks(saved) == station.uris.size());
        }
        // A second screen for the same station must fill its list from what was just saved; its
        // adapter can still be null while it loads, hence the null check.
        ActivityController<?> again = station.openAgain();
        station.host.await("its rows", () -> {
            RecyclerView.Adapter<?> rows = ((RecyclerView) again.get().findViewById(R.id.recycler)).getAdapter();
            return rows != null && rows.getItemCount() == station.uris.size();
        });
    }

    @Test
    public void trackInfoOfTheLiveStream() {
        int live = station.first("live");
        View info = station.trackInfo(live);
        String title = Station.text(info, R.id.title_text);
        // songTitle() is read from the server's clock at assertion time and changes every
        // radio.songMillis, 30000 ms by default.
        assertTrue(title, title.startsWith(station.titles.get(live)) && title.endsWith(station.server.songTitle()));
        String status = Station.text(info, R.id.shoutcast_text);
        // RadioServer.BITRATE is 128, the sixth field of the status line it serves to clients
        // whose User-Agent contains Mozilla.
        assertTrue(status, status.contains("Server online") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        int file = station.first("file");
        // Robolectric keys retriever metadata by data source, so the key is built from the same
        // uri with an empty header map.
        DataSource source = DataSource.toDataSource(station.uris.get(file), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        View info = station.trackInfo(file);
        assertEquals("The Hosts", Station.text(info, R.id.artist_text));
        assertEquals("Mornings", Station.text(info, R.id.album_text));
        assertEquals("2026", Station.text(info, R.id.year_text));
        // A file has no status page, so that section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void missingStatusPageShowsTheTrackAlone() throws Exception {
        // With the server down the status page cannot be fetched, and the heading falls back to
        // the list title alone.
        station.server.stop();
        int live = station.first("live");
        View info = station.trackInfo(live);
        assertEquals(station.titles.get(live), Station.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Puts a running server back on the station, bound to radio.port or 8765 as before.
        station.server = RadioServer.start();
    }

    @Test
    public void shareTheTrackPlaying() {
        int file = station.first("file");
        station.play(file);
        shadowOf(station.get()).clickMenuItem(R.id.share);
        // The share menu item must start an ACTION_SEND activity whose text carries the playing
        // track's title.
        Intent sent = shadowOf(station.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(station.titles.get(file)));
    }

    @Test
    public void downloadAndDeleteATrack() {
        String uri = station.uris.get(station.first("file"));
        assertTrue(station.contextMenu(station.first("file"), 12));
        // The cache item is polled until it reports downloaded; the file length is then compared
        // to FILE_SIZE, 300 * 1024 = 307200 bytes.
        station.host.await("the download", () -> station.cache().getItem(uri).downloaded);
        File file = new File(station.cache().getPath(uri));
        assertEquals(RadioServer.FILE_SIZE, file.length());

        assertTrue(station.contextMenu(station.first("file"), 19));
        station.host.await("the deletion", () -> !station.cache().getItem(uri).downloaded);
        // The deletion must also remove the file from disk.
        assertFalse(file.exists());
    }

    @Test
    public void cancelADownload() {
        // RadioServer reads this per request, so each file goes out in 4096-byte chunks with 80 ms
        // pauses: 307200 / 4096 = 75 chunks, about 6 seconds, leaving time to see DOWNLOADING and
        // cancel.
        System.setProperty("radio.slowFiles", "true");
        String uri = station.uris.get(station.first("file"));
        assertTrue(station.contextMenu(station.first("file"), 12));
        station.host.await("the download to start",
                           () -> station.cache().getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        // Taken while downloading, so after the cancel the partial file's absence can be checked.
        String path = station.cache().getPath(uri);
        assertTrue(station.contextMenu(station.first("file"), 13));
        station.host.await("the cancel", () -> station.cache().getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(station.cache().getItem(uri).downloaded);
        assertFalse(new File(path).exists());
    }

    @Test
    public void upReturnsToTheStationList() {
        // Up must start Activity000 and finish this screen.
        shadowOf(station.get()).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(),
                     shadowOf(station.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.get().isFinishing());
    }

    @Test
    public void stateIsKeptAcrossRotation() {
        int file = station.first("file");
        station.play(file);
        // recreate rebuilds the activity as a configuration change would; the adapter may be null
        // briefly, hence the null check before counting rows.
        station.screen.recreate();
        station.host.await("the list again", () -> station.adapter() != null
                           && station.adapter().getItemCount() == station.uris.size());
        assertEquals(station.titles.get(file), station.text(R.id.track_title));
        // Playback must survive the rebuild, and the pause button must come back visible.
        assertTrue(station.audio().isPlaying());
        station.host.await("the pause button",
                           () -> station.get().findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }
}
