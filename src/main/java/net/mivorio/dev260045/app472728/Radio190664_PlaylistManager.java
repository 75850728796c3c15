/*
 * Runs playlist work in the background for the radio app: intents name a load, expand, save or
 * cancel action, and the service handles them one at a time on its worker thread. Each step
 * records its progress as a PlaylistStatus in SharedPreferences, so the static queries can read
 * the state from any context. Results go out as local broadcasts. A static current playlist links
 * the steps: a load or expand sets it, and a later expand or save reads it, so an expand needs a
 * load or a setCurrentPlaylist first. A cancel intent is caught in onStartCommand, where it can
 * reach work that is already running.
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

public class Radio190664_PlaylistManager extends IntentService
{	private static Playlist currentPlaylist = null;

	public Radio190664_PlaylistManager()
	{	super("Radio190664_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{	Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.action.LOAD", null, context, Radio190664_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 makes loadPlaylist accept a stored playlist of any age.
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix()
	{	return "net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.";
	}

	// maxAge is in milliseconds; a value of 0 or less accepts any age
	private Playlist loadPlaylist(String fileName, long maxAge)
	{	Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Kept in the field so onStartCommand and onDestroy can cancel the load while it runs.
		this.loader = loader;
		if(loader != null)
		{	try
			{	long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// A cancelled or failed load leaves playlist null and sets no status here;
				// onHandleIntent sorts out those cases.
				if(!this.loader.isCancelled() && !this.loader.hasFailed())
				{	long loadTimeStamp = this.loader.timestamp;
					long age = now - loadTimeStamp;
					// With maxAge 86400000 and a timestamp 1000 ms before now, age is 1000 and the
					// playlist is accepted. A timestamp later than now gives a negative age, which
					// is rejected unless maxAge is 0 or less.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{	playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent makes it the current playlist
						// and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{	setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			}
			catch(FileNotFoundException e)
			{	setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper c)
	{	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Falls back to UNKNOWN when nothing has been stored yet; valueOf would throw on a stored
		// name that matches no constant.
		SharedPreferences sp = c.getSharedPreferences("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager", 0);
		if(sp != null)
		{	if(sp.contains("STATUS"))
			{	String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	private void sendError(String fileName, String playlistId)
	{	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		// Sends whatever status the instance holds, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", this.status.name());
		if(fileName != null)
		{	broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null)
		{	broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{	Radio190664_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the save and falls through to
	 * ERROR_SAVING. An IOException from save does the same. Only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{	if((playlist != null) && (fileName != null) && !"".equals(fileName))
		{	setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null)
			{	return;
			}
			try
			{	this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast out intent to indicate playlist saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch(IOException e)
			{	e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendError(fileName, null);
	}

	private void setStatus(PlaylistStatus status)
	{	this.status = status;
		SharedPreferences sp = this.getSharedPreferences("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager", 0);
		if(sp != null)
		{	SharedPreferences.Editor spe = sp.edit();
			if(spe != null)
			{	spe.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs.
				spe.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{	return Radio190664_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c)
	{	return Radio190664_PlaylistManager.getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper c)
	{	PlaylistStatus status = Radio190664_PlaylistManager.getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c)
	{	PlaylistStatus status = Radio190664_PlaylistManager.getStatus(c);
		// EXPANDING counts as saving too, because an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{	super.onCreate();
		// Must be set here, since every broadcast in onHandleIntent uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{	if(this.status != PlaylistStatus.SAVING)
		{	if(this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
			{	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{	this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{	if(intent != null)
		{	String action = intent.getAction();
			if("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.action.LOAD".equals(action))
			{	this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
				// Defaults to one day (24 × 60 × 60 × 1000 ms) when the extra is missing;
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(fileName != null && !"".equals(fileName))
				{	Playlist playlist = this.loadPlaylist(fileName, maxAge);
					// Cancellation is checked first, so a cancel wins even if a playlist was
					// produced.
					if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError(fileName, null);
					}
					else if(playlist != null)
					{	if(playlist != null)
						{	Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the new playlist.
							Radio190664_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						} // code for PLAYLIST_LOADED intent
					} // playlist loaded
					else
					{	if(this.loader != null && this.loader.hasFailed())
						{	this.setStatus(PlaylistStatus.ERROR_LOADING);
						}
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} // filename not null or empty
				else
				{	this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(fileName, null);
				}
			} // load action
			else if("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.action.EXPAND".equals(action))
			{	setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Radio190664_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				Playlist playlist = null;
				if(currentPlaylist != null)
				{	playlistId = currentPlaylist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesArrayResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
					boolean doSave = false;
					// A null file name passes this check, but savePlaylist then turns it into
					// ERROR_SAVING.
					if(!"".equals(fileName))
					{	doSave = intent.getBooleanExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if(this.cancelled)
					{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null)
					{	Resources resources = this.getResources();
						if(resources != null)
						{	this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if(this.expander != null)
							{	String[] filePaths = resources.getStringArray(filesArrayResId);
								String[] titles = resources.getStringArray(titlesArrayResId);
								String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								this.expander.description = currentPlaylist.description;
								this.expander.copyright = currentPlaylist.copyright;
								this.expander.author = currentPlaylist.author;
								this.expander.genre = currentPlaylist.genre;
								playlist = this.expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build wins over any result.
					if(this.expander != null && this.expander.isCancelled())
					{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else
					{	if(playlist != null)
						{	setStatus(PlaylistStatus.EXPANDED);
							// Gets the playlist that was expanded, before setCurrentPlaylist
							// replaces it with the result.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if(playlist != null)
							{	Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory("android.intent.category.DEFAULT");
								Radio190664_PlaylistManager.setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving happens after the expanded broadcast, so the status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(doSave)
							{	savePlaylist(playlist, fileName);
							}
						}
						else
						{	setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
				}
				else
				{	setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist exists, so the error has neither a file name nor a
					// playlist ID.
					sendError(null, null);
				}
			} // expand action
			else if("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.action.SAVE".equals(action))
			{	this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio190664_PlaylistManager.getCurrentPlaylist();
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current, which may be null; savePlaylist reports that
				// as ERROR_SAVING.
				this.savePlaylist(playlist, fileName);
			}
			else if("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.action.CANCEL".equals(action))
			{	//(at the moment do nothing as it is already handled in onStartCommand)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind queued work. This lets a cancel reach the loader or builder while it is
		// running.
		if(intent != null)
		{	if("net.mivorio.dev260045.app472728.Radio190664.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{	this.cancelled = true;
				if(this.loader != null)
				{	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(this.expander != null)
				{	this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Once set, it stays true for the rest of this instance's life, so later load and expand
	 * intents in the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader, builder, cancelled flag and status fields are volatile because the worker thread
	 * writes them while the main thread reads them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
