/*
 * An IntentService that loads, expands and saves one current playlist, held in a static field that
 * every instance in the process shares. Request intents are queued to a worker thread and handled
 * one at a time in onHandleIntent. ACTION_CANCEL is caught early in onStartCommand, which runs on
 * the main thread, so it can flag the running loader or expander before the queue reaches it. Each
 * step records its progress through setStatus, both in a volatile field and in SharedPreferences,
 * which the static query helpers read. Each outcome is also reported through local broadcasts that
 * carry the file name, playlist id or status.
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

public class Radio223810_PlaylistManager extends IntentService {
	
	// ========================== Constants ===========================
	
	private final static String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio223810.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast actions share their own sub-prefix, so a receiver can tell result broadcasts apart
	 * from request actions.
	 */
	private final static String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status lives in this preferences file under PREFS_KEY_STATUS, so any ContextWrapper can
	 * read it without binding to the service.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app472728.Radio223810.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is the default maximum age when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {

		Intent intent = new Intent(Radio223810_PlaylistManager.ACTION_LOAD,
				null, ctx, Radio223810_PlaylistManager.class);
		intent.putExtra(Radio223810_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, because loadPlaylist tests it only
		// when maxAgeMillis > 0.
		intent.putExtra(Radio223810_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. In this class the value is written only by
	 * setStatus via name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * For now we only handle one current playlist
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value given to setStatus. It is volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	// ======================== Private Fields ========================

	private volatile boolean	cancelled;
	/**
	 * Replaced on each load and on each save. It is volatile because onStartCommand and onDestroy
	 * cancel it from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// ========================= Constructors =========================

	/**
	 * default constructor
	 */
	public Radio223810_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio223810_PlaylistManager.class.getSimpleName());
	}
	
	// ============= Overriding android.app.IntentService =============
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't stop the loader if we're saving the playlist
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending()
						|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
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
				// The cancel intent still goes to the superclass below, so it is queued and
				// reaches onHandleIntent, where it does nothing.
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
				// LOADING is stored before the file is read, so isLoading reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				// A null or empty name skips loading and sends an ERROR_LOADING error broadcast. A
				// null name is left out of that broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Three cancel sources are checked: the service flag, the loader, and any
					// expander left over from an earlier expand.
					if (!cancelled && !(loader != null && loader.isCancelled())
							&& !(expander!= null && expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so a
								// receiver that calls getCurrentPlaylist sees the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent here is the one loadPlaylist left behind: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				// Expanding needs a playlist from an earlier load or expand. Without one it
				// reports ERROR_EXPANDING with neither a file name nor an id.
				if (current != null) {
					final String id = current.id;
					// Each of the four ids must name a string-array resource. 0 is only the
					// default when the extra is absent.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// The cancel flag is checked once, before building. A cancel that arrives
					// later is caught through expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the current playlist's id and title. Creator,
							// info, annotation and image are copied over before the tracks are
							// added.
							expander = new Playlist.PlaylistBuilder(current.id,
									current.title);
							if (expander != null) {
					
								final String[] items = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								expander.creator = current.creator;
								expander.info = current.info;
								expander.annotation = current.annotation;
								expander.image = current.image;
								playlist = expander.addTracks(items, titles,
										descriptions, types)
										.build();
							}
						}
					}
					// If the expander was cancelled, that outcome wins even when build() returned
					// a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one before the broadcast
							// and before any save.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. A null playlist or a null or empty name ends
				// in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	// ========================= Reading Playlist =========================

	/**
	 * <p>
	 * Loads a {@link Playlist Playlist} from a file
	 * </p>
	 * 
	 * @param filename the file to read
	 * @param maxAgeMillis maximum age before the file counts as stale, or 0 for no limit
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		PlaylistStatus outcome;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file is loaded, and staleness is measured from this
				// moment.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled, null is returned and the status is not changed
				// here. When it has failed, null is returned with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day limit, a file stamped two days earlier gives
					// timeDiff 172,800,000, which is above 86,400,000, so the result is STALE and
					// null. A negative timeDiff, a stamp in the future, is also treated as stale.
					long timeDiff = loadTime - loader.timestamp;
					if (maxAgeMillis > 0
							&& (timeDiff < 0 || timeDiff > maxAgeMillis)) {
						outcome = PlaylistStatus.STALE;
						setStatus(outcome);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the fresh playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				outcome = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				outcome = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached after an exception, so the method returns null with NOT_FOUND or
			// ERROR_LOADING stored.
			setStatus(outcome);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, so onDestroy sees status SAVING and leaves
			// this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// On success it returns early. Every other path falls through to ERROR_SAVING and
				// an error broadcast with the file name.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name. The file name and id are added
		// only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		this.status = status;
		// commit() writes synchronously, so the static status helpers see the new value as soon as
		// this method returns.
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREFS_KEY_STATUS, status.name());
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// The value is static, so it outlives each service instance for as long as the process
		// lives.
		return currentPlaylist;
	}
	
	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio223810_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
