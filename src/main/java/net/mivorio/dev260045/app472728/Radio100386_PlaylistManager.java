/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through PlaylistLoader and
 * may reject it as stale. An expand builds a fuller playlist over the current one from four
 * string-array resources. A save writes the current or just-expanded playlist to a file. The
 * current playlist lives in a static field, and every status change is mirrored into shared
 * preferences for the static readers. Cancellation arrives through onStartCommand, which sets
 * flags the worker checks between steps.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app472728.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app472728.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100386_PlaylistManager extends IntentService
{
    // Prefix of actions and broadcasts
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio100386.PlaylistManager.";
    // Prefix of intent extras
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.";

    /**
     * onHandleIntent compares the incoming action against these with equals, so a null or
     * unrecognised action does nothing; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcomes go only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * register in this process for the exact action. ERROR covers cancellations, a load with no
     * filename, and failed expands or saves; other failed loads use PLAYLIST_NOT_LOADED.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name(); the four RESID extras carry resource ids of
     * string arrays read during expansion.
     */
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RESID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preference file that mirrors status: ACTION_PREFIX with its trailing dot
     * dropped. setStatus and readStatus must both use it.
     */
    private static final String PLAYLIST_MANAGER_KEY =
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and every save, so onDestroy and a cancel act on whichever loader was
     * created last.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent on the main thread and never cleared in this instance, so every later
     * load or expand it handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared
     * through getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both work from it.
     */
    private static Playlist currentPlaylist;

    public Radio100386_PlaylistManager()
    {
        // The name labels the single worker thread on which IntentService runs onHandleIntent, one
        // queued intent at a time.
        super("Radio100386_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched here so it is ready before the first onHandleIntent call, which uses it for
        // every result.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is cancelled by setting its state directly. This is skipped
        // while status is SAVING, because savePlaylist puts its save loader in the same field.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning()))
            // A save in progress is not cancelled here.
            loader.state = PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded first, so readStatus and isLoading report it while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than 86400000 ms (24 hours) counts as stale;
                // createLoadIntent passes 0 instead, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through
                // BROADCAST_ERROR; an empty name is still attached as the filename extra, a null
                // one is not.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancelled loader makes loadPlaylist return null without setting an error
                    // status. This check must therefore come before the null test, or a cancel
                    // would be reported as PLAYLIST_NOT_LOADED.
                    boolean interrupted = cancelled ||
                                          (loader != null && loader.isCancelled()) ||
                                          (expander != null && expander.isCancelled());

                    if (!interrupted)
                    {
                        // Non-null only when loadPlaylist found the file fresh. Otherwise the else
                        // branch sends whatever status loadPlaylist last set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist != null)
                        {
                            // Notify recipient.
                            if (playlist != null)
                            {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before sending, so a receiver calling getCurrentPlaylist
                                // already sees the new playlist.
                                Radio100386_PlaylistManager.currentPlaylist =
                                    playlist;

                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID,
                                                playlist.id);

                                broadcastManager.sendBroadcast(result);
                            }
                        }
                        else
                        {
                            // Notify recipient the playlist wasn't loaded.
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // If it was null, load failed, not interrupted.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    else
                    {
                        // Notify recipient the loading was cancelled.

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancelled loads go out as BROADCAST_ERROR with CANCELLED_LOADING and the
                        // filename, not as PLAYLIST_NOT_LOADED.
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Filename is missing; report an error.

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Needs a playlist already placed in currentPlaylist by an earlier LOAD or
                // setCurrentPlaylist; without one it reports ERROR_EXPANDING with neither filename
                // nor id.
                Playlist basicPlaylist = getCurrentPlaylist();
                if (basicPlaylist != null)
                {
                    String playlistId = basicPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent. getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, so callers
                    // must send all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID,
                                                         0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACKTYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving follows only when the flag is true and the filename is not empty. A
                    // null filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                                   intent.getBooleanExtra(
                                       EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Sampled once before building; a CANCEL that lands during the build is
                    // detected instead through expander.isCancelled below.
                    boolean cancelledEarly = cancelled;
                    if (cancelledEarly)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basicPlaylist.id);
                    }
                    else if (basicPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks and build run.
                            expander = new PlaylistBuilder(basicPlaylist.id,
                                                           basicPlaylist.
                                                           title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                    res.
                                    getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    res.
                                    getStringArray(trackTypesResId);

                                // PlaylistBuilder takes only id and title, so the remaining
                                // metadata is copied across by hand.
                                expander.version = basicPlaylist.version;
                                expander.description = basicPlaylist.description;
                                expander.author = basicPlaylist.author;
                                expander.copyright = basicPlaylist.copyright;

                                expandedPlaylist =
                                    expander.addTracks(files, titles, descriptions,
                                                       trackTypes).build();
                            }
                        }
                    }

                    // The !cancelledEarly test stops a cancel that was already reported above from
                    // sending a second error when the field still holds a cancelled builder from a
                    // previous expand.
                    boolean cancel = !cancelledEarly && expander != null && expander.isCancelled();

                    if (cancel)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (!cancelledEarly)
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the basic playlist, before currentPlaylist is
                            // replaced and before the broadcast goes out.
                            AudioService.onPlaylistExpanded(basicPlaylist);

                            // Notify recipient.
                            if (expandedPlaylist != null)
                            {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the basic one in the shared
                                // field, so a later SAVE writes the expanded version.
                                Radio100386_PlaylistManager.currentPlaylist =
                                    expandedPlaylist;

                                result.putExtra(EXTRA_PLAYLIST_ID,
                                                expandedPlaylist.id);

                                broadcastManager.sendBroadcast(result);
                            }

                            // Runs after the EXPANDED broadcast and moves status on to SAVING,
                            // then SAVED or ERROR_SAVING, each with its own broadcast.
                            if (save)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else
                        {
                            // Reached when resources were unavailable or build returned null; the
                            // error carries the basic playlist id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist. With no current playlist or
                // filename, savePlaylist goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
     * takes effect while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag and both helpers are set together; the worker notices at its next
                // isCancelled or flag check.
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus errorStatus = null;
            try
            {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, a timestamp 25 hours before now gives 90000000 ms, above the
                    // default 86400000. The playlist is then STALE and null is returned.
                    long modAgeMillis = now - loader.timestamp;

                    // A maxAgeMillis of 0 or less disables the check. A negative age, meaning a
                    // timestamp after now, is also treated as stale.
                    if (maxAgeMillis > 0 &&
                        (modAgeMillis < 0 || modAgeMillis > maxAgeMillis))
                    {
                        // Playlist is too stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh playlist is converted, marked FRESH and handed to
                        // AudioService before being returned.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled())
                    errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND separately.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // One setStatus after the try covers both the failed-load and exception paths.
            if (errorStatus != null)
                setStatus(errorStatus);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty arguments skip the write and fall through to the ERROR_SAVING report at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a save loader; onDestroy leaves it running while status is
            // SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                // On success the method returns right after broadcasting, so only failures reach
                // the code below.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(result);

                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        // Reached for invalid arguments or an IOException while saving; both report ERROR_SAVING,
        // with the filename attached when non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Caller sets status prior to calling this method.

        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell cancellation from failure by this status name.
        error.putExtra(EXTRA_STATUS, status.name());

        // Filename and id extras are added only when non-null, so receivers must handle their
        // absence.
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(error);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Mode 0 is Context.MODE_PRIVATE; the file name must match readStatus so other components
        // see the same value.
        SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER_KEY, 0);
        if (p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on and readStatus elsewhere sees it.
                e.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // These checks read the stored value rather than the field, so they work from any
        // ContextWrapper without a service instance.
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio100386_PlaylistManager.currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(Radio100386_PlaylistManager.ACTION_LOAD,
                                   null, context,
                                   Radio100386_PlaylistManager.class);

        result.putExtra(Radio100386_PlaylistManager.EXTRA_FILENAME, filename);

        // A maximum age of 0 disables the staleness check in loadPlaylist, so a file loaded this
        // way is used however old it is.
        result.putExtra(Radio100386_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p =
            context.getSharedPreferences(PLAYLIST_MANAGER_KEY, 0);
        if (p != null && p.contains(STATUS_KEY))
        {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name; with no stored key the result stays UNKNOWN.
            String status = p.getString(STATUS_KEY, result.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
}
