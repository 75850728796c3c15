/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. LOAD fills the static loadedPlaylist.
 * EXPAND builds a larger playlist from that playlist plus string-array resources and may then save
 * it. SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers can query progress without a
 * service instance. A CANCEL intent is acted on at once in onStartCommand by flagging the loader
 * and builder that the worker thread checks.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100351_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "net.mivorio.dev260045.app472728.Radio100351.PlaylistManager";	
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

	private static final String PLAYLIST_BROADCAST_BASE = ACTION_BASE + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_BROADCAST_BASE + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_BROADCAST_BASE + ".PLAYLIST_SAVED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_BROADCAST_BASE + ".ERROR";

	// Extras use a prefix without the "Radio100351" part
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME_NAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	/**
	 * Private preferences file that setStatus writes and getStatus reads, so the status can be
	 * read from outside the service.
	 */
	private static final String PLAYLIST_MANAGER_SETTINGS = ACTION_BASE;
	private static final String PREF_STATUS = "STATUS";
	
    /**
     * Mirrors the persisted status for this instance; broadcastError and the NOT_LOADED broadcast
     * read it to report the cause. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader and builder are volatile because onStartCommand and onDestroy cancel them on the
     * main thread while onHandleIntent uses them on the worker thread; savePlaylist also reuses
     * the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static, so every instance in the process shares it and getLoadedPlaylist can still return it
	 * after the service stops.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set only by a CANCEL intent and read by the LOAD and EXPAND branches; nothing in this class
	 * sets it back to false.
	 */
	private volatile boolean cancelled;

    public Radio100351_PlaylistManager() {
        super("Radio100351_PlaylistManager");
    }


	/**
	 * All action strings and all broadcast strings start with ACTION_BASE followed by a dot, so
	 * this prefix matches both.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}
    
    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Radio100351_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_NAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;    	
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    /**
     * Returns the currently loaded playlist.
     * 
     * @return The loaded playlist, or null if none has been loaded.
     * @see net.mivorio.dev260045.app472728.Playlist
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Returns the current status of the Playlist Manager service.
     * 
     * @return The current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Falls back to UNKNOWN when nothing is stored; setStatus stores enum names, which valueOf
    	// maps back.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, so this and isSavingOrExpanding both return true during
        // an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return  getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before any broadcast; every send here goes through this local manager, so
    	// only receivers in this process get them.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING, the loader field holds the save loader from savePlaylist, so
    	// it is left alone; otherwise a pending or running load is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (builder != null && (builder.isRunning() || builder.isPending())) {
    		builder.cancel();
    	}
    	super.onDestroy();
    }
    
 	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect
		// at once instead of waiting behind queued work. The intent is still passed to super, so
		// it later reaches onHandleIntent, where no branch matches it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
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
 	 	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before the work starts so isLoading reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
				// Without the extra, 1000 * 60 * 60 * 24 = 86,400,000 ms is used, so stored
				// playlists older than one day count as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancellation signals leads to CANCELLED_LOADING and an
					// error broadcast, even when loadPlaylist returned a playlist.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						Intent broadcastIntent = null;
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the LOADED broadcast is sent, so receivers can
								// read the new playlist through getLoadedPlaylist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME_NAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							}
							if (broadcastIntent != null) {
								broadcastManager.sendBroadcast(broadcastIntent);
							}

						}
						else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind (STALE, NOT_FOUND or
							// ERROR_LOADING), so receivers can tell why loading failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME_NAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a snapshot of the static playlist; the static field changes only after
				// a successful build.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					Intent broadcastIntent = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// Each id defaults to 0 when its extra is missing. Callers must pass ids of
					// existing string-array resources, because getStringArray throws
					// Resources.NotFoundException for an id that names none.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
					// An empty filename disables the save. A null filename with the flag set still
					// calls savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);						
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (builder != null) {
								files = res.getStringArray(filesResourceId);
								titles = res.getStringArray(titlesResourceId);
								descriptions = res.getStringArray(descriptionsResourceId);
								trackTypes = res.getStringArray(trackTypesResourceId);

								// The builder starts from the current playlist's four track
								// arrays, and the resource arrays are handed to addTracks before
								// build.
								builder.files = currentPlaylist.files;
								builder.titles = currentPlaylist.titles;
								builder.descriptions = currentPlaylist.descriptions;
								builder.trackTypes = currentPlaylist.trackTypes;
								
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();						
							}
						}
					}
					// A builder cancelled from the main thread takes precedence over any playlist
					// that build returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastIntent = null;
						// AudioService receives the playlist as it was before expansion;
						// loadedPlaylist is switched to the expanded one just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}
						if (broadcastIntent != null) {
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker thread, so the status moves from EXPANDED
						// on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);							
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no loaded playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {	
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
				// If nothing is loaded, or the filename is null or empty, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns null on any failure, leaving FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status.
	 * If the loader is cancelled, the result is null and the status stays LOADING; if it failed,
	 * the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String assetId, long maxAge) {
		Playlist playlist = null;
		// Kept in the field rather than in a local variable so onStartCommand and onDestroy can
		// cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so a playlist's age is measured from the start of the
				// request.
				long timeStarted = System.currentTimeMillis();
				loader.load(this, assetId);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: loading started at 10,000 and timestamp is 4,000, so the age is
					// 6,000 ms. A negative age is stale unless maxAge <= 0.
					long lastModifiedAge = timeStarted - loader.timestamp;
					// A non-positive maximum age accepts any stored playlist
					if (maxAge <= 0 || lastModifiedAge >= 0 && lastModifiedAge <= maxAge) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of each fresh playlist here, before onHandleIntent
						// checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Each error broadcast carries the current status name, which tells receivers which stage
	 * failed; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME_NAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist playlist,String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one wrapping the playlist, which is why onDestroy
			// leaves the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED and its broadcast follow only a save that returned without an IOException.
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME_NAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set first; commit then writes the name synchronously, so getStatus calls
		// see the new value once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS,status.name());
				editor.commit();
			}
		}
	}
}
