/*
 * Loads, expands and saves a single playlist in the background in response to action intents, and
 * reports each outcome through local broadcasts. Every step writes a status name to
 * SharedPreferences, so the static helpers can report progress from any context without a service
 * instance. A load reads a file through PlaylistLoader and checks its age. The result goes into a
 * static field, which expand and save then read, so a load (or setLoadedPlaylist) must come first.
 * An expand builds a new playlist from that playlist's metadata plus four resource string arrays,
 * and can save it afterwards. A cancel arrives through onStartCommand and sets flags that the
 * worker thread checks between steps.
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

public class Radio100396_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "net.mivorio.dev260045.app472728";
    /**
     * Every action name starts with this prefix, and getActionPrefix hands it out. The extra names
     * use a different prefix without the Radio100396 segment, so the two must not be mixed up.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Radio100396.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The status lives in this preferences file rather than only in a field, so readStatus sees
     * the last value even after the service instance that wrote it has gone.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".Radio100396.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Receivers tell outcomes apart by these action names; the error and not-loaded broadcasts
     * also carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Radio100396.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its timestamp; an ACTION_LOAD
     * intent without this extra falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio100396_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing shown resets it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and the static accessors expose it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Replaced on every load and every save; onStartCommand and onDestroy use it to mark the
     * current file operation as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created anew for each expand so that a cancel can reach the build in progress.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio100396_PlaylistManager() {
        super("Radio100396_PlaylistManager");
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancel
     * leaves the status as the caller set it; a failure without a cancel sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled()
                    || playlistStore.hasFailed()
                        ) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // For example, a timestamp 1000 ms before currentTime with maxAge 86400000 gives
                // an age of 1000, so the playlist is FRESH. A timestamp in the future gives a
                // negative age and is STALE unless maxAge is 0 or negative, because any value at
                // or below 0 skips the age test.
                long ageMilliSecs = currentTime - playlistStore.timestamp;
                // A maxAge of 0 means load regardless of age.
                if (maxAgeMilliSecs <= 0
                    || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs
                        ) {
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent decides about
                    // cancellation and before the static field is set.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
     * Reads the persisted value, not the field, and gives UNKNOWN when the key is absent. valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            String strStatus = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    /**
     * The broadcast carries the current status name so receivers can tell the cause apart. A null
     * filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE works on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio100396_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; a null filename
     * is then left out of the error broadcast. SAVING is written before the write, so
     * isSavingOrExpanding is true meanwhile and onDestroy leaves the store running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a load, so a cancel during a save targets this
            // writer.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistStore != null) {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(intent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so once it returns a readStatus call on another thread sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return Radio100396_PlaylistManager.loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they keep reporting LOADING, SAVING or EXPANDING
     * for as long as that was the last value written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (
                readStatus(context) == PlaylistStatus.EXPANDING
            );
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.LOADING
             || status == PlaylistStatus.EXPANDING
            );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.SAVING
             || status == PlaylistStatus.EXPANDING
            );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast in onHandleIntent depends on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the store is not cancelled, so a write in progress is allowed to finish;
        // in any other status a pending or running store is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null
                &&  (playlistStore.isRunning()
                    || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                || playlistExpander.isRunning()
                ) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so a bad filename moves the status
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any one of the flag, a cancelled store or a cancelled expander left from an
                    // earlier expand gives CANCELLED_LOADING. That holds even when loadPlaylist
                    // already returned a playlist, set FRESH and told AudioService; in that case
                    // the static field is not updated.
                    if (cancelled
                            ||  (playlistStore != null
                                && playlistStore.isCancelled()
                                    )
                            ||  (playlistExpander != null
                                && playlistExpander.isCancelled()
                                    )
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast so that receivers
                            // calling getLoadedPlaylist get the new playlist.
                            Radio100396_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING, also when the
                        // loader failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the same playlist throughout even if setLoadedPlaylist
                // runs during the expand.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    final String loadedId = currentPlaylist.id;
                    // A missing resource id comes back as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that has already arrived ends the expand before anything is built;
                    // EXPANDED is never set.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes id and title from the current playlist;
                                // description, image, author and link are copied afterwards, and
                                // the tracks come from the four arrays.
                                playlistExpander =
                                        new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.link = currentPlaylist.link;
                                    playlist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel during the build wins over a built playlist, and the id captured
                    // before the build is reported.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, while the
                        // static field and the broadcast get the newly built one.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio100396_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save follows the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }
                } else {
                    // Without a loaded playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again or turns it into ERROR_SAVING. A null loaded
                // playlist counts as an error there.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
     * while the worker thread is busy. The cancel intent still goes to super and reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // The store's state is set directly; loadPlaylist sees it through isCancelled
                    // once load returns.
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Once the service stops, onDestroy runs the same cancellation checks on any
                // pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
