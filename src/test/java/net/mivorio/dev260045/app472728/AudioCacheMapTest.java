/*
 * Robolectric tests of AudioCacheMap, each on a map built with a null argument: how keys turn into
 * file paths, which status calls reach the listener, and how merge and the write/read round trip
 * treat entries. JUnit makes a new test object per test, so each test starts with an empty map.
 * setUp gives NetworkState the application context before every test.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The download cache's map: paths, change notices, merging and its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String URI = "http://localhost:8765/files/a.mp3";

    private final AudioCacheMap map = new AudioCacheMap(null);

    @Before
    public void setUp() {
        NetworkState.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pathsOfKeysAbsoluteFilesAndBareNames() {
        // The expected path is the cache directory plus the key's last segment, so "…/files/a.mp3"
        // maps to "a.mp3".
        String built = map.buildPath(URI);
        assertEquals(new File(map.getDirectory(), "a.mp3").getAbsolutePath(), built);
        map.setPath(URI, built);
        assertEquals(built, map.getPath(URI));
        // An absolute path that was never set is expected back unchanged, while the bare name
        // below is resolved against the cache directory.
        assertEquals("/tmp/x.mp3", map.getPath("/tmp/x.mp3"));
        assertEquals(new File(map.getDirectory(), "b.mp3").getAbsolutePath(), map.getPath("b.mp3"));
        // Another key whose file name is taken gets a file of its own.
        assertNotEquals(built, map.buildPath("http://elsewhere/files/a.mp3"));
    }

    @Test
    public void onlyRealChangesAreReported() {
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + "=" + status);
        // Three calls are expected to give two notices, with QUEUED first.
        map.setStatus(URI, CacheItem.CacheState.QUEUED);
        map.setStatus(URI, CacheItem.CacheState.QUEUED);
        map.setDownloaded(URI, true);
        assertEquals(2, changes.size());
        assertEquals(URI + "=QUEUED", changes.get(0));
        // Marking the entry downloaded is not enough for isCached; only once it has a path does
        // the test expect true.
        assertFalse(map.isCached(URI));
        map.setPath(URI, "/tmp/a.mp3");
        assertTrue(map.isCached(URI));
    }

    @Test
    public void mergedEntriesWinAndAnInterruptedDownloadIsQueuedAgain() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        map.setStatus(URI, CacheItem.CacheState.ERROR);
        other.setStatus(URI, CacheItem.CacheState.DOWNLOADING);
        // The merged-in entry (DOWNLOADING) is expected to replace this map's own (ERROR).
        map.merge(other);
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getStatus(URI));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_cache.dat");
        map.write(file);
        // The entry was DOWNLOADING when written and must read back as QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.read(file).getStatus(URI));
    }
}
