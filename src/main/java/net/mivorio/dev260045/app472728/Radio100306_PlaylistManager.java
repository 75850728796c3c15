/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers as a local broadcast. Every step also records a
 * PlaylistStatus name in private shared preferences, and the static helpers read it back so
 * callers can poll progress without a reference to the service. Load and expand publish their
 * result in the static sharedPlaylist. Expand then builds on that playlist, and save writes it
 * out. A CANCEL request is handled on the main thread in onStartCommand, which cancels the loader
 * or builder the worker is using at that moment.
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

/**
 * IntentService delivers intents serially to a single worker thread, so loader and expander refer
 * to the operation in progress or the last one run by this instance.
 */
public class Radio100306_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ constant starts with this prefix, which callers get through getActionPrefix;
     * the EXTRA_ keys use a different prefix and do not match it.
     */
    private static final String PACKAGE_NAME_PREFIX =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.";

    /**
     * Preferences file holding the single "STATUS" key; setStatus writes it and getStatus reads
     * it, so the value outlives this service instance.
     */
    private static final String PREFS_NAME =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager";

    private static final String ACTION_LOAD =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_ERROR =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev260045.app472728.Radio100306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; ACTION_LOAD falls back to
     * 86400000 ms (one day) when this extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Created in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives the service instance; LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and setSharedPlaylist lets other code seed it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus, used for the STATUS extra in
     * broadcasts.
     */
    private volatile PlaylistStatus status;

    /**
     * Kept in a field so the main thread can cancel the running expansion from onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Used for both loading and saving, and is cancellable from the main thread just as expander
     * is.
     */
    private volatile Playlist.PlaylistLoader loader;


    public Radio100306_PlaylistManager() {
        super("Radio100306_PlaylistManager");

        // This sets only the in-memory value; the persisted status stays unchanged until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio100306_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns off the age check, whereas an intent without this extra would get the
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME_PREFIX;
    }

    /**
     * Returns null when the data is stale, loading fails or is cancelled, or an exception occurs,
     * with status set to match. A cancel without failure leaves status at LOADING here, and
     * onHandleIntent then reports it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try  {
            // The start time is taken before loading, so the age does not include how long the
            // load itself takes.
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, fileName);
            // This local variable shadows the cancelled field and only reflects this loader's own
            // state.
            boolean cancelled = loader.isCancelled() || loader.hasFailed();
            if (!cancelled) {
                long ageMillisecs = loadStartTime - loader.timestamp;
                // Example: maxAgeMilliSecs = 3600000 and a timestamp two hours before start give
                // an age of 7200000 > 3600000, so the result is STALE and null. A negative age,
                // meaning a timestamp later than the start, is also stale.
                if (maxAgeMilliSecs > 0 && (ageMillisecs < 0 ||
                        ageMillisecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string comes only from
     * setStatus via name(), so valueOf gets a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String strStatus = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which failure occurred from this status name, because every error uses
        // the same action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a loader to write it, then ends in SAVED with a SAVED broadcast, or in
     * ERROR_SAVING with an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the field while status is SAVING makes onDestroy leave it alone,
        // so destroying the service does not cancel a save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the value is persisted with commit(), which writes
     * synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they show the last value written rather than
     * whether a service is currently running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when it is pending or running and no save is in progress;
        // the expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null) {
            boolean canCancel = (loader.isPending() || loader.isRunning());
            if (canCancel) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            boolean canCancel = (expander.isPending() || expander.isRunning());
            if (canCancel) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so pollers see the attempt even
            // when it is rejected straight away.
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } else {
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // The expander check covers a builder cancelled during an earlier EXPAND, because
                // the field keeps its value across intents.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so a receiver
                        // calling getSharedPlaylist gets the new list.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = sharedPlaylist;
            String playlistID = playlist != null ? playlist.id : null;
            // A missing resource id defaults to 0 and is passed to getStringArray unchanged.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving, but a null one passes this check; savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The builder copies the id, title and metadata of the current playlist, then
                    // appends tracks from four parallel string arrays.
                    expander = new Playlist.PlaylistBuilder(playlist.id,
                            playlist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.imageName = playlist.imageName;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a cancel from onStartCommand that arrived while tracks were being added or
            // the playlist was being built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the EXPANDED broadcast, so receivers
                    // read the expanded list.
                    sharedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    // Saving runs on the same worker thread after the EXPANDED broadcast, so
                    // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again unless the playlist or filename is rejected, in which
            // case it sets ERROR_SAVING instead.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // No need to do anything, as setting cancelled flag to true in
            // onStartCommand will have a cascading effect as a result of
            // checks being done
        }
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent,
     *      int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, before the intent is queued, so a
        // cancel reaches the operation in progress instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels whatever loader or
                // expander is still pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService for queuing to
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
