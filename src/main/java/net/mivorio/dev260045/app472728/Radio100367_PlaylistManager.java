/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes its status to both a field
 * and shared preferences, so the static is/getStatus helpers can read progress from any context. A
 * static current playlist links the steps: a load sets it, an expand reads and replaces it, and a
 * save writes it out. Cancel requests are handled in onStartCommand on the main thread. They reach
 * the running loader or builder through volatile fields while onHandleIntent is still busy.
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

public class Radio100367_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all share this prefix, so a receiver can match every result
     * broadcast by it.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BRCST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BRCST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BRCST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BRCST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BRCST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Intent extras
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.extra.";
    /**
     * Extras use a prefix of their own that differs from ACTION_PREFIX; receivers must read
     * results with these exact keys.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MSEC = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The status is persisted under PREF_STATUS in this private preferences file, so it outlives
     * the service instance.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app472728.Radio100367.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The status is also stored in the shared preferences, where getStatus() reads it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel the work in progress from another
     * thread; savePlaylist reuses the loader field for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the loaded or expanded playlist outlives each service instance, which
     * IntentService destroys once its queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Returns an Intent to load a playlist regardless of its age
     *
     * @param context   The context
     * @param filename  The filename of the playlist
     * @return An intent that can be passed as a parameter to the
     *         {@link android.content.Context#startService(android.content.Intent)} method.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which is why this intent
        // loads a playlist of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
        return intent;
    }

    /**
     * Get the action string prefix
     * @return Action string prefix
     */
    public static String getActionPrefix() {
        // Callers can use the prefix to build or match the action and broadcast names above.
        return ACTION_PREFIX;
    }

    public Radio100367_PlaylistManager() {
        // The name is passed to IntentService as the name of its worker thread.
        super("Radio100367_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio100367_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as saving because an expand request can end with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so a caller waiting for a loaded playlist keeps waiting
     * through expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value; blocking is acceptable because this runs on the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // Put the status in the shared preferences too
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(PREF_STATUS, newStatus.name());
                prefEdit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, before any onHandleIntent call, because every outcome
        // path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The SAVING check matters because savePlaylist stores its save-mode loader in the same field;
     * cancelling it here would cut a save short.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader unless the playlist is being saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // Cancel expanding the playlist (if in progress)
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status changes to LOADING before validation, so even a rejected request
                // leaves a definite final status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 1 day (86400000 msec)
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, 86400000L);

                // A null or empty filename ends the request as ERROR_LOADING; a null filename also
                // leaves the filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING as it goes, and
                // returns non-null only for a fresh playlist.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancel things if requested
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                   ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BRCST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // A successful load replaces the shared playlist before the broadcast goes
                        // out, so receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BRCST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. A loader
                    // that failed without throwing leaves LOADING, which is reported as ERROR_LOADING.
                    if (status == PlaylistStatus.LOADING)
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // Receivers of the not-loaded broadcast tell stale, missing and failed
                    // playlists apart by this status name.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist loaded earlier; without one it ends as
                // ERROR_EXPANDING and broadcasts an error with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Resource ids of the string arrays that describe the tracks
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename passes this test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancel things if requested
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create playlist builder
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);

                                // Copy member variables from the current playlist
                                expander.description = currentPlaylist.description;
                                expander.website = currentPlaylist.website;
                                expander.genre = currentPlaylist.genre;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                // Add the tracks and build the expanded playlist
                                playlist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancel things if requested
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            // Send a broadcast that the expanded playlist is available
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BRCST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The qualified name is needed because the local currentPlaylist
                            // shadows the static field of the same name.
                            Radio100367_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save uses the expanded playlist and reports separately: SAVING, then
                        // SAVED with its own broadcast, or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy. The cancel intent itself is still queued by super and does
     * nothing when it reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel command sets the cancel flag and cancels any running
        // loader or builder before stopping the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new loader is stored in the field for every call so that a cancel can reach it. When the
     * load is cancelled or has failed without throwing, status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the load's own duration does not add to the
                // playlist's age.
                final long curTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp two days old, age is
                    // 172800000, which exceeds maxAge, so the status is STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    final long playlistAge = curTime - loader.timestamp;
                    // A playlist older than maxAge is stale; maxAge <= 0 disables
                    // the age check.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Build the playlist from the loaded data
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists; stale ones are never
                        // converted.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Rejects a missing playlist or a null or empty filename with ERROR_SAVING before any loader
     * is created.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is built around the playlist and stored in the shared field, so a cancel can
        // mark it CANCELLED while onDestroy leaves it running as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send a broadcast that the playlist was saved successfully
                Intent intent = new Intent();
                intent.setAction(BRCST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(intent);
            } catch (IOException e1) {
                e1.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which step failed; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Send a broadcast that an operation failed
        Intent intent = new Intent();
        intent.setAction(BRCST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }
}
