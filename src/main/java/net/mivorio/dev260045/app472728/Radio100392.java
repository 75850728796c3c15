/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps a bound AudioCacheService's records in step with files and
 * playback. The playlist is either built at once from resource arrays or requested from
 * Radio100392_PlaylistManager. That manager's load, expand and save results come back as local
 * broadcasts that replace the playlist field, hand it to the service and refresh the adapter.
 * onStart binds both services and registers three receivers, and onStop undoes each step, so the
 * two must stay balanced. Context menu rows lead to track info dialogs, downloads, sharing and a
 * permission chain ending in SetRingtoneService.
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
import android.media.RingtoneManager;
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

/**
 * The activity is its own click listener for the transport buttons and its own item click and
 * context menu listener for PlaylistAdapter, so a row tap arrives at onItemClick and a long press
 * at onCreateItemContextMenu with the row index.
 */
public class Radio100392 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives the playlist manager's results. A load or an expand replaces the playlist field
     * with the manager's current list, reapplies the stored modes and hands the list to the
     * service. A failed load starts an expand instead, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart and unregistered in onStop, so broadcasts that arrive while the
         * activity is stopped are not seen here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Each branch compares the action with equals on the constant, so a null action simply
            // matches nothing.
            if ("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // The playlist service has loaded the saved playlist
                boolean oldItemIsActive = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // oldItemIsActive, computed just above before the field is replaced, is true when
                // the service has no playlist yet or is working on this activity's current list. A
                // service busy with some other list keeps it.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                // The manager hands the result back through its static current playlist, not
                // through the intent. A null result means nothing is applied and the UI is left as
                // it was.
                Playlist loadedPlaylist = Radio100392_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The list's own repeat and shuffle settings are not kept. Every loaded list
                    // takes the stored REPEAT_MODE and the mode from getDefaultPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before updateAdapter so that the index of the track the service is
                    // already playing is set on the new list before the rows are drawn.
                    applyServicePlaylist(playlist);

                    updateAdapter();
                    // Writes the list straight back through the manager, so the stored repeat and
                    // shuffle modes applied above become part of the saved file.
                    savePlaylist();
                    // Covers the case where applyServicePlaylist returned without handing over
                    // because the service's list no longer matched by id, as long as the service
                    // had been on the old copy of this list.
                    if (oldItemIsActive) {
                        audioService.setPlaylist(playlist);
                        // Every place that hands this activity's playlist to the service also sets
                        // playerType to 3, and this branch keeps to that rule.
                        audioService.playerType = 3;
                    }
                    // Resyncs title, time and buttons with the service now that the playlist
                    // object may have changed.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        // A paused track on this list shows a blinking time, started here because
                        // no state broadcast arrives for an already paused player.
                        if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A failed load falls back to expanding the playlist from the resource arrays,
                // which also saves the result.
                refreshPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // The playlist service has expanded the playlist
                boolean oldItemIsActive = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // Same steps as the load branch. The modes are read before the playlist is swapped
                // so the new list takes the stored repeat mode and the default shuffle mode.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist newPlaylist = Radio100392_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);

                    // No savePlaylist here: refreshPlaylist sent SAVE_AFTER_EXPANDING, so the
                    // manager saves the expanded list itself.
                    updateAdapter();
                    if (oldItemIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the refresh spinner even when the manager returned no playlist, so a
                // finished expand never leaves it running.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status extra carries a PlaylistStatus name. valueOf throws
                // IllegalArgumentException for any other string, so the sender must use the enum's
                // names.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(statusString);
                    // Only an expand failure changes the UI, because only expanding started the
                    // refresh animation.
                    switch (ps) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. State changes switch the play and
     * pause buttons, reset the seek bar and time, start or stop the blink and clear or set the
     * title. Position and text broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Every broadcast is dropped while the service is playing some other list, so another
            // screen's playback never changes this screen's controls.
            if (!isPlaylistActive()) {
                return;
            } else if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(intentAction)) {
                // Indicates a state transition for the player.
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. valueOf throws on anything else,
                // including a missing extra.
                if (AudioService.PlaybackState.Playing == AudioService.PlaybackState.valueOf(stateString)) {
                    refreshPlaybackUi();

                    // Playing shows the pause button and stops the blink with the time left
                    // visible, since the time view may have been hidden mid blink.
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                } else if (AudioService.PlaybackState.Stopped == AudioService.PlaybackState.valueOf(stateString)) {
                    // The seek bar is nulled in onStop, so it is looked up again here before being
                    // reset to zero.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // statusText holds the last title given to setTrackTitle. The title is blanked
                    // on stop unless it is the no track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                } else if (AudioService.PlaybackState.Paused == AudioService.PlaybackState.valueOf(stateString)) {
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                } else if (AudioService.PlaybackState.Preparing == AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the now playing text at once, before any
                    // NOW_PLAYING_TEXT_CHANGED broadcast, and resets the position display to 0:00.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                }
                // Redraws every row after a state change so each row can reflect the new playback
                // state. recyclerView must already be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek bar may be null after onStop, so the time text is updated in both
                // branches and only the bar's progress depends on it.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Worked cases: an empty or missing text becomes the no track string. A text that
                // arrives while stopped, with a title that is not the no track string, becomes an
                // empty title. Any other text is shown as sent.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title so the user sees it in the controls. A
                // broadcast without a message leaves the title unchanged.
                String errorText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Runs in the background after the cache service connects. It walks the playlist and
     * reconciles each cached item's downloaded flag and state with the files on storage and with
     * the audio service's playback. It returns whether anything changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as cacheServiceConnection does, because every step reads the
         * activity's playlist and services through it.
         */
        Radio100392 activity;

        /**
         * Each of the activity's fields is read once at the start, so the loop works with one
         * playlist and one service reference for the whole run.
         */
        @Override
        protected final Object doInBackground(Object[] arg1) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without both a playlist and a cache service there is nothing to reconcile, and
            // changed stays false.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Storage and download permission are sampled once per run, so a change during the
                // loop is picked up only by the next run.
                boolean storageReady = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // isActive tells whether the service is working on this list. When it is not,
                    // activeItem is AudioItem.empty(), so selectedContext is false for every row
                    // and no row gets a playback state.
                    boolean isActive = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem activeItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int nCount = currentPlaylist.size();
                    // The loop also tests isCancelled on each pass, so onStop's cancel ends the
                    // walk at the next item.
                    for (int n = 0; n < nCount && !isCancelled(); ++n) {
                        AudioItem item = currentPlaylist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            boolean selectedContext = item.isSameAs(activeItem);
                            // Only items the cache already knows about are reconciled. Items
                            // without a cache record are skipped apart from the playback status
                            // step below.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // cannot be used, loses the flag. Example: storageReady true but
                                // no file at the cached path, so setDownloaded(uri, false) runs.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items start downloading only when the network allows it,
                                // and never for live streams or items that cannot be downloaded.
                                if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && ((!isActive) || (!selectedContext))) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes its state from the service: playing
                            // and streaming gives STREAMING, playing otherwise gives PLAYING,
                            // paused gives PAUSED. Any other state skips the row through continue,
                            // leaving its record untouched.
                            if (isActive && selectedContext) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run. No record is moved to a
                    // playback state, and queued downloads are not started.
                    int nCount = currentPlaylist.size();
                    for (int n = 0; n < nCount && !isCancelled(); ++n) {
                        AudioItem item = currentPlaylist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same repair as above: a downloaded flag whose file is present is
                                // kept with continue, otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Records neither flagged downloaded nor in the DOWNLOADED
                                    // state need no repair and are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the two repairs above ran, so changed
                                // is set just when a record was actually written.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService tracker = activity.audioCacheService;
            }
            // The result is boxed so it can travel through the untyped AsyncTask. onPostExecute
            // casts it straight back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled task or a run that changed nothing skips the redraw. The recycler view
            // is checked because the task can finish after the views are gone.
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One checker is shared by every instance of this activity and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Stays -1 until onCreate resolves the app name resource. The share actions use it for their
     * fallback text naming the app.
     */
    int defaultTitleId = -1;

    /**
     * Result code for the system write settings screen. It differs from the permission codes 1 to
     * 3, so onActivityResult can tell it apart.
     */
    private static final int REQUEST_CHECK_SETTINGS = 50;
    /**
     * Each REQUEST_SET_* value equals its *_PERMISSIONS partner. The context menu passes
     * REQUEST_SET_* into requestStoragePermissionFor, whose switch and onRequestPermissionsResult
     * test the *_PERMISSIONS names, so the pairs must stay equal.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_SET_ALARM_PERMISSIONS = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;

    // Context menu groups added by this activity.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * These group ids end up in MenuItem.getGroupId, and onContextItemSelected switches on them.
     * The item id of each entry is the row index.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Holds the request and the row across the asynchronous permission dialog, the settings screen
     * and the permission result. -1 means nothing is pending, and every path that ends or declines
     * the request resets both values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamQuality = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle, saved in the instance state and restored in onCreate so
     * the title survives recreation.
     */
    private String statusText;
    private int swatchColor;
    /**
     * One toast is reused, so quick repeated feedback replaces the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * The list shown in the rows. After onServiceConnected or a load it can be the very same
     * object the service holds, so changes to it reach playback.
     */
    private Playlist playlist;

    /**
     * Set in onCreate. All three receivers are registered through it, so they only see broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * ARGB white with alpha 0xdf. applyToolbarTheme overwrites both colors from the toolbar theme
     * or the swatch.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Inflated in onCreateDialog and used by onPrepareDialog and onSaveInstanceState to reach the
     * dialog's rows and scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The row whose info the loading dialog is fetching. It is saved as a parcelable, so a
     * recreated activity reloads the playlist at once and onPrepareDialog can start the fetch
     * again.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up. Cleared by its OK button or by cancelling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch, kept so cancelling the loading dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's uri in hasNewBadHtml and kept across recreation. volatile
     * makes a write from another thread visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources need the manager's expand step. Restored from the instance
     * state, or computed with Playlist.isExpandable in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the service exist. onCreate clears
     * it, and updateAdapter and onServiceConnected consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The current cache sync, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * audioServiceBound is true only between onServiceConnected and onServiceDisconnected or
     * onStop. bindRequested marks a bind call not yet undone, so onStart binds at most once and
     * onStop unbinds even before the connection arrives.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was asked for before refreshItem existed.
     * onCreateOptionsMenu starts it later, and it is kept across recreation.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps the refresh action. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The three sound targets start off, so their menu entries appear only if these are turned on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare controls the context menu's share entry. showShareAction controls the toolbar share
     * button.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Set in onCreate. Many methods call getAdapter on it without a null check, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The cached views below are found lazily through findViewById. seekBar and trackTitleView are
     * nulled in onStop so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession loadingTask;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is true once the cache service connects. cacheBinding marks a bind in flight, so
     * onStop unbinds in either case.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * The visibility the blinker gives the time view on its next run.
     */
    private boolean blinkVisible = false;

    /**
     * A Handler made on the thread that builds the activity, the main thread, so runnables posted
     * from background info tasks touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to play once the service is connected and the list is known. It comes from the
     * AutoPlayTrack extra on a fresh start, and -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the time view between shown and hidden. Starting from blinkVisible false,
     * the ticks set INVISIBLE, VISIBLE, INVISIBLE and so on, which makes a paused time blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The tick does nothing while the time view has not been found yet.
            if (timeCurrentView != null) {
                int visible = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeCurrentView.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connects this screen to the shared audio service. It adopts the service's copy of the same
     * list, or gives the service this list when it has none, then honours any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service travels inside a ServiceBinder. Its serviceReference.get() may yield
            // null, which the later null checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // Runs before any playlist hand-over, and does nothing unless the service is already
            // on this list.
            refreshPlaybackUi();

            if ((audioService != null) && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                // Make sure the service knows about the playlist this activity uses.
                Playlist serviceList = audioService.getPlaylist();
                // A null or empty service list counts as no list, so ours is given to it. A
                // non-empty list with another id is left alone, so connecting never takes over
                // another screen's playback.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // When the ids match, this screen adopts the service's object instead of its
                    // own copy, so later index changes made here and in the service act on one
                    // list.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        // Auto play is turned off each time this activity hands over or adopts the
                        // list, so the hand-over itself starts nothing.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist yet, so pass it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A row from the launching intent takes priority over pendingAutoPlay. Both are
                // cleared after one attempt, so a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);

                    pendingAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Connects to the cache service, loads its records and starts a CacheSyncTask to reconcile
     * them with storage and playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The order matters: the working file is chosen before this screen's own cache file is
            // merged into it.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio100392_cache.dat");

            // Each connection starts a fresh task, and the previous one was cancelled in onStop.
            // The activity field is set before execute because doInBackground reads everything
            // through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio100392.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The flags are reset on disconnect. The unbind itself happens in onStop, through the
            // cacheBinding flag.
            loadingTask = null;
        }
    };

    /**
     * Polls the service position once a second while it plays. Each run posts itself again only
     * when isPlaying is true, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position. ProgressBar clamps the -1 given to
                    // the bar up to its minimum of zero, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The repeat is posted on the seek bar when it exists, and otherwise on the
                    // time view in the branch below.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item as listening_to applied to the title, followed by a
     * bracket of album, artist and year. Example: title Song, album A, year 1999 gives Song (A,
     * 1999). A remote item adds a space and its uri. With no title the uri alone is used.
     */
    private String buildListeningText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // Only non-empty fields take part, and commas go only between present fields. Artist
            // and year with no album gives Song (Artist, 1999).
            if ((title != null) && (title.length() > 0)) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items carry their address in the shared text so the receiver can open the
                // stream.
                boolean freeText = item.isRemote();
                if (freeText) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                // With no title, the uri is used instead. With neither, the result is an empty
                // string.
                title = item.uri;
                // A null or empty uri with no title leaves nowPlaying empty.
                if ((title != null) && (title.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty result comes back as an empty string, not as the wrapped text, so callers can
        // detect it and fall back to the app name.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of setting a sound. It stores the request and row, then checks
     * WRITE_EXTERNAL_STORAGE. Without it, the rationale dialog or the system request follows, and
     * the result arrives in onRequestPermissionsResult. With it, setRingtone runs at once.
     */
    private void requestStoragePermissionFor(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier refusal. The OK button then makes
            // the real request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int which) {
                                // showPermissionDialog gives one listener to both buttons, so the
                                // which value tells OK from Cancel. Anything other than OK drops
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100392.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        };
                // Dismissing the dialog with back or an outside tap also drops the pending
                // request.
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // Here the requestCode argument goes straight to the system. It comes back in
                // onRequestPermissionsResult, which expects the *_PERMISSIONS values.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than the three sound codes fall through without action but still clear
            // the pending values.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE_PERMISSIONS:
                    setRingtone(trackIndex,
                            (RingtoneManager.TYPE_RINGTONE));
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS:
                    setRingtone(trackIndex,
                            (RingtoneManager.TYPE_NOTIFICATION));
                    break;
                case REQUEST_SET_ALARM_PERMISSIONS:
                    setRingtone(trackIndex,
                            (RingtoneManager.TYPE_ALARM));
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file. maxAgeMillis bounds how old a
     * saved file may be: 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.action.LOAD", null, this,
                Radio100392_PlaylistManager.class);
        // The same file name is used for load, save and expand, so all three work on one stored
        // playlist.
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100392_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the permission explanation. Both buttons share onClickListener, and a dismissal goes
     * to onCancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Called from the info listeners when a fetch finishes, possibly on a worker thread. It clears
     * the task and pending item at once, then builds the dialog texts and shows the dialog in a
     * runnable posted to the main thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;

        // Done processing the item, so set it null before we do something where
        // an error might occur.
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Views and dialogs are touched only inside this posted runnable. It first removes the
            // loading dialog, then shows the info.
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_LOADING);
                    // A null info, or the very object returned by ShoutcastInfo.empty(), counts as
                    // no stream info, so only the item title is shown.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title from the stream goes under the item title after
                        // one blank line.
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online and zero as offline. The listener and
                        // bitrate figures go into the format strings as they are.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentlisteners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peaklisteners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxlisteners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status + newLine +
                                currentlisteners + newLine +
                                peaklisteners + newLine +
                                maxlisteners + newLine +
                                bitrate;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every item shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shares what is playing now. With a current track in the service it uses the service's text
     * plus the uri for remote items. Otherwise it uses the playlist's current row, and with
     * neither it falls back to the app name.
     */
    private void handleShareAction() {
        String shareText = "";
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            // The no track placeholder is not shared as a title.
            if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                boolean freeText = item.isRemote();
                if (freeText) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item.uri;
                }
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                shareText = buildListeningText(item);
            }
        }
        // Example of the fallback: no service track and no current row give listening_to filled
        // with the app name from defaultTitleId.
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    AppInfo.getAppName(Radio100392.this, defaultTitleId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
    }

    /**
     * Keeps exactly one of the play and pause buttons visible. Pause shows only when the caller
     * says playing and the service is on this list, so another list's playback always shows Play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean activePlaying = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. With lastBadHtml still null, any
     * non-null uri counts as new.
     */
    private boolean hasNewBadHtml(String html) {
        return ((html != null) && !(html.equals(lastBadHtml)));
    }

    /**
     * False with no cache service or an empty name. Otherwise it checks the file at the path the
     * cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Null or empty texts are ignored. The toast is made once, then its text is replaced and it is
     * shown again.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings. It stores the
     * request, explains why, and on OK opens the system screen for this package. The answer comes
     * back in onActivityResult as REQUEST_CHECK_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                                // startActivityForResult ties the return from the settings screen
                                // to REQUEST_CHECK_SETTINGS, and onActivityResult then checks the
                                // grant again.
                                startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Sets the shuffle mode on this list, on the service's list when there is one, and in the
     * shared preferences under PLAYLIST_MODE. The list may be this very list or another one, so
     * both are written.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        // The named preferences file from getActivityPreferences, not the per-activity store used
        // for the list position.
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before the toast shows.
                editor.commit();
            }
        }
        // Menu callers pass null so no toast appears. The indicator buttons pass a message.
        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * Applies a repeat mode to the service, to this list and to REPEAT_MODE in the preferences.
     * getStoredRepeatMode reads that value back for every list the manager loads or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * Colors the controls. -1 means no color was given, so the toolbar theme's text color is used
     * when the theme defines one. Otherwise the previous iconColor stays.
     */
    private void applyToolbarTheme(int headerTextColor) {
        if (headerTextColor == -1) {
            // Use the toolbar theme's text color when no color was given.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                headerTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = headerTextColor;
            }
        } else {
            iconColor = headerTextColor;
        }
        // accentColor starts as the icon color and is replaced by the theme's tint color for it
        // when the toolbar theme exists.
        accentColor = iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
        // color. The title and time text take the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a sound. It requires mounted external storage, a playlist, a valid
     * row, a non-live item and, for a ringtone, a phone. It then hands the item, its folder and
     * the type to SetRingtoneService. Each failed check shows a long toast.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Without mounted storage the toast names the sound type through getRingtoneTypeName,
        // which accepts only the three RingtoneManager types.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and gives the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no file to use as a sound, so they are refused for every
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone.
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                (R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The result comes back as RINGTONE_SET or ERROR broadcasts to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the time view lazily and sets its text. Nothing happens when the layout has no such
     * view.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playback of one row. It moves this list's current index, hands the list to the
     * service and sends the service's play action with the index. If the connection is not up yet,
     * it binds with that same intent so the UI is refreshed once connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter. With no adapter or no item at that index nothing is
        // started, though the playlist's index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(index) :
                null;
        if (item == null) {
            return;
        }

        // Without a service reference nothing plays. The click is lost rather than queued.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action name comes from the service itself, so this intent matches whatever
            // action it handles.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again once the service reports the change.
            trackTitleView = null;

            // When already bound the UI is refreshed now. Otherwise bindRequested makes onStop
            // unbind this connection.
            if (audioServiceBound) {
                refreshPlaybackUi();
            } else {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only those types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the string radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist with this
     * screen's folder, id and default modes goes to the manager as its current list, and the four
     * array ids travel in the intent. The manager saves after expanding, and the result comes back
     * as PLAYLIST_EXPANDED or an ERROR.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100392_PlaylistManager.class);

        // No tracks are added here. The manager fills the list from the resource ids in the
        // intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio100392/radio_playlist_472728_260045_100392";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same value the fixed playlist in onCreate uses,
        // so lists from both paths carry the same id.
        builder.id = getClass().getName();

        Playlist activityList = builder.build();
        // The manager reads its input from this static slot, so it must be set before startService
        // sends the intent.
        Radio100392_PlaylistManager.setCurrentPlaylist(activityList);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100392_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100392_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100392_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100392_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100392_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the spinner, or only notes the request when the menu item does not exist yet.
        startRefreshAnimation();
    }

    /**
     * Gives the current playlist to the rows, scrolls back to the saved position, then handles a
     * pending auto play. A row plays only when the service is stopped, or is paused on some other
     * list, so current playback on this list is never cut off.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Set or update the adapter.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, with this activity as its three listeners and
            // the radio row layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio100392));
        } else {
            // Later calls reuse the adapter and only swap its playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The position comes from the per-activity preferences that saveListPosition writes. It is
        // 0 when nothing was saved.
        if (prefs != null) {
            int prefsListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prefsListIndex);
            }
        }

        // Auto play needs both a playlist and a service, so before the service connects the
        // request stays pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Example: service paused on list B while this is list A gives sameList false, so
                // the row plays. Paused on list A, nothing plays.
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not a row played, so the launch request is tried only once.
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                return;
            } else {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Reached after either request was handled, so a pending first-track play is also
            // tried only once.
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file shared by name. It holds the REPEAT_MODE and PLAYLIST_MODE values
     * written by setRepeatMode and setPlaylistMode.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored. A stored string that is not a RepeatMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences settings = getActivityPreferences();
        String stored = (settings != null) ? settings.getString("REPEAT_MODE", null) : null;
        return (stored != null) ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
    }

    /**
     * The local starts as SEQUENTIAL, so the method returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode nonePlayingMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (nonePlayingMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            nonePlayingMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return nonePlayingMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. The playlist's player
     * state and current index are saved with it, in one commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState.name() needs a non-null playerState on the playlist.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist exist and the service's list has the same id as this
     * one. Most UI updates check this first.
     */
    private boolean isPlaylistActive() {
        return !((audioService == null) ||
                (playlist == null) ||
                (!(playlist.isSameAs(audioService.getPlaylist()))));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE rules a ringtone
     * out.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view as the spinner. With no item yet,
     * refreshProgressActive is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred flag, so a later
     * menu build does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Pulls the current state from the service into title, time and buttons. It returns early
     * unless the service is on this list, and it starts the once-a-second position updater while
     * playing.
     */
    private void refreshPlaybackUi() {
        if ((audioService == null) || !isPlaylistActive()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is set only when trackTitleView is null, which holds before the first
            // lookup, after playTrack and after onStop. Otherwise the broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            // The updater is posted on the time view and then reschedules itself through the seek
            // bar when one exists.
            if (audioService.isPlaying() && (timeCurrentView != null)) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves this screen's playlist through the manager. The list goes through the manager's static
     * slot, which must be set before startService, and is written under the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.action.SAVE", null, this,
                Radio100392_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100392_playlist.json");
        Playlist savePlaylist = playlist;
        Radio100392_PlaylistManager.setCurrentPlaylist(savePlaylist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Moves the service onto newPlaylist. With no service list it simply hands it over. When
        // the service holds a different object with another id, it returns and leaves the service
        // untouched. When the ids match, it carries the service's current row and player state
        // into the new list first.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Holding the object already in the playlist field means no index needs carrying
                // over, and only the player state is copied.
                if (!serviceList.equals((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an object and then by uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service plays item X, which sits at row 5 of the new
                            // list, so index becomes 5. If neither lookup finds X, index stays -1.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when the new list accepts it, so -1 leaves the new
                    // list's own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so its rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Row tap from the adapter. A negative index is ignored, and otherwise the row plays at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getEventName();
        String labelName = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The header is the item title, and each entry's item id is
     * the row index. Track info is offered only when the row has an item, and the sound entries
     * only when their flags allow.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid row gives an empty menu, since nothing is added before this return.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem info = playlist.getItem(index);
        if (info != null) {
            menu.setHeaderTitle(info.title);
            // Track info is only offered when the row has an item. A null item gets the generic
            // header instead.
            menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are only offered on phones.
        if (canSetRingtone && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        // Share is on by default through canShare.
        if (canShare) {
            menu.add(MENU_GROUP_SHARE, index, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100392_activity_title);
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

    /**
     * Delegates to the shared checker with the name material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the system write settings screen. If the app may now write settings and a
     * request is still stored, it moves on to the storage permission step. Otherwise the stored
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set. The dialog listeners reset them on cancel, so a
                // cancelled flow does not resume here.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including REQUEST_CHECK_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop go to the service
     * through start intents. Previous and next go through the service while it is on this list,
     * and otherwise only move this list's own index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service before sending the play intent, so pressing Play
        // switches the service over from any other list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current row, or row 0 without a playlist.
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String labelName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While inactive, previous and next only move the highlighted row and redraw. Nothing
            // starts playing.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Without a playlist the default mode,
            // SEQUENTIAL, is the starting point, so the first press turns shuffle on.
            if (((playlist != null) ? playlist.shuffleMode : getDefaultPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles context menu picks by group. The item id carries the row index, so -1 means the item
     * is not one of the row entries and goes to super. Handled groups return true, and unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    // Write settings is checked first, then storage, because a sound can only be
                    // set with both. Each step stores the request so the flow can resume after its
                    // dialog.
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                    return true;
                }
                break;
            // Shares the chosen row's text rather than the playing track. An empty text falls back
            // to the app name.
            case MENU_GROUP_SHARE:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            String shareText = buildListeningText(infoItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(Radio100392.this, defaultTitleId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Stores the row and shows the loading dialog. onPrepareDialog for DIALOG_LOADING then
            // starts the fetch that fills the info dialog.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if ((infoItem != null)) {
                        infoItem.type.isLiveStream();
                        pendingTrackInfoItem = infoItem;
                        showDialog(DIALOG_LOADING);
                    }
                }
                break;
            // Downloads the row through the cache service and plays it when the download finishes.
            // The play request is wrapped in a PendingIntent that carries the row, the player
            // type, the list id, the manager prefix, the title and a pending playlist load.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if ((infoItem != null) && infoItem.isDownloadable() && !infoItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // PendingIntents with equal intents and codes are shared, and a reused one
                        // would carry another row's extras.
                        int requestCode = RequestCodes.next();
                        Playlist workingPlaylist = playlist;
                        String title = infoItem.title;
                        Intent playIntent =
                                new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null,
                                        this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (workingPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                                    workingPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100392_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }
                        // The nested load intent lets the service reload this screen's saved
                        // playlist file when it acts on the play request.
                        Intent loadIntent = Radio100392_PlaylistManager.createLoadIntent(this, "Radio100392_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent resultPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        // If no pending intent could be made the user is told, and the pick still
                        // counts as handled.
                        if (resultPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is used when connected. Otherwise a DOWNLOAD
                        // intent with autoplay and the pending play request is started, so the
                        // action works before the bind completes.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(infoItem.uri, false, true, resultPendingIntent);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", infoItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", resultPendingIntent);
                            startService(intent);
                        }
                        String eventName = getEventName();
                        String labelName = getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only: the same checks and the same two paths as above, with autoplay false
            // and no play request.
            case 12: // download only
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if ((infoItem != null) && infoItem.isDownloadable() && !infoItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(infoItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", infoItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it nothing happens, though the
            // pick still counts as handled.
            case 13: // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        audioCacheService.cancelDownload(infoItem.uri);
                    }
                }
                break;
            // Both play groups start the chosen row through playTrack.
            case 14: // play
            case 15:
                playTrack(index);
                String eventName = getEventName();
                String labelName = getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this list and the chosen row is the
            // current one, so a menu on another row cannot pause a different track.
            case 16: // pause
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Stops the row if it is the one playing and resets its saved position to 0 in the
            // cache. A non-current row only gets its position reset.
            case 18: // stop and reset the saved position
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // stopPlayback is called directly on the service here, unlike the pause and
                    // stop groups, which send intents.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when the service is not connected.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(infoItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", infoItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group case that breaks ends here, so the pick is reported as handled even when its
        // checks stopped it.
        return true;
    }

    /**
     * Builds the views, restores the dialog and refresh state, then picks the playlist source. A
     * load or expand already in the manager is left to finish. An expandable list is loaded from
     * the saved file. A fixed list is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything can register a receiver. onStart and onStop use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100392_activity_title);

        // Inflates the radio controls into the stub. An inflated id of -1, View.NO_ID, keeps the
        // ids inside the controls layout, so play, pause and stop can be found by their own ids.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(-1);
            View view = music_controls.inflate();
            if (view == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // The three buttons are found here and wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is required. It is used without a null check here and in many methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView the list's bounds do not depend on its contents,
        // which lets it skip a relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, so a value already set is kept.
        if (defaultTitleId == -1) {
            defaultTitleId = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;
        // Restores the values written by onSaveInstanceState. The keys must match exactly,
        // LastBad7Html included.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info fetch was running, which also forces a fresh
            // playlist load below.
            showingInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto play row is read only on a fresh start. A recreated activity does not replay
        // it.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // onCreate never sets a first-track play. Only autoPlayTrack can start playback from here.
        pendingAutoPlay = false;

        // While the manager is still busy, no second request is made. Its broadcast will deliver
        // the list, and a running expand shows the spinner again.
        if (!Radio100392_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability depends on the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100392_track_types, R.array.Radio100392_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload immediately when track info is involved, otherwise allow a day-old playlist.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A fixed playlist is built directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The fixed list uses the same folder, source, modes and id as refreshPlaylist, so
                // both paths give matching lists.
                builder.folder = "Radio100392/radio_playlist_472728_260045_100392";
                builder = builder.addTracks(this,
                        R.array.Radio100392_track_files,
                        R.array.Radio100392_track_titles,
                        R.array.Radio100392_track_descriptions,
                        R.array.Radio100392_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                // Shows the fixed list at once. Any auto play then waits for the service
                // connection.
                updateAdapter();
            }
        } else {
            // After recreation the flags were restored from the bundle, so they are only computed
            // for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100392_track_types, R.array.Radio100392_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100392_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout is handed to AdManager here, and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Stores the current rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme colors until onToolbarSwatchReady supplies better ones.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs. The loading dialog can be cancelled, which ends the fetch. The
     * info dialog's view is kept so onPrepareDialog can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOADING: {
                ProgressDialog progressDLG = new ProgressDialog(this);
                progressDLG.setMessage(getString(R.string.getting_track_info));
                progressDLG.setIndeterminate(true);
                // Cancelling aborts the running fetch and forgets the row. The dialog is removed
                // rather than dismissed, so the next show builds a new one.
                progressDLG.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                return progressDLG;
            }
            case DIALOG_TRACK_INFO: {
                // Inflated with no parent because the dialog hosts it. It is kept in a field for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and a cancel clear showingTrackInfo, so a
                                // recreated activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu. It shows or removes share and keeps or removes refresh. A spinner
     * that was asked for before the menu existed is started once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its share icon.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Starting the deferred spinner needs
        // refreshItem, so it is assigned first.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action refreshItem stays null, so startRefreshAnimation only
            // records the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running info fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The connection itself was undone in onStop. Only the reference is cleared here.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. A case that sets okay returns true. The shuffle cases leave okay
     * false, so after changing the mode they also go to super, which decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean okay = false;
        switch (item.getItemId()) {
            // Goto current track only shows the no current track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                okay = true;
                break;
            }
            // The list position is saved before the expand replaces the list, so updateAdapter can
            // scroll back to it.
            case R.id.refresh: {
                saveListPosition();
                refreshPlaylist();
                String eventName = getEventName();
                String labelName = getActivityTitleForAnalytics();
                okay = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    okay = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    okay = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    okay = true;
                }
                break;
            }
            case R.id.share:
                handleShareAction();
                okay = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                okay = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                okay = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                okay = true;
                break;
            }
        }
        // Unhandled items, and the shuffle items, return what super returns.
        if (!okay) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position on every pause, so the scroll survives leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared here after onRetainCustomNonConfigurationInstance set it.
        retainingInstance = false;
    }

    /**
     * Fills the dialogs before each show. For track info, each optional row shows with its heading
     * and line only when its text is non-empty. For loading, it starts the fetch that fits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = "";
                        // An empty title shows the track has no title text.
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    // The artist, album, year, stream info and description rows use the same
                    // pattern: heading, divider and text are shown together or hidden together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll view is only restored when a description is shown, since
                            // that is the row that makes the dialog scroll.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the layout is done.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                // The track info case ends here without falling through.
                return;
            }
            // Picks a fetch by item kind: a live stream uses StreamInfoTask2, an asset uses
            // AssetInfoTask on its file descriptor, and any other item uses StreamInfoTask. The
            // listeners later call showTrackInfo.
            case DIALOG_LOADING:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri differs from lastBadHtml is queried. A uri equal
                        // to it is shown at once with empty info.
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new PlayerActivityPathListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    PlayerActivityInfoListener infoListener = new PlayerActivityInfoListener(this, item);
                    // Assets are read through the asset manager, so the item's uri is taken as a
                    // path inside the assets.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Example: folder Radio100392/radio_playlist_472728_260045_100392 and
                            // uri track.mp3 give the path
                            // Radio100392/radio_playlist_472728_260045_100392/track.mp3. A null or
                            // empty folder leaves the uri as is.
                            String directory = (playlist != null) ? playlist.folder : null;
                            if ((directory != null) && !("".equals(directory))) {
                                path = directory + "/" + path;
                            }
                            // openFd is called before execute, so a missing asset throws here on
                            // the main thread and is caught below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ioe) {
                            // openFd failed, for example because the asset is missing. The pending
                            // request is dropped, and the track is shown alone on a later turn of
                            // the handler.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The refresh runnable gets the item, so it can present the track on
                            // the next turn.
                            if (handler != null) {
                                handler.post(new PlayerActivityRefreshRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Any other item is fetched by its uri as a string.
                    StreamInfoTask task = new StreamInfoTask(infoListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // No item is pending. The dialog is removed on a later turn of the handler, after
                // this prepare call and the show that triggered it have finished, and the user is
                // told.
                if (handler != null) {
                    // Posted so it runs after the show in progress has finished.
                    handler.post(new PlayerActivityToastRunnable(this));
                }
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes a sound request after the system permission dialog. A grant in the first result slot
     * sets the sound for the stored row. Any other code goes to super, and the stored request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSIONS:
                // An empty result array means the request was interrupted, and it is treated as a
                // refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_PERMISSIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here ends the flow, so a later unrelated result cannot reuse the old row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to the screen an expandable list is brought up to date: a list left in the
     * EXPANDED status is expanded again, and a SAVED one is reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Other statuses, such as a load still running, start nothing new.
            PlaylistStatus playlistStatus = Radio100392_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Flags that the activity is being recreated for a configuration change. onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The row of a running fetch is saved only when one exists. onCreate then reads it back as
        // null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the saved value matches what the
        // user sees.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a spinner requested before recreation starts again when the new menu is built.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services unless already bound or binding, and registers the three
     * local receivers. Each step is guarded, so a second onStart without an onStop does not
     * double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stream quality preference is re-read in case it changed while the screen was
        // stopped.
        streamQuality = PodcastPreferences.getPlayerType(Radio100392.this);

        // Binds with a START intent for player type 3. bindRequested makes this happen once per
        // start and lets onStop unbind.
        if (!audioServiceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // cacheBinding is set before the connection arrives, so onStop unbinds even if the service
        // never connected.
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists the five playback actions AudioServiceReceiver handles, plus the
        // default category.
        if (audioServiceReceiver == null) {
            // Notifications from the audio service about playback.
            IntentFilter serviceFilter =
                    new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        serviceFilter);
            }
        }
        // Listens for the two result actions of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            // Results of setting the selected ringtone.
            IntentFilter serviceFilter =
                    new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        serviceFilter);
            }
        }
        // Listens for all five manager results, including PLAYLIST_SAVED, which the receiver
        // matches.
        if (playlistManagerReceiver == null) {
            // Results from the playlist manager.
            IntentFilter serviceFilter =
                    new IntentFilter("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("net.mivorio.dev260045.app472728.Radio100392.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }

        // Called here too, because after a restart the service may already be bound and no state
        // broadcast will come.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. Then it
     * cancels the cache sync, unbinds both services, unregisters the three receivers and forgets
     * cached views. This mirrors onStart step by step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save during an expand leaves the expand's own save in place.
        if (playlistExpandable && !Radio100392_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true may interrupt the background walk, and onPostExecute skips its
        // redraw once cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when connected or when a bind is still pending, then clears both flags so
        // onStart binds again.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are nulled so they are found again on the next start. refreshPlaybackUi uses a
        // null title view as its cue to set the title.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and its deferred flag, since the manager's broadcast will not reach a
        // stopped activity.
        stopRefreshAnimation();

        // The blinker is started again by onServiceConnected when the service is still paused.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Applies the palette colors from the toolbar image. A text color of -1 leaves the controls'
     * background as it was, and the body color goes to applyToolbarTheme, where -1 again means use
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantTextColor, int vibrantBodyColor) {
        if (vibrantTextColor != -1) {
            swatchColor = vibrantTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(vibrantBodyColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Uses the shared audio_main layout. It holds the music_controls stub, the recycler and the ad
     * layout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
