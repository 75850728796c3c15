/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts carrying filename, playlist id and status extras.
 * A load stores its result in the static lastPlaylist, which later expand and save intents read,
 * so they need a prior load (or setLastPlaylist) to have a playlist to work on. Every state change
 * goes both to a volatile field and to private SharedPreferences, letting the static status checks
 * answer from any component without a service instance. A cancel is acted on in onStartCommand on
 * the main thread, flagging the running loader or builder while the worker is busy.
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

public class Radio223814_PlaylistManager extends IntentService
{
	// Loading
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Extras use a fixed literal prefix rather than getPrefix(), so receivers must match these
	 * exact strings; EXTRA_FILENAME names the source in load requests and the file in load, save
	 * and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Sent after a successful load with EXTRA_FILENAME and EXTRA_PLAYLIST_ID; the playlist object
	 * itself is not in the intent and is read through getLastPlaylist().
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ended without a playlist; its EXTRA_STATUS tells NOT_FOUND, STALE and
	 * ERROR_LOADING apart.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";

	// Expanding
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	/**
	 * Each of these extras carries a string-array resource id; absent ones read as 0 in
	 * onHandleIntent.
	 */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
	 * saved to that path.
	 */
	private static final String EXTRA_SAVE_AFTER = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";

	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Saving
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	// Cancelling
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	/**
	 * Set in onCreate; every broadcast from this service goes through it, so they stay inside the
	 * app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; the same field holds the loader for loading and the wrapper used for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder
			playlistExpander;

	/**
	 * Set only by a cancel in onStartCommand and checked by load and expand on the worker thread.
	 */
	private volatile boolean cancelled;

	public static String getPrefix()
	{
		return "net.mivorio.dev260045.app472728.Radio223814.PlaylistManager.";
	}

	public Radio223814_PlaylistManager()
	{
		super("Radio223814_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Builds an intent that loads the playlist from the given file
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio223814_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a file loaded through this
		// intent is never reported as stale.
		long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE, maxAgeMillis);
		return intent;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status persisted by setStatus, so it works without a running service and returns
	 * UNKNOWN when nothing was stored; the stored string must be a PlaylistStatus constant name
	 * for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		final String PREF_NAME = "net.mivorio.dev260045.app472728.Radio223814.PlaylistManager";
		final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			if(preferences.contains("STATUS"))
			{
				return PlaylistStatus
						.valueOf(
								preferences
										.getString("STATUS", PlaylistStatus.UNKNOWN
												.name()));
			}
			else
			{
				return PlaylistStatus.UNKNOWN;
			}
		}
		else
		{
			return PlaylistStatus.UNKNOWN;
		}
	}

	/**
	 * Requires a playlist and a non-empty path; success sets SAVED and broadcasts the path,
	 * anything else falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String savePath)
	{
		if(playlist != null && savePath != null && !("".equals(savePath)))
		{
			// Don't allow playlist loading to be cancelled during saving otherwise we can corrupt the file
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader reuses its save routine and exposes it to
			// onDestroy, which leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, savePath);
				setStatus(PlaylistStatus.SAVED);
				final Intent saveBroadcastIntent = new Intent();
				saveBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveBroadcastIntent.putExtra(EXTRA_FILENAME, savePath);
				broadcastManager.sendBroadcast(saveBroadcastIntent);
				return;
			}
			catch(final IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePath, null);
	}

	/**
	 * EXTRA_STATUS comes from the current status field, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String savePath, final String loadHash)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(savePath == null)
		{
		}
		else
		{
			errorIntent.putExtra(EXTRA_FILENAME, savePath);
		}
		if(loadHash == null)
		{
		}
		else
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, loadHash);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy()
	{
		// Loader cancellation is skipped while saving so the file being written is left intact;
		// the expander is cancelled whenever it is pending or running.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Static so it outlives each service instance: load and expand write it, expand and save read
	 * it, and other classes reach it through the getter and setter.
	 */
	private static Playlist lastPlaylist;

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so load, expand and
	 * save never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; intents from
				// createLoadIntent carry 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Don't accept a newly loaded result if we were interrupted
				if(cancelled || playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist == null)
				{
					// Reached when loadPlaylist left NOT_FOUND, STALE or ERROR_LOADING in status,
					// which EXTRA_STATUS passes on.
					final Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorIntent);
				}
				else
				{
					if(playlist != null)
					{
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent so receivers calling
						// getLastPlaylist() see the new playlist.
						lastPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// With no kept playlist from a load, an earlier expand or setLastPlaylist,
				// expanding stops with ERROR_EXPANDING.
				final Playlist playlist = lastPlaylist;
				boolean saveAfter = false;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				String savePath = null;
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final Resources resources = getResources();
					savePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and savePlaylist then reports ERROR_SAVING;
					// only an empty string turns saving off up front.
					saveAfter = !("".equals(savePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null && resources != null)
					{
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if(playlistExpander != null)
						{
							// All four resource ids are looked up, so each must name a string
							// array resource.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The builder starts from the loaded playlist's lists before the
							// resource arrays are passed to addTracks.
							playlistExpander.files = playlist.files;
							playlistExpander.titles = playlist.titles;
							playlistExpander.descriptions = playlist.descriptions;
							playlistExpander.trackTypes = playlist.trackTypes;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// This is checked after building, so a cancel that arrives while build runs
				// discards the expanded result.
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null)
				{
					// EXPANDED is persisted before the broadcast, so a receiver calling
					// isExpanding then gets false.
					setStatus(PlaylistStatus.EXPANDED);

					// Hand the playlist as it was before expanding to the audio service
					AudioService.onPlaylistExpanded(playlist);

					if(expandedPlaylist != null)
					{
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs in the same worker call, so status moves on to SAVING and then
					// SAVED or ERROR_SAVING after EXPANDED was broadcast.
					if(saveAfter)
					{
						savePlaylist(expandedPlaylist, savePath);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever lastPlaylist holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				;// don't have to do anything
			}
			else
			{
				;// ignore unknown action
			}
		}
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static void setLastPlaylist(final Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so
	 * getStatus from another component right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final String PREF_NAME = "net.mivorio.dev260045.app472728.Radio223814.PlaylistManager";
		final SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			final SharedPreferences.Editor edit = preferences.edit();
			if(edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; every other path leaves a status explaining why and returns null.
	 */
	private Playlist loadPlaylist(final String path, final long maxAgeMillis)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlistReturn = null;
		if(playlistLoader != null)
		{
			try
			{
				// Time is taken before load, so time spent reading does not count towards the age.
				final long curTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, path);
				if(playlistLoader.hasFailed() || playlistLoader.isCancelled())
				{
					// Nothing to build
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long age = curTimestamp - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86400000 and a file timestamp two hours back, age
					// is 7200000 and the result is FRESH; a timestamp in the future gives a
					// negative age and STALE unless maxAgeMillis is 0 or less.
					if(maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
					{
						final Playlist playlist = playlistLoader.toPlaylist(this);
						playlistReturn = playlist;
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						playlistReturn = null;
					}
				}
			}
			catch(final FileNotFoundException ex)
			{
				// FileNotFoundException is caught ahead of the general IOException so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistReturn;
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, which lets a
	 * cancel reach work the worker thread is already doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super and queued; onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
