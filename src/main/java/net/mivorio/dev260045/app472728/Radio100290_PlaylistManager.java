/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports the outcome of each request through local broadcasts. A successful load or expand stores
 * its result in the static currentPlaylist, which later expand and save requests read, so those
 * requests only have a playlist to work on after a load or a call to setCurrentPlaylist. Each
 * status change is written both to a volatile field and to private shared preferences, so the
 * static isLoading, isSaving and getStatus queries can read it from any context. A cancel request
 * is handled in onStartCommand on the main thread, which flags the running loader and builder so
 * the worker reports a cancelled result.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Radio100290_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio100290.PlaylistManager.";
	/**
	 * The preferences file name is the action prefix with its trailing dot removed.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Set by a cancel request on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Held in fields so that onStartCommand and onDestroy can reach the load, save or expansion in
	 * progress from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100290_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies
		// positive values.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio100290_PlaylistManager() {
		super("Radio100290_PlaylistManager");
	}

    @Override
    public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// A running save is not interrupted on destroy; only a pending or running load is marked
    	// cancelled.
    	if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
    }
 
    @Override
	protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
        	final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day (86,400,000 ms).
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}

				// A cancellation reported by the flag, the loader or the expander wins over a
				// successfully loaded playlist, which is then neither stored nor announced.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null) {
					// Broadcast the new playlist to any receiver that wants to know
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only the id goes into the broadcast; receivers fetch the playlist itself
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// Reached when loading returned null without cancellation; EXTRA_STATUS then
					// carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist inputPlaylist = currentPlaylist;

				if(inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist playlist = null;
				String playlistId = inputPlaylist.id;
				boolean saveAfterExpanding = false;
		        final String filename;
				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for an id with no such resource, such as the default
				// 0.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		        filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test when the flag is set, and savePlaylist then
				// reports ERROR_SAVING.
				if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}

				if(cancelled) {
					// Cancelled before we started expanding playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				}
				else {
					// Get the arrays of resource data to construct a new playlist when merged with the existing playlist
					Resources resources = getResources();
					if(resources != null) {
						// The builder goes into a field before use so that a cancel request
						// arriving during the build can reach it.
						this.playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
						if(this.playlistExpander != null) {
							final String [] filesArray = resources.getStringArray(filesResourceId);
			   		    	final String [] titlesArray = resources.getStringArray(titlesResourceId);
			   		    	final String [] descriptionsArray = resources.getStringArray(descriptionsResourceId);
			   		    	final String [] trackTypesArray = resources.getStringArray(trackTypesResourceId);

							Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
			   		    	playlistBuilder.title = inputPlaylist.title;
			   		    	playlistBuilder.author = inputPlaylist.author;
			   		    	playlistBuilder.description = inputPlaylist.description;
			   		    	playlistBuilder.imageUrl = inputPlaylist.imageUrl;
			   				// The built playlist replaces currentPlaylist further down only if the
			   				// builder was not cancelled meanwhile.
			   				playlist = playlistBuilder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					// Cancelled while expanding.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the input playlist here, while the newly built one
					// goes into currentPlaylist and the broadcast.
					AudioService.onPlaylistExpanded(inputPlaylist);
		
					if(playlist != null) {
						// Broadcast the new playlist to any receiver that wants to know
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if(saveAfterExpanding) {
						// Saving runs in the same worker pass, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind queued work; the intent is still queued by
		// super, where onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
    		if(playlistLoader != null) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if(playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a later cancel request or onDestroy sees this
			// save rather than an earlier load.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if(playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
					
				setStatus(PlaylistStatus.SAVED);
		
				// Broadcast the name of the saved playlist file to any receiver that wants to know
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// The early return skips the error report below, which only an IOException from
				// save reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Status comes from shared preferences, so these checks reflect the last status any
		// instance wrote; an expansion counts as both loading and saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private void setStatus(PlaylistStatus code) {
		this.status = code;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS_KEY, code.name());
				// commit writes synchronously, so getStatus called right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		if(prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast current status so that manager knows the error that occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells the receiver which step failed, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    /**
     * Loads an audio playlist file; a file older than maxAgeMillisecs (when positive) is reported as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus status;
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
   		
        if(playlistLoader != null) {
			try {
				final long startTime = System.currentTimeMillis();
	
				playlistLoader.load(this, filename);
	   		    	
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age of the file at load start: with a file timestamp of 1,000 and a start
					// time of 90,001,000, elapsedTime is 90,000,000, which exceeds the default
					// 86,400,000, so the result is STALE.
					long elapsedTime = startTime - playlistLoader.timestamp;

					// A negative age, meaning a timestamp later than the start time, is also
					// treated as stale.
					if(maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
						
					// Only a fresh playlist reaches AudioService; stale, failed and cancelled
					// loads do not.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load returns null without changing the status.
				return playlist;
			}
			catch (FileNotFoundException fnfe) {
				// The status is only recorded by setStatus after the catch blocks, so both
				// exception paths share that single write and return null.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
	
			setStatus(status);
        }

		return playlist;
	}
}
