/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * sends each outcome as a local broadcast, and keeps the resulting playlist in a static field
 * shared with the rest of the app. Each request first records a PlaylistStatus through setStatus.
 * That call updates the volatile field that broadcastError reads and commits the status to private
 * shared preferences, so the static readStatus helpers can report progress from any context. A
 * CANCEL intent is handled on the main thread in onStartCommand, which flags the current loader or
 * builder so the worker reports a cancelled status.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Klasa bazowa <IntentService> dziedziczona z klasy <Service>
 */
public class Radio100392_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by callers through the static accessors; it is
     * replaced only after a load or expansion succeeds, so a failed request leaves the previous
     * playlist in place.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate; every result and error is sent through it, so the broadcasts stay inside
     * this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the worker created last, for either a load or a save; the main thread
     * marks it cancelled by writing its state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current expansion; onStartCommand and onDestroy call cancel on it from the
     * main thread while build may be running on the worker.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Radio100392_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio100392_PlaylistManager");
    }

    /**
     * All actions, broadcasts and the preferences file name are built from this prefix; its
     * trailing dot is cut off to form the preferences name.
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio100392_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the age check in handleActionLoad, so a file of any age is
        // accepted; without this extra the one-day default applies.
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist directly, with no broadcast and no status change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when the service is not running; a finished request leaves its last status, such as
     * EXPANDED, in place.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sprawdza czy aktualnie trwa ładowanie lub rozwijanie ścieżek listy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sprawdza czy aktualnie trwa zapis lub rozwijanie ścieżek listy.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a pending or running load is marked cancelled, so
        // destroying the service does not abort a write.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService}.
     * @see #stopSelf(int)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load reads the file and keeps it only if it is recent enough, then broadcasts
            // PLAYLIST_LOADED with the playlist id, PLAYLIST_NOT_LOADED with the status name, or
            // ERROR.
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
                // Falls back to one day (24 × 3600 × 1000 = 86400000 ms) when the extra is absent;
                // createLoadIntent always supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or missing name is rejected before any loader is created; a null name
                // means the error broadcast carries no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist newPlaylist = handleActionLoad(fileName, maxAgeMilliseconds);
                    // Checked after the load returns, so a cancel that arrives during loading wins
                    // over a playlist that was read anyway.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (newPlaylist != null) {
                        Intent bi = new Intent();
                        bi.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = newPlaylist;
                        bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(bi);
                    } else {
                        Intent bi = new Intent();
                        bi.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by handleActionLoad tells receivers the reason, for
                        // example STALE, NOT_FOUND or ERROR_LOADING.
                        bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", status.name());
                        bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(bi);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");

                    boolean savePlaylist = false;
                    // Only a non-empty name enables saving; a null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(fileName)) {
                        savePlaylist = intent.getBooleanExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist newPlaylist = null;
                    // A cancel received before this request started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the old playlist before the tracks are
                                // added, so the result keeps its description, author, artwork and
                                // extras.
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                expander.extras = oldPlaylist.extras;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while build runs takes precedence over any result it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notified with the playlist being replaced, before currentPlaylist is
                        // pointed at the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null) {
                            Intent bi = new Intent();
                            bi.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(bi);
                        }

                        // Saving happens after the EXPANDED broadcast, and savePlaylist moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error carries neither a file name
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is shared at this moment; a null playlist or an empty
                // name becomes ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist handleActionLoad(String fileName, long maxAgeMilliseconds) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age measures from the moment the
                // request began. Example: a limit of 86400000 and a timestamp three hours earlier
                // give an age of 10800000, within the limit, so FRESH; a timestamp in the future
                // gives a negative age and STALE.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A loader that was cancelled but did not fail leaves the status at LOADING and
                // returns null, and onHandleIntent then reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about playlists that passed the age check.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Used both by the SAVE action and after an expansion; on success it broadcasts PLAYLIST_SAVED
     * with the file name, otherwise ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Nie zapisuje, gdy brak listy lub nazwa pliku jest pusta lub równa null
        if (playlist == null || fileName == null || ("").equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a later CANCEL acts on this save loader, while
            // onDestroy skips it as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bi = new Intent();
                    bi.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(bi);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Jeżeli status będzie "cancelled", wtedy nie znaczy tyle, że zanulowałem ładowanie,
                // ale że wysłałem żądanie zanulowania, które może zostać obsłużone wcześniej lub później
                // lub może nie zostać w ogóle obsłużone.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is also handed to IntentService here; if it reaches onHandleIntent it
        // matches no action and is ignored.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Sends ERROR with the current status name, so callers set the status first to tell receivers
     * which step failed; the file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(getPrefix() + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            bi.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns; the file name is the prefix without its final dot.
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retVal;
    }
}
