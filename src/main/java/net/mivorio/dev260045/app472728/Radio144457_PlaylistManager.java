/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are also seen on the main thread in onStartCommand so they can flag the
 * running loader or builder. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can read progress through readStatus and its helpers
 * without binding to the service. The last loaded or expanded playlist is kept in a static field,
 * and expand and save requests work on it, so a load or a setLastPlaylist call must come before
 * either. Outcomes go out as local broadcasts carrying the filename, the playlist id or the status
 * name.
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

//-------- A service that loads, expands and saves playlists on a worker thread.
//-------- Progress is kept as a status in shared preferences and reported through local broadcasts.
//-------- Upon expanding, audio items from string array resources are added.
public class Radio144457_PlaylistManager extends IntentService {

    //-------- The loader used for loading or saving the playlist
    private volatile PlaylistLoader   loader;

    //-------- The playlist builder used for expanding
	private volatile PlaylistBuilder  builder;

    //-------- True if work was cancelled
    private volatile boolean          cancelled;

	/**
	 * Last status passed to setStatus; the NOT_LOADED and ERROR broadcasts read its name. It stays
	 * UNKNOWN until the first request runs.
	 */
	private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance, which an IntentService stops once its queue is
	 * empty; later expand or save requests still find the playlist here.
	 */
	private static Playlist			  lastPlaylist;

	/**
	 * Set in onCreate; every broadcast helper uses it, so they can only run after onCreate.
	 */
	private LocalBroadcastManager     broadcastManager;

	/**
	 * Preferences file holding the single STATUS key, written by setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app472728.Radio144457.PlaylistManager";

	public static final String PREFIX = "net.mivorio.dev260045.app472728.Radio144457.PlaylistManager.";

    public static final String ACTION_ = PREFIX + "action.";
	public static final String ACTION_LOAD			        = ACTION_ + "LOAD";
	public static final String ACTION_EXPAND		        = ACTION_ + "EXPAND";
	public static final String ACTION_SAVE		 	        = ACTION_ + "SAVE";
    public static final String ACTION_CANCEL                = ACTION_ + "CANCEL";

	/**
	 * The extra keys use their own prefix, not PREFIX, so they do not start with
	 * getActionPrefix().
	 */
	public static final String EXTRA_ = "net.mivorio.dev260045.app472728.PlaylistManager.extra.";
    public static final String EXTRA_STATUS                     = EXTRA_ + "STATUS";
	public static final String EXTRA_FILES_RES_ID               = EXTRA_ + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = EXTRA_ + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_ + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_ + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME 		            = EXTRA_ + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_ + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID                = EXTRA_ + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_ + "SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ 	                    = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_ + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_ + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_ + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                  = BROADCAST_ + "ERROR";

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Builds an explicit load request. The max age of 0 makes loadPlaylist accept the file
     * whatever its age, whereas an intent without this extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Radio144457_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

	/**
	 * Returns UNKNOWN when the preferences or the key are missing; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both this check and the loading check above.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static void setLastPlaylist(final Playlist playlist) {
	    lastPlaylist = playlist;
    }

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

    public Radio144457_PlaylistManager() {
        super("Radio144457_PlaylistManager");
    }

	/**
	 * The field is set first, then the name is persisted with commit, which writes synchronously,
	 * so a readStatus elsewhere right after this returns already sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();

	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, before the intent is queued, because onHandleIntent runs
			// requests one at a time and would reach it only after the current work ends. The
			// intent is still passed to super, so it is queued as well and then ignored by
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// Clean up resources

		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
     * As an IntentService, onHandleIntent is run on a separate worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 60*60*24*1000 = 86,400,000 ms (one day) and applies
				// only when the intent has no max-age extra; buildLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // The result is broadcast only if none of the service, loader or builder is
	                // flagged cancelled; otherwise ERROR with CANCELLED_LOADING is sent, even if
	                // loadPlaylist returned a playlist.
	                if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
		                if (playlist != null) {
			                broadcastPlaylistLoaded(playlist, filename);
		                } else {
			                broadcastPlaylistNotLoaded(filename);
		                }
	                } else {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
	                }
                } else {
	                // A null or empty filename fails at once, without creating a loader.
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local, so the whole expand works on one playlist even if
				// lastPlaylist is replaced meanwhile.
				final Playlist currentPlaylist = lastPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
		            // All four resource extras are needed: with the default 0, getStringArray
		            // throws Resources.NotFoundException.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the flag and a filename that is not empty. A
					// null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this request started ends it with
					// CANCELLED_EXPANDING, and no builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources !=  null) {
							// The builder is stored in the field before addTracks, so a cancel
							// from onStartCommand or onDestroy can reach it while tracks are
							// added; the metadata comes from the current playlist.
							builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.description = currentPlaylist.description;
								builder.link = currentPlaylist.link;
								builder.author = currentPlaylist.author;
								builder.properties = currentPlaylist.properties;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
	                }
					// The builder's cancel is checked first, so a cancel during addTracks wins over
					// any result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expanding. The
						// broadcast carries the expanded one, and broadcastPlaylistExpanded also
						// makes it lastPlaylist.
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
	                } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	                }
				} else {
					// Nothing has been loaded or set yet, so there is nothing to expand; the error
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
			}
		}
    }

	/**
	 * Loads through a new PlaylistLoader kept in the field so cancels can reach it. A playlist is
	 * returned only when the status becomes FRESH; every other outcome returns null and leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// read the playlist file
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING. A failed one
				// returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
				    // Example: with maxAgeMillis 3,600,000 and a file stamped two hours earlier,
				    // the age 7,200,000 is too large and the status becomes STALE. A timestamp in
				    // the future gives a negative age, which is also STALE unless maxAgeMillis is
				    // 0 or less.
				    final long playlistAgeInMillis = currentTimeMillis - loader.timestamp;
				    // a non-positive maximum age accepts a playlist of any age
				    if (maxAgeMillis <= 0 || (playlistAgeInMillis >= 0 && playlistAgeInMillis <= maxAgeMillis)) {
					    playlist = loader.toPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);

					    // AudioService is told here, before onHandleIntent broadcasts the load and
					    // sets lastPlaylist.
					    AudioService.onPlaylistLoaded(playlist);
				    } else {
					    setStatus(PlaylistStatus.STALE);
				    }
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
    }

	/**
	 * Replaces the loader field with one wrapping the playlist; because status is SAVING,
	 * onDestroy leaves this loader alone. A failed argument check or an IOException ends in
	 * ERROR_SAVING with an error broadcast, and success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Also makes the playlist lastPlaylist, which later expand and save requests use.
			lastPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

    private void broadcastPlaylistNotLoaded(final String filename) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status name lets receivers tell NOT_FOUND, STALE and load errors apart.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are added only when not null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
