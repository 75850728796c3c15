/*
 * Runs playlist work on the IntentService worker thread: load intents read a file into a Playlist,
 * expand intents rebuild the shared playlist with tracks from string array resources, and save
 * intents write it to a file. Results go out as local broadcasts. The current PlaylistStatus is
 * kept in a field and also written to private SharedPreferences, so activities can poll it through
 * the static status helpers. The static sharedPlaylist passes the playlist between steps: a
 * successful load or expand stores it before broadcasting, and expand and save read it. Cancel
 * intents are handled in onStartCommand on the main thread, which marks the active loader and
 * builder cancelled while the worker is busy.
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
 * Service that loads, expands and saves the shared {@link Playlist} and
 * reports its progress through local broadcasts.
 */
public class Radio100359_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Every action and broadcast string declared above begins with this prefix; dropping its
	 * trailing dot also gives the SharedPreferences file name used for the status.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.";
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread by load and save and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile; the same field holds the loading loader and, during a save,
	 * the one wrapping the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and checked after loading and before expanding, so work already
	 * queued in this instance stops early.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance and is the playlist that activities read and
	 * set through the accessors below; expand and save act on whatever it holds when they start.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Creates an intent that loads the given playlist file without any age limit.
	 * 
	 * @param context
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, unlike a load intent without
		// this extra, which gets the 24 hour default.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio100359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public Radio100359_PlaylistManager() {
		super("Radio100359_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Not applied while SAVING, because the loader field then holds the save loader; in other
		// states a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { // stop loading or expanding
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) { // stop expanding track items
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Updates the field and persists the enum name under STATUS with commit, which writes
	 * synchronously, so readStatus called from another component right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; the string written by setStatus is an enum
	 * name, which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = activity
				.getSharedPreferences(
						getActionPrefix().substring(0,
								getActionPrefix().length() - 1),
						MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set first so pollers see LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Note: using default of 24 hours
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000); // DateUtils.DAY_IN_MILLIS
				// A null or empty filename skips loading and is reported as ERROR_LOADING through
				// the error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just as a
					// cancel arrived is dropped and reported as CANCELLED_LOADING instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent broadcast = new Intent();
						if (playlist != null) {
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers of PLAYLIST_LOADED can fetch it
							// through getSharedPlaylist and match it with the broadcast id.
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status says why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING, also when the loader reported an error without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a setSharedPlaylist call during expansion does not change which
				// playlist is expanded.
				final Playlist xplaylist = sharedPlaylist;
				if (xplaylist != null) {
					final String playlistId = xplaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, xplaylist.id);
						return;
					} else if (xplaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies id, title and the shuffle, repeat, play and
							// autoplay settings from the current playlist, then gets its tracks
							// from the four string arrays.
							builder = new Playlist.PlaylistBuilder(xplaylist.id,
									xplaylist.title);
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							if (builder != null) {
								builder.shuffleMode = xplaylist.shuffleMode;
								builder.repeatMode = xplaylist.repeatMode;
								builder.playMode = xplaylist.playMode;
								builder.autoPlay = xplaylist.autoPlay;
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources
										.getStringArray(descriptionsResId);
								trackTypes = resources
										.getStringArray(trackTypesResId);
								playlist = builder.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Checked after build returns, because cancel can be called on the builder
					// from the main thread while addTracks runs.
					if (builder != null && builder.isCancelled()) {
						// expanding of the track items was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(xplaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist with the expanded one before
							// broadcasting, as the load branch does.
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// savePlaylist sets SAVING itself and sends its own SAVED or error
						// broadcast after the EXPANDED one.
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
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is shared at this moment; a null playlist or a null or empty
				// filename makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// action always passed to onStartCommand first
			}
		}
	}

	/**
	 * Loads the playlist from the given file.
	 *
	 * @param filename        the name of the file to load
	 * @param maxAgeMillisecs ignored unless a positive number, the number of milliseconds the age of the file must not exceed, otherwise null is returned by this method.
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The new loader is stored in the field before loading, so onStartCommand and onDestroy
		// can cancel it while load runs.
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Time is taken before load, so the age is measured from the moment the request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, null is returned and the status is left as it was; if
				// it has an error, null is returned with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = currentTimeMillis - loader.timestamp;
					// Example: with the 24 hour default, a timestamp 25 hours before
					// currentTimeMillis gives 90000000 ms, over 86400000, so the status becomes
					// STALE and null is returned; a timestamp later than the start gives a
					// negative age, which is also stale unless maxAgeMillisecs is 0 or less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						Playlist playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gets NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Used by the save action and by save after expanding; success sends PLAYLIST_SAVED with the
	 * filename, and an IOException becomes ERROR_SAVING through the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio100359_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These checks read the persisted status, not a service field, so they work from any activity
	 * without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}

	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status extra is read from the field, so callers set the failing status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// builder while onHandleIntent is still busy with an earlier intent; the cancel intent is
		// still passed to super and reaches onHandleIntent, which does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) { // stop loading or expanding
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
