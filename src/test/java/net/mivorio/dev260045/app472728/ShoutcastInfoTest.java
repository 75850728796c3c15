/*
 * Checks that ShoutcastInfo.parse reads the comma-separated body of a status page into six numeric
 * fields and a song title, and returns null for a body it cannot read.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Reading the SHOUTcast v1 status page. */
public class ShoutcastInfoTest {
    @Test
    public void readsTheSevenFieldsWithCommasInTheSong() {
        // Only the first six commas split fields, so the song keeps its own comma: "Artist - Song,
        // part 2".
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,9,32,5,128,Artist - Song, part 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, part 2", info.getSongTitle());
    }

    @Test
    public void aPageInAnotherFormatIsNotRead() {
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        // A non-numeric third field, x, is enough to make the whole page unreadable.
        assertNull(ShoutcastInfo.parse("<html><body>1,2,x,4,5,6,Song</body></html>"));
    }
}
