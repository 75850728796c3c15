/*
 * Runs playlist work off the main thread as an IntentService: loading a playlist file, expanding
 * the shared playlist from string-array resources, and saving it, one queued intent at a time.
 * Results go into a static playlist that other components read through static accessors, and each
 * outcome is announced with a local broadcast. Every status change passes through setStatus, which
 * also persists it to SharedPreferences so the static query helpers can read it without a service
 * instance. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or builder that onHandleIntent later checks.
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

public class Radio223809_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by the request actions and the broadcast actions, and returned by
	 * getActionPrefix; the extras below use a different prefix without the Radio223809 segment.
	 */
	private static final String ACTION_BASE = "net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

	private static final String EXTRA_BASE = "net.mivorio.dev260045.app472728" + ".PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

	private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app472728"
		+ ".Radio223809.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	/**
	 * Replaced only after a successful load or expand, and read by EXPAND as its source playlist
	 * and by SAVE as the playlist to write.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested = false;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	private LocalBroadcastManager broadcastManager;

	public Radio223809_PlaylistManager() {
		super("Radio223809_PlaylistManager");
	}

	/**
	 * Max age 0 makes the loaded file usable whatever its timestamp; without this extra,
	 * onHandleIntent falls back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio223809_PlaylistManager.class);
		// Set the filename.
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set the max age for the playlist cache
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	// Returns null if there is a problem with the file.
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		// The loader is stored in the field so onStartCommand can cancel it during load; every
		// null return except cancellation sets a status that onHandleIntent then reports in the
		// NOT_LOADED broadcast.
		Playlist playlist = null;

		// Load playlist
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Captured before loading, so the time spent loading doesn't count toward the age.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A failure sets ERROR_LOADING. A cancel returns without setting a status, and the caller handles it.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example with maxAgeMillis 86,400,000: timestamp 1,000,000 and currentTime 1,090,000
			// give age 90,000, accepted; a timestamp later than now gives a negative age and
			// STALE.
			long age = currentTime - loader.timestamp;
			if (maxAgeMillis > 0) {
				if (age < 0 || age > maxAgeMillis) {
					// Don't use the file as it is too old or its age is corrupt
					setStatus(PlaylistStatus.STALE);
					playlist = null;
					return playlist;
				}
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in sharedPlaylist and
			// broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even from a previous service
	 * instance; an absent key gives UNKNOWN, and valueOf throws if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(SP_STATUS)) {
				retVal = PlaylistStatus.valueOf(sharedPrefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}

	/**
	 * Sends the current status name, so setStatus must run first for receivers to tell a cancel
	 * from an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setSharedPlaylist(Playlist pList) {
		sharedPlaylist = pList;
	}

	/**
	 * A null playlist or a null or empty filename skips writing entirely and ends in ERROR_SAVING;
	 * the saving loader replaces the loader field, so onStartCommand can still mark it cancelled.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		PlaylistStatus newStatus;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				newStatus = PlaylistStatus.SAVED;
				setStatus(newStatus);
				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the status is on disk before the worker thread moves on, and
	 * a kill mid-operation leaves the last step recorded.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		// Remember status in case service gets killed, so we will know status upon restart
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, theStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getSharedPlaylist() {
		// Playlist is static and thus outlives this service instance
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so after the service dies mid-expand they still
	 * report EXPANDING until a later operation changes it.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * onCreate() is invoked when this service is created or restarted. Keep any initializations to a minimum.
	 */
	@Override
	public void onCreate() {
		// Set here so every broadcast from onHandleIntent has a manager.
		super.onCreate();
		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel load/save/parse if in progress.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			// A loader that is saving is left running when the service is destroyed; any other
			// pending or running load is marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancel expand if in progress.
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default when the extra is absent: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			long maxPlaylistAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist freshPlaylist = loadPlaylistFile(filename, maxPlaylistAgeMs);
			// Cancellation wins over the load result, so a playlist loaded just before a cancel is
			// dropped and reported as CANCELLED_LOADING.
			if (cancelRequested || (loader != null && loader.isCancelled()) ||
					(builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				// Send broadcast based on outcome
				if (freshPlaylist != null) {
					if (freshPlaylist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getSharedPlaylist see
						// the new playlist.
						sharedPlaylist = freshPlaylist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				} else {
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);	// Load failed
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here may be STALE, NOT_FOUND, or ERROR_LOADING.
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist playlist;
			setStatus(PlaylistStatus.EXPANDING);
			// Local snapshot keeps one source playlist for the whole expansion even if the static
			// field is replaced meanwhile.
			final Playlist sourcePlaylist = sharedPlaylist;
			if (sourcePlaylist != null) {
				playlist = null;
				final String playlistId = sourcePlaylist.id;
				// Each resource id must name a string array; the default 0 names no resource.
				int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename still passes to savePlaylist,
				// which then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {	// Build playlist
					if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (builder != null) {
								String[] arrayFiles = res.getStringArray(resFiles);
								String[] arrayTitles = res.getStringArray(resTitles);
								String[] arrayDescriptions = res.getStringArray(resDescriptions);
								String[] arrayTrackTypes = res.getStringArray(resTrackTypes);
								Playlist.PlaylistBuilder playlistBuilder = builder;
								// Copy the directories from the shared playlist
								playlistBuilder.filesDir = sourcePlaylist.filesDir;
								playlistBuilder.descriptionsDir = sourcePlaylist.descriptionsDir;
								playlistBuilder.titlesDir = sourcePlaylist.titlesDir;
								playlistBuilder.trackTypesDir = sourcePlaylist.trackTypesDir;
								playlist = playlistBuilder.
										addTracks(arrayFiles, arrayTitles, arrayDescriptions, arrayTrackTypes).
										build();
							}
						}
					}
				}
				// A builder cancelled during build ends in CANCELLED_EXPANDING even if build
				// returned a playlist.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, before sharedPlaylist is replaced
					// with the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						Intent expandIntent = new Intent();
						expandIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandIntent);
					}
					// Saving runs inside this same intent, so the status moves from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever sharedPlaylist holds now; if none is loaded, savePlaylist ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
		// running loader or builder at once instead of waiting in the queue; the cancel intent is
		// still queued by super and ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			// Cancel load/save/parse if in progress
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			// Cancel expand if in progress
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
