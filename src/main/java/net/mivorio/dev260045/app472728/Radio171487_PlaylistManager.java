/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in a private SharedPreferences file, so static helpers such as getStatus
 * and isLoadingOrExpanding can read progress from any context without holding the service. A
 * loaded or expanded playlist is kept in a static field that later expand and save requests read,
 * so those requests depend on it having been set by a load here or through setLoadedPlaylist.
 * Cancel requests are handled in onStartCommand on the main thread, ahead of the queue, by setting
 * flags and loader or builder states that the worker checks after each step.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio171487_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file where setStatus stores the status under PREF_STATUS;
     * getStatus reads the same file, so other components can see the last recorded state.
     */
    private static final String PREFERENCE_FILE = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent; they and the broadcast names below all begin with the
     * string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on a CANCEL request; the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field, not a local, so onDestroy and onStartCommand can mark the running load as
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty; expand and save requests read it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set in onCreate, before any intent is handled; every broadcast helper relies on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio171487_PlaylistManager() {
        super("Radio171487_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context, Radio171487_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472728.Radio171487.PlaylistManager.";
    }

    /**
     * Sends the status as it stands at the call, so callers set the error status first; the
     * filename and playlist id extras are added only when non-null, so receivers must cope with
     * their absence.
     */
    private void broadcastError(String filename, String lastId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (lastId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, lastId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and, for maxAgeMillis
     * above 0, the stored timestamp is recent enough; otherwise returns null with status
     * ERROR_LOADING, STALE or NOT_FOUND, or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            boolean canceled = false;
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                canceled = playlistLoader.isCancelled() || playlistLoader.hasFailed();
                // A failed load also counts as canceled above, so neither branch below runs and
                // ERROR_LOADING stays.
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A negative age means the stored timestamp lies after now; the check below treats
                // that as stale too.
                long ageMillis = now - playlistLoader.timestamp;
                // Example: maxAgeMillis 86400000 (one day) and a timestamp 90000000 ms before now
                // give an age above the limit, so status becomes STALE and null is returned.
                if (!canceled && maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else if (!canceled) {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader and writes it to filename; success gives SAVED
     * plus BROADCAST_PLAYLIST_SAVED, while a null playlist, a null or empty filename or an I/O
     * failure gives ERROR_SAVING plus BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before playlistLoader is replaced, so onDestroy sees SAVING and leaves this
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Send broadcast that playlist is saved
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        // saved is true only after save returned, so every failure path above ends in the error
        // broadcast.
        if (!saved)
            broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so once this returns getStatus elsewhere
     * in the process reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; the stored string comes from name() in
     * setStatus, which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio171487_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, not the field, so they work without a service instance
     * and report the last state written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio171487_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio171487_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Radio171487_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a running load unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The SAVING check above leaves a save alone, because save and load share the
            // playlistLoader field.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // Runs on the worker thread, one intent at a time; an action matching none of the branches
        // is ignored.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !("".equals(filename))) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checks all three cancel sources after loading, so a cancel during a load that
                // still returned a playlist reports CANCELLED_LOADING instead of a load.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Send broadcasts
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist
                        // already find it.
                        setLoadedPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // Playlist was not loaded ...
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                // Reached for a missing or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Builds a new playlist from the loaded one's id, title, creator, info, annotation and
            // image, plus tracks from four string-array resources named in the intent.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getLoadedPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // An absent extra gives id 0, for which getStringArray throws
            // Resources.NotFoundException, so callers must pass all four ids.
            final int fileUrlsResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING and
            // an error broadcast.
            final boolean saveAfterExpanding =
                    !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // Checked before any resource is read, so a cancel that arrived earlier skips the
            // work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] fileUrls = resources.getStringArray(fileUrlsResId);
                        String[] trackTitles = resources.getStringArray(titlesResId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.info = playlist.info;
                        playlistExpander.annotation = playlist.annotation;
                        playlistExpander.image = playlist.image;
                        expandedPlaylist = playlistExpander.addTracks(fileUrls, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel from onStartCommand or onDestroy that arrived while the builder was
            // running.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Inform audio service that Playlist has been expanded
                AudioService.onPlaylistExpanded(playlist);
                // Send broadcast that playlist is expanded
                Intent intentLoaded = new Intent();
                intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intentLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers see the expanded playlist through
                // getLoadedPlaylist.
                setLoadedPlaylist(expandedPlaylist);
                intentLoaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(intentLoaded);
                // Runs in the same intent, so SAVED or ERROR_SAVING follows EXPANDED in the stored
                // status.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist the static field holds at this point, which may come from a
            // load, an expand or setLoadedPlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // nothing to do
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // this cancels loading
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            // this cancels expansion
            if (playlistExpander != null)
                playlistExpander.cancel();
            // The intent is still passed to super below, which queues it; onHandleIntent ignores
            // CANCEL.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
