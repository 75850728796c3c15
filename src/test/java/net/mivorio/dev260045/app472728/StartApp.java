/*
 * Builds the app's start screen under Robolectric with a RadioServer running and prints its text.
 * When the station system property is set, it clicks that station's row, builds the activity the
 * click asked for, waits for its tracks and prints that screen too.
 */
package net.mivorio.dev260045.app472728;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

/**
 * The README's start command: runs the app in its host, Robolectric, with the stand-in radio
 * server. It prints the start screen and, with -Dstation=RadioNNNNNN, opens that station from the
 * list and prints the station's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Host host = new Host();
            Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
            print("Start screen", start);
            String station = System.getProperty("station");
            // With no station property the run ends after the start screen; the finally block
            // still stops the server.
            if (station == null || station.isEmpty()) {
                return;
            }
            ListView list = start.getListView();
            int row = 0;
            // The list shows labels, so the row is found by the label the package manager gives
            // the component package plus station; the loop has no end check, so that label must be
            // in the list.
            String title = start.getPackageManager()
                .getActivityInfo(new ComponentName(start, start.getPackageName() + "." + station), 0)
                .loadLabel(start.getPackageManager()).toString();
            while (!title.equals(list.getAdapter().getItem(row))) {
                ++row;
            }
            shadowOf(list).performItemClick(row);
            // Robolectric records the started intent instead of running it, so the activity is
            // built here from the intent's component class name.
            Intent open = shadowOf(start).getNextStartedActivity();
            Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName(open.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screenClass, open).setup().get();
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            host.await("the station's tracks", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
            // A fixed 1080 by 1920 measure and layout makes the RecyclerView lay out its rows, so
            // the printed text includes them.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                             View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 1920);
            print(station, screen);
        } finally {
            server.stop();
        }
    }

    private static void print(String name, Activity activity) {
        System.out.println("=== " + name + ": " + activity.getTitle());
        System.out.print(Host.screenText(activity.getWindow().getDecorView()));
    }
}
