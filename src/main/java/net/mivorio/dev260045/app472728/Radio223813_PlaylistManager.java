/*
 * Loads, expands and saves one playlist on the IntentService worker thread, picking the task from
 * the intent action and reporting each outcome as a local broadcast. Every step records a
 * PlaylistStatus in memory and in a private SharedPreferences file, so the static readStatus and
 * is… helpers can query progress from any component. The last loaded or expanded playlist lives in
 * a static field: a load fills it, an expansion reads and then replaces it, and a save writes it
 * out. Cancel requests arrive through onStartCommand on the main thread and set volatile flags
 * that the worker checks between steps.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio223813_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio223813.PlaylistManager.action.";
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "net.mivorio.dev260045.app472728.Radio223813.PlaylistManager.broadcast.";
	private static final String PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.extra.";
	//Task actions
	private static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";

	//Task broadcast intents.
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

	//Extra values sent in Intents
	public static final String EXTRA_PLAYLIST_FILENAME = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "PLAYLIST_ID";

	//System data
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	//Extra data sent with the task Intents.
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_BROADCAST_STATUS_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance and is shared by the load, expand and save
	 * tasks and by the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * In-memory copy of the status; setStatus also persists it, and the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio223813_PlaylistManager() {
		super("Radio223813_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent would fall back to one day.
	 */
	static Intent startLoad(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio223813_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		i.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix() { return "net.mivorio.dev260045.app472728.Radio223813.PlaylistManager."; }

	/**
	 * Returns null when the playlist is stale, missing, unreadable, failed or cancelled, and sets
	 * the matching status. For example, with a max age of 86,400,000 ms and a file written
	 * 7,200,000 ms ago, the playlist is read. A negative age (a timestamp in the future) is
	 * rejected unless max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Reads the current status of the playlist manager from the settings file.
	 * @return The current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				ctxt.getSharedPreferences("net.mivorio.dev260045.app472728.Radio223813.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// The default of UNKNOWN is only used if the key vanishes between contains and
			// getString; a stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			st = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	/**
	 * Sends the current status field as the reason, so callers set the failure status before
	 * calling this; the filename and playlist id are attached only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING. Otherwise the playlist is wrapped in a
	 * loader that does the writing, and that loader replaces playlistLoader, so onDestroy finds it
	 * while the status is SAVING and does not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent saveIntent = new Intent();
			saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
			broadcastManager.sendBroadcast(saveIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
				getSharedPreferences("net.mivorio.dev260045.app472728.Radio223813.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These checks read the persisted status rather than the field, so they work from a caller
	 * that holds no service instance.
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus st = readStatus(ctxt);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus st = readStatus(ctxt);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled by setting its state directly, except
		// while a save is in progress; the expander is cancelled through its own method.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending())
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is no work to do.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// If the extra is absent, files older than DateUtils.DAY_IN_MILLIS count as stale; for
			// example, a 25-hour-old file yields STALE.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel from any of three sources turns the result into CANCELLED_LOADING and
				// an error broadcast instead of a not-loaded broadcast.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Here the status is STALE, NOT_FOUND or ERROR_LOADING; receivers read EXTRA_STATUS to
			// tell these apart.
			if (playlist == null) {
				//The playlist was not loaded. Send an intent to the activity.
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			} else {
				//The playlist was loaded. Send an intent to the activity.
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is set before broadcasting, so a receiver calling
				// getCurrentPlaylist gets the new playlist.
				currentPlaylist = playlist;
				resultIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(resultIntent);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			// This local shadows the static field, which is why the next read and the later
			// assignment name the class explicitly.
			Playlist currentPlaylist;
			Playlist newPlaylist = null;
			String filename = null;
			boolean saveAfterExpanding;

			setStatus(PlaylistStatus.EXPANDING);
			currentPlaylist = Radio223813_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// The filename extra has not been read yet, so this error broadcast carries
				// neither filename nor id.
				broadcastError(filename, null);
				return;
			}
			final String playlistId = currentPlaylist.id;

			// The four ids default to 0, which is not a valid resource id, so getStringArray
			// throws Resources.NotFoundException unless the caller supplies all four.
			final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

			filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// An empty filename disables saving. A null filename with the flag set still tries to
			// save, and savePlaylist then reports ERROR_SAVING; for example, flag true and
			// filename null gives !"".equals(null) == true.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				newPlaylist = null;
				return;
			} else if (currentPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the current id and title, copies the
					// description, author, image and link, and takes its tracks from four parallel
					// resource arrays.
					playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
					if (playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						final Playlist.PlaylistBuilder pb = playlistExpander;
						pb.description = currentPlaylist.description;
						pb.author = currentPlaylist.author;
						pb.imageUrl = currentPlaylist.imageUrl;
						pb.link = currentPlaylist.link;

						newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander can be cancelled from the main thread during addTracks or build; in
			// that case the result is discarded and reported as CANCELLED_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion; the static field
				// switches to the new one just below.
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (newPlaylist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the static playlist means a later save or expand works on the
					// expanded version.
					Radio223813_PlaylistManager.currentPlaylist = newPlaylist;
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				// The save runs after the EXPANDED broadcast, so the persisted status then moves
				// on to SAVING and SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// With no current playlist, savePlaylist overwrites SAVING with ERROR_SAVING and
			// broadcasts an error.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			//Cancel requests are handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Cancel any running load or expansion and stop the service.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while the worker may be in the middle of a task;
			// flagging the loader and the expander makes the worker's checks report a
			// cancellation.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
