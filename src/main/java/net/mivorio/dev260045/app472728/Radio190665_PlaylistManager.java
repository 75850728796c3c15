/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports
 * results through local broadcasts and a static shared playlist. onHandleIntent dispatches on the
 * intent action. Load reads a file through Playlist.PlaylistLoader and checks its age, expand
 * rebuilds the shared playlist with tracks taken from resource string arrays, and save writes the
 * shared playlist to a file. Every status change is kept both in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus and the isX helpers.
 * Cancel is handled in onStartCommand by setting a flag and marking the current loader or builder
 * cancelled, and the worker checks these after each step returns.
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

public class Radio190665_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate and used for every broadcast this service sends.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance; replaced after a successful load or expand
	 * and read by save.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last; loadPlaylist and savePlaylist each replace it, so a cancel
	 * reaches the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * broadcastError reads this field, so each error path calls setStatus before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio190665_PlaylistManager() {
		super("Radio190665_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader wraps a save, so it is not marked cancelled and the write can
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a loaded file older than one day is treated as stale.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if ((filename == null) || "".equals(filename)) {
					// No filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading returns, because a cancel can arrive
					// while the load is running; any of the three signals counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastManager
								.sendBroadcast(playlistNotLoadedIntent);
					} else {
						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers that call
							// getSharedPlaylist see the new playlist.
							sharedPlaylist = playlist;
							playlistLoadedIntent.putExtra(
									EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager
									.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sharedPlaylist;
				if (playlist == null) {
					// Nothing loaded that could be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String basePlaylistId = playlist.id;
				// Each resource ID defaults to 0 when its extra is absent.
				final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the empty string is excluded here; a null filename with the flag set still
				// reaches savePlaylist, which reports it as ERROR_SAVING.
				final boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypesStr = resources
									.getStringArray(trackTypesArrayResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.genre = playlist.genre;
							final Playlist newPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
							expandedPlaylist = newPlaylist;
						}
					}
				}
				// Checked after build because a cancel can arrive while tracks are being added.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expanding;
						// sharedPlaylist is replaced just below.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
						final boolean saveAfterExpanding = saveToFile;
						// Saving runs after the expanded broadcast, so listeners hear of the
						// expansion before the save result.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING first keeps onDestroy from marking the save's loader cancelled.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is shared now; with nothing shared, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when loading succeeded and its age is accepted; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A limit of 0 or less turns the age check off. A negative age (timestamp in
					// the future) counts as stale. Example: with the one-day limit of 86,400,000
					// ms and a timestamp 90,000,000 ms before now, the age exceeds the limit, so
					// the status is STALE and null is returned.
					if ((maxAgeMilliSecs > 0)
							&& ((age < 0) || (age > maxAgeMilliSecs))) {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Failed to load playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Failed to load playlist
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	/**
	 * Writes the given playlist through a new loader that wraps it, and broadcasts either success
	 * or an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
			}
		}
		// Covers every failure: a null playlist, a null or empty filename, or an IOException
		// during the write.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extras carry the current status field, plus the filename or playlist id when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// When no status has been stored yet, UNKNOWN is returned.
			if (sharedPreferences.contains(PREF_STATUS)) {
				final String statusStr = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Expanding counts as loading as well.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Expanding counts as saving too, since an expand can end in a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio190665.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 3600 * 1000;
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app472728.Radio190665.PlaylistManager";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets max age to 0, which turns the staleness check off, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio190665_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
