/*
 * Loads, expands and saves playlists on an IntentService worker thread, recording each step as a
 * status string in shared preferences and reporting results to the UI through local broadcasts. A
 * load reads a file with a PlaylistLoader, rejects it if it is too old, stores the result in the
 * static loadedPlaylist and notifies AudioService. An expand builds a new playlist from four
 * string-array resources, keeping the loaded playlist's metadata, and can then save it. Cancel
 * requests are handled in onStartCommand on the main thread, ahead of the queue, by setting
 * volatile flags and cancelling the current loader or expander. Other components read progress
 * through the static getStatus, which reads the same preference file that setStatus writes.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// An IntentService uses a worker thread. Jobs and data are sent to the
// worker through the Intent.
public class Radio100294_PlaylistManager extends IntentService {
    /**
     * Preference file holding the last status, so static callers can check progress without a
     * service instance.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app472728.Radio100294.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    // Extras use a prefix without the radio id
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.";

    // Actions
    public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    /**
     * Actions call getActionPrefix, a static method, so they do not depend on the order of field
     * initializers.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // To load or save a playlist, specify a filename
    public static final String EXTRA_FILENAME          = EXTRA_PREFIX + "extra.FILENAME";
    // If loading a playlist, only load it if it's not too stale
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // To expand a playlist, specify resource ids for Tracks
    public static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // After expanding a playlist, optionally save it to a file
    public static final  String               EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Status
    public static final  String               EXTRA_STATUS               = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Carries the playlist id in the loaded, expanded and error broadcasts.
     */
    public static final  String               EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // Local broadcasts (to the UI)
    private static final String                ERROR_BROADCAST            = getActionPrefix() + "broadcast.ERROR";
    /**
     * Each broadcast has category DEFAULT added when it is sent.
     */
    public static final  String                LOADED_BROADCAST           = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final  String                NOT_LOADED_BROADCAST       = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final  String                EXPANDED_BROADCAST         = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final  String                SAVED_BROADCAST            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Static, so the playlist survives after the IntentService stops itself between jobs; later
     * expand and save intents work from it.
     */
    private static Playlist loadedPlaylist;
    // Manager for broadcasting messages to the UI
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever the
     * worker last stored here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so any later load or expand in this service
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio100294_PlaylistManager() {
        super("Radio100294_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
     * this extra gets a one-day limit.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio100294_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Any age of playlist is acceptable
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472728.Radio100294.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
     * status; for example, with maxAge 86400000 and a file timestamp two days old, the age
     * 172800000 exceeds the limit and gives STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Time is taken before the load, so the time spent loading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing matches neither branch, so the
                // status stays LOADING and null is returned.
                if ((false == loader.isCancelled()) && (false == loader.hasFailed())) {
                    final long playlistAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is also treated as stale,
                    // but only when a limit is set.
                    if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
                        // Playlist is too stale.  Save a message for the UI
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.toPlaylist(this);
                        // Playlist is loaded.  Save a message for the UI
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Uses commit, not apply, so the status is on disk before the worker moves on and getStatus in
     * another component sees it at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        @SuppressWarnings("deprecation")
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != sharedPrefs) {
            final SharedPreferences.Editor edit = sharedPrefs.edit();
            if (null != edit) {
                edit.putString(PREFS_STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if ((null != p) && (null != filename) && (false == "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saving loader; onDestroy checks for the SAVING
            // status and leaves it running.
            loader = new Playlist.PlaylistLoader(p);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Tell the UI: I've saved a playlist for you
                    final Intent intent = new Intent();
                    intent.setAction(SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Read by other components without a service instance; it stays null until a load or expand
     * succeeds.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Returns UNKNOWN if no status was ever stored; valueOf expects the stored string to be an
     * exact PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        @SuppressWarnings("deprecation")
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((null != sharedPrefs) && (sharedPrefs.contains(PREFS_STATUS_KEY))) {
            String statusString = sharedPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * The status name lets receivers tell which phase failed; filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR_BROADCAST);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static void setLoadedPlaylist(final Playlist p) {
        loadedPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, because every result path broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If loading a playlist, cancel this operation.  If saving a playlist, don't cancel.
        if (status != PlaylistStatus.SAVING) {
            if ((null != loader) && ((loader.isPending()) || (loader.isRunning()))) {
                // The loader is cancelled by setting its state directly, just as onStartCommand
                // does.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((null != expander) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Called on the worker thread
    @Override
    protected void onHandleIntent(final Intent workIntent) {
        // Gets data from the incoming Intent
        if (null == workIntent) {
            return;
        }
        final String dataString = workIntent.getAction();

        if (ACTION_LOAD.equals(dataString)) {
            // LOADING is recorded before the filename is checked, so an empty filename moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            // Perform the work.  The worker should check frequently that it's not been cancelled.
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Don't load the playlist if it's older than a certain age (default: one day)
            final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((null != filename) && (false == "".equals(filename))) {
                final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                // The result is thrown away if the cancel flag is set, or if the loader or any
                // earlier expander reports cancelled; the status then becomes CANCELLED_LOADING.
                if ((false == cancelled)
                        && (((null == loader) || (false == loader.isCancelled())))
                        && (((null == expander) || (false == expander.isCancelled())))) {
                    // Tell the UI about it
                    if (null != result) {
                        if (null != result) {
                            final Intent intent = new Intent();
                            intent.setAction(LOADED_BROADCAST);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one.
                            loadedPlaylist = result;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        // Couldn't get playlist.  Save a message for the UI
                        final Intent intent = new Intent();
                        intent.setAction(NOT_LOADED_BROADCAST);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the UI the reason: STALE, NOT_FOUND or ERROR_LOADING,
                        // or LOADING if the loader cancelled itself.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // Save a message for the UI
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // Save a message for the UI
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(dataString)) {
            // EXPANDING is recorded first, so isExpanding and the related checks return true for
            // the whole build.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist result = null;
            // Perform the work for the Intent (only if there's something to do)
            Playlist loaded = loadedPlaylist;
            if (null != loaded) {
                final String playlistId = loaded.id;
                final int filesResId        = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId       = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId   = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ((false == "".equals(filename)) && (workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                // An earlier cancel in this instance aborts the expand before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    return;
                } else {
                    if (null != loaded) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field before building, so a cancel arriving during
                            // addTracks can reach it.
                            expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
                            if (null != expander) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                // Only the tracks come from resources; title, author, description
                                // and image URL are copied from the loaded playlist.
                                builder.title = loaded.title;
                                builder.author = loaded.author;
                                builder.description = loaded.description;
                                builder.imageUrl = loaded.imageUrl;
                                result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked after build, so a cancelled build's result is discarded
                // even if it is not null.
                if ((null != expander) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (null != result) {
                        // The expanded playlist is ready
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // loadedPlaylist is replaced with the result only afterwards.
                        AudioService.onPlaylistExpanded(loaded);

                        // Tell the UI about it
                        if (null != result) {
                            final Intent intent = new Intent();
                            intent.setAction(EXPANDED_BROADCAST);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // If asked, save the playlist to file
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast; it changes the status to SAVING, then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // With no loaded playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        }
            else if (ACTION_SAVE.equals(dataString)) {
                // Saves whatever playlist is currently shared; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(dataString)) {
                // Cancelling is handled in onStartCommand
            }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier jobs are still running.
        if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then also cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
