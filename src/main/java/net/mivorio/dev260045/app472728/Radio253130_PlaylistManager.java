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
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Each result goes out as a local broadcast, and the current status is also written to shared
 * preferences so other components can read it through getStatus.
 */
public class Radio253130_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads these fields on the worker thread.
	 */
	private volatile boolean cancelled; // mechanism to allow playlist manager actions to be cancelled
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives any one service instance. Load and expand set it; expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader fileTask;

	private static final String PREFS = "net.mivorio.dev260045.app472728.Radio253130.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio253130.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager";
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
		
	public Radio253130_PlaylistManager() {
		super("Radio253130_PlaylistManager");
	}
	
	static Intent loadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio253130_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent uses a 24 hour limit instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
  /**
   * Do some work in the background to load a file - blocks until done, do 
   * not call directly from the main thread! 
   * 
   * @return the loaded playlist, or null
   */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Taken before the read, so the file's age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long fileAgeMs = (now - fileTask.timestamp);
					if (maxAgeMillisecs > 0) {
	          // With the 24 hour default, a file modified 25 hours ago is 90,000,000 ms old, which
	          // exceeds 86,400,000 ms, so it is STALE and null is returned. A negative age,
	          // meaning a modification time in the future, is also treated as stale.
	          if (fileAgeMs < 0 || fileAgeMs > maxAgeMillisecs) {
	            setStatus(PlaylistStatus.STALE);
	            return pl;
	          }					
	        }
					pl = fileTask.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Inform the service that there's a new fresh playlist available
					AudioService.onPlaylistLoaded(pl);
				}
				else if (!fileTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	
	/**
	 * Reads the persisted value rather than the field, so any context can query it. Returns
	 * UNKNOWN if nothing has been stored. valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
			s = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	
  /**
   * Notify listeners that something has gone wrong
   * 
   * @param file
   * @param playlistId
   */
	private void broadcastError(String file, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			i.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	
  /**
   * Stores the current playlist - not a persistent store for the playlist itself, 
   * just a reference for the manager while it's doing stuff with playlists
   * 
   * @param pl
   */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	
	/**
	 * Save a playlist to the local filesystem
	 * 
	 * @param playlist - content to be saved to file
	 * @param filename - where to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader pl = new Playlist.PlaylistLoader(playlist);
			if (pl == null) return;
			try {
				this.fileTask = pl;
				pl.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				// On success, returning here skips the error status and error broadcast below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Record the status of the playlist manager in the app's preferences store.
	 *
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preferences, so broadcasts built after this call carry
		// the new status even if the preferences are unavailable.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor e = settings.edit();
		if (e == null) return;
		e.putString(PREFS_STATUS_KEY, status.name());
		// commit writes synchronously, so the stored status is in place before setStatus returns.
		e.commit();
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
  /**
   * Reports whether the service is currently periforming an expand playlist action
   * 
   * @param c - context
   * @return boolean - true if expanding
   */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	
  /**
   * Reports whether the service is currently periforming either a load or an expand playlist action
   * 
   * @param c - context
   * @return boolean - true if either loading or expanding
   */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	
  /**
   * Reports whether the service is currently periforming either a save or an expand playlist action
   * 
   * @param c - context
   * @return boolean - true if either saving or expanding
   */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
  /*
   * (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
	@Override
	public void onDestroy() {
		// Cancel any load task, unless we are writing a file
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename is validated, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is
				// absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load finishes, so a cancel that arrives mid-load discards even
				// a playlist that loaded successfully.
				if (cancelled 
						|| (fileTask != null && fileTask.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (pl != null) {
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Remember the loaded playlist so that listeners can collect it
						currentPlaylist = pl; 
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// A null result covers stale, not found and read errors. The status extra
					// tells listeners which one it was.
					Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} // ACTION_LOAD
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whichever playlist the last load or expand left in currentPlaylist.
				final Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = (pl != null ? pl.id : null);
				// Each id must name a string-array resource. A missing extra gives 0, and
				// getStringArray rejects that with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check. The later savePlaylist call then ends
				// in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (pl != null ? pl.id : null));
					return;
				}
				else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
	          playlistExpander = new Playlist.PlaylistBuilder(pl.id, pl.title);
	          if (playlistExpander != null) {
	            String[] files = res.getStringArray(filesResId);
	            String[] titles = res.getStringArray(titlesResId);
	            String[] descriptions = res.getStringArray(descriptionsResId);
	            String[] trackTypes = res.getStringArray(trackTypesResId);
	            playlistExpander.description = pl.description;
	            playlistExpander.author = pl.author;
	            playlistExpander.artwork = pl.artwork;
	            playlistExpander.category = pl.category;
	            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	          }
					}
				}
				
				// Check again for cancellation request
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	      
	      if (expandedPlaylist != null) {
	        setStatus(PlaylistStatus.EXPANDED);
	        // Inform the service that there's a new expanded playlist available
          AudioService.onPlaylistExpanded(pl);
	        if (expandedPlaylist != null) {
	          Intent i = new Intent();
	          i.setAction(PLAYLIST_EXPANDED);
	          i.addCategory(Intent.CATEGORY_DEFAULT);
	          // Remember the loaded playlist so that listeners can collect it
	          currentPlaylist = expandedPlaylist; 
	          i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	          broadcastManager.sendBroadcast(i);
	        }
	        // The save runs after the EXPANDED broadcast. If it fails, the status becomes
	        // ERROR_SAVING and a separate error broadcast is sent.
	        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
	      }
	      else {
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(null, playlistId);
	      }
			} // ACTION_EXPAND
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Saves whatever load or expand most recently stored, and fails if that is null.
    		savePlaylist(currentPlaylist, filename); 
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}


  /*
   * (non-Javadoc)
   * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
   */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
  	// onStartCommand runs on the main thread even while onHandleIntent is busy. A cancel handled
  	// only in the queue would wait until the running job had finished.
  	if (intent != null) {
  		final String action = intent.getAction();
  		if (ACTION_CANCEL.equals(action)) {
  			cancelled = true;
				// Cancel any task in progress
  			if (fileTask != null) {
  				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
  			}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
  		}
  	}
  	
		// The CANCEL intent is still queued here. onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
} // Radio253130_PlaylistManager
