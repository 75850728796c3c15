/*
 * Runs playlist work on a background worker thread. LOAD reads a playlist file and rejects it when
 * it is older than a maximum age. EXPAND rebuilds the current playlist with tracks listed in
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts, and the last loaded or expanded playlist is kept in a static field that other
 * classes in the package read and set. Each status change is stored both in a field and in private
 * shared preferences, so other components can query it from their own context. A CANCEL intent is
 * handled on the main thread by flagging the loader and expander, and the worker checks those
 * flags once loading or expanding returns.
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

public class Radio100314_PlaylistManager extends IntentService {
	/**
	 * Preference key under which setStatus stores the status name and getStoredStatus reads it
	 * back.
	 */
	private	static	final	String		STATUS_KEY			= "STATUS";

	// Default maximum age of a loaded playlist
	private final	static	long		AGE_LIMIT_MILLISECS	= 24 * 60 * 60 * 1000;	// one day

	/**
	 * Volatile because onStartCommand and onDestroy flag these on the main thread while
	 * onHandleIntent uses them on the worker thread; loader is replaced by each load and by each
	 * save.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Set by a CANCEL intent; the LOAD and EXPAND branches test it to report a cancelled status.
	 */
	private volatile boolean			cancelled;
	private LocalBroadcastManager		broadcastManager;

	/**
	 * Holds the status last written by setStatus; broadcasts read it from here, while other
	 * components read the stored copy.
	 */
	private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; a successful LOAD or EXPAND replaces it,
	 * and package classes read and set it through the accessors.
	 */
	private	static	Playlist			currentPlaylist		= null;

	public Radio100314_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio100314_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get an instance of the broadcast manager for local communications
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent takes queued
			// intents one at a time and would only see it after the running load or expansion had
			// finished.
			if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which also flags a loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued like any other, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The maximum age of 0 makes loadPlaylist skip its age check, so a file loaded this way is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context contextWrapper, String filename) {
		Intent result = new Intent("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.LOAD", null, contextWrapper, Radio100314_PlaylistManager.class);
		result.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/** Returns the prefix shared by the actions and broadcasts of this service */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the stored status rather than the field, so callers need no running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.LOAD".equals(action)) {
				// Read the file name and the maximum age from the intent
				setStatus(PlaylistStatus.LOADING);
				final String	filename	= intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets AGE_LIMIT_MILLISECS, 24*60*60*1000 =
				// 86,400,000 ms, while an explicit 0 turns the check off.
				final long		maxAge		= intent.getLongExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", AGE_LIMIT_MILLISECS);

				// A null name leaves the FILENAME extra out of the error broadcast; an empty name
				// sends it as an empty string.
				if (filename == null || "".equals(filename)) {
					// No file name was supplied
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Attempt to load the playlist
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// Checked only after loading returns, so a playlist that finished loading as
					// the cancel arrived is neither stored in currentPlaylist nor broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist == null) {
						// Failed to load
						final Intent notLoaded = new Intent();
						notLoaded.setAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoaded.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoaded);
					} else if (newPlaylist != null) {
						// Send a broadcast to all interested parties
						final Intent playlistLoaded = new Intent();
						playlistLoaded.setAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast, so receivers that
						// call getCurrentPlaylist see it.
						currentPlaylist = newPlaylist;
						playlistLoaded.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
						playlistLoaded.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

						broadcastManager.sendBroadcast(playlistLoaded);
					}
				}
			} else if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the playlist that was loaded last
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the rest of the expansion uses one playlist even if
				// setCurrentPlaylist replaces the static meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;

				Playlist newPlaylist = null;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String	loadedId			= loadedPlaylist.id;
					// Each resource id must name a string array; the 0 default names none, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int		filesResId			= intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", 0);
					final int		titlesResId			= intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int		descriptionsResId	= intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int		trackTypesResId		= intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String	outputFilename		= intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
					// canSave is true for a null name as well as a non-empty one; a null name
					// reaches savePlaylist, which reports ERROR_SAVING, and only an empty name
					// skips saving without a broadcast.
					final boolean	canSave				= !("".equals(outputFilename));
					final boolean	save				= canSave ? intent.getBooleanExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					// Now expand the loaded playlist with the tracks listed in the resources
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources	resources	= getResources();
	
						if (resources != null) {
							// Stored in the field before addTracks runs so a CANCEL can reach it
							// mid-expansion; it starts from the loaded id and title, and the
							// metadata is copied below.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
	
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = loadedPlaylist.author;
								expander.version = loadedPlaylist.version;
								expander.description = loadedPlaylist.description;
								expander.category = loadedPlaylist.category;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during addTracks or build wins over a non-null result, so no
					// EXPANDED status or broadcast follows.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);	// Pass the loaded playlist on to the audio service

						// Send a broadcast to all interested parties
						if (newPlaylist != null) {
							final Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one as current before the
							// broadcast carries its id.
							currentPlaylist = newPlaylist;
							playlistExpanded.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							broadcastManager.sendBroadcast(playlistExpanded);
						}

						// Saving after expanding moves the stored status on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING, and sends PLAYLIST_SAVED or ERROR
						// too.
						if (save && canSave) {
							savePlaylist(newPlaylist, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);
					}
				}
			} else if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the current playlist to the supplied filename
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or the
				// file name is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// Mark the loader (if required) so it will stop
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Mark the expander so it will stop
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/** Loads the playlist from the file, rejecting it when it is older than the maximum age */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus loaderStatus;

			try {
				// The time is taken before the file is read, so time spent loading does not count
				// towards the age. Example with the default limit: a timestamp 25 hours before now
				// gives 90,000,000 > 86,400,000, so the result is STALE and null; a timestamp
				// after now gives a negative age, also STALE.
				final long		now		= System.currentTimeMillis();
				// A FileNotFoundException leads to NOT_FOUND and any other IOException to
				// ERROR_LOADING; the FileNotFoundException catch must come first since it is a
				// subclass of IOException.
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;

					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// If the playlist loaded then tell the radio to load it, too
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// When the loader is cancelled without throwing, this returns null and leaves the
				// status unchanged.
				return result;
			} catch (FileNotFoundException e) {
				loaderStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loaderStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loaderStatus);
		}

		return result;
	}

	/** Writes the specified playlist (first parameter) into the specified file (second parameter) */
	private void savePlaylist(final Playlist playlist, final String outputFilename) {
		if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Wrap the playlist in a loader so it can be written out
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, outputFilename);
					// Reached only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);

					final Intent playlistSaved = new Intent();
					playlistSaved.setAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", outputFilename);
					broadcastManager.sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outputFilename, null);
				}
			}
		}
	}


	private void broadcastError(String filename, String planedPlaylistId) {
		final Intent error = new Intent();
		error.setAction("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the failure status before calling
		// this.
		error.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", status.name());

		// Null arguments leave their extras out, so receivers must allow for a missing FILENAME or
		// PLAYLIST_ID.
		if (filename != null) {
			error.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
		}
		if (planedPlaylistId != null) {
			error.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", planedPlaylistId);
		}

		broadcastManager.sendBroadcast(error);
	}

	private void setStatus(final PlaylistStatus value) {
		status = value;
		// commit, unlike apply, writes to storage before returning, so the new status is persisted
		// before the worker goes on to broadcast.
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Radio100314_PlaylistManager.STATUS_KEY, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Without the key, as before any status was stored, the result is UNKNOWN; Enum.valueOf
		// throws IllegalArgumentException for a name that matches no constant, and setStatus
		// writes only value.name().
		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app472728.Radio100314.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(Radio100314_PlaylistManager.STATUS_KEY)) {
			result = Enum.valueOf(PlaylistStatus.class, prefs.getString(Radio100314_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
}
