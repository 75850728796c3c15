/*
 * An IntentService that loads a playlist from a file, rebuilds the current playlist with tracks
 * from string-array resources, and saves it back, reporting each outcome through local broadcasts.
 * Requests run one at a time on the worker thread in onHandleIntent, while onStartCommand handles
 * a cancel on the main thread by setting a flag and cancelling the active loader or expander,
 * which the worker checks after each step. Every status change is kept in a field and also written
 * to shared preferences, so the static helpers such as readStatus can query it without a service
 * instance. The loaded or rebuilt playlist is held in a static field shared by all instances.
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
public class Radio100322_PlaylistManager extends IntentService {

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
	 * extra would fall back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio100322_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Both the action names and the broadcast names start with this prefix, so a prefix match
	 * catches both; the extra names use a different prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX =
			"net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * CANCEL is acted on in onStartCommand; onHandleIntent receives it later and does nothing with
	 * it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String EXTRA_FILENAME =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long in milliseconds; a value of 0 or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	/**
	 * This and the next three extras are resource IDs of parallel string arrays, read with a
	 * default of 0 when building tracks.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() in error and not-loaded broadcasts, so receivers can tell why a
	 * request failed.
	 */
	private static final String EXTRA_STATUS =
			"net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";



	private static final String BROADCAST_PREFIX =
			"net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * The status is stored under STATUS_KEY in this preferences file so readStatus and its helpers
	 * can see it from any context.
	 */
	private static final String PLAYLIST_STATUS_PREFS =
			"net.mivorio.dev260045.app472728.Radio100322.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";


	/**
	 * Static so getCurrentPlaylist works from other components; a successful load or expand
	 * replaces it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read by the worker; nothing in this class
	 * clears it again.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each load or save, so a cancel or onDestroy always targets the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio100322_PlaylistManager() {
		super("Radio100322_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the age fits;
	 * otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
	 * leaves the status at LOADING for the caller to resolve. Example: with maxAge 86,400,000 and
	 * a timestamp 90,000,000 ms old, age exceeds maxAge and the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Load playlist
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A timestamp in the future makes age negative, which a positive maxAge
					// rejects as STALE.
					long age = currentTimeMillis - loader.timestamp;
					// A positive maxAge rejects saved playlists that are too old
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
						pl = null;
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
		return pl;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; success sends a
	 * SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// The save loader becomes the field loader, so a cancel during a save is directed at it;
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus on another thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String str = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so they report the last status set by any instance
	 * until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The broadcast carries whatever status is current, so each caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an intent
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel must be handled here because the worker thread is busy with the running request;
	 * the CANCEL intent still goes to super and is queued.
	 */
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
				// Stops the service, after which onDestroy runs and cancels any expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a write in progress can finish; the expander
		// is cancelled in every case.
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
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same Service, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// We are loading the playlist
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load playlist
				Playlist pl = loadPlaylist(filename, maxAge);
				// Checked after the load returns, so a cancel overrides any status loadPlaylist
				// set, and a loaded playlist is then dropped without being stored.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					if (pl != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status may be STALE, NOT_FOUND or ERROR_LOADING.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The rebuild always starts from the static current playlist; with none set, the
				// request ends with ERROR_EXPANDING and no IDs.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					final String playlistId = pl.id;
					final int fileResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still gives true; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies creator, info, annotation and image so the rebuilt
								// playlist keeps the original metadata.
								Playlist.PlaylistBuilder builder = expander;
								builder.creator = pl.creator;
								builder.info = pl.info;
								builder.annotation = pl.annotation;
								builder.image = pl.image;
								playlist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during expansion discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, while currentPlaylist
							// and the broadcast use the rebuilt one.
							AudioService.onPlaylistExpanded(pl);
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								intent2.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								currentPlaylist = playlist;
								broadcastManager.sendBroadcast(intent2);
							}
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; when none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist pl = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
}
