/*
 * Robolectric tests of Playlist: the loader's save and load of the JSON file, the manager's
 * staleness check, and the cursor moves. stationList builds the two-track list every test starts
 * from; files go to the application's files directory through the context.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The playlist's rules: the JSON file round trip, staleness, and the list cursor. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four arrays are parallel, so index i of each describes track i: track 0 is the "live"
     * stream and track 1 is the "file" one.
     */
    private Playlist stationList() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("net.mivorio.dev260045.app472728.Radio223813", "Title");
        b.author = "Author";
        b.link = "http://localhost/about";
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return b.addTracks(new String[] {"http://localhost/live", "http://localhost/a.mp3"},
                           new String[] {"Live", "A"}, new String[] {"d1", "d2"}, new String[] {"live", "file"}).build();
    }

    @Test
    public void savedPlaylistReadsBackTheSame() throws IOException {
        Playlist saved = stationList();
        // The cursor is set to 1 rather than left alone, so reading back 1 shows it was saved.
        saved.setCurrentIndex(1);
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertFalse(loader.hasFailed());
        // The loader's timestamp is expected to come from the save just made, well within a
        // minute.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        Playlist read = loader.toPlaylist(context);
        assertTrue(read.isSameAs(saved));
        assertEquals("Author", read.author);
        assertEquals("http://localhost/about", read.link);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(2, read.size());
        assertTrue(read.getItem(0).type.isLiveStream());
        assertTrue(read.getItem(1).isDownloadable());
        // An item of the saved list is expected to be found at the same index in the read list.
        assertEquals(1, read.indexOf(saved.getItem(1)));
    }

    @Test
    public void aFileThatIsNoPlaylistFailsTheLoad() throws IOException {
        // The content is not JSON, so the loader is expected to fail rather than give an empty
        // list.
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"))) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
    }

    /** The manager's LOAD with a one-hour max age, on a file saved two hours ago. */
    @Test
    public void aStalePlaylistIsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(stationList()).save(context, "Radio223813_playlist.json");
        File file = context.getFileStreamPath("Radio223813_playlist.json");
        // The saved timestamp is replaced with now minus 7200000 ms, two hours, while the LOAD
        // below allows 3600000 ms, one hour, so the file is older than the limit.
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")
            .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 7200000));
        java.nio.file.Files.write(file.toPath(), json.getBytes("UTF-8"));

        Intent load = new Intent("net.mivorio.dev260045.app472728.Radio223813.PlaylistManager.action.LOAD");
        load.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio223813_playlist.json");
        load.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000L);
        // handleIntent runs the service's work on the test thread, so the status can be read
        // straight after.
        Robolectric.buildIntentService(Radio223813_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.STALE, Radio223813_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void previousAndNextWrapAround() {
        Playlist p = stationList();
        // With two tracks, previous from the start wraps to index 1, and next from 1 wraps back to
        // 0.
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // Index 5 is past the two tracks; the cursor is expected to become -1 instead of being
        // clamped.
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());
    }
}
