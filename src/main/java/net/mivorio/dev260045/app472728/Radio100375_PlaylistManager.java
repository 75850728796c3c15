/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome as a local broadcast. Queued intents run one at
 * a time on the IntentService worker thread in onHandleIntent. ACTION_CANCEL is caught earlier in
 * onStartCommand on the main thread, so it can flag the running loader or builder instead of
 * waiting in the queue. The result is held in a static field shared by every instance, and each
 * status change is written to shared preferences so other components can poll it through
 * readStatus and the is* helpers.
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

public class Radio100375_PlaylistManager extends IntentService {
	
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later expand or
	 * save after this instance is destroyed; it is replaced only on a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private static final String PREFS_NAME = "net.mivorio.dev260045.app472728.Radio100375.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio100375.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	public Radio100375_PlaylistManager() {
		super("Radio100375_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress is left to
        // run. A builder that is pending or running is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents behind the running one, so cancel is handled here, at
			// delivery time, by marking the shared loader and builder cancelled. The intent is
			// still passed to super and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	           	if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	           	if (expander != null) expander.cancel();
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
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null file name leaves EXTRA_FILENAME out of the error broadcast.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				// A builder left from an earlier expand in this instance is also checked, so its
				// cancellation also ends this load.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = newPlaylist;
				        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
			        }
				} else {
					// loadPlaylist has already set the reason (NOT_FOUND, STALE or ERROR_LOADING),
					// and it is sent as EXTRA_STATUS so receivers can tell these cases apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				
				// Check whether we have a playlist to expand
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get "expansion" information to construct the playlist
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the file name is not empty; a null
				// name with the flag set still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(fileName)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist builtPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder is stored in the field before building so a cancel intent or
						// onDestroy can stop it midway.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							Playlist.PlaylistBuilder pb = expander;
							// The limits and item type are copied from the source so the expanded
							// playlist keeps its settings.
							pb.maxAge = sourcePlaylist.maxAge;
							pb.maxRelativeFolders = sourcePlaylist.maxRelativeFolders;
							pb.maxRelativeRoots = sourcePlaylist.maxRelativeRoots;
							pb.audioItemTypeString = sourcePlaylist.audioItemTypeString;
							
							builtPlaylist = pb.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after build returns because cancellation can arrive while tracks are
				// being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (builtPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist, before currentPlaylist is
					// replaced with the built one.
					AudioService.onPlaylistExpanded(
							sourcePlaylist);
			        if (builtPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = builtPlaylist;
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
			        }

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Reached only after a successful expansion, because every failure path above
				// returns.
				if (saveAfterExpanding) {
					savePlaylist(builtPlaylist, fileName);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist sets SAVING again and checks
				// for null.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
	           	// Handled by onStartCommand()
			}
		}
		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written. Enum.valueOf throws
	 * IllegalArgumentException if the stored string matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Radio100375_PlaylistManager.ACTION_LOAD, null, context, Radio100375_PlaylistManager.class);
        intent.putExtra(Radio100375_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Radio100375_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio100375_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * The status extra comes from the field, so callers call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns null on any failure, with the reason left in status. On cancellation the status
	 * stays LOADING, and onHandleIntent detects the cancel and sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return newPlaylist;
				}
	            // For example, a start time of 1,000,000 and a timestamp of 900,000 give an age of
	            // 100,000 ms, which is fresh under the 86,400,000 default. A timestamp after the
	            // start time gives a negative age, which counts as stale.
	            long playlistAge = startTime - loader.timestamp;
	            // A max age of zero or less means the playlist's age is not checked
	            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
	            }
				newPlaylist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
			} catch (FileNotFoundException e) {
				// This catch comes before IOException because FileNotFoundException is a subclass
				// and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * A null playlist, or a null or empty file name, is reported as ERROR_SAVING without touching
	 * any file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader with one wrapping the playlist. Because the status is SAVING,
		// onDestroy leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		        broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * The field feeds broadcasts from this instance, and the preference makes the status readable
	 * by other components through readStatus. commit writes synchronously, so the value is stored
	 * when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String statusStr = status.name();
				editor.putString(STATUS_KEY, statusStr); 
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = Radio100375_PlaylistManager.readStatus(wrapper);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return Radio100375_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = Radio100375_PlaylistManager.readStatus(wrapper);
		// EXPANDING also counts as saving, even when the expand will not save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



}
