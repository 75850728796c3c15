/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static query helpers can read progress
 * from other components without a service instance. A process-wide static playlist is the hand-off
 * point: a successful load or expansion replaces it, and expand and save read it. Cancel requests
 * are acted on in onStartCommand, which flags the active loader or builder and stops the service,
 * while the queued cancel intent itself does nothing.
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
 * An IntentService responsible for loading a Playlist from a file, expanding it and saving a Playlist to a file.
 */
public class Radio100382_PlaylistManager extends IntentService {

	private static final String PM_PACKAGE = "net.mivorio.dev260045.app472728.Radio100382.PlaylistManager";

	/**
	 * Extras use this shorter prefix, while actions, broadcasts and the preferences file name are
	 * built from PM_PACKAGE.
	 */
	private static final String PM_EXTRA_PACKAGE = "net.mivorio.dev260045.app472728.PlaylistManager";

	private static final String ACTION_LOAD = PM_PACKAGE + ".action.LOAD";

	private static final String ACTION_EXPAND = PM_PACKAGE + ".action.EXPAND";

	private static final String ACTION_SAVE = PM_PACKAGE + ".action.SAVE";

	private static final String ACTION_CANCEL = PM_PACKAGE + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_SAVED = PM_PACKAGE + ".broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_LOADED = PM_PACKAGE + ".broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = PM_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = PM_PACKAGE + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = PM_EXTRA_PACKAGE + ".extra.FILENAME";

	public static final String EXTRA_STATUS = PM_EXTRA_PACKAGE + ".extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = PM_EXTRA_PACKAGE + ".extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = PM_EXTRA_PACKAGE + ".extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = PM_EXTRA_PACKAGE + ".extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Volatile because onHandleIntent replaces these on the worker thread, while onStartCommand
	 * and onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true here, so once a cancel arrives, every later intent handled by this
	 * service instance sees it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private static final String STATUS_KEY = "STATUS";

	private static final String PLAYLIST_MANAGER_INFO_NAME = PM_PACKAGE;

	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the process.
	 */
	private static Playlist lastPlaylist;

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf would throw for a string that is not a
	 * constant name, but setStatus only ever writes name().
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_INFO_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Stores the status in a SharedPreference so that it can be read with loadStatus.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// a loadStatus call made afterwards sees the new value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_INFO_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	public Radio100382_PlaylistManager() {
		super("Radio100382_PlaylistManager");
	}

	/**
	 * These helpers read the stored preference, not the field, so other components can poll
	 * progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error. All but the
	 * cancel change the status; a failure without a cancel sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAllowableAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so that the time spent reading the file does not add to the
				// playlist's age.
				long checkTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					long ageMillisecs = checkTime - loader.timestamp;
					// With the default limit of 86,400,000 ms, an age of 90,000,000 ms is STALE,
					// and so is a negative age (timestamp in the future). A limit of 0 or less
					// skips this check entirely.
					if (maxAllowableAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAllowableAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here. The playlist becomes current only when
					// onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, distinct from ERROR_LOADING for other
				// IO failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before validation so that isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max-age = 1 day.
				final long maxAllowableAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAllowableAgeMillisecs);
				// Checked after loading even when a playlist came back, so a cancelled load is
				// reported as CANCELLED_LOADING and its result is neither broadcast nor made
				// current.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						broadcastPlaylistChange(filename, playlist);
					} else {
						// Can't load playlist
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is replaced once expansion succeeds.
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before building so that the cancel and error broadcasts can still name
				// the playlist when building yields nothing.
				String playlistId = originalPlaylist.id;
				// Each id defaults to 0 when the extra is absent, and Resources.getStringArray
				// throws NotFoundException for id 0, so callers must supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename with the flag set still gives
				// true, and savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder copies id, title and metadata from the current playlist and
						// takes its tracks from four parallel resource arrays.
						expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							String[] playlistFiles = res.getStringArray(filesResId);
							String[] trackTitles = res.getStringArray(titlesResId);
							String[] audioItemDescriptions = res.getStringArray(descriptionsResId);
							String[] audioItemTypes = res.getStringArray(trackTypesResId);
							expander.description = originalPlaylist.description;
							expander.genre = originalPlaylist.genre;
							expander.imageUri = originalPlaylist.imageUri;
							expander.homepage = originalPlaylist.homepage;
							playlist = expander.addTracks(playlistFiles, trackTitles, audioItemDescriptions, audioItemTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						// Playlist was created without error
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							String playlistId2 = playlist != null ? playlist.id : "";
							// The current playlist is replaced only on this success path, after
							// the status is already EXPANDED.
							setCurrentPlaylist(playlist);
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId2);
							broadcaster.sendBroadcast(expandIntent);
						}
						// Saving runs inside the same intent, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING, and PLAYLIST_EXPANDED is
						// broadcast before PLAYLIST_SAVED.
						if (save && playlist != null) {
							savePlaylist(playlist, filename);
						}
					} else {
						// PlaylistBuilder hit a problem building the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist the last load or expansion made current. If none
				// exists, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do in onHandleIntent(). The job will stop when
				// stopSelf() is called from onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for writing. onDestroy skips cancelling it while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saveIntent = new Intent();
			saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(saveIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file loads
	 * regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100382_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * All action and broadcast names start with this prefix, so callers can match them by prefix.
	 */
	public static String getActionPrefix() {
		return PM_PACKAGE + ".";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it relies on onCreate having run before
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already in progress instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The cancel intent is still passed on and queued. onHandleIntent ignores it.
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	@Override
	public void onDestroy() {
		// Unfinished loading is cancelled when the service stops, but a loader in use for saving
		// is left alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastPlaylistChange(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadIntent = new Intent();
			loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// A loaded playlist becomes current only here, just before listeners are told its id.
			lastPlaylist = playlist;
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(loadIntent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status the caller set just before, so each caller must call setStatus
		// first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

}
