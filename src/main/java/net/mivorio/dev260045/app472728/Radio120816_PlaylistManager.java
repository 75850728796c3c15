/*
 * Runs playlist jobs (load a stored playlist file, expand the current playlist from resource
 * arrays, save it to a file) one intent at a time on the IntentService worker thread, and reports
 * each outcome through local broadcasts. The static lastPlaylist is the shared current playlist:
 * loads and expansions replace it, and expand and save read it, so an expand only works after a
 * load or setCurrentPlaylist. Every step writes its PlaylistStatus to private shared preferences,
 * so other components can poll it through the static getStatus helpers. A cancel intent is caught
 * in onStartCommand on the main thread, where it flags and stops whatever the worker is running.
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

import net.mivorio.dev260045.app472728.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app472728.Playlist.PlaylistLoader;

public class Radio120816_PlaylistManager extends IntentService
{

	
	/**
     * Static Properties
     */
	
	private static Playlist lastPlaylist = null;
	
	
	/**
     * Actions
     */

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extras
     */

    protected static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";

    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day; it still fits in int arithmetic. It is only the
	 * fallback for a LOAD intent that lacks EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long FRESH_LIMIT_MILLISECS = 24 * 3600 * 1000;

	
	
	/**
	 * Preferences
	 */
	static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev260045.app472728.Radio120816.PlaylistManager";
	static final String KEY_PLAYLIST_STATUS = "STATUS";


	/**
	 * Fields
	 */
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private volatile boolean cancelled = false;
	
	
	
	/**
	 * Methods
	 */
	
	public Radio120816_PlaylistManager()
	{
		super("Radio120816_PlaylistManager");
	}

	
	
	/**
	 * Cancel any active tasks
	 */
	
	@Override
	public void onDestroy()
	{
		// While SAVING, playlistLoader is the loader that savePlaylist is writing with, so it is
		// not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	

	
	/**
     * Setup
     */

	static Intent buildLoadIntent(Context context, String playlist_filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio120816_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist_filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started through
		// this intent never end as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(Radio120816_PlaylistManager.this);
	}

	
	
	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}


	
	/**
     * Handle the cancel action as soon as it arrives.
     */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Guards against a null intent before the action is compared.
		final String action = intent != null ? intent.getAction() : null;
		
		if (ACTION_CANCEL.equals(action))
		{
			// The flag is never reset, so every LOAD or EXPAND still queued in this instance
			// afterwards also ends as cancelled.
			cancelled = true;;
			
			if (playlistLoader != null)
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it when it reaches the
		// worker.
		return super.onStartCommand(intent, flags, startId);
	}
	

	
    /**
     * Perform the selected service action in a background thread
     */
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESH_LIMIT_MILLISECS);

			// With a null or empty name nothing is loaded; status becomes ERROR_LOADING and the
			// error broadcast carries whatever name was given.
			if (playlist_filename == null || "".equals(playlist_filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlist_filename, null);
			}
			else
			{
				//load the playlist XML file
				final Playlist newPlaylist = loadPlaylist(playlist_filename, maxAgeMillisecs);
				
				// A cancel flag from the service, the loader or an earlier expander wins even over
				// a successful load, and lastPlaylist is then left as it was.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlist_filename, null);
				} 
				else
				{
					// A null result means loadPlaylist has already set STALE, NOT_FOUND or
					// ERROR_LOADING, and the failure broadcast carries that status.
					if (newPlaylist != null)
					{
						//broadcast the load results
						broadcastLoaded(newPlaylist, playlist_filename);
					}
					else
					{
						//broadcast the failure to load results
						broadcastLoadFailure(playlist_filename);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Reads the shared playlist once so the whole expansion works from one snapshot even
			// if setCurrentPlaylist runs at the same time.
			final Playlist loadedPlaylist = lastPlaylist;

			final String expandedPlaylistId = (loadedPlaylist != null) ? loadedPlaylist.id : null;

			final Playlist newPlaylist;

			if (loadedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else 
			{
				// A missing extra defaults to id 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must
				// supply all four arrays.
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test when the flag is set; savePlaylist then rejects
				// it and reports ERROR_SAVING.
				final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					newPlaylist = null;
					return;
				}
				//expand the loaded playlist from the resource arrays
				else if (loadedPlaylist != null)
				{
					final Resources resources = getResources();
					
					if (resources != null)
					{
						// The builder is kept in a field so onStartCommand and onDestroy can
						// cancel it while addTracks runs. It takes its id, title and source
						// settings from the loaded playlist.
						playlistExpander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
						
						if (playlistExpander != null)
						{
							final String[] filenames = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] descriptions = resources.getStringArray(descriptions_res_id);
							final String[] trackTypes = resources.getStringArray(track_types_res_id);
							
							playlistExpander.descriptionSource = loadedPlaylist.descriptionSource;
							playlistExpander.titleSource = loadedPlaylist.titleSource;
							playlistExpander.trackTypeSource = loadedPlaylist.trackTypeSource;
							playlistExpander.listingUrl = loadedPlaylist.listingUrl;
							
							newPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
						} 
						else
							newPlaylist = null;
					} 
					else
						newPlaylist = null;
				}
				else
					newPlaylist = null; 

				// A cancel that arrives during the build ends the expansion without touching
				// lastPlaylist or broadcasting the result.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}

				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					// broadcastExpanded also makes the expanded playlist the current one before a
					// save is attempted.
					broadcastExpanded(newPlaylist);

					
					if (saveAfterExpand)
						savePlaylist(newPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// The stored status is SAVING even if savePlaylist then rejects the input and moves
			// straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final Playlist loadedPlaylist = lastPlaylist;
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(loadedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand()
		}
	}



	/**
	 * Broadcast low level errors
	 */
	
	private void broadcastError(String playlist_filename, String playlistId)
	{
		// The status name tells receivers which failure happened; the filename and id are only
		// added when they are known.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (playlist_filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlist_filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	
	/**
	 * Set the operation's status and store it in the shared preferences
	 */
	
	private void setStatus(PlaylistStatus status)
	{
		// commit() writes to disk synchronously, so a getStatus call made after this method
		// returns reads the new value.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(KEY_PLAYLIST_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}


	
	/**
	 * Broadcast the completion of the load process for a playlist
	 */

	
	private void broadcastLoaded(final Playlist newPlaylist, String playlist_filename)
	{
		if (newPlaylist != null)
		{
			//save the last loaded playlist

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The shared playlist is updated before the broadcast is sent, so receivers that call
			// getCurrentPlaylist get this one.
			lastPlaylist = newPlaylist;

			broadcastIntent.putExtra(EXTRA_FILENAME, playlist_filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	
	
	/**
	 * Broadcast the expanded trackList for a playlist
	 */
	
	private void broadcastExpanded(final Playlist newPlaylist)
	{
		if (newPlaylist != null)
		{
			//save the last expanded playlist

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			lastPlaylist = newPlaylist;

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}


	
	/**
	 * Broadcast notification of a load failure
	 */

	
	private void broadcastLoadFailure(String playlist_filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlist_filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	
	// get the current operation's status

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// If no job has stored a status yet, UNKNOWN is returned. The stored string always comes
		// from status.name(), so valueOf can map it back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// Expansion counts as loading, so callers see a busy state through the whole
		// load-then-expand sequence.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}



	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}



	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		lastPlaylist = newPlaylist;
	}



	// load and parse the playlist file; a max age of 0 or less disables the staleness check

	private Playlist loadPlaylist(final String playlist_filename, final long maxAgeMillisecs)
	{
		Playlist newPlaylist = null;
		
		// A new loader for each call, stored in the field so a cancel from the main thread can
		// reach it.
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the file is read, so the time spent reading does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(Radio120816_PlaylistManager.this, playlist_filename);
				
				// Returns null. A failure sets ERROR_LOADING. The caller then checks the cancel flags.
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return newPlaylist;

				// Example: with a max age of 86,400,000 and timestamp 90,000,000 ms before now, the
				// playlist is STALE. A timestamp after now gives a negative delta, which also
				// counts as stale.
				long deltaMillisecs = now - playlistLoader.timestamp;

				// Only a positive max age enables the check; with 0 or less every successfully
				// read file is converted and marked FRESH.
				if (maxAgeMillisecs > 0 && (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs))
				{
					newPlaylist = null;
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					newPlaylist = playlistLoader.toPlaylist(Radio120816_PlaylistManager.this);
					
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the new playlist before the caller decides
					// whether to broadcast it, so it hears of it even if a cancel then discards
					// the result.
					AudioService.onPlaylistLoaded(newPlaylist);
				}

			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}
	
	
	
	// save the playlist to the given file and broadcast the result

	private void savePlaylist(final Playlist loadedPlaylist, final String filename)
	{
		// Nothing is written without both a playlist and a non-empty filename; this covers a SAVE
		// sent before any load, when lastPlaylist is null.
		if (loadedPlaylist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// This replaces the loader field, which is why onDestroy leaves playlistLoader alone while
		// the status is SAVING.
		playlistLoader = new PlaylistLoader(loadedPlaylist);
		
		if (playlistLoader == null)
		{
			return;
		}
		
		try
		{
			playlistLoader.save(Radio120816_PlaylistManager.this, filename);

			// SAVED is stored and broadcast only when save returns without throwing; an
			// IOException leads to ERROR_SAVING and an error broadcast.
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
