package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import radioserver.RadioServer;

/** The jobs of the Radio223813 screen, reached from the start screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Radio223813Test {
    private static final String MORNING = "http://localhost:8765/files/223813-morning.mp3";

    private RadioServer server;
    private Host host;
    private ActivityController<Radio223813> screen;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start();
        host = new Host();
        ActivityController<Activity000> start = Robolectric.buildActivity(Activity000.class).setup();
        ListView list = start.get().getListView();
        int row = 0;
        while (!"Radio 223813".equals(list.getAdapter().getItem(row))) {
            ++row;
        }
        shadowOf(list).performItemClick(row);
        screen = Robolectric.buildActivity(Radio223813.class, shadowOf(start.get()).getNextStartedActivity()).setup();
        screens.add(start);
        screens.add(screen);
        host.await("the expanded list", () -> adapter() != null && adapter().getItemCount() == 4);
    }

    /** Screens left running would still take the broadcasts of the next test. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        System.clearProperty("radio.slowFiles");
        server.stop();
    }

    private RecyclerView.Adapter<?> adapter() {
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
    }

    /** The row view of a track, laid out as on a screen. */
    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context-menu entry of the group. */
    private boolean contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return screen.get().onContextItemSelected(item);
            }
        }
        return false;
    }

    private AudioService audio() {
        return host.service(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class.getName());
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void play(int position) {
        row(position).performClick();
        host.await("playing", () -> audio().isPlaying());
    }

    @Test
    public void listShowsTheStationsTracks() {
        String shown = Host.screenText(row(0).getRootView());
        for (String title : new String[] {"Radio 223813 live", "Morning show", "223813 show 1", "223813 show 2"}) {
            assertTrue(shown, shown.contains(title));
        }
        assertEquals("Radio 223813", screen.get().getTitle());
    }

    @Test
    public void tappingATrackPlaysIt() {
        play(1);
        assertEquals(MORNING, audio().getCurrentItem().uri);
        assertEquals("Morning show", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseAndStop() {
        play(1);
        screen.get().findViewById(R.id.pause).performClick();
        host.await("paused", () -> audio().isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());

        screen.get().findViewById(R.id.stop).performClick();
        host.await("stopped", () -> audio().isStopped());
        assertFalse(audio().hasCurrentTrack());
        assertEquals(screen.get().getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatMenuItems() {
        play(1);
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        android.content.SharedPreferences prefs = screen.get().getSharedPreferences(
            "net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshExpandsSavesAndReloadsTheList() throws Exception {
        File saved = screen.get().getFileStreamPath("Radio223813_playlist.json");
        host.await("the first save", () -> saved.exists());
        assertTrue(saved.delete());

        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        host.await("the saved list", () -> saved.exists()
                   && Radio223813_PlaylistManager.readStatus(screen.get()) == PlaylistStatus.SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(4, json.getJSONArray("items").length());

        // A new screen loads the saved list instead of expanding it again.
        ActivityController<Radio223813> again = Robolectric.buildActivity(Radio223813.class).setup();
        screens.add(again);
        host.await("the loaded list", () -> Radio223813_PlaylistManager.readStatus(again.get()) == PlaylistStatus.FRESH);
        host.await("its rows", () -> ((RecyclerView) again.get().findViewById(R.id.recycler)).getAdapter() != null);
        assertEquals(4, ((RecyclerView) again.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    private View trackInfo(int position) {
        assertTrue(contextMenu(position, 6));
        host.await("the track info", () -> ShadowDialog.getLatestDialog() != null
                   && ShadowDialog.getLatestDialog().isShowing()
                   && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfTheLiveStream() {
        View info = trackInfo(0);
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Radio 223813 live") && title.endsWith(server.songTitle()));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Server online") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        DataSource source = DataSource.toDataSource(MORNING, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        View info = trackInfo(1);
        assertEquals("The Hosts", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Mornings", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void missingStatusPageShowsTheTrackAlone() throws Exception {
        server.stop();
        View info = trackInfo(0);
        assertEquals("Radio 223813 live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("http://localhost:8765/live/223813", screen.get().lastBadHtml);
        server = RadioServer.start();
    }

    @Test
    public void shareTheTrackPlaying() {
        play(1);
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning show " + MORNING, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private CacheItem cached(String uri) {
        return cache().getItem(uri);
    }

    @Test
    public void downloadAndDeleteATrack() {
        assertTrue(contextMenu(1, 12));
        host.await("the download", () -> cached(MORNING).downloaded);
        File file = new File(cache().getPath(MORNING));
        assertEquals(RadioServer.FILE_SIZE, file.length());

        assertTrue(contextMenu(1, 19));
        host.await("the deletion", () -> !cached(MORNING).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void cancelADownload() {
        System.setProperty("radio.slowFiles", "true");
        assertTrue(contextMenu(1, 12));
        host.await("the download to start", () -> cached(MORNING).state == CacheItem.CacheState.DOWNLOADING);
        assertTrue(contextMenu(1, 13));
        host.await("the cancel", () -> cached(MORNING).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cached(MORNING).downloaded);
    }

    @Test
    public void upReturnsToTheStationList() {
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(),
                     shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void stateIsKeptAcrossRotation() {
        play(1);
        screen.recreate();
        host.await("the list again", () -> adapter() != null && adapter().getItemCount() == 4);
        assertEquals("Morning show", text(R.id.track_title));
        assertTrue(audio().isPlaying());
        host.await("the pause button", () -> screen.get().findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }
}
