/*
 * Background worker that loads, expands and saves playlists one request at a time and reports each
 * outcome as a local broadcast. The intent action picks the job. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can stop a running loader or builder while the worker
 * thread is busy. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * readStatus and the isLoading, isSaving and isExpanding checks can ask about progress from any
 * component. A loaded or expanded playlist becomes the static current playlist, which EXPAND and
 * SAVE then work on.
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

public class Radio100326_PlaylistManager extends IntentService {

	// Suffixes of the broadcast actions.
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";

	/**
	 * Also used as the shared preferences name by setStatus and readStatus, and as the root of
	 * every action string.
	 */
	private static final String PACKAGE = "net.mivorio.dev260045.app472728.Radio100326.PlaylistManager";
	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	private static final String ERROR = "ERROR";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";

	private static final String STATUS_KEY = "STATUS";
	/**
	 * Used only when a LOAD intent lacks the max-age extra; 1000*60*60*24 is 86,400,000 ms, which
	 * fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1
																				// day

	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it also holds the save job while a save runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, before any intent is handled; broadcasts sent through it stay inside
	 * the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Last status, also saved to shared prefs.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio100326_PlaylistManager() {
		super("Radio100326_PlaylistManager");
	}

	// Use this as a convenience method to send an intent to load a playlist.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio100326_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PACKAGE + ".";
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here too, since an expand request can end by calling savePlaylist.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Returns the last status saved in shared prefs.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// setStatus stores the enum constant's name, which valueOf maps back to the constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static, so it outlives any single service instance and is shared with the callers that read
	 * or replace it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Clean up when the service is no longer needed.
		if((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
			// A save also uses the loader field, so nothing is cancelled while status is SAVING;
			// only a pending or running load is marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		} 

		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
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
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// A null name is left out of the error extras, while an empty one is sent as is.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the load because a CANCEL can arrive on the main thread while
			// loadPlaylist runs; a cancelled loader makes loadPlaylist return null without setting
			// a status, so this branch sets it.
			if (cancelled ||
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} 
			if (playlist != null) {
				broadcastLoaded(playlist, filename);
			} else {
				// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, which
				// broadcastNotLoaded sends as the status extra.
				broadcastNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Uses the static playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist; with
			// none, the request fails.
			final Playlist partialPlaylist = currentPlaylist;
			if (partialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts can still name the playlist after expansion has started.
			final String originalId = partialPlaylist.id;
			// Ids that are absent default to 0; loadExpandedPlaylist reads each one as a string
			// array, so callers must send all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfterExpanding;
			
			// An empty name turns saving off. A null name still reads the flag, and savePlaylist
			// then rejects it: null plus true ends as ERROR_SAVING with an error broadcast.
			if("".equals(filename)) {
				saveAfterExpanding = false;
			} else {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			Playlist expandedPlaylist = null;
			Resources resources;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, partialPlaylist.id);
				return;
			} else if((resources = getResources()) != null) { 
				expandedPlaylist = loadExpandedPlaylist(partialPlaylist, resources,
						filesResId, titlesResId, descriptionsResId,
						trackTypesResId);
			}
			// Checked again because onStartCommand can cancel the builder while it runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(partialPlaylist);
				if(expandedPlaylist != null) {
					broadcastExpanded(expandedPlaylist);
				}
				// Saving runs on this same worker thread after the expanded broadcast, so the
				// status goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or a missing name ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because IntentService queues intents and runs them one by one on a worker
		// thread; this method runs on the main thread right away, so it can stop the job in
		// progress.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long lastModified = loader.timestamp;
				// Example: with the default limit of 86,400,000 ms, a file written two days
				// earlier has an age of 172,800,000 and is STALE; a timestamp in the future gives
				// a negative age and is stale as well.
				long age = now - lastModified;
				// A max age of zero or less accepts any age.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only a fresh playlist reaches AudioService; stale, missing or failed loads
				// return null for onHandleIntent to report.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for writing, which is why onDestroy does not cancel it while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				// Built the same way as the other broadcast actions: the prefix, then broadcast.,
				// then PLAYLIST_SAVED.
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here means only failures reach the error status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist is null, the name is null or empty, or save throws an
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private Playlist loadExpandedPlaylist(Playlist playlist, Resources resources,
			int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		
		// Stored in the field so onStartCommand and onDestroy can cancel the build from the main
		// thread.
		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		
		if(expander != null) {
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			// Copies the partial playlist's metadata; addTracks then takes the four arrays
			// together, and build produces the expanded playlist.
			Playlist.PlaylistBuilder builder = expander;
			builder.description = playlist.description;
			builder.info = playlist.info;
			builder.creator = playlist.creator;
			builder.image = playlist.image;
			return builder.addTracks(files, titles, descriptions,
					trackTypes).build();
		}
		return null;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.putString(STATUS_KEY, status.name()).commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast." + ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before, such as ERROR_LOADING or CANCELLED_EXPANDING, so
		// receivers can tell failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ((playlistId != null)) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Side effect: the loaded playlist becomes the static current playlist that EXPAND and
		// SAVE read.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the partial playlist with the expanded one as the static current playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
}
