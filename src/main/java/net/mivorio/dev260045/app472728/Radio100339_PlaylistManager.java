/*
 * Runs load, expand and save commands for one shared playlist on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Each status change is stored
 * in a volatile field and also in shared preferences, so static helpers such as isLoading can
 * check progress from any ContextWrapper without a service instance. Loading reads a file through
 * a PlaylistLoader and can reject a copy that is too old; expanding builds a new playlist from
 * four string-array resources and can then save it. The current playlist is kept in a static field
 * that outlives each service instance. Cancel intents are handled in onStartCommand on the main
 * thread, where they flag the loader and builder that the worker thread may be using.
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

public class Radio100339_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across service instances; set after a successful load or expansion,
	 * and read by the expand and save commands.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Both are volatile because onStartCommand and onDestroy cancel them from the main thread
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only when a cancel intent arrives and never cleared here, so later commands handled by
	 * the same instance also see it as true.
	 */
	private volatile boolean cancelled;

	// Sends the status broadcasts within the app
	private LocalBroadcastManager broadcastManager;

	public Radio100339_PlaylistManager() {
		super(Radio100339_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored copy with any timestamp
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String localFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100339_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, localFilename);
		// Force reload from media
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the loader is cancelled or fails, and when the file is stale, missing or
	 * unreadable. On cancel the status is left as LOADING; on failure it is set to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The start time is taken before load runs, so the time spent reading does not
				// count toward the copy's age.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null without changing the status; onHandleIntent then
				// sees the cancel and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
                long lmSecsAgo = start - loader.timestamp;
                // Example: with maxAge ONE_DAY (86,400,000) and a timestamp 90,000,000 ms before
                // start, lmSecsAgo exceeds maxAge, so the copy is STALE. A timestamp later than
                // start gives a negative value and is also treated as stale.
                if (maxAge > 0 && (lmSecsAgo < 0 || lmSecsAgo > maxAge)) {
                    // stored copy is older than the allowed maximum age
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent stores the playlist and sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
                return playlist;
			} catch (FileNotFoundException ex) {
				// A missing file gets its own status, NOT_FOUND, which the PLAYLIST_NOT_LOADED
				// broadcast then carries.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null && sp.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status so receivers can tell which operation failed. Filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;

	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * and an error broadcast. An IOException from save also falls through to that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so another component that calls readStatus right after this
		// sees the new value.
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor se = sp.edit();
			if (se != null) {
				se.putString(KEY_STATUS, status.name());
				se.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so callers waiting for a load also wait for an
		// expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtain a reference to the LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless the playlist is being saved, stop a loader that is still working
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader's state field is set directly; the worker thread sees it through
			// isCancelled after load returns.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Always stop an expander that is still working
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readStatus shows progress
				// even for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to ONE_DAY when the caller gave no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes precedence over the load result, so even a loaded playlist is
				// not published if a cancel arrived meanwhile.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is updated before the broadcast, so a receiver that calls
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				} else {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Include the status so that a missing file can be told apart from an error loading it
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				// Each resource id defaults to 0 when the extra is absent, and that 0 is passed on
				// to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename blocks saving here; a null filename passes this check,
				// and savePlaylist then turns it into ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources res;
				String[] files, titles, descriptions, trackTypes;
				Playlist expanded;
				// A cancel that arrived before this point stops the command before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				} else if (playlist != null && (res = getResources()) != null) {
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						expander.artist = playlist.artist;
						expander.year = playlist.year;
						expander.album = playlist.album;
						expander.genre = playlist.genre;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				}
				// The builder can be cancelled from the main thread while addTracks and build run,
				// so cancellation is checked again after building.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the source playlist, while currentPlaylist and the
					// broadcast id come from the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving runs only after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and handles a null current playlist or a missing
				// filename by reporting ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No action needed as the cancelled flag will already have been set in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a loader
		// or builder that the worker thread is still using.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	static final String PACKAGE = "net.mivorio.dev260045.app472728";
	/**
	 * All command and broadcast actions share this prefix, which getActionPrefix exposes.
	 */
	static final String ACTION_PREFIX = PACKAGE + ".Radio100339.PlaylistManager.";

    // Commands sent to the intent service
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Status broadcasts sent by the intent service
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Options to onHandleIntent() processing
    static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Convenience constant
	static final long ONE_DAY = 24*60*60*1000L;

	/**
	 * The preferences file that setStatus writes and readStatus reads, holding the single
	 * KEY_STATUS entry.
	 */
	public static final String PREFS_NAME = PACKAGE + ".Radio100339.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";
}
