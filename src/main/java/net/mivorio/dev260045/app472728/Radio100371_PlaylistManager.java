/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the loaded playlist with tracks from resource string arrays, and saving it. Each step
 * records its status in the volatile field and in private SharedPreferences, so static helpers in
 * other components can check progress without binding. Results go out as in-process local
 * broadcasts. A static playlist reference links the jobs: load and expand replace it, and expand
 * and save read it. A cancel request is handled on the main thread in onStartCommand by setting
 * flags that the worker checks after each job step.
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

public class Radio100371_PlaylistManager extends IntentService {
    /**
     * The status last passed to setStatus; broadcasts report it, and onDestroy reads it on the
     * main thread while the worker writes it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives each service instance; a later expand or save, or a caller of
     * getLoadedPlaylist, sees whatever the last successful load or expand stored.
     */
    private static Playlist loadedPlaylist = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * The preferences file holds a single "STATUS" key, always an enum name written by setStatus.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app472728.Radio100371.PlaylistManager";

    public Radio100371_PlaylistManager() {
        super("Radio100371_PlaylistManager");
    }

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it; the action must match
        // ACTION_LOAD for onHandleIntent to take the load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100371_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist (it only applies when
        // maxAgeMillis > 0), so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getPrefix() {
        return "net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader is cancelled or
     * failed. Every outcome except cancel records its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // loader cancelled from the main thread while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null)
        {
            try
            {
                // Taken before load, so time spent reading the file does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    // Example: now = 100,000, timestamp = 40,000, so age = 60,000; with
                    // maxAgeMillis = 50,000 this is STALE. A negative age (timestamp in the
                    // future) is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only for a fresh playlist; a stale or failed load never notifies
                        // AudioService.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so every caller sets the specific error status before
        // calling here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or null name or a missing playlist fails before any loader is created, and the
        // old loader field is left as it was.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later cancel or onDestroy acts on this save loader;
        // onDestroy skips it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves on and before getStatus callers can see an older value.
                editor.commit();
            }
        }
    }

    /*package*/ static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    private static final String ACTION_BASE = "action.";

    /**
     * Example result: "net.mivorio.dev260045.app472728.Radio100371.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = getPrefix() + ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = getPrefix() + ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = getPrefix() + ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = getPrefix() + ACTION_BASE + "CANCEL";

    /**
     * Extra keys use their own base, for example
     * "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA_BASE = "net.mivorio.dev260045.app472728.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = "broadcast.";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process
     * receive these.
     */
    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getPrefix() + BROADCAST_BASE + "ERROR";

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, not the field, so it works from any component without an
        // instance of this service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading, and isSaving counts it too, because an expand job may end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running loader is only stopped when not saving; a running builder is always stopped
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The in-progress status is recorded before any validation, so a bad request briefly
            // shows LOADING, EXPANDING or SAVING before its error status replaces it.
            if (ACTION_LOAD.equals(action))
                setStatus(PlaylistStatus.LOADING);
            else if (ACTION_EXPAND.equals(action))
                setStatus(PlaylistStatus.EXPANDING);
            else if (ACTION_SAVE.equals(action))
                setStatus(PlaylistStatus.SAVING);

            if (ACTION_LOAD.equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent always supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // loadPlaylist records no status when cancelled, so this branch sets
                // CANCELLED_LOADING; the cancelled flag stays true for the rest of this instance,
                // so later jobs in the same instance also end as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null)
                {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as recorded inside loadPlaylist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null)
                {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so a receiver calling getLoadedPlaylist
                    // already sees the new playlist.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                final Playlist oldPlaylist = loadedPlaylist;
                String oldPlaylistId = null;

                Playlist newPlaylist = null;

                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (oldPlaylist != null)
                {
                    oldPlaylistId = oldPlaylist.id;
                }

                // Resource array IDs default to 0 when absent; the four arrays are passed together
                // to addTracks, so they presumably line up by index.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = false;
                // When the filename is empty, saveAfter stays false. When it is null, the extra is
                // still read, and savePlaylist then records ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

                // Give up now if we've been cancelled
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    newPlaylist = null;
                    return;
                }
                else if (oldPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The builder keeps the old playlist's id and title and, below, copies its
                        // description, author, genre and artwork, so only the track list differs.
                        builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (builder != null)
                        {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);
                            builder.description = oldPlaylist.description;
                            builder.author = oldPlaylist.author;
                            builder.genre = oldPlaylist.genre;
                            builder.artwork = oldPlaylist.artwork;
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The build itself can be cancelled from onStartCommand while addTracks runs;
                // checking here stops a cancelled result from being published or saved.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (newPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Called with the old playlist while loadedPlaylist still refers to it; the
                    // static field switches to the new one just below.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null)
                    {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                    // Runs after the expanded broadcast, so receivers hear EXPANDED first, then
                    // SAVED or an error from savePlaylist.
                    if (saveAfter)
                        savePlaylist(newPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier job in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, reaching the empty CANCEL branch of onHandleIntent if
        // the service is still running.
        return super.onStartCommand(intent, flags, startId);
    }
}
