package net.mivorio.dev260045.app472728;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen: it sets the screen's content and toolbar, offers Up to a
 * parent screen when one is reachable, and loads the ad a moment after the screen starts.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MS = 1000;

    /** Decides whether a parent screen can be reached from this one. */
    public static class ParentChecker {
        /** True when one of the screen's parent classes is a screen of this app. */
        public boolean isReachable(Context context, String flavour) {
            return parentClassName(context) != null;
        }

        static String parentClassName(Context context) {
            for (String name : ((MivorioActivity) context).getParentClassNamesArray()) {
                try {
                    context.getPackageManager().getActivityInfo(new ComponentName(context, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next one.
                }
            }
            return null;
        }
    }

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A colour of -1 means none is known. */
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from artwork, so no swatch colour is known.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The subclass has inflated its menu already. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, ParentChecker.parentClassName(this));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
