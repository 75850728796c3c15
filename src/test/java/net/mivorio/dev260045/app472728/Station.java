/*
 * Opens a station's screen as a user would and hands tests its parts: the track list derived from
 * resource arrays, laid-out rows, context menus, the audio and cache services through Host, and
 * the track-info dialog. The constructor starts a RadioServer, clicks the station's row on the
 * start screen and waits until the adapter holds one row per uri; close() must run at the end to
 * tear down every screen opened here and stop the server.
 */
package net.mivorio.dev260045.app472728;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

/**
 * One station screen, opened from the start screen as a user would, with the services and the
 * stand-in radio server behind it. Its tracks are read from the station's own resources: a list
 * track stands for the two shows that the server's M3U list names.
 */
final class Station {
    final String name;
    RadioServer server;
    final Host host;
    final ActivityController<? extends Activity> screen;
    final String label;
    /**
     * uris, titles and types run in parallel with one entry per row the screen should show, so one
     * position indexes all three and the adapter.
     */
    final List<String> uris = new ArrayList<>();
    final List<String> titles = new ArrayList<>();
    final List<String> types = new ArrayList<>();
    final boolean expandable;
    /**
     * Every controller built here, start screen included, so close() can pause, stop and destroy
     * each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @SuppressWarnings("unchecked")
    Station(String name) throws Exception {
        this.name = name;
        server = RadioServer.start();
        host = new Host();
        ActivityController<Activity000> start = Robolectric.buildActivity(Activity000.class).setup();
        screens.add(start);
        Resources res = start.get().getResources();
        String pkg = start.get().getPackageName();
        label = start.get().getPackageManager()
            .getActivityInfo(new ComponentName(start.get(), pkg + "." + name), 0)
            .loadLabel(start.get().getPackageManager()).toString();
        String[] files = res.getStringArray(res.getIdentifier(name + "_track_files", "array", pkg));
        String[] names = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", pkg));
        String[] kinds = res.getStringArray(res.getIdentifier(name + "_track_types", "array", pkg));
        boolean lists = false;
        for (int i = 0; i < files.length; ++i) {
            if ("list".equals(kinds[i])) {
                lists = true;
                // A list track becomes two file rows: for .../lists/morning.m3u, show is morning
                // and folder is .../files/, giving .../files/morning-show1.mp3 titled "morning
                // show 1" and .../files/morning-show2.mp3 titled "morning show 2".
                String show = files[i].substring(files[i].lastIndexOf('/') + 1).replace(".m3u", "");
                String folder = files[i].substring(0, files[i].lastIndexOf("/lists/")) + "/files/";
                for (int n = 1; n <= 2; ++n) {
                    uris.add(folder + show + "-show" + n + ".mp3");
                    titles.add(show + " show " + n);
                    types.add("file");
                }
            } else {
                uris.add(files[i]);
                titles.add(names[i]);
                types.add(kinds[i]);
            }
        }
        expandable = lists;

        ListView list = start.get().getListView();
        int row = 0;
        while (!label.equals(list.getAdapter().getItem(row))) {
            ++row;
        }
        shadowOf(list).performItemClick(row);
        Intent open = shadowOf(start.get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(
            (Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open).setup();
        screens.add(screen);
        // An adapter count equal to uris.size() confirms the screen shows exactly the rows derived
        // above, list tracks expanded.
        host.await("the station's list", () -> adapter() != null && adapter().getItemCount() == uris.size());
    }

    /** Screens left running would still take the broadcasts of the next test. */
    void close() {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        // Clears radio.slowFiles so a value set during one test does not carry into the next.
        System.clearProperty("radio.slowFiles");
        server.stop();
    }

    /** Another screen of this station, as after the app is started again. */
    ActivityController<? extends Activity> openAgain() {
        // Builds the same activity class without the original intent and adds it to screens so
        // close() tears it down too.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(screen.get().getClass()).setup();
        screens.add(again);
        return again;
    }

    Activity get() {
        return screen.get();
    }

    /** The position of the first track of that kind (live, file, asset). */
    int first(String type) {
        // List.indexOf gives -1 when no track has that type, so callers need a station that has
        // one.
        return types.indexOf(type);
    }

    RecyclerView.Adapter<?> adapter() {
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
    }

    /** The row view of a track, laid out as on a screen. */
    View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so a
        // row beyond the 1920-pixel height fails here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context-menu entry of the group. */
    boolean contextMenu(int position, int group) {
        // The row fills a ContextMenuBuilder as a long-press would, and the first item of the
        // group goes to onContextItemSelected; with no such item the result is false.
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

    AudioService audio() {
        return host.service(AudioService.class.getName());
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class.getName());
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    void play(int position) {
        row(position).performClick();
        host.await("playing", () -> audio().isPlaying());
    }

    void click(int id) {
        screen.get().findViewById(id).performClick();
    }

    /** The track-info dialog of a row (context-menu group 6). */
    View trackInfo(int position) {
        // Fails if no group-6 item exists or the screen does not handle it, then waits for a
        // showing dialog with a title view and returns its scrollview so tests can read any field
        // with text(View, int).
        assertTrue(contextMenu(position, 6));
        host.await("the track info", () -> ShadowDialog.getLatestDialog() != null
                   && ShadowDialog.getLatestDialog().isShowing()
                   && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
