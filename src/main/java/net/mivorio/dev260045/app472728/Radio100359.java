/*
 * Shows a fixed radio playlist and lets the user play, pause, stop and step through its tracks.
 * Each track also offers context actions: track info, sharing, downloading, and setting it as a
 * ringtone, notification or alarm sound. Playback goes through a bound AudioService and caching
 * through a bound AudioCacheService; both are bound in onStart and released in onStop, and three
 * local broadcast receivers registered in the same window feed service events back into the
 * controls. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by Radio100359_PlaylistManager, which returns it through a shared static slot plus a
 * broadcast. Repeat and shuffle modes are kept in shared preferences and reapplied whenever a
 * playlist arrives, and most view helpers look their views up lazily so they can run before the
 * controls exist.
 */
package net.mivorio.dev260045.app472728;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev260045.app472728.CacheItem.CacheState;
import net.mivorio.dev260045.app472728.Playlist.AdvanceReason;
import net.mivorio.dev260045.app472728.Playlist.PlaylistSource;
import net.mivorio.dev260045.app472728.Playlist.RepeatMode;
import net.mivorio.dev260045.app472728.Playlist.ShuffleMode;

public class Radio100359 extends MivorioActivity 
						 implements  View.OnClickListener, 
						 PlaylistAdapter.ItemClickListener,
						 PlaylistAdapter.ContextMenuListener {
	
	
	/**
	 * Listens for the two result actions of SetRingtoneService; it is registered in onStart and
	 * unregistered in onStop together with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	/**
	 * Mirrors AudioService broadcasts into the control bar and list. Every broadcast is dropped
	 * unless the service's playlist is the same list as this activity's, so playback started from
	 * another screen never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) return;

			if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives as an enum constant name; valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException when the
				// extra is missing, so every STATE_CHANGED sender must include it.
				final String stateString = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Playing: refresh time and title, show the pause button, and stop the blink
					// with the time forced visible so it cannot stay hidden on an off phase of the
					// blink.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						if (null != blinkController && null != currentTimeView) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;															
					// Paused: only the blink starts, so the frozen elapsed time flashes until
					// playback resumes or stops.
					case Paused:
						updatePlayPauseVisibility(false);
						if (null != blinkController) {
							blinkController.start();					
						}
						break;															
					// Preparing means a new track is loading: the title is taken from the service,
					// and the seek bar and time are reset to zero before any position arrives.
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (null != blinkController && null != currentTimeView) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;															
					case Stopped:
						// The seek bar may not have been looked up yet, or was cleared in onStop,
						// so it is fetched again before being reset.
						if (null == seekBar) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseVisibility(false);
						if (null != blinkController && null != currentTimeView) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it shows the "no track" placeholder,
						// which is kept so the user still sees that message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;															
				}
				// Redrawn after every state change so each row's play indicator matches the new
				// state; recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// The same position value drives both the seek bar progress and the formatted
					// time text; a missing extra counts as 0, and without a seek bar only the text
					// changes.
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
					
					setTimeText(TimeFormatter.format(seekPosition));
				}
				
			} else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows the "no track" placeholder. If the service is
				// stopped, new text is replaced by an empty title unless the title currently shows
				// the placeholder, in which case the received text is shown as is.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
				
				// A null message leaves the current title in place instead of clearing it.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Handles results of Radio100359_PlaylistManager. The playlist itself is not in the intent:
	 * the manager leaves it in the static slot read through getSharedPlaylist, and a null slot
	 * makes the LOADED and EXPANDED branches do nothing except hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service against the
				// old playlist: true when the service has no playlist or holds the same list,
				// meaning the service should adopt the newly loaded copy.
				boolean isSvrPlaylist = audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// Repeat comes from the stored REPEAT_MODE on load, and the shuffle mode comes from
				// getPlaylistOrderMode().
				RepeatMode repeatMode = getStoredRepeatMode();
				ShuffleMode orderMode = getPlaylistOrderMode();

				Playlist loadedPlaylist = Radio100359_PlaylistManager.getSharedPlaylist();
				
				if (loadedPlaylist != null) {
					// The loaded copy takes the stored repeat mode and the current order mode
					// before being handed on, then is written back through the manager so the
					// saved file carries these modes too.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = orderMode;
					setPlaylistTarget(playlist);
					refreshPlaylistView();
					savePlaylist();
					
					// The service takes the new object directly here in addition to
					// setPlaylistTarget, with the same player type value 3 that every call site in
					// this activity sets.
					if (isSvrPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();

					// After a load while this list is paused in the service, the blink starts
					// again so the paused state stays visible.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (null != blinkController) {
								blinkController.start();
							}
						}
					}
				}
				
			} else if ("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
				
			} else if ("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the LOADED branch except the explicit save, since expandPlaylist
				// already asks the manager to save after expanding.
				boolean isSvrPlaylist = audioService != null 
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				RepeatMode repeatMode = getStoredRepeatMode();
				ShuffleMode orderMode = getPlaylistOrderMode();

				Playlist loadedPlaylist = Radio100359_PlaylistManager.getSharedPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = orderMode;
					setPlaylistTarget(playlist);
					refreshPlaylistView();
					
					if (isSvrPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The spinner shown by expandPlaylist is hidden even when no playlist came back,
				// so a refresh never leaves it running.
				hideRefreshSpinner();
				
			} else if ("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is an enum constant name. Only ERROR_EXPANDING has a visible effect
				// (hiding the refresh spinner); load and save errors are swallowed here.
				String statusStr = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
				
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that reconciles the cache service's records with the playlist and the
	 * current playback. It reads the activity's playlist and services through the activity field,
	 * which must be set before execute, as cacheConnection does. The Boolean result says whether
	 * any record changed and triggers a single list redraw in onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Radio100359 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			
			final Playlist list = activity.playlist;
			final AudioService service = activity.audioService;
			// With no playlist or no bound cache service nothing is checked and the result is
			// false.
			if (null != list && activity.audioCacheService != null) {
				// The first flag decides whether downloaded records may be kept at all; the second
				// decides whether queued downloads may start now.
				boolean wifi = NetworkState.isCachingAllowed();

				boolean cacheNextItemOnWifi = NetworkState.isDownloadAllowed();

				if (null != service) {
					// When the service plays some other list, playingItem is AudioItem.empty(), so
					// no row of this list counts as the playing item.
					boolean isSvrPlaylist = list.isSameAs(service.getPlaylist());
					AudioItem playingItem = isSvrPlaylist ? service.getCurrentItem() : AudioItem.empty();
					
					int trackCount = list.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem ai = list.getItem(i);
						
						if (null != ai) {
							String uri = ai.uri;
							boolean isPlayingItem = ai.isSameAs(playingItem);
							
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem ci = activity.audioCacheService.getItem(uri);
								
								// A record flagged downloaded keeps the flag only if caching is
								// allowed and its file exists. A record in state DOWNLOADED
								// without the flag is flagged when the file is there, otherwise
								// reset to NONE. Example: state DOWNLOADED, file deleted, so the
								// status becomes NONE and changed becomes true.
								if (ci.downloaded) {
									if (!(wifi && activity.isCachedFileAvailable(ci.path))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheState.DOWNLOADED) {
									if (wifi && activity.isCachedFileAvailable(ci.path)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
								
								CacheState status = ci.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream. PLAYING or
								// STREAMING records that are not the service's current item of
								// this list are set to STOPPED so stale indicators clear.
								if (cacheNextItemOnWifi && status == CacheState.QUEUED) {
									if (ai.isDownloadable()) {
										if (!ai.type.isLiveStream()) {
											// Start the download
											activity.audioCacheService.downloadFile(ai.uri);
										}
									}
								} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!isSvrPlaylist || !isPlayingItem)) {
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Outside the containsItem check, so the item the service is on gets a
							// STREAMING, PLAYING or PAUSED record even if the cache had none; a
							// stopped service leaves its status untouched.
							if (isSvrPlaylist && isPlayingItem) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									changed = true;
								} else if (service.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the downloaded-flag reconciliation runs; no
					// queued downloads start and no play states are set.
					for (int i = 0, trackCount = list.size(); i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem ai = list.getItem(i);
						
						if (null != ai) {
							String uri = ai.uri;
							
							if (activity.audioCacheService.containsItem(uri)) {
								// We have this item.
								CacheItem ci = activity.audioCacheService.getItem(uri);
								
								if (ci.downloaded) {
									if (!(wifi && activity.isCachedFileAvailable(ci.path))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheState.DOWNLOADED) {
									if (wifi && activity.isCachedFileAvailable(ci.path)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} 
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean b = (Boolean) obj;
			
			// A task cancelled by onStop skips the redraw even if it already changed records.
			if (!isCancelled() && b) {
				if (null != activity.recyclerView) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared static checker used by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback text uses
	 * it for the app name.
	 */
	int appIconId = -1;
	
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Binding is set when bindService is requested and bound when the connection arrives; onStop
	 * unbinds when either is set, so a bind still in flight is also released.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private boolean retainingInstance;
	
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Remember a set-as-sound request across the write-settings screen, the permission dialog and
	 * the permission callback; -1 means none pending. Request codes 1, 2 and 3 become sound types
	 * 1, 2 and 4.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Default tints are white with alpha 0xdf until applyToolbarTint replaces them.
	 */
	private int tintColor = 0xdfffffff;
	private int activeTintColor = 0xdfffffff;
	/**
	 * Same bound and binding pair as for the cache, for the playback service connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Track index from the launching intent, -1 for none. It is used once, by whichever of
	 * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * True when the track resources need expansion by the playlist manager; it chooses the load
	 * path in onCreate and enables the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before the refresh menu item existed; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2), kept in fields and in the saved state so the
	 * dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows, and the task doing
	 * the fetch; both are cleared when results arrive or the dialog is cancelled.
	 */
	AudioItem pendingItem;
	MetadataTask infoTask;
	/**
	 * Uri that hasNewHtml treats as not worth querying again; saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, compared against the "no track" placeholder and restored
	 * in onCreate.
	 */
	private String statusText;
	
	/**
	 * Phase of the blink, flipped on every tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private CacheSession loader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	private int lastRotation = -1;
	private int toolbarColor;
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service instance, so calls on audioService go
			// straight to it in this process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (null != blinkController) {
					blinkController.start();
				}
			}
			// If the service already holds a non-empty copy of this list, the activity adopts the
			// service's object so both share one current index and state. If the service has no
			// list or an empty one, it takes this activity's list, with auto-play turned off.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending explicit track wins over autoPlayFirst, and both flags are cleared so
				// the same auto-play cannot fire again from refreshPlaylistView.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file is switched first and this screen's own cache file merged in before
			// the sync task starts, so the task checks the merged records.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio100359_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio100359.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the connection also forgets the cache session.
			loader = null;
		}
	};
	
	// Toggles the current time view while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// INVISIBLE rather than GONE keeps the time view's space, so the controls do not shift
			// while it blinks.
			if (null != currentTimeView) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes time and seek bar, then reposts itself every 1000 ms only while the service is
	 * playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (null != audioService) {
				
				if (null != seekBar) {
					int ms = audioService.getPosition();

					if (ms != -1) {
						seekBar.setProgress(ms);
						String timeString = TimeFormatter.format(ms);
						setTimeText(timeString);
					} else {
						seekBar.setProgress(ms);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int ms = audioService.getPosition();

					if (ms != -1) {
						String timeString = TimeFormatter.format(ms);
						setTimeText(timeString);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
				
			}
		}
	};
	
	/**
	 * Builds the share text for an item. Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)". A remote item gets a space and its uri added, an item with no title
	 * uses its uri alone, and the text is wrapped in the listening_to string; if nothing is left,
	 * the result is empty.
	 */
	private String describeTrack(AudioItem ai) {
		String trackDesc = "";
		
		if (null != ai) {
			String title = ai.title;
			if (title != null && title.length() > 0) {

				String album = ai.album;
				String artist = ai.artist;
				String year = ai.year;
				
				boolean hasAlbum = album != null && album.length() > 0; 
				boolean hasArtist = artist != null && artist.length() > 0; 
				boolean hasYear = year != null && year.length() > 0; 
				
				if (hasAlbum || hasArtist || hasYear) {
                    trackDesc = title + " (";
					
					if (hasAlbum) {
						trackDesc += album;
		            	if (hasArtist) {
		            		trackDesc += ", " + artist;
		            		if (hasYear) {
		            			trackDesc += ", " + year;
		            		}
		            	} else if (hasYear) {
		            		trackDesc += ", " + year;
		            	}
		            } else if (hasArtist) {
		            	trackDesc += artist;
		            	if (hasYear) {
		            		trackDesc += ", " + year;
		            	}
		            } else if (hasYear) {
		            	trackDesc += year;
		            }
					
					trackDesc += ")";
				} else {
					trackDesc = title;
				}
				
				if (ai.isRemote()) {
					if (trackDesc.length() > 0) trackDesc += " ";
					trackDesc += ai.uri;
				}
			} else {
				String url = ai.uri;
				if (null != url && url.length() > 0) {
					trackDesc = ai.uri;
				} else {
					trackDesc = "";
				}
			}
		}
		
		return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is no
	 * older than slop milliseconds. onCreate passes 0 when restoring track info and 86,400,000
	 * (one day) otherwise; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long slop) {
		Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.action.LOAD", null, this, Radio100359_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100359_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", slop);
		startService(intent);
	}
	
	/**
	 * Second step of set-as-sound, after write-settings access. Without storage permission it
	 * either shows a rationale dialog, whose OK requests the permission using the pending request
	 * code, or requests at once; the answer lands in onRequestPermissionsResult. With permission
	 * it acts directly; example: type 3 calls setAsSound with sound type 4.
	 */
	private void setSoundWithPermission(final int type, final int itemId) {
		pendingRequestCode = type;
		pendingItemIndex = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							// Any button other than OK, including a neutral one, falls through to
							// the cancel branch and drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio100359.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
			switch (pendingRequestCode) {
				case 1:
					setAsSound(pendingItemIndex, 1);
					break;
				case 2:
					setAsSound(pendingItemIndex, 2);
					break;
				case 3:
					setAsSound(pendingItemIndex, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by the button constant;
	 * dismissing by back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * Receives the result of a track info fetch. The fetch state is cleared right away, while the
	 * dialog work is posted to the handler, which was created on the activity's thread, so views
	 * are only touched there.
	 */
	void showTrackInfo(final AudioItem ai, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown;
					// onPrepareDialog then fills dialog 2 from these fields. ShoutcastInfo.empty()
					// counts as no station data, and a non-empty song title is placed after the
					// item title with a blank line between them.
					removeDialog(3);
					String trackInfo = "";
					if (null != info && info != ShoutcastInfo.empty()) {
						String str = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = ai.title + str + str + info.getSongTitle();
						} else {
							trackInfoTitle = ai.title;
						}
						
						trackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + str +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + str +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + str + 
								getString(R.string.metadata_max_listeners, info.maxListeners) + str + 
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = ai.title;
					}
					
					trackInfoShoutcast = trackInfo;
					// Artist, album and year are blanked so values from an earlier item cannot
					// appear in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ai.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(ai.uri);
				}
			});
		}
	}
	
	/**
	 * Applies the order mode to both this activity's list and the service's list (possibly the
	 * same object) and stores it under PLAYLIST_MODE. The toast only appears for a non-empty
	 * message, so menu calls that pass null change the mode silently.
	 */
	private void setPlaylistOrder(ShuffleMode orderMode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = orderMode;
		}
		
		Playlist servicePlaylist;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = orderMode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", orderMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service is told through setRepeatMode rather than by editing its list; the stored
	 * REPEAT_MODE is what getStoredRepeatMode reapplies on the next load.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Hands a new playlist object to the service only if the service's list is the current
	 * playlist or the same list as the new one; otherwise it returns and leaves other playback
	 * alone. When the service holds a different object of the same list, the current position is
	 * carried over. With no service playlist the new one is set directly.
	 */
	private void setPlaylistTarget(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (null != servicePlaylist) {
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// Keep the service's current track selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at its current item;
					// otherwise the item is searched in the new list, first as an item and then by
					// uri. Example: the current item was at 4, and the new list holds its uri at
					// 5, so index 5 is selected.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (null != current) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new object also takes the service's playback state so the rows draw the
				// right indicator.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * False without a cache service or for a null or empty name; otherwise it checks whether the
	 * file exists at the path the cache service derives from the name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 
				&& new File(audioCacheService.getPath(fileName)).exists();
	}
	
	/**
	 * Selects the index in the playlist, but takes the item from the adapter; with no item or no
	 * service nothing starts. The service is started with the index, and trackTitleView is cleared
	 * so updatePlaybackUi sets the title again. If not yet bound it binds, and onServiceConnected
	 * then refreshes the UI.
	 */
	private void playTrack(int index) {
		if (null != playlist) playlist.setCurrentIndex(index);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem ai = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

		if (null != ai) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svc.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
				startService(svc);
				
				trackTitleView = null;
				
				if (!serviceBound) {
					serviceBinding = true;
					bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
				
			}
		}
	}
	
	/**
	 * Only the sound types 1, 2 and 4 have names; anything else throws, so callers must pass the
	 * mapped type, never request code 3.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	

	/**
	 * Seeds the shared slot with a track-less playlist carrying the folder, modes and id, then
	 * asks the manager to fill it from the four resource arrays, save it and broadcast
	 * PLAYLIST_EXPANDED. Repeat starts OFF here but the receiver reapplies the stored repeat mode.
	 * The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		int playlistResId = R.array.Radio100359_track_files;
		int titleResId = R.array.Radio100359_track_titles;
		int descriptionResId = R.array.Radio100359_track_descriptions;
		int typeResId = R.array.Radio100359_track_types;
		RepeatMode repeatMode = RepeatMode.OFF;
		ShuffleMode shuffleMode = getPlaylistOrderMode();
		boolean shouldSave = true;

		Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100359_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio100359/radio_playlist_472728_260045_100359";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.id = this.getClass().getName();

		Radio100359_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", playlistResId);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", titleResId);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionResId);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeResId);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100359_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", shouldSave);
		startService(intent);
		
		showRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on first use, otherwise just swaps its playlist, then scrolls to the row
	 * saved by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (null == recyclerView) return;
		
		if (null == recyclerView.getAdapter()) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100359);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) adapter.setPlaylist(playlist);
		}
		
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (null != sharedPreferences) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				// Auto-play only starts when the service is stopped, or paused on another list, so
				// it never interrupts playback or overrides this list's paused track. The request
				// is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Separate named file from the activity's getPreferences file, which holds the list position
	 * and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = null != prefs ? prefs.getString("REPEAT_MODE", null) : null;
		// A missing value gives OFF, but an unrecognised stored name makes valueOf throw.
		return null != savedMode ? RepeatMode.valueOf(savedMode) : RepeatMode.OFF;
	}
	
	/**
	 * Precedence: stored PLAYLIST_MODE, then the current playlist's mode, then the service's mode,
	 * then SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistOrderMode() {
		ShuffleMode orderMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (null != savedMode) {
			orderMode = ShuffleMode.valueOf(savedMode);
		}
		
		if (null == orderMode) {
			if (null != playlist) {
				orderMode = playlist.shuffleMode;
			} else if (null != audioService) {
				orderMode = audioService.getShuffleMode();
			} else {
				orderMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return orderMode;
	}

	private void savePlaybackState() {
		if (null != layoutManager) {
			// Without a fully visible row, row 0 is saved so the next scroll starts at the top.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (null != sharedPreferences) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (null != editor) {
					editor.putInt("listIndex", firstItem);

					// Player state and current track are written only when a playlist exists; the
					// list position is always saved.
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service holds the same list, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Since Android M writing system settings needs a separate grant; earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager is treated as having telephony; only PHONE_TYPE_NONE counts as no
		// phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private boolean hasNewHtml(String uri) {
		// False for a null uri or the one stored in lastBadHtml, in which case dialog 3 shows the
		// info without querying the stream.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	private void showRefreshSpinner() {
		boolean startProgress = true;
		
		// Without the menu item the request is only recorded, and onCreateOptionsMenu expands the
		// item once it exists.
		if (null != refreshMenuItem) {
			startProgress = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = startProgress;
	}

	private void hideRefreshSpinner() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi() {
		// Does nothing unless the service holds this list. The title is written only while
		// trackTitleView is null (first run, or after playTrack or onStop cleared it). The
		// progress loop is started when the service is playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			
			if (audioService.hasCurrentTrack()) {
				if (null == trackTitleView) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int ms = audioService.getPosition();
				String timeString = ms != -1 ? TimeFormatter.format(ms) : "0:00";
				setTimeText(timeString);
				if (audioService.isPlaying() && null != currentTimeView) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.action.SAVE", null, this, Radio100359_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100359_playlist.json");
		// The manager reads the playlist from the shared slot, so it must be set before the SAVE
		// request starts.
		Radio100359_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause is shown only while this list is the one playing; for example, while another
		// screen's track plays, this screen still shows play.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		
		if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
		if (null != playButton) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (null != pauseButton) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void applyToolbarTint(int textColor) {
		// -1 means derive the text color from the toolbar theme; when no theme attribute is set,
		// the previous tintColor stays.
		if (textColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}
		activeTintColor = tintColor;
		
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), tintColor);
		}
		
		// The buttons, title and time are all tinted with tintColor so they stay readable on the
		// toolbar-colored control bar.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (null != playButton) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (null != pauseButton) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (null != trackTitle) {
			trackTitle.setTextColor(tintColor);
		}

		TextView currentTimeTV = (TextView) findViewById(R.id.time_current);
		if (null != currentTimeTV) {
			currentTimeTV.setTextColor(tintColor);
		}
		
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (null != stopButton) {
			stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setTimeText(String text) {
		// Looks the view up lazily so the helper works before the controls are cached or after
		// onStop cleared other views.
		if (null == currentTimeView) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (null != currentTimeView) currentTimeView.setText(text);
	}
	
	/**
	 * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live item,
	 * and a phone for ringtones (type 1), and explains each failure in a toast. On success it
	 * sends the item, folder and type to SetRingtoneService, whose result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int itemId, int ringType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ai = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						String message;
						message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", ai);
						intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message;
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
		statusText = text;
		
		if (null == trackTitleView) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (null != trackTitleView) trackTitleView.setText(text);
	}

	private Toast toast = null;
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick repeated toggles replace its text instead of
			// queuing several toasts.
			if (null == toast) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio100359_activity_title);
		
		// The controls stub must be inflated before the buttons are looked up; NO_ID lets the
		// inflated layout keep its own root id.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (null != vs) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			
			View controlsView = vs.inflate();
			if (null == controlsView) vs.setVisibility(View.GONE);
		}
		
		if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
		if (null != playButton) playButton.setOnClickListener(this);
		if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (null != pauseButton) pauseButton.setOnClickListener(this);
		if (null == stopButton) stopButton = (ImageButton) findViewById(R.id.stop);
		if (null != stopButton) stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The click and context listeners passed to the adapter in refreshPlaylistView are this
		// activity itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appIconId == -1) appIconId = AppInfo.getAppNameResId(this);
		
		boolean isServicePlaylist = false;
		
		// Restoring an open track info dialog or a pending info fetch marks isServicePlaylist,
		// which later forces a zero-age playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isServicePlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				isServicePlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = this.getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreating the activity does not start
		// the track again.
		if (null != intent && null == savedInstanceState) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		
		autoPlayFirst = false;
		
		// If the manager is already loading or expanding, no new request is sent; its result
		// broadcast reaches the receiver registered in onStart. The spinner is shown only for an
		// expansion.
		if (Radio100359_PlaylistManager.isLoadingOrExpanding(this)) {
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio100359_track_types, R.array.Radio100359_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio100359_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		} else {
			boolean shouldExpand = Playlist.isExpandable(this, R.array.Radio100359_track_types, R.array.Radio100359_track_files);
			this.playlistExpandable = shouldExpand;

			if (shouldExpand) {
				needRefreshAction = true;
				long slop;
				if (showingTrackInfo || isServicePlaylist) {
					slop = 0;
				} else {
					slop = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(slop);
			} else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays, with repeat OFF and the stored or derived order mode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistOrderMode();
				
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio100359/radio_playlist_472728_260045_100359";
				builder = builder.addTracks(this, R.array.Radio100359_track_files, R.array.Radio100359_track_titles, R.array.Radio100359_track_descriptions, R.array.Radio100359_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = shuffleMode;
				builder.repeatMode = repeatMode;
				builder.id = this.getClass().getName();

				playlist = builder.build();
				
				refreshPlaylistView();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarTint to take the text color from the toolbar theme.
		applyToolbarTint(-1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write settings screen
		switch (requestCode) {
			// Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If access
			// was granted and a request is pending, it continues to the storage permission step;
			// otherwise the request is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * First step of set-as-sound when write-settings access is missing: it records the request,
	 * explains it in a dialog, and on OK opens the system screen for this package, which returns
	 * through onActivityResult with code 50.
	 */
	private void requestWriteSettingsAndSet(final int type, final int itemId) {
		pendingRequestCode = type;
		pendingItemIndex = itemId;
		final String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
						startActivityForResult(intent, 50);
						break;

				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Play sends the list's current index, or 0 without a list, and first hands the
				// playlist to the service so the index refers to this list.
				case R.id.play:
					if (null != audioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
						startService(audioIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;	
				case R.id.pause:
					if (null != audioService) {
						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
					break;	
				case R.id.stop:
					if (null != audioService) {
						Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
					break;	
				case R.id.prev:
					// When the service holds this list, the service moves; otherwise only the
					// local selection moves and the list is redrawn, without starting playback.
					if (isPlayingThisPlaylist()) {
						Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(audioIntent);
					} else {
						if (null != playlist) {
							playlist.previous();
							RecyclerView.Adapter adapter  = recyclerView.getAdapter();
							if (null != adapter) adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;	
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(audioIntent);
					} else {
						if (null != playlist) {
							playlist.next(AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter  = recyclerView.getAdapter();
							if (null != adapter) adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;	
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
					// getPlaylistOrderMode, with a toast.
					ShuffleMode orderMode = getPlaylistOrderMode();
					
					if (orderMode == ShuffleMode.SEQUENTIAL) {
						setPlaylistOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;	
				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
					// mode counts as OFF.
					RepeatMode repeatMode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : RepeatMode.OFF;
					
					switch (repeatMode) {
						case OFF:
							String toastMessage = getString(R.string.repeating_current_song);
							setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
							break;
						case ONE_TRACK:
							toastMessage = getString(R.string.repeating_all_songs);
							setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
							break;
						case ALL_TRACKS:
							toastMessage = getString(R.string.repeat_is_off);
							setRepeatMode(RepeatMode.OFF, toastMessage);
							break;
					}
					break;	
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
	    // Menu items carry the list position as item id and the action as group id; -1 means no
	    // position, so the menu goes to the superclass.
	    int position = menuItem.getItemId();
	    
	    if (position == -1) {
	    	return super.onContextItemSelected(menuItem);
	    }
	    
		switch (menuItem.getGroupId()) {
			case 14: // play
			case 15: // play item
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;

			// Sound actions: without write-settings access the settings screen comes first; with
			// it, the storage permission step follows, and setAsSound runs last.
			case 1: // ringtone
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsAndSet(1, position);
					}
				}
				return true;
			case 2: // notification sound
				if (canSetNotification) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsAndSet(2, position);
					}
				}
				return true;
			case 3: // alarm sound
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsAndSet(3, position);
					}
				}
				return true;
			case 4: { // share
				if (canShare) {
					Intent shareIntent = null;
					int errorId = 0;
					
					if (null != playlist) {
						AudioItem ai = playlist.getItem(position);
						
						if (null != ai) {
							String mimeType = "text/plain";
							String nowPlaying = describeTrack(ai);
							String toShare;
							
							// With no description for the item, the share text falls back to the
							// app name wrapped in listening_to.
							if (nowPlaying.length() == 0) {
								toShare = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
							} else {
								toShare = nowPlaying;
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType(mimeType);
							shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
						} else {
							errorId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorId = R.string.error_no_playlist;
					}
					
					if (errorId != 0) {
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}
			case 12: // download
				if (null != playlist) {
					AudioItem ai = playlist.getItem(position);
					
					if (null != ai) {
						// Only downloadable, non-live items are downloaded, directly through the
						// bound cache service or, when it is not bound, by starting it with a
						// DOWNLOAD intent that has auto-play off.
						if (ai.isDownloadable()) {
							if (!ai.type.isLiveStream()) {
								if (null != audioCacheService) {
									audioCacheService.downloadFile(ai.uri);
								} else {
									Intent svc = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									svc.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", ai.uri);
									svc.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
									startService(svc);
								}
							}
						}
					}
				}
				return true;
			case 11: // play downloaded file
				if (null != playlist) {
					AudioItem ai = playlist.getItem(position);
					
					if (null != ai) {
						if (ai.isDownloadable()) {
							if (!ai.type.isLiveStream()) {
								// Builds a play request for AudioService with the index, playlist
								// id and a playlist load intent, wraps it in a PendingIntent and
								// passes it with the download request. Separate
								// RequestCodes.next() values keep the two PendingIntents distinct.
								int resId = RequestCodes.next();
								Playlist p = playlist;
								String title = ai.title;
								Intent audioIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
								audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
								audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
								if (p != null) {
									audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", p.id);
								}
								audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio100359_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
								}

								Intent loadIntent = Radio100359_PlaylistManager.createLoadIntent(this, "Radio100359_playlist.json");
								audioIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent activityIntent = PendingIntent.getService(this, resId, audioIntent, 0);

								if (null != activityIntent) {
									if (null != audioCacheService) {
										audioCacheService.startDownload(ai.uri, false, true, activityIntent);
									} else {
										Intent svc = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										svc.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", ai.uri);
										svc.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
										svc.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", activityIntent);
										startService(svc);
									}
									
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
								return true;
							}
						}
					}
				}
				return true;
			case 19: // remove from cache
				if (null != playlist) {
					AudioItem ai = playlist.getItem(position);
					
					if (null != ai) {
						// Deletes the cached file through the bound service, or by starting the
						// service with a DELETE intent when not bound.
						if (null != audioCacheService) {
							audioCacheService.deleteCachedFile(ai.uri);
						} else {
							Intent svc = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", ai.uri);
							startService(svc);
						}
					}
				}
				return true;
			case 13: // stop downloading
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (null != playlist && null != audioCacheService) {
					AudioItem ai = playlist.getItem(position);
					
					if (null != ai) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				return true;
			case 16: // pause
				if (null != audioService && null != playlist) {
					// Pause and stop apply only when the row is the current track of the list the
					// service holds.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 17: // stop
				if (null != audioService && null != playlist) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 18: // reset progress
				if (null != audioService && null != playlist) {
					boolean wasPlaying = false;

					// For the current track playback stops before its saved progress is reset to
					// 0; for any other row only the cache progress is reset, and the list is
					// redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (null != audioCacheService) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						wasPlaying = true;
					} else if (null != audioCacheService) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						wasPlaying = true;
					}
					
					if (wasPlaying) {
						RecyclerView.Adapter adapter  = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				} 
				return true;
			case 6: // track info
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (null != ai) {
						// The item is remembered before showing dialog 3, because onPrepareDialog
						// for that dialog starts the fetch from pendingItem.
						pendingItem = ai;
						showDialog(3);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int dlgId) {
		switch (dlgId) {
			case 2: // track info
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				
				Dialog dialog = 
					builder.
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// Closing by OK or by cancel clears showingTrackInfo so the dialog is
							// not rebuilt after recreation.
							showingTrackInfo = false;
						}
					}).
					create();
				
				return dialog;
			case 3: // track info progress
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog interrupts the running fetch and
							// clears its state so a late result is not tied to a closed dialog.
							if (null != infoTask) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
				return pDialog;
			default:
				return super.onCreateDialog(dlgId);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is forced to show in the toolbar with a share icon; otherwise it is
		// removed.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenuItem) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when the playlist is expandable, and a spinner asked for
		// earlier is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
			
		return super.onCreateOptionsMenu(inflater, menu, false);  
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the service reference dropped so nothing acts on this
		// activity after it is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The scroll position is saved before expanding so the list can return to it when the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				ShuffleMode orderMode = ShuffleMode.SEQUENTIAL;
				setPlaylistOrder(orderMode, null);
				// The shuffle items are marked unhandled after changing the mode, so the
				// superclass also receives them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setPlaylistOrder(shuffleMode, null);
				handled = false;
				break;
			case R.id.stop:
				if (null != audioService) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			case R.id.share:
				//--- share action ---
				String currentSong = "";
								
				// The service's now-playing text is preferred, plus the uri for remote items.
				// Without a current service track, the list's selected item is described, and the
				// final fallback is the app name.
				if (null != audioService && audioService.hasCurrentTrack()) {
					String now = audioService.getNowPlayingText();
					String noTrack = getString(R.string.no_track);
					if (now != null && now.length() > 0 && !now.equals(noTrack)) {
						currentSong = getString(R.string.listening_to, now);
					}
					
					AudioItem nowI = audioService.getCurrentItem();
					if (nowI != null && nowI.isRemote()) {
						if (currentSong.length() > 0) currentSong += " ";
						currentSong += nowI.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					currentSong = describeTrack(playlist.getCurrentItem());
				}

				if (currentSong.length() == 0) {
					currentSong = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentSong);
				startActivity(shareIntent);
				
				break;
			default:
				handled = false;
				break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			} else {
				return false;
			}
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Scroll position and playback state are saved on every pause so refreshPlaylistView can
		// restore the row.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == 2) {
			// Fills dialog 2 from the stored fields. Artist, album, year, station and description
			// sections are each hidden with their heading and divider when empty, and a missing
			// title shows a placeholder.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View heading = null;
				View line = null;
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scroller) {
							// The scroll is posted so it runs after layout, when the description's
							// height is known.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (dialogId == 3) {
			AudioItem ai = pendingItem;
			
			if (ai != null) {
				// Live streams are queried for station data unless hasNewHtml rejects the uri, in
				// which case the dialog shows at once without it.
				if (ai.type.isLiveStream()) {
					if (hasNewHtml(ai.uri)) {
						pendingItem = ai;
						
						StreamInfoTask2 streamTask = new StreamInfoTask2(new ShoutcastListener(this, ai));
						infoTask = streamTask;
						streamTask.execute(new String[]{ai.uri});
					} else {
						showTrackInfo(ai, ShoutcastInfo.empty());
					}
				} else {
					// Asset or remote file
					pendingItem = ai;
					TrackInfoCallbackImpl fileListener = new TrackInfoCallbackImpl(this, ai);
					
					// Assets open from the playlist folder. Example: folder "Radio100359/x" and
					// uri "a.mp3" open "Radio100359/x/a.mp3". If the file cannot be opened, the
					// fetch state is cleared and a fallback runnable is posted instead.
					if (ai.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						infoTask = assetTask;
						
						try {
							String suffix = ai.uri;
							String prefix = null != playlist ? playlist.folder : null;
							
							if (prefix != null && !"".equals(prefix)) {
								suffix = prefix + "/" + suffix;
							}
							
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(suffix)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (null != handler) {
								handler.post(new Radio100359TrackInfoFallback(this, ai));
							}
						}
						return;
					}
					
					// Non-asset files are read from their uri by a StreamInfoTask using the same
					// callback as assets.
					StreamInfoTask fileTask = new StreamInfoTask(fileListener);
					infoTask = fileTask;
					fileTask.execute(new String[]{ai.uri});
				}
			} else {
				// With no pending item, for example after a restore without one, there is nothing
				// to fetch: the progress dialog is closed and the user is told.
				if (null != handler) {
					handler.post(new Radio100359TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 when the first permission was
		// granted. The pending request is cleared afterwards for every code, including ones passed
		// on to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For an expandable playlist, on return to the screen: an EXPANDED status triggers a fresh
		// expansion, a SAVED status a reload accepting copies up to one day old, and any other
		// status changes nothing.
		if (playlistExpandable) {
	    	AdManager.refresh();
			PlaylistStatus status = Radio100359_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marked when the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The dialog's current scroll offset is read live so the description reopens at the same
		// place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Reads the player type preference each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both bindings are requested only when neither bound nor in progress, so repeated starts
		// never double-bind; the connection callbacks then sync playlist and cache.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent;
			
			intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are created and registered only when absent; onStop unregisters them and sets
		// them back to null, so each start registers exactly one of each.
		if (null == audioServiceReceiver) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (null == setRingtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (null == playlistManagerReceiver) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app472728.Radio100359.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Brings the controls up to date at once with an already-bound service instead of waiting
		// for the next broadcast.
		updatePlaybackUi();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved on stop only when expandable, and only if the manager is not
		// already saving or expanding.
		if (playlistExpandable) {
			if (!Radio100359_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// The sync task is cancelled before the cache service is unbound so it stops walking the
		// list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are forgotten so the next start looks them up again and updatePlaybackUi
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
		
		// The blink is started again by onServiceConnected when the service is still paused.
		if (null != blinkController && null != currentTimeView) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		// -1 means no swatch color, so the control bar background is left as is; the text tint is
		// applied in both cases.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controlsView) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTint(titleTextColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	

	@Override
	public void onItemClick(int position) {
		// A negative position means no row and is ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for a row; item id is the position and group id the action
		// that onContextItemSelected switches on. Track info appears only when the row has an
		// item, and ringtone only when the device has a phone.
		if (null == playlist || !playlist.isValidIndex(position)) {
			return;
		}
		
		int audioItemIndex;
		AudioItem ai;
		
		audioItemIndex = position;
		ai = playlist.getItem(audioItemIndex);

		// Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
		if (null != ai) {
			menu.setHeaderTitle(ai.title);
			
			menu.add(
				6,
				audioItemIndex,
				0,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (canSetRingtone && hasTelephony()) {
			menu.add(
				1,
				audioItemIndex,
				0,
				R.string.audio_context_menu_ringtone);
		}
		
		if (canSetNotification) {
			menu.add(
				2,
				audioItemIndex,
				0,
				R.string.audio_context_menu_notification_sound);
		}
		
		if (canSetAlarm) {
			menu.add(
				3,
				audioItemIndex,
				0,
				R.string.audio_context_menu_alarm_sound);
		}
		
		if (canShare) {
			menu.add(
				4,
				audioItemIndex,
				0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100359_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen is reachable, using the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
