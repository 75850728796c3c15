/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources, and
 * saving) one request at a time on the IntentService worker thread, and reports each outcome
 * through in-process local broadcasts. Each step writes a PlaylistStatus both to a volatile field
 * and to private SharedPreferences, so the static helpers can read the state from any Context
 * without the service instance. The loaded or expanded playlist is kept in a static field that the
 * rest of the process reads and writes through getCurrentPlaylist and setCurrentPlaylist. Cancel
 * requests are handled in onStartCommand on the main thread, setting flags that the worker checks
 * after loading or expanding.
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

public class Radio223811_PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.action.SAVE";

    private static final String BASE_NAME = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager";
    // Intent extras use a prefix without the "Radio223811" part
    private static final String EXTRA_BASE_NAME = "net.mivorio.dev260045.app472728.PlaylistManager";
    private static final String BRD_ERROR = BASE_NAME + ".broadcast.ERROR";
    private static final String BRD_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BRD_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BRD_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BRD_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Mirrors the status last written by setStatus; it is volatile because onDestroy on the main
     * thread reads it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; the load and expand branches check it to
     * report a cancelled result.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader used by the latest load or save, so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives a single service instance; it is replaced only on a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
     * check.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio223811_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException.
     * On cancel no new status is set, so the caller's LOADING stays in place. A failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader is made for every load, replacing any earlier one, so a cancel only reaches
        // the loader of the current request.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                long start = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // Don't return Playlist if not fully loaded
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Don't return Playlist if too stale
                long expiry = start - playlistStore.timestamp;
                // A max age of 0 or less turns the check off, so any loaded playlist counts as
                // FRESH.
                if ((maxAgeMillisecs > 0) && ((expiry < 0) || (expiry > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it as current and sends the LOADED broadcast.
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
     * Reads the status persisted by setStatus, returning UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(BASE_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    /**
     * The current status name goes with every error broadcast, so one action covers loading,
     * expanding and saving failures; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BRD_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Sent through LocalBroadcastManager, so only receivers in this process get it.
        broadcaster.sendBroadcast(i);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        IOException ioException = null;

        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING path below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(BRD_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                i.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(i);
                // Returning here keeps the successful save from reaching the failure handling
                // after the block.
                return;
            } catch (IOException e) {
                ioException = e;
            }
        }

        // If we've reached here, save failed.
        if (ioException != null) {
            ioException.printStackTrace();
        }
        // Reached either after an IOException or when the input check rejected the arguments.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field first, then persists the same value with commit(), which writes
     * synchronously, so a static status check made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(BASE_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    /**
     * IntentService uses the name passed here for its worker thread.
     */
    public Radio223811_PlaylistManager() {
        super("Radio223811_PlaylistManager");
    }

    /**
     * @return base name used for shared preferences, followed by a dot
     */
    public static String getKeyPrefix() {
        return BASE_NAME + ".";
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Gets the local broadcast manager instance
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Cancels loader and expander work still in progress
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save under way is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if ((playlistStore.isRunning()) || (playlistStore.isPending())) {
                    // Only a loader that is still pending or running is marked CANCELLED; one that
                    // has already finished keeps its final state.
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Handles cancel requests right away instead of queueing them for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a load
        // or expand already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super below and queued; onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so every LOAD request ends
                // in a new status, even when it is rejected at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the intent has no age extra, this default is used; createLoadIntent always
                // sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that loaded anyway
                    // is dropped and CANCELLED_LOADING is reported. The expander is checked too,
                    // so a cancelled expansion also marks a later load as cancelled.
                    if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled()))
                            || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BRD_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static current playlist is replaced only once loading has
                            // succeeded and was not cancelled.
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BRD_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must come first; with no current playlist the request ends in ERROR_EXPANDING
                // without a playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String newPlaylistId = oldPlaylist.id;
                    // Missing resource id extras default to 0 and are passed straight to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion, even when the save flag
                    // is set.
                    final boolean saveExpandedPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {

                            // The new playlist is built under the old id and title, so receivers
                            // still see the same playlist id after expansion.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

                            if (playlistExpander != null) {
                                // The four arrays are read from resources and handed to addTracks
                                // together, along with the old playlist's creator, info,
                                // annotation and image.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.creator = oldPlaylist.creator;
                                playlistExpander.info = oldPlaylist.info;
                                playlistExpander.annotation = oldPlaylist.annotation;
                                playlistExpander.image = oldPlaylist.image;

                                playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives while tracks are being added wins over a finished
                    // build, as it does for loading.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BRD_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes current before the optional save, and
                            // savePlaylist is given that same object.
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(i);
                        }
                        if (saveExpandedPlaylist) {
                            // A save runs on the worker thread after the EXPANDED broadcast has
                            // been sent, so SAVING and then SAVED or ERROR_SAVING replace EXPANDED
                            // in the status.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here before savePlaylist, which sets it again after checking its
                // input.
                setStatus(PlaylistStatus.SAVING);
                // The save uses whatever playlist is current when this request reaches the worker
                // thread, not the one current when the request was sent.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore. Cancelling is handled in onStartCommand().
            }
        }
    }
}
