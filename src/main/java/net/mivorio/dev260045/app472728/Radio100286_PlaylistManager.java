/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can read it through the static getStatus helpers. A load reads a file
 * through the loader and checks its timestamp against a maximum age; on success it becomes the
 * static current playlist and is broadcast. An expand builds a new playlist from the current one
 * plus tracks named by string-array resources, and may save it afterwards; a save writes the
 * current playlist. Cancel requests arrive in onStartCommand on the main thread, which sets a flag
 * and cancels the active loader or expander, so both threads share those volatile fields; results
 * go out through LocalBroadcastManager.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio100286_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.action.LOAD";
    /**
     * Each action is matched in onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.action.CANCEL";

    // Parameters
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
    /**
     * These four hold string-array resource ids read by the expand action; a missing extra reads
     * as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; an absent extra falls back to DEFAULT_MAX_AGE_MILLISECS, while zero or a
     * negative value turns off the age check in load.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast messages
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent by broadcastError for every failure or cancellation, with optional filename and
	 * playlist id extras.
	 */
	public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.broadcast.ERROR";

	private static final String PREFIX = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager.";

	/**
	 * Also the SharedPreferences file name; the status is kept inside it under the key STATUS.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app472728.Radio100286.PlaylistManager";

    /**
     * One day: 24*60*60*1000 = 86,400,000, small enough that the int multiplication does not
     * overflow before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;


    /**
     * Use this factory method to generate an intent to start an Intent service to handle actions
     * in a background thread.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes load accept the file whatever its timestamp, so intents from this
        // factory never end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Shared between the worker thread and onStartCommand/onDestroy on the main thread, hence
     * volatile; replaced on every load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request and never cleared, so any later load or expand handled by this
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; the static helpers read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio100286_PlaylistManager() {
        super("Radio100286_PlaylistManager");
    }

    public static String getPrefix() {
    	return PREFIX;
    }
    
    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and the
     * file is young enough; otherwise it returns null after setting STALE, ERROR_LOADING or
     * NOT_FOUND. Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
     * now, age exceeds the limit, so the result is STALE and null.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        	try {
        		// Taken before loading, so age is measured from when the request began.
        		long now = System.currentTimeMillis();

        		loader.load(this, filename);

        		// A cancelled loader leaves the status alone; onHandleIntent then reports
        		// CANCELLED_LOADING.
        		if (!loader.isCancelled()) {
	        		if (!loader.hasFailed()) {
	        			long age = now - loader.timestamp;

						// A negative age, meaning a timestamp in the future, is rejected as stale
						// unless the age check is off.
						if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		        			playlist = loader.toPlaylist(this);
		        			setStatus(PlaylistStatus.FRESH);
		        			// Hand the freshly loaded playlist to the AudioService
		        			AudioService.onPlaylistLoaded(playlist);
		        		} else {
		        			setStatus(PlaylistStatus.STALE);
		        		}
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
        		}

        	} catch (FileNotFoundException e) {
        		// This catch must stay ahead of IOException, its superclass. If the loader is
        		// cancelled without throwing, no status is set here and the caller's LOADING
        		// remains.
        		errorStatus = PlaylistStatus.NOT_FOUND;
        	} catch (IOException e) {
        		e.printStackTrace();
        		errorStatus = PlaylistStatus.ERROR_LOADING;
        	}
        	
        	// UNKNOWN here means no exception was caught, so a status already set in the try block
        	// is kept.
        	if (errorStatus != PlaylistStatus.UNKNOWN) {
        		setStatus(errorStatus);
        	}
        }
        
        return playlist;
    }

    /**
     * Reads the persisted status, which reflects the last setStatus call from any instance of this
     * service; returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return savedStatus;
    }

    /**
     * A null filename or playlist id is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This gives the receiver the current status
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; load and expand set it, expand and save read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the loader
     * throws IOException, control falls through to ERROR_SAVING plus an error broadcast with the
     * filename; on success it returns early after broadcasting SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader, so a cancel arriving now targets the save; onDestroy,
            // however, skips cancelling the loader while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The playlist has been saved, so announce it
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This gives the receiver the filename used to save the playlist
                    broadCastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadCastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists with commit, which blocks until written, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("STATUS", status.name());
    			prefsEditor.commit();
    		}
    	}
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // cancelled directly through its state field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so the branches below never
        // overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the specified playlist from local storage
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist;
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = load(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after load returns: the cancelled flag, the loader, or an expander left
                // over from an earlier expand can each turn this into CANCELLED_LOADING, even when
                // a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // If we cancelled then announce that and return
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (null != playlist) {
                        // At this point we have a new version of our playlist, so announce it
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published as the current playlist before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        // This gives the receiver the filename that was loaded and the ID of the new playlist
                        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadCastIntent);
                    }
                } else {
                    // At this point we did not load a playlist, so announce that
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This gives the receiver the failure status
                    broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                    // This gives the receiver the filename used for the load
                    broadCastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadCastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local, so every later step of this expand uses the same source
                // playlist.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                String sourcePlaylistId = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to the empty string, so saving can still be
                    // requested without a filename; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Create a new playlist with the entries from the specified files added to this one

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Starts from the source id and title and copies its icon, default
                            // loop, logo and background before the four resource arrays are passed
                            // to addTracks.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] newFiles = resources.getStringArray(filesResId),
                                        newTitles = resources.getStringArray(titlesResId),
                                        newDescriptions = resources.getStringArray(descriptionsResId),
                                        newTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.icon = sourcePlaylist.icon;
                                expander.defaultLoop = sourcePlaylist.defaultLoop;
                                expander.logo = sourcePlaylist.logo;
                                expander.background = sourcePlaylist.background;
                                playlist = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // Only the expander's own cancel state is checked here; the cancelled flag was
                    // tested before building.
                    if (expander != null && expander.isCancelled()) {
                        // If we cancelled then announce that and return
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the AudioService about the playlist that was expanded
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            // At this point we have a new version of our playlist, so announce it
                            if (playlist != null) {
                                Intent broadCastIntent = new Intent();
                                broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist, so a later ACTION_SAVE writes the
                                // expanded version.
                                currentPlaylist = playlist;
                                // This gives the receiver the ID of the new playlist
                                broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadCastIntent);
                            }
                            // Runs after the EXPANDED broadcast, so receivers get that before any
                            // SAVED or error broadcast from the save.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a missing current playlist or
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Mark that we got a cancellation request and stop any
            // running loader or expander
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels any loader or expander
            // that is still pending or running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and in onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
