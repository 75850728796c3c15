/*
 * Lists every activity the app's package declares except this one, by its label, and starts the
 * activity a tapped row stands for. The class names and labels are collected in one pass, so a
 * row's position indexes both lists.
 */
package net.mivorio.dev260045.app472728;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start screen: the list of the station screens, by title; a tap opens one. */
public class Activity000 extends ListActivity {
    /**
     * Class names in the same order as the titles given to the adapter, so a list position selects
     * the matching activity.
     */
    private final List<String> screens = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            ActivityInfo[] activities = getPackageManager()
                .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Skips this screen so it never lists itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always there.
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // The position comes from the adapter built from titles, which lines up with screens
        // because both were filled together.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
