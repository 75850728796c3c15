/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a bound AudioCacheService tracks each item's download and play state. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by the
 * Radio100334_PlaylistManager service, which hands it back through a static holder and local
 * broadcasts caught by PlaylistManagerReceiver. onStart binds both services and registers three
 * local receivers, and onStop undoes all of it, so the service fields may be null at any time
 * between those calls. Most playback UI updates happen only while the service's playlist isSameAs
 * the activity's playlist, which onServiceConnected, syncServicePlaylist and playTrack keep
 * aligned. Context menu entries lead to a two-dialog track info flow, sharing, downloads, and
 * ringtone setting behind write-settings and storage permissions.
 */
package net.mivorio.dev260045.app472728;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as both item-click and context-menu
 * listener for the PlaylistAdapter, which is why refreshAdapter passes this activity three times
 * when it creates the adapter.
 */
public class Radio100334 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Protected so the inner CacheSyncTask can read it; it may be null before onCreate has found
     * the view, which the task checks before refreshing.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is saved under "listIndex" by savePlaybackState and scrolled
     * back to in refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's current playlist; it is replaced when the playlist manager broadcasts a
     * loaded or expanded list, and by the service's own instance when onServiceConnected finds the
     * two are the same playlist. It can stay null until a load finishes, so every user checks it.
     */
    private Playlist playlist;

    /**
     * Set only in onCreateOptionsMenu when refreshNeeded is true; while it is null,
     * updateRefreshItem records the request in progressPending instead of expanding it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * local receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The enclosing activity, captured at construction; doInBackground reads its playlist and
         * service fields from the worker thread, so it sees whatever values they hold while it
         * runs.
         */
        Radio100334 activity;

        CacheSyncTask() {
            activity = Radio100334.this;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so a task cancelled in
         * onStop never refreshes the list.
         */
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread with the Boolean returned by doInBackground, which is true only
         * when at least one cache entry was changed; then the whole adapter is redrawn once rather
         * than per item.
         */
        protected final void onPostExecute(Object obj) {
            Boolean flag = (Boolean) obj;
            // isCancelled is checked again because the task may have been cancelled after
            // doInBackground finished but before this callback ran.
            if (!isCancelled() && flag.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Walks every playlist item and reconciles its cache entry with the files on disk and,
         * when the audio service is bound, with what the service is playing. It needs both a
         * playlist and a cache service; without the cache service it returns false and changes
         * nothing. The returned Boolean tells onPostExecute whether any setDownloaded or setStatus
         * call was made.
         */
        protected final Object doInBackground(Object aobj[]) {
            boolean flag2 = false;
            Playlist playlist1 = activity.playlist;
            AudioService audioservice = activity.audioService;
            if (playlist1 != null && activity.cacheService != null) {
                // When caching is not allowed no file counts as present, so every entry marked
                // downloaded is reset to not downloaded on this pass.
                boolean flag = NetworkState.isCachingAllowed();
                // Gates only the start of queued downloads below; file reconciliation happens
                // whether or not downloads are allowed.
                boolean flag1 = NetworkState.isDownloadAllowed();
                if (audioservice != null) {
                    boolean flag3;
                    AudioItem audioitem;
                    int i;
                    boolean flag7;
                    // flag3 is true only when the service plays this same playlist; otherwise
                    // AudioItem.empty() is used as the current item so no row can match it.
                    if (playlist1.isSameAs(audioservice.getPlaylist()))
                        flag3 = true;
                    else
                        flag3 = false;
                    if (flag3)
                        audioitem = audioservice.getCurrentItem();
                    else
                        audioitem = AudioItem.empty();
                    // The loop checks isCancelled on each pass, so onStop can end a long walk
                    // early; changes already made stay in the cache service.
                    i = playlist1.size();
                    int j = 0;
                    flag7 = false;
                    while (j < i && !isCancelled()) {
                        AudioItem audioitem1 = playlist1.getItem(j);
                        if (audioitem1 != null) {
                            String s = audioitem1.uri;
                            boolean flag8;
                            // flag8 marks the one row that is the service's current item, used
                            // below to decide which row keeps a playing state.
                            if (audioitem1.isSameAs(audioitem))
                                flag8 = true;
                            else
                                flag8 = false;
                            AudioCacheService audiocacheservice;
                            CacheItem.CacheState cachestate;
                            // Only items the cache service already knows are reconciled here; the
                            // playback state block further down runs for the current item even
                            // when it has no cache entry.
                            if (activity.cacheService.containsItem(s)) {
                                CacheItem cacheitem = activity.cacheService.getItem(s);
                                // An entry flagged as downloaded whose file is missing, or whose
                                // path is empty, is reset so the row no longer shows it as cached.
                                if (cacheitem.downloaded) {
                                    boolean flag12 = false;
                                    // A file counts as present only when caching is allowed, the
                                    // stored path is non-empty and the path resolved by getPath
                                    // exists on disk.
                                    if (flag && activity.cacheService != null && cacheitem.path != null && cacheitem.path.length() > 0 && (new File(activity.cacheService.getPath(cacheitem.path))).exists())
                                        flag12 = true;
                                    if (!flag12) {
                                        activity.cacheService.setDownloaded(s, false);
                                        flag7 = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean flag11 = false;
                                    if (flag && activity.cacheService != null && cacheitem.path != null && cacheitem.path.length() > 0 && (new File(activity.cacheService.getPath(cacheitem.path))).exists())
                                        flag11 = true;
                                    if (flag11)
                                        activity.cacheService.setDownloaded(s, true);
                                    else
                                        activity.cacheService.setStatus(s, CacheItem.CacheState.NONE);
                                    flag7 = true;
                                }
                                CacheItem.CacheState cachestate1 = cacheitem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream;
                                // starting a download does not set flag7, so by itself it does not
                                // redraw the list.
                                if (flag1 && cachestate1 == CacheItem.CacheState.QUEUED) {
                                    if (audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                                        activity.cacheService.downloadFile(audioitem1.uri);
                                } else if ((cachestate1 == CacheItem.CacheState.PLAYING || cachestate1 == CacheItem.CacheState.STREAMING) && (!flag3 || !flag8)) {
                                    activity.cacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                                    flag7 = true;
                                }
                            }
                            // The service's current row takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state
                            // untouched.
                            if (flag3 && flag8) {
                                if (audioservice.isPlaying()) {
                                    if (audioservice.isStreaming()) {
                                        audiocacheservice = activity.cacheService;
                                        cachestate = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audiocacheservice = activity.cacheService;
                                        cachestate = CacheItem.CacheState.PLAYING;
                                    }
                                    audiocacheservice.setStatus(s, cachestate);
                                    flag7 = true;
                                } else if (audioservice.isPaused()) {
                                    audiocacheservice = activity.cacheService;
                                    cachestate = CacheItem.CacheState.PAUSED;
                                    audiocacheservice.setStatus(s, cachestate);
                                    flag7 = true;
                                }
                            }
                        }
                        j++;
                    }
                    // The result is whether this pass changed anything, so an unchanged cache
                    // causes no adapter refresh.
                    flag2 = flag7;
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left as they are until a later pass with the service.
                    int k = playlist1.size();
                    int l = 0;
                    flag2 = false;
                    while (l < k && !isCancelled()) {
                        AudioItem audioitem2 = playlist1.getItem(l);
                        if (audioitem2 != null) {
                            String s1 = audioitem2.uri;
                            if (activity.cacheService.containsItem(s1)) {
                                CacheItem cacheitem1 = activity.cacheService.getItem(s1);
                                if (cacheitem1.downloaded) {
                                    boolean flag5 = false;
                                    if (flag && activity.cacheService != null && cacheitem1.path != null && cacheitem1.path.length() > 0 && (new File(activity.cacheService.getPath(cacheitem1.path))).exists())
                                        flag5 = true;
                                    if (!flag5) {
                                        activity.cacheService.setDownloaded(s1, false);
                                        flag2 = true;
                                    }
                                } else if (cacheitem1.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean flag4 = false;
                                    if (flag && activity.cacheService != null && cacheitem1.path != null && cacheitem1.path.length() > 0 && (new File(activity.cacheService.getPath(cacheitem1.path))).exists())
                                        flag4 = true;
                                    if (flag4)
                                        activity.cacheService.setDownloaded(s1, true);
                                    else
                                        activity.cacheService.setStatus(s1, CacheItem.CacheState.NONE);
                                    flag2 = true;
                                }
                            }
                        }
                        l++;
                    }
                }
            } else if (playlist1 != null) {
                AudioCacheService audiocacheservice1 = activity.cacheService;
            }
            // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object,
            // where it is cast back to Boolean.
            return new Boolean(flag2);
        }

    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100334_activity_title);
    }

    
    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource; the shared parentChecker below
        // answers whether the parent screen can be reached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker shared by all instances, with "material" as the
        // key it checks.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so every instance of this activity shares one ParentChecker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean verbose = true;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; the share actions use it to
     * get the app name when there is no track text to share.
     */
    int stationId = -1;

    /**
     * The CacheSyncTask started each time the cache service connects; onStop cancels it and clears
     * this field.
     */
    private CacheSyncTask metadataTask;
    /**
     * True when refresh progress was requested before the refresh menu item existed; saved across
     * recreation and consumed in onCreateOptionsMenu.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist resources describe a list that must be expanded by the playlist
     * manager instead of being built directly; it decides the load path in onCreate and onRestart
     * and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 to be played once both playlist and service are ready;
     * retainingInstance is set when a non-configuration instance is retained and cleared in
     * onPause.
     */
    private boolean autoPlayPending, retainingInstance;

    /**
     * These views are looked up lazily; onStop clears titleView and seekBar so they are found
     * again in the next visible period.
     */
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * The last text passed to setTrackTitle, saved under "StatusText" so the title survives
     * recreation.
     */
    private String statusText;

    /**
     * Created on the main thread with the activity, so runnables posted from metadata callbacks
     * run on the UI thread and may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Reads the persisted REPEAT_MODE name and falls back to OFF when it is missing;
     * Playlist.RepeatMode.valueOf throws for a stored name that is not a current constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences sharedpreferences = getAudioPrefs();
        String s = sharedpreferences != null ? sharedpreferences.getString("REPEAT_MODE", null) : null;
        return s != null ? Playlist.RepeatMode.valueOf(s) : Playlist.RepeatMode.OFF;
    }
    /**
     * Takes the shuffle mode from the activity's playlist first, then from the service, and uses
     * SEQUENTIAL only when neither exists; a playlist whose shuffleMode is null returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistmode = null;
        if (playlistmode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistmode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistmode;
    }
    /**
     * Writes the mode to the activity's playlist and, separately, to the service's playlist,
     * because the two may be different objects; it then persists the mode and shows the optional
     * message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistmode, String s) {
        if (playlist != null)
            playlist.shuffleMode = playlistmode;
        Playlist playlist1 = null;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        if (playlist1 != null)
            playlist1.shuffleMode = playlistmode;
        SharedPreferences sharedpreferences = getAudioPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the toast appears.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }
    /**
     * A private preferences file used by the repeat and shuffle methods, distinct from the
     * activity's own getPreferences file used by savePlaybackState and refreshAdapter.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", 0);
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri gives false, so a live stream
     * without a uri goes straight to the empty stream info.
     */
    private boolean isUnseenHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound and its playlist isSameAs the activity's; receivers and
     * UI sync use it to ignore playback of some other playlist.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist playlist1 = audioService.getPlaylist();
            if (playlist.isSameAs(playlist1))
                return true;
        }
        return false;
    }
    /**
     * A BlinkTimer that repeatedly runs the runnable below; each tick flips the time view between
     * visible and invisible, which marks the paused state.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        private void doRun() {
            if (timeView != null) {
                int i;
                TextView textview;
                // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the text's space so
                // the controls do not shift while blinking.
                if (blinkOn)
                    i = 0;
                else
                    i = 4;
                textview = timeView;
                textview.setVisibility(i);
                blinkOn = !blinkOn;
            }
        }

        public final void run() {
            doRun();
        }
    });
    /**
     * The blink phase flipped on every tick; it is not reset when blinking stops, so the next
     * blink may start in either phase.
     */
    private boolean blinkOn;
    /**
     * Replaced in onStart with the value from PodcastPreferences; STREAM is only the value before
     * the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Does nothing until timeView has been looked up, so a paused state seen before any time text
     * was set does not blink.
     */
    private void startBlinking() {
        if (blinkController != null && timeView != null) {
            blinkController.start();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forces the time view visible after stopping, because the timer might have stopped during an
     * invisible phase.
     */
    private void stopBlinking() {
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder = null;
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 3: // '\003'
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears its state;
                // removeDialog(3) makes the next showDialog(3) build a fresh dialog, whose
                // preparation starts a new fetch.
                progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressdialog;
            case 2: // '\002'
                LayoutInflater layoutinflater = LayoutInflater.from(this);
                // Inflated anew each time dialog 2 is created; onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position, so both depend on this view being
                // kept here.
                trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialoginterface, int i) {
                                // Clearing the flag keeps the dialog from being re-filled and its
                                // state restored after recreation once the user dismissed it.
                                trackInfoShowing = false;
                            }

                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialoginterface) {
                                trackInfoShowing = false;
                            }

                        })
                        .create();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while trackInfoShowing is set, so a dialog shown with stale fields after
            // dismissal is left as is.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section toggles its heading, divider line and text together: shown when the
                // value is non-empty, GONE otherwise so no empty space remains.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description also restores the saved scroll position, since it is the section
                // most likely to need scrolling.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the text has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    // Posted so the scroll happens after the new text has been
                                    // laid out; scrolling earlier would be limited by the old
                                    // content height.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // pendingItem is set by onContextItemSelected or restored from the saved state; when
            // it is null no fetch can start and a failure toast is posted instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream info through StreamInfoTask2, except when the uri
                // equals lastBadHtml, where the dialog is shown at once with
                // ShoutcastInfo.empty().
                if (item.type.isLiveStream()) {
                    if (isUnseenHtml(item.uri)) {
                        pendingItem = item;
                        // The task is stored in pendingTask before execute so the progress
                        // dialog's cancel listener and onDestroy can cancel it.
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Radio100334$DialogResultListener(this, item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                // Used for non-stream items; it may be called off the UI thread, so it clears the
                // pending state directly and posts all dialog and field work to uiHandler.
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        uiHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                                // The tag title wins only when non-empty; artist, album and year
                                // come from the tag info or become empty strings when there is
                                // none, and the stream section is cleared.
                                trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackArtist = info != null ? info.artist : "";
                                trackAlbum = info != null ? info.album : "";
                                trackYear = info != null ? info.year : "";
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                // trackInfoShowing is set before showDialog(2) so the following
                                // onPrepareDialog call fills the view.
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset items are read from the app's assets; the path is the playlist folder
                // joined with the item uri, so folder "f" and uri "x.mp3" give "f/x.mp3", and an
                // empty folder leaves the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Radio100334$ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Remaining items are treated as remote and their tags read by StreamInfoTask from
                // the uri.
                StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Radio100334$ToastFailure(this));
            }
        }
    }

    /**
     * The metadata fetch currently running, or null; it is cancelled by the progress dialog's
     * cancel listener and in onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * Volatile because it can be read and written from more than one thread; it is saved under the
     * key "LastBad7Html", which onCreate must read with the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied when the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be shown and filled; saved as "ShowingTrackInfo".
     */
    boolean trackInfoShowing;
    /**
     * The track fields feed the sections of dialog 2 and are each saved in onSaveInstanceState, so
     * a recreated dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose metadata is being fetched; it is saved as a parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Completes a stream info fetch: it clears the pending state and posts to the UI thread, which
     * closes the progress dialog, builds the title and stream section from the info, and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem audioitem, final ShoutcastInfo shoutcastinfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // The stream section is built only for a non-null info that is not the very
                    // object returned by ShoutcastInfo.empty(); otherwise only the item title is
                    // shown.
                    if (shoutcastinfo != null && shoutcastinfo != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators. For example, "Title", blank line, "Song".
                        if (shoutcastinfo.getSongTitle().length() > 0)
                            trackTitle = audioitem.title + line + line + shoutcastinfo.getSongTitle();
                        else
                            trackTitle = audioitem.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online; the lines then give current and
                        // unique listeners, peak, maximum and bitrate, each joined by the line
                        // separator with none after the last.
                        shoutcastText = sb.append(getString(shoutcastinfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)).append(line)
                                .append(getString(R.string.metadata_current_listeners, new Object[] {
                                        Integer.valueOf(shoutcastinfo.currentListeners),
                                        Integer.valueOf(shoutcastinfo.uniqueListeners)
                                })).append(line)
                                .append(getString(R.string.metadata_peak_listeners, new Object[] {
                                        Integer.valueOf(shoutcastinfo.peakListeners)
                                })).append(line)
                                .append(getString(R.string.metadata_max_listeners, new Object[] {
                                        Integer.valueOf(shoutcastinfo.maxListeners)
                                })).append(line)
                                .append(getString(R.string.metadata_bitrate, new Object[] {
                                        Integer.valueOf(shoutcastinfo.bitrate)
                        })).toString();
                    } else {
                        trackTitle = audioitem.title;
                        shoutcastText = "";
                    }
                    trackShoutcast = shoutcastText;
                    // Stream items carry no tag fields, so artist, album and year are cleared to
                    // hide those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioitem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isUnseenHtml(audioitem.uri);
                }
            });
        }
    }

    /**
     * When true, onCreateOptionsMenu keeps the share item and forces it into the toolbar; when
     * false it removes it.
     */
    private boolean showShareAction = true;

    /**
     * One Toast is created lazily and reused, its text replaced on each call, so quick repeated
     * mode changes update one toast instead of stacking several.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private int swatchColor;
    /**
     * The colour last applied to the controls; applyToolbarColor keeps it when the theme offers no
     * text colour.
     */
    private int currentColor = 0xdfffffff;
    /**
     * A value of -1 asks for the toolbar theme's text colour; if the theme attribute is missing,
     * the previous currentColor is kept. The chosen colour tints the play, pause and stop icons
     * and colours the title and time texts.
     */
    private void applyToolbarColor(int i) {
        if (i == -1) {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
                currentColor = i;
            }
        } else {
            currentColor = i;
        }
        // This is the field, not the onToolbarSwatchReady parameter of the same name; it starts as
        // currentColor and is replaced by the theme's tint of it when the theme exists.
        toolbarColor = currentColor;
        int i1 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (i1 != 0) {
            toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, i1), currentColor);
        }
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(currentColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(currentColor);
        imageview = (ImageView) findViewById(R.id.stop);
        if (imageview != null)
            imageview.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * service after a disconnect; many methods check it for null before sending commands.
     */
    private AudioService audioService;
    /**
     * serviceBound means connected and bindRequested means bindService was called; onStop unbinds
     * when either is set, so a binding requested but not yet connected is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags decide which context menu entries are added and whether their selections are
     * handled; each is read in onCreateItemContextMenu and onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Records the ringtone request, then makes sure the storage permission is granted. Without it,
     * either a rationale dialog or a direct request is shown, using the type 1 to 3 as request
     * code so onRequestPermissionsResult can finish the job. With it, the type maps to the
     * setRingtone kind 1→1, 2→2, 3→4, and the pending fields are cleared.
     */
    private void ensureRingtonePermission(int i, int j) {
        pendingRingtoneType = i;
        pendingTrackIndex = j;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int l1) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; the
                        // same listener serves both buttons of showPermissionDialog.
                        switch (l1) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio100334.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRingtoneType);
                                return;
                            case -2:
                            default:
                                // A refusal clears the pending request so a later permission
                                // result cannot act on a stale track.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }

                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onclicklistener, new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
                return;
            }
        }
        switch (i) {
            case 1: // '\001'
                setRingtone(j, 1);
                break;
            case 2: // '\002'
                setRingtone(j, 2);
                break;
            case 3: // '\003'
                setRingtone(j, 4);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both stay -1 when no ringtone request is pending; onActivityResult resumes only when both
     * are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Shows a message with OK and Cancel wired to the same click listener, which tells them apart
     * by button id, and a separate listener for dismissal by back or outside touch.
     */
    private void showPermissionDialog(String s,
                                      android.content.DialogInterface.OnClickListener onclicklistener,
                                      android.content.DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener)
                .setOnCancelListener(oncancellistener)
                .create()
                .show();
    }

    /**
     * Asks the user to open the system screen that grants permission to modify settings; the
     * result comes back to onActivityResult with request code 50, where the storage permission
     * step follows.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        pendingRingtoneType = i;
        pendingTrackIndex = j;
        android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package data URI makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        startActivityForResult(intent, 50);
                        return;
                    case -2:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }

        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onclicklistener, new android.content.DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialoginterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // Request code 50 comes only from requestWriteSettingsPermission; if the user granted the
        // permission, the saved request continues to the storage permission step, otherwise it is
        // dropped.
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    ensureRingtonePermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(i, j, intent);
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so the permission is treated
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int i, String s[], int ai[]) {
        switch (i) {
            case 1:
                if (ai.length > 0 && ai[0] == 0)
                    setRingtone(pendingTrackIndex, 1);
                break;
            case 2:
                if (ai.length > 0 && ai[0] == 0)
                    setRingtone(pendingTrackIndex, 2);
                break;
            case 3:
                if (ai.length > 0 && ai[0] == 0)
                    setRingtone(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(i, s, ai);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone kind 1 only, that the device has
     * telephony; each failure shows a long toast. On success SetRingtoneService gets the item, the
     * playlist folder and the kind.
     */
    private void setRingtone(int i, int j) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                                getRingtoneTypeName(j)
                        }), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getRingtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps kind 1, 2 and 4 to the ringtone, notification and alarm names; any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getRingtoneTypeName(int i) {
        int resId;
        if (i != 4) {
            switch (i) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + i);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE, which
     * is 0, means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }
    /**
     * On connect it stores the service, syncs the controls, restarts the blink for a paused state
     * and then aligns the playlists: a non-empty service playlist that isSameAs the activity's
     * replaces the activity's instance so both share one object, while an empty or missing one
     * receives the activity's playlist. A pending auto-play runs last.
     */
    android.content.ServiceConnection playlistConnection = new android.content.ServiceConnection() {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The service comes from the binder's reference; the steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 != null && playlist1.size() != 0) {
                    if (playlist.isSameAs(playlist1)) {
                        playlist = playlist1;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the service's instance so the rows show the
                        // service's current index and states.
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(playlist1);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the AutoPlayTrack intent extra wins over autoPlayPending,
                // and both are cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy
        // nulls it.
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }

    };
    /**
     * Applies the mode to the service and the activity's playlist, persists it under REPEAT_MODE,
     * which getStoredRepeatMode reads when a playlist is loaded, and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getAudioPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and when a playlist
     * exists also its player state name and current index, into the activity's own preferences.
     * Nothing is saved before onCreate has created the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means no auto-play track; onCreate sets it from the launching intent only on a fresh
     * start.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect the cache service switches to the shared "audio_cache.dat" file, merges in this
     * activity's own cache file, and a new CacheSyncTask reconciles the playlist against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio100334_cache.dat");

            metadataTask = new CacheSyncTask();
            metadataTask.execute();
        }

        // Only the bound flag and loaderTask are cleared; cacheService keeps its reference, so
        // code that checks it for null may still call the old service.
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            loaderTask = null;
        }

    };
    private CacheSession loaderTask;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * The pause button shows only when flag is true and the service plays this activity's
     * playlist; in every other case the play button shows. For example, a service playing another
     * screen's playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean playingPlaylist = flag && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a receiver manager to allow us to register for local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100334_activity_title);

        // Set up the controls
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is switched to the radio controls layout; setInflatedId(View.NO_ID) leaves
            // the inflated root with the id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Only play, pause and stop get this activity as listener here.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get our recycler and associate a layout manager with it
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip full
        // relayouts when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set once; a value already present is kept.
        if (stationId == -1) stationId = AppInfo.getAppNameResId(this);

        boolean onscreen = false;
        // onscreen becomes true when the track info dialog was showing or a metadata fetch was in
        // progress, which decides the maximum playlist age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            onscreen = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = onscreen;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) onscreen = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is written back to the title view so it does not start blank after
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the incoming intent for requests
        Intent menuintent = getIntent();
        // The auto-play extra is read only on a fresh start; after recreation autoPlayTrack stays
        // -1, so rotating the screen does not restart a track.
        if (menuintent != null && savedInstanceState == null) {
            autoPlayTrack = menuintent.getIntExtra("AutoPlayTrack", -1);
            menuintent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives later through PlaylistManagerReceiver. On a fresh start the expandable and
        // refresh flags are computed here, after recreation they come from the saved state.
        if (Radio100334_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100334_track_types, R.array.Radio100334_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, or defers it until the menu
            // exists.
            if (Radio100334_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            // With the manager idle, an expandable playlist is requested from the saved file, and
            // a PLAYLIST_NOT_LOADED answer leads to expandPlaylist; a plain playlist is built at
            // once from the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100334_track_types, R.array.Radio100334_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Accept a saved playlist up to a day old, unless track info is being shown
                loadPlaylist(!trackInfoShowing && !onscreen ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio100334/radio_playlist_472728_260045_100334";
                Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Radio100334_track_files,
                        R.array.Radio100334_track_titles, R.array.Radio100334_track_descriptions,
                        R.array.Radio100334_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = getPlaylistMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                // The playlist id is the class name, the same id expandPlaylist gives its builder.
                builder2.id = getClass().getName();
                playlist = builder2.build();

                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor use the toolbar theme's text colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    private int displayRotation = -1;

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row. If both a playlist and the service exist, a pending auto-play runs only when the
     * service is stopped, or paused on a different playlist; the request is cleared either way.
     * For example, a service paused on this same playlist is not restarted.
     */
    private void refreshAdapter() {
        // We could get here anytime during the playlist load.
        // If the view isn't ready yet, return.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100334));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A null playlist or an unbound service returns before the auto-play block, so the request
        // stays pending for onServiceConnected.
        if (playlist == null) return;

        if (audioService == null)
            return;

        // And if there's something to auto play...
        if (autoPlayTrack >= 0) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart: the ad is refreshed and the manager's last
        // status decides whether to expand again or load the saved file; any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100334_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers both leaving the screen and recreation, since onPause runs in both
        // cases.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist, cancels the cache sync, releases both service bindings,
        // unregisters the three receivers and drops cached views, so the next onStart starts from
        // a clean state.
        super.onStop();

        // Skipped while the manager is saving or expanding, since an expansion is requested with
        // SAVE_AFTER_EXPANDING and saves its own result.
        if (playlistExpandable && !Radio100334_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding also when only a bind was requested releases a binding whose connection has
        // not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // timeView is kept, which lets stopBlinking below still reset its visibility.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();

        // Blinking starts again from the service connection when the service is still paused.
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch so its callback cannot post dialog work to a destroyed
        // activity, and drops the service reference before the superclass finishes.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a different playlist object that isSameAs the new one,
        // the service's current track is carried over: its current index is kept if it still
        // points at the service's current item, otherwise the item is looked up in the new list by
        // equality and then by uri. A service playlist that is not the same playlist makes the
        // method return without handing anything over. The service's player state is copied before
        // the new list is set.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                    if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from the service's current item,
                    // triggers the search; for example, a current uri at row 2 before and row 5 in
                    // the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // The current indexes don't match the track in the playlist
                        AudioItem match = audioService.getCurrentItem();
                        if (match != null) {
                            index = newPlaylist.indexOf(match);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(match.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Reacts to the playlist manager's broadcasts; PLAYLIST_SAVED is in the filter but has no
     * branch here, so a successful save changes nothing on screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the new list goes to the service only
                // if the service has no playlist or still holds the same playlist as the old one.
                boolean sync = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isInUse = false;
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        isInUse = true;
                    }
                    sync = isInUse;
                }

                // A loaded playlist always gets the stored repeat mode and the shuffle mode from
                // getPlaylistMode(); any modes saved with it are overwritten.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the loaded list over through its static holder; a null holder
                // leaves the current playlist and UI untouched.
                Playlist pl = Radio100334_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The list is saved again so the file keeps the modes just applied, and
                    // savePlaylist also puts it back in the static holder.
                    savePlaylist();
                    // This hand-over also runs when syncServicePlaylist set nothing, for example
                    // when the service had no playlist at all.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // The controls and the blink are refreshed because the service may have been
                    // playing this playlist before it was replaced.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is built by expansion instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the manager already saved the expanded list and
                // the controls are not resynced; the refresh progress is hidden even when no
                // playlist arrived.
                boolean sync = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isInUse = false;
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        isInUse = true;
                    }
                    sync = isInUse;
                }

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio100334_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws for any other text.
                // Only an expansion error hides the refresh progress; loading and saving errors
                // leave the screen as it is.
                String status = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager service to load the playlist file if it is no older than maxAge
     * milliseconds; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.action.LOAD",
                null, this, Radio100334_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100334_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.action.SAVE",
                null, this, Radio100334_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100334_playlist.json");
        // The intent carries no playlist, so the list is placed in the manager's static holder
        // before the service is started.
        Radio100334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's holder with an empty playlist that has the folder, modes and id, then
     * passes the four resource array ids for it to fill. The manager saves the result to the
     * playlist file and broadcasts PLAYLIST_EXPANDED; the application context keeps the request
     * independent of this activity's lifetime.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio100334_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100334/radio_playlist_472728_260045_100334";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio100334_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100334_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100334_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100334_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100334_track_types);

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100334_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress now, or marks it pending until the options menu exists.
        updateRefreshItem();

    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // This method is from PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // This method is from PlaylistAdapter.ContextMenuListener.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id of each entry names the action and the item id carries the row position,
        // which onContextItemSelected reads back. An invalid position adds nothing, and the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries added with item id -1 belong to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the row's item in pendingItem and shows dialog 3, whose preparation
        // starts the metadata fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need permission to modify settings, then the storage permission;
            // the type passed on stays 1 to 3 until ensureRingtonePermission maps it.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                // A disallowed entry breaks out of the switch and still reaches the final return
                // true, so it counts as handled.
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // formatNowPlaying already wraps its text in listening_to; an empty
                            // result falls back to listening_to with the app name.
                            String message = formatNowPlaying(audioItem);
                            String text = message.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, stationId))
                                    : message;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads a track and plays it when done. The play intent names the track
            // index, player type 3, playlist id, manager prefix and title, plus a PendingIntent
            // that reloads the playlist file; both PendingIntents take fresh request codes from
            // RequestCodes.next so they do not replace each other. The download goes through the
            // bound cache service or a DOWNLOAD intent carrying the same PendingIntent.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100334_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100334_PlaylistManager.createLoadIntent(this,
                                "Radio100334_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when no PendingIntent could be made; the entry still counts
                        // as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Group 12 only downloads; live streams and items that are not downloadable
                    // fall through to break.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service, since no intent path exists for it
                // here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop in groups 16 and 17 apply only when the row is the current track of
            // the playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Group 18 resets the row's saved progress to 0; if the row is the current track it
            // stops playback first. The list is redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Group 19 deletes through the bound cache service when present,
                            // otherwise through a DELETE intent to the same service.
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so a null mode is
            // treated as not sequential and switches to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent ai = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(ai);
                }
                handled = true;
                break;
            case R.id.share: {
                // With a current service track the text is listening_to with the now-playing text,
                // unless that text is the no_track text, followed by a space and the uri for
                // remote items. Without one, the playlist's current item is formatted instead;
                // empty text falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text = (text + " ");
                        }
                        text = (text + item2.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                String message = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, stationId))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll row is saved first so refreshAdapter can return to it after the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private int toolbarColor = 0xdfffffff;

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int toolbarColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private Runnable progressUpdater = new Runnable() {

        // Reschedules itself every second while the service plays and stops once it does not. With
        // a seek bar it moves the bar and the time text; without one only the text. A position of
        // -1 shows "0:00".
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar == null) {
                int i = audioService.getPosition();
                if (i != -1) {
                    setTimeText(TimeFormatter.format(i));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int k = audioService.getPosition();
                if (k != -1) {
                    seekBar.setProgress(k);
                    setTimeText(TimeFormatter.format(k));
                } else {
                    seekBar.setProgress(k);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the view up on first use so callers need not care whether it was found yet.
     */
    private void setTimeText(String s) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(s);
        }
    }
    private void setTrackTitle(String s) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void resetProgress() {
        // Clears both the seek bar and the time text, finding the seek bar first if needed.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's playlist.
         * TRACK_CHANGED is in the filter but has no branch, so it changes nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                // The state name must be a PlaybackState constant; each state sets the title,
                // buttons, blink and progress for that phase, and the list is redrawn afterwards
                // so row states follow.
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name. Only Paused starts the blinking
                // time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets progress to zero for the
                    // new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title after a stop unless it already shows the no_track text
                        // or was never set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi also restarts the one-second progress loop.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter radioadapter = recyclerView.getAdapter();
                if (radioadapter != null) {
                    radioadapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, which shows "0:00".
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a real text arriving after a stop
                // blanks the title when it showed something other than no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                // Error messages replace the track title until the next title change.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The flags stop a second bindService while a bind is pending or active; bindService
        // delivers this intent to onBind, not onStartCommand.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop nulls them after
        // unregistering, so each start registers them once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service has usually not connected yet, which makes this call do nothing;
        // onServiceConnected calls it again once it has.
        syncPlaybackUi();
    }

    // Shows the refresh progress, or remembers to once the menu item exists
    private void updateRefreshItem() {
        // Expanding the refresh item's action view shows the progress; with no item yet the
        // request is kept in progressPending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // progressPending is cleared even without a menu item, so a later menu creation does not
        // show stale progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void syncPlaybackUi() {
        // Updates only for this playlist. The title is rewritten only when titleView has not been
        // found yet, as after onStop or playTrack cleared it; a playing service also starts the
        // one-second progress loop.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String timeStr = "";
                if (pos != -1) {
                    timeStr = TimeFormatter.format(pos);
                } else {
                    timeStr = "0:00";
                }
                setTimeText(timeStr);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int index) {
        // The local index is set first, even when no command can be sent because the adapter has
        // no item or the service is not bound.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (adapter != null)
            audioitem = (AudioItem) adapter.getItem(index);
        if (audioitem != null && audioService != null) {
            // The activity's playlist is handed to the service before the play command so the
            // index refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the following syncPlaybackUi write the new track's title.
            titleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected then syncs the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; an album would sit
     * between them. hasSubtitle() appends a space and the URL. With no title only the URL is used.
     * An item with nothing to show gives an empty string, so callers fall back to the app name.
     */
    private String formatNowPlaying(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String s1 = audioitem.title;
            if (s1 == null || s1.length() <= 0) {
                String s2 = audioitem.uri;
                if (s2 != null && s2.length() > 0)
                    s = audioitem.uri;
            } else {
                String s3 = audioitem.artist;
                String s4 = audioitem.album;
                String s5 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if (s3 != null && s3.length() > 0)
                    flag = true;
                else
                    flag = false;
                if (s4 != null && s4.length() > 0)
                    flag1 = true;
                else
                    flag1 = false;
                if (s5 != null && s5.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                // Only the present parts are joined with ", " inside the parentheses, in the order
                // artist, album, year; a title with none of them stays bare.
                if (flag || flag1 || flag2) {
                    s1 = s1 + " (";
                    if (flag) {
                        s1 = s1 + s3;
                        if (flag1)
                            s1 = s1 + ", " + s4;
                        if (flag2)
                            s1 = s1 + ", " + s5;
                    } else if (flag1) {
                        s1 = s1 + s4;
                        if (flag2)
                            s1 = s1 + ", " + s5;
                    } else if (flag2)
                        s1 = s1 + s5;
                    s1 = s1 + ")";
                }
                // isRemote decides whether the uri follows after a space; a non-remote item shows
                // only the title part.
                if (audioitem.isRemote()) {
                    if (s1.length() > 0)
                        s1 = s1 + " ";
                    s = s1 + audioitem.uri;
                } else {
                    s = s1;
                }
            }
        }
        // The result is already wrapped in listening_to, so the share paths use it as the final
        // text and only add the app-name fallback for an empty string.
        return s.length() > 0 ? getString(R.string.listening_to, new Object[] {
                s
        }) : "";
    }

}
