/*
 * Runs playlist work on a background worker thread: it loads a playlist from a named file, expands
 * the current playlist with tracks read from string-array resources, and saves the current
 * playlist to a file. Each outcome is reported as a local broadcast. A loaded or expanded playlist
 * goes into a static field shared with other classes through the static getter and setter. Each
 * status change is written to private shared preferences, so the static query helpers can read it
 * from any context. A cancel is caught in onStartCommand before queuing, so it can flag the loader
 * or builder while earlier work is still being handled.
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

public class Radio100355_PlaylistManager extends IntentService
{
	/**
	 * Shared across instances; replaced only after a successful fresh load or expansion, and read
	 * as the source by EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set on this instance; its name is copied into error and not-loaded broadcasts,
	 * so it must be updated before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * below can use it.
	 */
	private LocalBroadcastManager broadcaster;

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(LOAD_ACTION,
			null,
			context,
			Radio100355_PlaylistManager.class);

		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
		// accepts the file whatever its timestamp.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public Radio100355_PlaylistManager()
	{
		super("Radio100355_PlaylistManager");
	}

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	public static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	public static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	public static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	public static final String FILENAME_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because IntentService handles queued
			// intents one at a time, and a queued cancel would only run after the work it is meant
			// to stop.
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left alone while the status is SAVING, so a file write that
		// has begun can finish; a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without an explicit extra, a file older than one day (86,400,000 ms) counts as
				// stale.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancel arriving
					// mid-load overrides whatever status loadPlaylist set; a cancelled builder
					// left from an earlier expansion also turns this load into a cancellation.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							// A null result without cancellation means loadPlaylist set NOT_FOUND,
							// STALE or ERROR_LOADING, and the status extra tells receivers which.
							final Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outgoingIntent.putExtra(STATUS_EXTRA, status.name());
							outgoingIntent.putExtra(FILENAME_EXTRA, filename);
							broadcaster.sendBroadcast(outgoingIntent);
						}
						else
						{
							if (playlist != null)
							{
								final Intent outgoingIntent = new Intent();
								outgoingIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Receivers get only the id and read the playlist itself through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								outgoingIntent.putExtra(FILENAME_EXTRA, filename);
								outgoingIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcaster.sendBroadcast(outgoingIntent);
							}
						}
					}
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist, so a setCurrentPlaylist call during
				// the build does not change its source.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String oldPlaylistId = oldPlaylist.id;
					// Absent ids default to 0; getStringArray below throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs both the flag and a filename that is not empty; a null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					Playlist newPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else
					{
						if (oldPlaylist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// Kept in the field so a cancel arriving while tracks are being
								// added can reach this builder.
								this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								if (this.expander != null)
								{
									final String[] playlistFiles = res.getStringArray(filesResId);
									final String[] playlistTitles = res.getStringArray(titlesResId);
									final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									this.expander.creator = oldPlaylist.creator;
									this.expander.info = oldPlaylist.info;
									this.expander.image = oldPlaylist.image;
									this.expander.annotation = oldPlaylist.annotation;
									newPlaylist = this.expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypes).build();
								}
							}
						}
					}
					// Skips a second error broadcast when the early cancel check has already
					// reported one.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// the cancellation was already reported above
					}
					else if (cancelled || (expander != null && expander.isCancelled()))
					{
						// A cancel that arrived during the build is caught here, and the built
						// playlist is dropped without replacing the shared one.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else
					{
						if (newPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the old playlist before the shared field
							// is replaced with the new one.
							AudioService.onPlaylistExpanded(oldPlaylist);
							if (newPlaylist != null)
							{
								final Intent outgoingIntent = new Intent();
								outgoingIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								outgoingIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
								broadcaster.sendBroadcast(outgoingIntent);
							}
							if (saveAfterExpanding)
							{
								// Runs on the same worker thread after the expanded broadcast, so
								// receivers see EXPANDED before SAVED or a save error.
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled; if it is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Sends ERROR_BROADCAST with the current status name, so callers set the status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent outgoingIntent = new Intent();
		outgoingIntent.setAction(ERROR_BROADCAST);

		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outgoingIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			outgoingIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			outgoingIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(outgoingIntent);
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; every other path returns null, and the status tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status as it was. A failed load
				// returns null with ERROR_LOADING.
				if (!(loader.isCancelled()) && !loader.hasFailed())
				{
					final long age = (now - loader.timestamp);
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge and the result is STALE; a timestamp in the future gives
					// a negative age and is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// fresh
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notified here, before the caller's cancellation check, so AudioService
						// hears of the playlist even if a late cancel then turns the outcome into
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before the broader IOException so that a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null playlist or a null or empty filename sends an error without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel request during saving marks this loader, while
			// onDestroy leaves it alone as long as the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
			}
			else
			{
				try
				{
					loader.save(this, filename);
					// SAVED is set and broadcast only after save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					final Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(outgoingIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes the same static field that the worker thread replaces after a load or expansion.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Updates the field and persists the name with commit, which writes before returning; every
	 * caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it reflects the last status set by any instance, even one
	 * already destroyed; UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
