/*
 * Runs playlist load, expand, save and cancel requests one at a time on the service's worker
 * thread, recording each stage as a PlaylistStatus in a field and in a shared preferences file
 * that the static getStatus helpers read from anywhere. Results go out as local broadcasts
 * carrying the file name, playlist id or status. The static currentPlaylist is set when a load or
 * expand succeeds; expand builds from it and save writes it out, so those two need a loaded
 * playlist first. A cancel request is acted on in onStartCommand, on the main thread, by setting
 * the cancelled flag and marking the active loader or expander cancelled.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asynchronous playlist loader. Loads the given playlist file in the background, so the UI doesn't
 * freeze. Playlist loaders will be queued so they run sequentially.
 */
public class Radio100310_PlaylistManager extends IntentService {

	public static final String ACTION_BASE			= "net.mivorio.dev260045.app472728.Radio100310.PlaylistManager.";

	/**
	 * setStatus stores the status enum name under PREF_STATUS in this file, and getStatus turns it
	 * back with valueOf.
	 */
	public static final String PREF_FILE			= "net.mivorio.dev260045.app472728.Radio100310.PlaylistManager";
	public static final String PREF_STATUS			= "STATUS";
	
	public static final String BROADCAST_BASE		= ACTION_BASE + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR					= BROADCAST_BASE + "ERROR";
	
	public static final String EXTRA_BASE			= "net.mivorio.dev260045.app472728.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME		= EXTRA_BASE + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS			= EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID	= EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID			= EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD	= ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE	= ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND= ACTION_BASE + "action.EXPAND";
	public static final String ACTION_CANCEL= ACTION_BASE + "action.CANCEL";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product does not overflow; it
	 * is the default max age when a load intent lacks EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long LOAD_MAX_AGE_DAYS_1	= 24 * 60 * 60 * 1000;	// 24 hours in milliseconds
	/**
	 * Any max age of zero or less skips the staleness check in loadPlaylist.
	 */
	public static final long LOAD_MAX_AGE_NONE	= 0;					// 0 = no age limit

	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never cleared within this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the most recent worker objects so a cancel request or onDestroy can mark them cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;
	
	public Radio100310_PlaylistManager() {
		super("Radio100310_PlaylistManager");
	}

	/**
	 * Passes LOAD_MAX_AGE_NONE, so a load started this way ignores the file's age.
	 */
	static Intent createLoadIntent(Context context, String playlistName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100310_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_NONE);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Returns the playlist only if the load was not cancelled, did not fail and the file is fresh
	 * enough; otherwise returns null with the status set, except on cancel, where the status stays
	 * LOADING for the caller to handle. Example: max age 86,400,000 and a timestamp 100,000,000 ms
	 * before now gives an age above the limit, so the status is STALE and toPlaylist is never
	 * called.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillis)
	{
		Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
		// Stored before loading so a cancel request arriving mid-load can reach this loader.
		loader = playlistLoader;	// Synchronize loader variable

		if (playlistLoader == null)
			return null;

		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;

		try {
			// Taken before the load, so time spent loading does not count toward the file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, playlistName);
			if (playlistLoader.isCancelled())
				return null;
			if (playlistLoader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			long lastModifiedMillisAgo = now - playlistLoader.timestamp;
			// A negative age, meaning a timestamp in the future, is treated as stale too.
			if (maxAgeMillis > 0 && (lastModifiedMillisAgo < 0 || lastModifiedMillisAgo > maxAgeMillis))
			{
				newStatus = PlaylistStatus.STALE;
			}
			else
			{
				playlist = playlistLoader.toPlaylist(this);
				setStatus(newStatus = PlaylistStatus.FRESH);
				// currentPlaylist is not set here; the ACTION_LOAD branch does that after this
				// returns.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		}
		catch(java.io.FileNotFoundException e)
		{
			newStatus = PlaylistStatus.NOT_FOUND;
		}
	    catch(java.io.IOException e)
		{
	    	e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		setStatus(newStatus);
		return null;
	}
	
	/**
	 * Reads the persisted status, so callers need no service instance; UNKNOWN if nothing was
	 * stored yet, and valueOf throws IllegalArgumentException if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status field so receivers can tell which failure occurred; name and id are
	 * attached only when non-null.
	 */
	private void broadcastError(String playlistName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null)
			intent.putExtra(EXTRA_FILENAME, playlistName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a loader to write it; success gives SAVED and a PLAYLIST_SAVED
	 * broadcast, while a null playlist, null or empty name, or IOException gives ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistName)
	{		
		if (playlist == null || playlistName == null || "".equals(playlistName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field, so a cancel request can mark this saving loader
			// cancelled, while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			final Playlist.PlaylistLoader playlistLoader = loader;
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, playlistName);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistName);
				broadcastManager.sendBroadcast(intent);
				return;
			}
		    catch(java.io.IOException e)
			{
		    	e.printStackTrace();
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistName, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go by the persisted status, so they report the last recorded stage even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Used by every result and error broadcast in this class.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel any pending tasks
		final Playlist.PlaylistLoader playlistLoader = loader;
		// A loader is left running while the status is SAVING; otherwise a running or pending
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Handle action in the provided background thread with the provided
	 * parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is recorded first so isLoadingOrExpanding reports true while the load runs.
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_DAYS_1);
				
				if (playlistName == null || "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(playlistName, maxAgeMillis);

					// Checked after loading whatever the result. A cancelled loader, or a cancelled
					// expander left from an earlier intent, also counts as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					}
					else if (newPlaylist == null)
					{
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistName);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						// Always true here, since the null case was handled just above.
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, playlistName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
				// change the list being expanded.
				final Playlist list = currentPlaylist;
				if (list != null) {
					final String listId = list.id;
					// Missing resource-id extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes the empty check, then savePlaylist rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, list.id);
						return;
					}
					else if (list != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The new playlist keeps the old id, title, media type, sort order,
							// source and repeat flag, with tracks taken from the four resource
							// arrays.
							final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(list.id, list.title);
							expander = playlistBuilder;
							if (playlistBuilder != null) {

								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);

								playlistBuilder.mediaType = list.mediaType;
								playlistBuilder.sortOrder = list.sortOrder;
								playlistBuilder.listSource = list.listSource;
								playlistBuilder.repeatFlag = list.repeatFlag;
								newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel request may mark the expander cancelled while the tracks are being
					// built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, listId);
					}
					else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, listId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(list);

						if (newPlaylist != null) {						
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the expanded broadcast, so receivers hear of the
						// expansion before the save result.
						if (save)
						{
							savePlaylist(newPlaylist, playlistName);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here as well as inside savePlaylist, so isSavingOrExpanding is already true
				// when the null checks run.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Used in onStartCommand intent
			}
		}
	}
	
	/**
	 * Cancels running work right away on a cancel request, then queues the intent
	 * for handling in the background.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
		// still busy; stopSelf then ends the service, whose onDestroy also cancels any pending
		// expander.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				final Playlist.PlaylistLoader playlistLoader = loader;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
