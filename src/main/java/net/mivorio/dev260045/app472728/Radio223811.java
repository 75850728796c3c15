/*
 * Runs the radio screen: a RecyclerView playlist whose rows and play, pause, stop, previous and
 * next controls drive a bound AudioService, with an AudioCacheService bound alongside for
 * downloads and cached-file state. The playlist is loaded, expanded from resource arrays or saved
 * by starting Radio223811_PlaylistManager with action intents, and the results return as local
 * broadcasts to PlaylistManagerReceiver, which installs the list and hands it to the player;
 * playback changes arrive the same way through AudioServiceReceiver. onStart binds both services
 * and registers the receivers, and onStop saves the list and undoes all of it, so service calls
 * are guarded against a null service. Shuffle and repeat modes live in their own preferences file
 * and are reapplied to each newly loaded list. Per-track context menus start downloads, deletes,
 * playback, sharing, ringtone setting behind two permission flows, and a two-step track info
 * dialog fed by background metadata tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio223811 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Used as the folder of every playlist this activity builds, and as the fallback asset folder
     * when a track's metadata is read from an asset file whose playlist is not yet available.
     */
    private static final String STORAGE_KEY = "Radio223811/radio_playlist_472728_260045_223811";
    /**
     * Passed as the file name in every load, expand and save intent sent to the playlist manager,
     * and to createLoadIntent for the reload that accompanies download-and-play, so all of them
     * address the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Radio223811_playlist.json";

    //region Constants
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

    /**
     * Dialog ids for showDialog: DIALOG_GETTING_TRACK_INFO shows an indeterminate progress dialog
     * while metadata is fetched, then showTrackInfo removes it and opens DIALOG_TRACK_INFO with
     * the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Launch extras read in onCreate only when there is no saved state, so a rotation does not
     * replay an auto-play request.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_CHECK_SETTINGS = 50;

    /**
     * Group ids of the per-track context menu entries: onContextItemSelected switches on the group
     * while the item id carries the playlist index. The first three also serve as runtime
     * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private static final int GROUP_CONTEXT_SET_RINGTONE = 1;
    private static final int GROUP_CONTEXT_SET_NOTIFICATION = 2;
    private static final int GROUP_CONTEXT_SET_ALARM = 3;
    private static final int GROUP_CONTEXT_SHARE = 4;
    private static final int GROUP_CONTEXT_TRACK_INFO = 6;
    private static final int GROUP_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CONTEXT_DOWNLOAD = 12;
    private static final int GROUP_CONTEXT_STOP_DOWNLOAD = 13;
    private static final int GROUP_CONTEXT_START_PLAY = 14;
    private static final int GROUP_CONTEXT_STREAM_PLAY = 15;
    private static final int GROUP_CONTEXT_PAUSE_PLAY = 16;
    private static final int GROUP_CONTEXT_STOP_PLAY = 17;
    private static final int GROUP_CONTEXT_RESET_PLAYBACK = 18;
    private static final int GROUP_CONTEXT_DELETE_FILE = 19;

    /**
     * Keys in the activity's own getPreferences file, written by savePlaybackState;
     * refreshPlaylistView reads the list index back to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * A separate named preferences file holding the shuffle and repeat modes as enum names,
     * written by setShuffleMode and setRepeatMode and read by getShuffleMode and
     * getStoredRepeatMode.
     */
    private static final String SETTINGS_PREFERENCES_FILE = "net.mivorio.dev260045.app472728.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys for onSaveInstanceState; onCreate reads the same keys back to restore the track
     * info dialog, its scroll offset, the title text and the refresh-action flags after a
     * configuration change.
     */
    private static final String KEY_STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_STATE_LAST_BAD_URL = "LastBad7Html";
    private static final String KEY_STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String KEY_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATE_TRACK_STATUS_TEXT = "StatusText";
    private static final String KEY_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Actions and extras understood by Radio223811_PlaylistManager; each request is sent with
     * startService and answered through one of the broadcasts below.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";

    /**
     * Local broadcasts from the playlist manager; onStart registers PlaylistManagerReceiver for
     * all five.
     */
    private static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "net.mivorio.dev260045.app472728.Radio223811.PlaylistManager.broadcast.ERROR";

    /**
     * Local broadcasts from the audio service, filtered by AudioServiceReceiver.
     */
    private static final String ACTION_STATE_CHANGED = "net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "net.mivorio.dev260045.app472728.broadcast.ERROR";

    /**
     * Actions for intents addressed to AudioService: START is used only to bind in onStart, PLAY
     * is wrapped in the download-and-play PendingIntent.
     */
    private static final String ACTION_AUDIO_START = "net.mivorio.dev260045.app472728.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "net.mivorio.dev260045.app472728.audio.action.PLAY";

    private static final String EXTRA_STATE = "net.mivorio.dev260045.app472728.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app472728.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app472728.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app472728.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "net.mivorio.dev260045.app472728.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app472728.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev260045.app472728.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT";

    /**
     * Actions sent to AudioCacheService by intent when the cache service is not bound, in place of
     * direct method calls.
     */
    private static final String ACTION_DOWNLOAD = "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "net.mivorio.dev260045.app472728.AudioCache.action.DELETE";

    /**
     * Broadcast actions and extras shared with SetRingtoneService; setRingtone fills the three
     * extras.
     */
    private static final String ACTION_RINGTONE_SET = "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE";
    //endregion

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called on the main thread by LocalBroadcastManager, since the receiver is registered
         * there in onStart and removed in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist is the same list as this
            // screen's, so another screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) return;
            if (ACTION_STATE_CHANGED.equals(action)) {
                // Service playback state changed
                String o = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws if the state extra is missing or is not an exact constant
                // name, so the service must send PlaybackState names.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(o);
                switch (playerState) {
                    // Stopped resets the seek bar and time to zero, shows the play button, and
                    // stops the blinker while forcing the time visible, because the blinker can
                    // leave it hidden mid-cycle.
                    case Stopped:
                        // User has tapped the stop button
                        if (seekBar == null) {
                            // seekBar is cleared in onStop, so it is looked up again here before
                            // being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not the no-track placeholder, so
                        // the placeholder stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and resets position to zero so the previous track's time does
                    // not linger.
                    case Preparing:
                        // Service preparing to play this track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi refreshes title and time and, while the service plays,
                    // schedules progressUpdater to keep the time moving.
                    case Playing:
                        // Service is playing this track
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinker, which toggles the time
                    // view's visibility until playback resumes or stops.
                    case Paused:
                        // Service has paused this track
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Position extras default to 0 when absent; the time text is updated whether or
                // not the seek bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String a = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text becomes the no-track placeholder. A non-empty text while the
                // service is stopped becomes blank instead, unless the placeholder is showing, so
                // a stopped player does not keep a stale station title.
                if (a == null || a.length() == 0) {
                    a = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    a = "";
                }
                setTrackTitle(a);
            }
            else if (ACTION_TRACK_CHANGED.equals(action)) {
                // Service has started to play a new audio track
            }
            else if (ACTION_AUDIO_ERROR.equals(action)) {
                // An error occurred in the service
                String a = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A service error message replaces the title; a broadcast without a message leaves
                // the title unchanged.
                if (a != null) {
                    setTrackTitle(a);
                }
            }
        }
    }

    // region SetRingtoneReceiver ------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
                // Ringtone was set
            }
            else if (ACTION_RINGTONE_ERROR.equals(action)) {
                // Unable to set ringtone
            }
        }
    }
    // endregion

    // region PlaylistManagerReceiver --------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // pushToPlayer is computed before playlist is replaced: it is true when the service
            // has no playlist or holds the same list as the one currently shown, so the player
            // adopts the freshly loaded list only if it was idle or already on this list.
            if (PLAYLIST_LOADED.equals(action)) {
                // Local playlist loaded. Update display
                boolean pushToPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                // Each loaded list takes the stored repeat mode and its shuffle mode from
                // getShuffleMode(), overriding whatever the loaded data held.
                Playlist.RepeatMode previousRepeatMode = getStoredRepeatMode();
                // Both modes are read before playlist is reassigned, so without a stored shuffle
                // preference getShuffleMode falls back to the old list's mode, not the loaded one.
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                // The manager publishes its result through a static current playlist rather than
                // in the broadcast; a null result leaves the screen unchanged.
                Playlist loadedPlaylist = Radio223811_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Replacing the list object drops any state the old one held, which is why the
                    // modes are reapplied and the player state synced next.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // syncWithPlayer copies the player's current index and state into the new list
                    // and hands it to the service when the service's list is the same list; this
                    // must run before the view is refreshed so rows draw with the right current
                    // track.
                    syncWithPlayer(playlist);
                    refreshPlaylistView();
                    // Saves the loaded list back through the manager so the restored modes and
                    // synced state are stored with it.
                    savePlaylist();
                    // Covers the case syncWithPlayer skips: a service with no playlist at all
                    // still receives this list.
                    if (pushToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // When the service is paused on this list the blinker is restarted, since a
                    // new load happens after onStart and the time view should keep signalling the
                    // pause.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // Error loading local playlist. Expand it from the last build
                expandPlaylist();
            }
            else if (PLAYLIST_SAVED.equals(action)) {
                // savePlaylist() is complete
            }
            else if (PLAYLIST_EXPANDED.equals(action)) {
                // Result of expandPlaylist(). Update display
                boolean pushToPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Same handling as a completed load, without the save here: the expand request
                // already asked the manager to save after expanding.
                Playlist.RepeatMode previousRepeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio223811_PlaylistManager.getCurrentPlaylist();
                // A null expanded list leaves the old list in place, but the refresh spinner is
                // hidden either way so it never stays spinning.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncWithPlayer(playlist);
                    refreshPlaylistView();
                    // Hands the expanded list to a service that had none or held the same list,
                    // after syncWithPlayer has transferred the current index.
                    if (pushToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner started by expandPlaylist whether or not a list was produced.
                hideRefreshProgress();
            }
            else if (PLAYLIST_ERROR.equals(action)) {
                // An error occurred while processing a playlist
                String o = intent.getStringExtra(EXTRA_STATUS);
                // The status extra holds a PlaylistStatus name; only an expansion error needs UI
                // work, hiding the spinner, while load and save errors are ignored here.
                if (o != null) {
                    switch (PlaylistStatus.valueOf(o)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    // region AudioCacheServiceReceiver ------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    // endregion

    // region CacheSyncTask ------------------------------------------------------------------
    // Synchronizes the cache states of the playlist items
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the playlist and both service references
         * through it from a background thread.
         */
        Radio223811 activity;

        /**
         * Reconciles cache entries with the disk and the player. Per playlist item with a cache
         * entry: a downloaded flag is cleared when caching is disallowed or the file is missing; a
         * DOWNLOADED state without the flag gets the flag if the file exists, otherwise goes back
         * to NONE. With the audio service bound it also starts queued downloads, stops stale
         * playing marks, and marks the current item.
         */
        @Override protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean dirty = false;
            // Nothing is reconciled until both the playlist and the cache service exist; the
            // result is then false and no redraw happens.
            if (currentList != null && activity.audioCacheService != null) {
                // When caching is not allowed, every downloaded flag found is cleared and every
                // DOWNLOADED state is reset to NONE, regardless of the file.
                boolean markAsDownloaded = NetworkState.isCachingAllowed();
                boolean autoDownloadIfNotDownloaded = NetworkState.isDownloadAllowed();
                // The two loops differ only in the player-related steps; without a bound audio
                // service only the downloaded-flag reconciliation runs.
                if (activity.audioService != null) {
                    boolean sameList = currentList.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different list, comparison is against
                    // AudioItem.empty(), and sameList being false already stops the status-writing
                    // step below.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count1 = currentList.size();
                    for (int i = 0; i < count1; i++) {
                        // onStop cancels the task, and the loop checks cancellation once per item
                        // so it stops between items rather than mid-update.
                        if (isCancelled()) break;
                        AudioItem item = currentList.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean samePlayer = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Example: flag set, caching allowed, path "a.mp3" whose resolved file
                            // exists gives isDownloaded true and no change; an empty path or
                            // missing file gives false, the flag is cleared and the list marked
                            // dirty.
                            if (cacheItem.downloaded) {
                                boolean isDownloaded = false;
                                if (!markAsDownloaded) {
                                    isDownloaded = false;
                                }
                                else if (activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getPath(cacheItem.path)).exists())
                                {
                                    isDownloaded = true;
                                }
                                // A file that still exists and may be shown as downloaded keeps
                                // its flag without marking the list dirty.
                                if (!isDownloaded) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Same existence test as above, but for an entry whose state says
                                // DOWNLOADED while its flag is unset; either outcome changes the
                                // entry, so dirty is set in both cases.
                                boolean exists = false;
                                if (!markAsDownloaded) {
                                    exists = false;
                                }
                                else if (activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getPath(cacheItem.path)).exists())
                                {
                                    exists = true;
                                }
                                if (exists) {
                                    // Mark file as downloaded
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    // File is gone or will not be marked as downloaded
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            // The state is taken from the cache item fetched before the updates
                            // above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only when downloads are currently
                            // allowed, and never for live streams or items that are not
                            // downloadable.
                            if (autoDownloadIfNotDownloaded && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING mark on any item that is not the
                                // service's current track of this list is stale and becomes
                                // STOPPED.
                                if (!sameList || !samePlayer) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The service's current item gets its mark from live state, even without a
                        // cache entry: STREAMING or PLAYING while playing, PAUSED while paused, no
                        // change when stopped.
                        if (sameList && samePlayer) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    dirty = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only downloaded flags and DOWNLOADED states are
                    // reconciled; playing marks are left as they are.
                    int numTracks = currentList.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) break;
                        AudioItem item = currentList.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (!markAsDownloaded) {
                                    exists = false;
                                }
                                else if (activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getPath(cacheItem.path)).exists())
                                {
                                    exists = true;
                                }
                                // A present, allowed file needs no change, so the item is skipped
                                // without marking the list dirty.
                                if (exists) continue;
                                // File is gone or will not be marked as downloaded
                                activity.audioCacheService.setDownloaded(uri, false);
                                dirty = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (!markAsDownloaded) {
                                    exists = false;
                                }
                                else if (activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getPath(cacheItem.path)).exists())
                                {
                                    exists = true;
                                }
                                if (exists) {
                                    // Mark file as downloaded
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    // File is gone or will not be marked as downloaded
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The dirty flag goes back to onPostExecute, which redraws rows only when some entry
            // changed.
            return new Boolean(dirty);
        }

        /**
         * Runs on the main thread; a cancelled task or a missing list view skips the redraw.
         */
        @Override protected final void onPostExecute(Object o) {
            Boolean dirty = (Boolean) o;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {}

    }
    // endregion

    // Blinks the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; blinkOn holds the state for
        // the next tick, so callers that stop the blinker also set the view visible to avoid
        // leaving it hidden.
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved and restored across recreation and applied
     * after layout by a posted scrollTo; showTrackInfo resets it to 0 for new results.
     */
    int trackInfoScrollY;
    /**
     * Fields rendered by onPrepareDialog; an empty or null value hides that row's heading, line
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means the progress dialog is in flight, which
     * onCreate uses to skip the cached playlist age. Cleared when a fetch ends, is cancelled or
     * the activity is destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Live-stream URL compared by isNewBadUrl; a stream whose URL equals it gets an empty info
     * dialog at once instead of a new fetch. Restored from saved state.
     */
    volatile String lastBadUrl;

    /**
     * Last text shown as the title, saved across recreation and compared with the no-track
     * placeholder by the receiver.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a list that must be expanded by the manager; controls
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is auto-played once the playlist and service are both ready.
     */
    private boolean autoPlayFirst;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheTask;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set while the platform retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound means connected; serviceBinding means bindService was called but may not have
     * connected yet. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context menu: as initialised only sharing is enabled, so the ringtone,
     * notification and alarm entries are neither added nor acted on unless these change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId and the share fallback
     * passes it to AppInfo.getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * Keeps the refresh menu item when true; onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is created, or when the refresh item was removed; showRefreshProgress
     * then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Playlist index to auto-play from the launch intent, -1 for none; reset to -1 once a play
     * attempt is made.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound type and playlist index remembered across a permission dialog or the settings screen;
     * -1 in either means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;

    private PlaybackHelper playlistHelper;

    /**
     * Views looked up lazily on first use; onStop clears seekBar and trackTitleView so they are
     * found again after restart.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private int toolbarColor;

    private static boolean enabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int accentColor = -536870913;
    private int toolbarThemedColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set true right after bindService is called, before the connection completes, so it means a
     * bind was requested.
     */
    private boolean cacheBound;

    private TextView trackTitleView;
    private boolean blinkOn = false;
    boolean showingTrackInfo;

    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    private Toast toast = null;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * The same named file is used for both modes, separate from the per-activity file used for the
     * scroll index.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences(SETTINGS_PREFERENCES_FILE,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when no mode was stored; Enum.valueOf throws if a stored name no longer matches
     * a constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getSettingsPreferences();
        String storedMode = prefs != null ? prefs.getString(KEY_REPEAT_MODE, null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence: stored preference, then the current playlist's mode, then the service's mode,
     * then SEQUENTIAL. Example: no preference, no playlist, a bound service in SHUFFLE returns
     * SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPreferences();
        String storedMode = prefs != null ? prefs.getString(KEY_PLAYLIST_MODE, null) : null;
        // A stored name that is not a constant makes valueOf throw rather than fall through.
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which may be the same
     * object, then persists it so the next loaded list picks it up; a null or empty message skips
     * the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // If playlist set up, set shuffleMode in playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // If audioService set up, set shuffleMode in its playlist
        Playlist player = null;
        // The service's list is updated directly so a change takes effect for the playing list
        // even when it is not the one shown.
        if (audioService != null) {
            player = audioService.getPlaylist();
        }
        if (player != null) {
            player.shuffleMode = shuffleMode;
        }
        // Get handle on preferences file for this activity
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Store new shuffleMode with Preferences under key with this name
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next load reads
                // it.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike shuffle, repeat goes through the service's setter, then into the shown list and the
     * preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // If audioService set up, set repeatMode in player
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // If playlist set up, set repeatMode in playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Get handle on preferences file for this activity
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Store new repeatMode with Preferences under key with this name
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the text instead of queueing several
     * toasts; empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Play, pause and stop go to the service by startService with the service's own action strings
     * and are ignored until it is bound; previous and next work locally when the service is not on
     * this list.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            // Play always gives the service this list first, starting at the list's current index,
            // 0 when there is no list; the player type 3 is set on the service and sent as an
            // extra.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    int index = 0;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Build new Intent to be sent to service
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Start from the playlist's current track
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra(EXTRA_TRACK_INDEX, index);
                    startIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(startIntent);
                    // Send event tag to analytics
                    String eventName = getAnalyticsEventName();
                    String trackTitle = getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    // Send command to service to pause playback
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    // Build new Intent to be sent to service
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                // If service is playing, send it a Previous command
                if (isPlayingThisPlaylist()) {
                    // The service moves to the previous track itself when it is playing this list,
                    // and its broadcasts update the UI.
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null) {
                    // Otherwise only the local cursor moves, and the rows are redrawn to show the
                    // new current track without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                // If service is playing, send it a Next command
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // Moves the local cursor forward as a manual advance, with the list's own
                    // rules for shuffle and repeat.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between the two modes using the effective mode from getShuffleMode, so a
                // stored preference wins over the list's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast; with no
                // playlist it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the caller says playing and
     * the service is on this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // region Menu ---------------------------------------------------------------------------
    /**
     * Handles the context menu item selected for a playlist entry.
     *
     * @param item The item selected by user.
     * @return True if this routine handled the item.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 means the entry is
        // not one of these and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        AudioItem audioItem;
        String eventName = null;
        String trackTitle = null;
        // The group picks the action; unknown groups fall through to the superclass.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and opens the progress dialog; onPrepareDialog starts the actual
            // metadata fetch.
            case GROUP_CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean remote = audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Each sound type first needs write-settings access on Android M and later, then
            // storage permission inside requestRingtoneSet.
            case GROUP_CONTEXT_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(GROUP_CONTEXT_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_CONTEXT_SET_RINGTONE, index);
                    }
                }
                break;

            case GROUP_CONTEXT_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(GROUP_CONTEXT_SET_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_CONTEXT_SET_NOTIFICATION, index);
                    }
                }
                break;

            case GROUP_CONTEXT_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(GROUP_CONTEXT_SET_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_CONTEXT_SET_ALARM, index);
                    }
                }
                break;

            case GROUP_CONTEXT_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An empty share text is replaced with the listening_to text built
                            // from the app name.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Starting and streaming a track take the same path: playTrack picks how the service
            // plays it.
            case GROUP_CONTEXT_START_PLAY:
            case GROUP_CONTEXT_STREAM_PLAY:
                playTrack(index);
                eventName = getAnalyticsEventName();
                trackTitle = getActivityTitleForAnalytics();
                break;

            // Pause is sent only when the row is the current track of the list the service holds;
            // other rows are ignored. Auto-play is turned off first so the service does not resume
            // on its own.
            case GROUP_CONTEXT_PAUSE_PLAY:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playing = sameList && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case GROUP_CONTEXT_STOP_PLAY:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playing = sameList && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // On the current track, playback stops and its saved progress is zeroed; on any other
            // track only the saved progress is zeroed, which needs the cache service. Rows are
            // redrawn only when something changed.
            case GROUP_CONTEXT_RESET_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playing = sameList && playlist.isCurrentIndex(index);
                    boolean changeList = false;
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changeList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changeList = true;
                    }
                    if (changeList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Only downloadable non-live items qualify. The download carries a PendingIntent that
            // sends PLAY to the audio service with the index, player type, playlist id, manager
            // key prefix and title, plus a nested PendingIntent that reloads this playlist file.
            case GROUP_CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Start the download with an intent that plays
                        // the track when it's complete
                        int id = RequestCodes.next();
                        // The platform matches PendingIntents by intent and request code but not
                        // by extras, so the request codes from RequestCodes.next() are what keep
                        // the two PendingIntents distinct.
                        Playlist currentPlaylist1 = playlist;
                        String title = audioItem.title;
                        Intent playWhenComplete = new Intent(ACTION_AUDIO_PLAY, null,
                                this, AudioService.class);
                        playWhenComplete.putExtra(EXTRA_TRACK_INDEX, index);
                        playWhenComplete.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentPlaylist1 != null) {
                            playWhenComplete.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist1.id);
                        }
                        // The manager key prefix and the nested load intent let the play request
                        // find this screen's playlist even when this activity is gone by the time
                        // the download finishes.
                        playWhenComplete.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio223811_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playWhenComplete.putExtra(EXTRA_TITLE, title);
                        }
                        Intent playlistLoadIntent = Radio223811_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                playlistLoadIntent,
                                0);
                        playWhenComplete.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingLoadIntent);
                        PendingIntent autoPlay = PendingIntent.getService(this, id, playWhenComplete, 0);
                        if (autoPlay != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is started directly;
                                // otherwise the same request goes by a DOWNLOAD intent with the
                                // auto-play flag and PendingIntent as extras.
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlay);
                            }
                            else {
                                Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlay);
                                startService(downloadIntent);
                            }
                            eventName = getAnalyticsEventName();
                            trackTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download: same eligibility test, with the auto-play extra false in the unbound
            // case.
            case GROUP_CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI,
                                    audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case GROUP_CONTEXT_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; otherwise the selection is silently
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached file directly or, when the cache service is not bound, by a
            // DELETE intent.
            case GROUP_CONTEXT_DELETE_FILE:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(ACTION_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI,
                                    audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports true, even when a guard skipped the action.
        return true;
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Show an appropriate context menu for the selected item.
     *
     * @param contextMenu The menu being drawn
     * @param index       The absolute index of the item being drawn
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // An invalid index or missing playlist leaves the menu empty, and the platform then does
        // not show it.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // The track info entry needs a real item; without one only the generic header is set.
            contextMenu.add(GROUP_CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is also hidden on devices without telephony.
        if (ringtoneAllowed && hasPhone()) {
            contextMenu.add(GROUP_CONTEXT_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(GROUP_CONTEXT_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(GROUP_CONTEXT_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(GROUP_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    // endregion

    // region PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int position) {
        // Negative adapter positions, such as a row no longer bound, are ignored.
        if (position < 0) return;
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String trackTitle = getActivityTitleForAnalytics();
    }
    //endregion

    //region AudioActivity
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primaryColor of -1 means no swatch, so the controls keep their background; the dark color
     * always goes to applyToolbarTheme.
     */
    @Override protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryColorDark);
    }
    //endregion

    //region MivorioActivity
    @Override protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio223811_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }
    //endregion

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // region Lifecycle -----------------------------------------------------------------

    @Override public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before buttons are looked up, the list view
        // exists before any playlist is shown, and saved state is restored before the load
        // decision reads showingTrackInfo.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio223811_activity_title);

        // Replaces the stub with the radio controls layout; with NO_ID as inflated id the inflated
        // root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler view; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAppNameResId(this);
        }

        // Local flag: true when a metadata fetch was in progress before recreation.
        boolean showingTrackInfo1 = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_STATE_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(KEY_STATE_LAST_BAD_URL);
            trackInfoItem = savedInstanceState.getParcelable(KEY_STATE_GETTING_INFO);
            showingTrackInfo1 = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATE_TRACK_STATUS_TEXT);
            // Restores the title text the user saw; a null value keeps whatever the layout shows.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not trigger auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable list is loaded from its saved file, while a
        // plain list is built at once from the resource arrays. When the manager is busy, its
        // result will arrive by broadcast, so only the flags are set and the spinner shown.
        if (!Radio223811_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio223811_track_types,
                    R.array.Radio223811_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 when the track info dialog was open or being fetched, otherwise
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                long maxAgeInMilliseconds = showingTrackInfo || showingTrackInfo1
                        ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeInMilliseconds);
            }
            else {
                // Builds the list synchronously from four parallel resource arrays, with the
                // stored shuffle mode, repeat OFF and the class name as id.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = STORAGE_KEY;
                Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this,
                        R.array.Radio223811_track_files,
                        R.array.Radio223811_track_titles,
                        R.array.Radio223811_track_descriptions,
                        R.array.Radio223811_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as id is what lets isSameAs match this list against the one the
                // service holds.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes the flags; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio223811_track_types,
                        R.array.Radio223811_track_files);
            }
            // Restores the spinner when an expansion started earlier is still running.
            if (Radio223811_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the accent from the toolbar theme until a palette swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the manager to load the stored list; the max age is passed on for the manager to judge
     * the file's age. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent playlistLoadIntent = new Intent(ACTION_LOAD,
                null, this, Radio223811_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeInMilliseconds);
        startService(playlistLoadIntent);
    }

    // Load and display the file list
    private void expandPlaylist() {
        // Start expanding the playlist from attached files.
        // The refreshed list will be passed back via broadcast when ready
        Intent playlistRefreshIntent = new Intent(ACTION_EXPAND,
                null, getApplicationContext(), Radio223811_PlaylistManager.class);
        // Publishes an empty list with this screen's folder, modes and id as the manager's current
        // playlist before the expand request starts.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = STORAGE_KEY;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio223811_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistRefreshIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio223811_track_files);
        playlistRefreshIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio223811_track_titles);
        playlistRefreshIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio223811_track_descriptions);
        playlistRefreshIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio223811_track_types);
        playlistRefreshIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Tells the manager to save after expanding, which is why the expanded broadcast handler
        // does not call savePlaylist.
        playlistRefreshIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(playlistRefreshIntent);
        // The spinner is shown only once the request has been sent; PLAYLIST_EXPANDED or an
        // expansion error hides it.
        showRefreshProgress();
    }

    /**
     * The save intent carries only the file name, so the list itself is published through
     * setCurrentPlaylist first; that must happen before startService.
     */
    private void savePlaylist() {
        Intent playlistSaverIntent = new Intent(ACTION_SAVE,
                null, this, Radio223811_PlaylistManager.class);
        playlistSaverIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio223811_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaverIntent);
    }

    // Carries the player's current track and state over to a newly loaded playlist
    private void syncWithPlayer(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService == null || newPlaylist == null) return;
        Playlist playing = audioService.getPlaylist();
        if (playing != null) {
            // When the service's list is not equal to the shown one, it must at least be the same
            // list by isSameAs, otherwise the service keeps its own list and nothing is copied.
            if (!playing.equals((Object) playlist)) {
                if (!playing.isSameAs(newPlaylist)) {
                    return;
                }
                int index = playing.getCurrentIndex();
                // The player's index is trusted only when it is valid and its item matches the
                // service's current item by AudioItem.areSame; otherwise the current item is
                // searched in the new list, first as an item and then by uri. Example: player
                // index 2, but the current item now sits at 5, so 5 is used.
                if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index that is still -1 or out of range leaves the new list's current index as
                // it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list records whether the player is playing, paused or stopped, which rows
            // use to draw state.
            newPlaylist.playerState = audioService.getState();
        }
        // The service is switched to the new object so later service changes are visible in the
        // shown rows.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Before the menu exists the request is only recorded; onCreateOptionsMenu calls this again
     * and the action view expands then.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also clears the pending flag, so a spinner requested before the menu existed never appears
     * late.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Installs the adapter the first time and swaps lists afterwards, restores the last scroll
     * position, then runs any pending auto-play once both the list and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // The adapter is only created here, so playTrack and the receivers find no adapter until
        // the first list is shown.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio223811));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the first fully visible row stored by savePlaybackState, 0 when none was
        // stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits for both the list and the bound service; the connection callback handles
        // the case where the service arrives later.
        if (playlist == null || audioService == null) return;

        // Auto-play starts only if the service is stopped, or paused on another list, so it never
        // interrupts playback in progress; the request is consumed either way.
        if (autoPlayTrack >= 0) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(autoPlayTrack);
            }
            autoPlayFirst = false;
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the list's cursor to the position first, so the service, which is given this same
     * list, starts there.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The cast assumes the adapter is a PlaylistAdapter; without an adapter, item or service
        // nothing is sent, though the cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Auto-play is turned off for explicit selections before the play command is sent.
        audioService.setAutoPlay(false);

        // Build new Intent to be sent to service
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra(EXTRA_TRACK_INDEX, position);
        startService(startIntent);
        // Clearing the cached title view makes updatePlaybackUi fetch and show the new now-playing
        // text.
        trackTitleView = null;

        // If not yet bound to service, bind to it now. If already bound,
        // just refresh the playback controls
        if (!serviceBound) {
            // The same play intent doubles as the bind intent when the service is not yet bound;
            // the connection callback refreshes the controls.
            serviceBinding = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    // Connect to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        //Binder connection to the service
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            //Get the LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            //Cast the IBinder and get AudioService instance
            audioService = (AudioService) binder.serviceReference.get();
            // Marks the connection complete; serviceBinding stays set until onStop clears both
            // flags.
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused on this list restarts the blinker, since onStop
            // stopped it.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The service is connected but the list is not ready yet; the playlist broadcast will
            // hand it over later.
            if (playlist == null || audioService == null) return;

            Playlist playing = audioService.getPlaylist();
            // An empty service receives this list. If it already holds the same list, this screen
            // adopts the service's object so both share one cursor and state.
            if (playing == null || playing.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(playing)) {
                playlist = playing;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playing);
                }
            }
            // A launch-requested track, or the first track, plays now that the service exists;
            // each request is cleared so it runs once.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Sameness is decided by Playlist.isSameAs, not by object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        //Binder connection to the service
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            //Get the LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            //Cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // The cache file is switched to the shared file before merging this screen's own cache
            // file into it, and the sync task runs only after both.
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio223811_cache.dat");

            // A new sync task per connection, so reconciliation runs on every start; onStop
            // cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio223811.this;
            cacheTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service reference itself is kept.
            playlistHelper = null;
        }
    };

    /**
     * Does nothing unless the service is bound and on this list. With a current track it shows the
     * title if none is cached and the position, "0:00" when the position is -1, and starts the
     * one-second progress updates while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            // Set music controls accordingly for the current playback state
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is re-read only when the view reference was cleared, which
                    // playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    setCurrentTime(currentPosition != -1
                            ? TimeFormatter.format(currentPosition) : "0:00");
                    // progressUpdater reschedules itself each second while the service plays.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Reads the position every second and re-posts itself only while the service is playing, so
     * stopping or pausing ends the loop. It posts through the seek bar when one exists, otherwise
     * through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00" as the time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText mirrors every title shown, so it can be saved across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is found lazily and cached; a missing view is skipped.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * A -1 swatch takes the accent from the toolbar theme's text color, while any other value is
     * used as is. The accent then tints the play, pause and stop icons and colors the title and
     * time text.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else {
            accentColor = swatchColor;
        }
        // toolbarThemedColor starts as the accent and becomes the theme's tint of it when a
        // toolbar theme exists.
        toolbarThemedColor = accentColor;
        int da = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (da != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, da);
            toolbarThemedColor = ThemeUtils.getTintColor(toolbarContext, accentColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is reloaded on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            // The binding flag blocks a second bind from a later onStart or playTrack before the
            // connection completes.
            serviceBinding = true;
            Intent startIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set right away, so a second onStart does not bind again while the
        // connection is pending.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Receivers are created and registered once per start; onStop unregisters them and clears
        // the fields, so the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the current state at once when the service is already bound from earlier.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task, unbinds both services, unregisters the receivers and resets views, undoing
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio223811_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling with interruption stops the background loop at its next per-item check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The blinker is started again from the service connection while the service is paused.
        if (blinker != null && currentTimeView != null) {
            // The time view is forced visible so the blinker cannot leave it hidden while stopped.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cleared so the views are looked up afresh after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Saving in onPause keeps the scroll position even if the process is killed before onStop.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and the list's player
     * state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt(KEY_LIST_INDEX, position);
            if (playlist != null) {
                // The player state is stored by enum name; this assumes the list's playerState is
                // never null.
                editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the platform is retaining state across a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog fields, any in-flight metadata item and the menu flags, so
     * onCreate can restart a metadata fetch or rebuild the dialog after rotation.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_STATE_GETTING_INFO, trackInfoItem);
        }
        savedInstanceState.putString(KEY_STATE_LAST_BAD_URL, lastBadUrl);
        savedInstanceState.putBoolean(KEY_STATE_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(KEY_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATE_TRACK_STATUS_TEXT, statusText);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Dropping the service reference stops later callbacks on this dying instance from calling
        // into it.
        audioService = null;
        super.onDestroy();
    }

    @Override protected void onUserLeaveHint() {
    }
    // endregion

    //region RadioActivity
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    //endregion

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when shareVisible is set, otherwise removed;
        // the refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass receives the inflater, so the options inflated here are already in the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A device without telephony reports PHONE_TYPE_NONE; a missing telephony service is treated
     * as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the share line from title, artist, album and year. Example: title "Song", artist
     * "Band", year "1999" gives "Song (Band, 1999)", and an item with a URL gets a space and its
     * uri appended. Without a title only the uri is used; with neither, the result is "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Each part is appended only if non-empty. Example: title "Song", album "Album", no
        // artist, year "2001" gives "Song (Album, 2001)"; the title alone gives "Song".
        String mainText = "";
        String artist = "";
        String album = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String extras = title + " (";
                    if (hasArtist) {
                        extras = extras + artist;
                        if (hasAlbum) {
                            extras = extras + ", " + album;
                        }
                        if (hasYear) {
                            extras = extras + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        extras = extras + album;
                        if (hasYear) {
                            extras = extras + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        extras = extras + year;
                    }
                    text = extras + ")";
                }

                // Remote items get their uri appended after a space so the share text carries the
                // link.
                boolean isRemote = audioItem.isRemote();
                if (isRemote) {
                    mainText = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                }
                else {
                    mainText = text;
                }
            }
            else {
                // Without a title the uri alone is used; a null or empty uri leaves the text
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    mainText = audioItem.uri;
                }
            }
        }
        // The assembled text is wrapped in the listening_to string; an empty result stays empty so
        // callers can substitute their own fallback.
        return mainText.length() > 0 ? getString(R.string.listening_to, mainText) : "";
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        int id = item.getItemId();
        // Reports handled with only a toast.
        if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // Stores the scroll position before the list is rebuilt by expansion.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            String eventName = getAnalyticsEventName();
            String trackTitle = getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes from the menu need a playlist; without one the item falls through to
            // the superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String trackTitle = "";
            // Prefers the service's now-playing text, skipping the no-track placeholder, and
            // appends the uri when the current item is remote; falls back to the list's current
            // item, then to the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, title);
                } else {
                    trackTitle = "";
                }
                // include item uri for share if available
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = buildNowPlayingText(audioItem);
                }
            }

            // Any empty result becomes the listening_to text built from the app name, so the share
            // text is never empty.
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String link = trackTitle;
            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            // Send the Stop command to the service if we are connected
            if (audioService != null) {
                // Build new Intent to be sent to service
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                // The stop menu item always reports handled, even when the service is not bound.
                startService(stopIntent);
            }
            handled = true;
        }
        if (handled)
            return true;
        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Before Android M apps may write system settings without asking, so this always returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use one listener, which tells them apart by button id; dismissing the
        // dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package; onActivityResult resumes the request. Declining or cancelling clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
        pendingRingtoneType = type;
        pendingItemId = itemId;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        // REQUEST_CODE_CHECK_SETTINGS lets onActivityResult recognise the return
                        // from this screen.
                        startActivityForResult(intent, REQUEST_CODE_CHECK_SETTINGS);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogListener,
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Needs storage permission before setting a sound. Without it, either a rationale dialog
     * precedes the system request or the request is made at once, with the sound type as request
     * code. With it, the sound is set now and the pending values cleared.
     */
    private void requestRingtoneSet(int type, int index) {
        pendingRingtoneType = type;
        pendingItemId = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The request code is the pending sound type recorded at the start
                                // of requestRingtoneSet, so the result can be dispatched.
                                ActivityCompat.requestPermissions(Radio223811.this, permissions, pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogListener,
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The type, 1 to 3, is the request code; onRequestPermissionsResult switches on
                // the same constants.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else {
            // Maps the menu group to the RingtoneManager type; other values do nothing.
            switch (type) {
                case GROUP_CONTEXT_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_CONTEXT_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_CONTEXT_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone. The first failure shows a toast; otherwise SetRingtoneService gets
     * the item, its folder and the sound type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Start service to set ringtone
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                    setRingtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    setRingtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resource = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resource);
    }

    /**
     * The platform creates each managed dialog once and caches it until removeDialog, so the
     * dialogs are built here and their contents filled in onPrepareDialog on every show.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its rows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            // Cancelling the progress dialog cancels the metadata task and removes the dialog, so
            // the next showDialog builds a fresh one; with no task running nothing is done.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show. The info dialog is filled only when showingTrackInfo is set; the
     * progress dialog starts the metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, trackInfoShoutcast and description each follow one
                    // rule: with text, the heading, divider and text are shown; otherwise all
                    // three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView s = scrollView;
                                // The scroll is posted because the new description text has not
                                // been laid out yet, so an immediate scrollTo could be clamped.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        s.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local because the field is cleared when a fetch fails or
                // completes.
                final AudioItem info = trackInfoItem;
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        // A live stream whose URL equals lastBadUrl gets an empty info result at
                        // once without network access; any other stream starts StreamInfoTask2.
                        if (!isNewBadUrl(info.uri)) {
                            showTrackInfo(info, ShoutcastInfo.empty());
                        }
                        else {
                            trackInfoItem = info;
                            StreamInfoTask2 liveStreamInfoTask = new StreamInfoTask2(new LoadResultListener(this, info));
                            trackInfoTask = liveStreamInfoTask;
                            String baseUrl = info.uri;
                            liveStreamInfoTask.execute(baseUrl);
                        }
                    }
                    else {
                        trackInfoItem = info;
                        // Non-live items read metadata from an asset file or from their uri, both
                        // reporting through TrackInfoHandler.
                        TrackInfoHandler cb = new TrackInfoHandler(this, info);
                        if (info.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            trackInfoTask = task;
                            String filename = info.uri;
                            // The asset path is the playlist's folder, or STORAGE_KEY when there
                            // is no playlist, joined to the uri; example: folder "music" and uri
                            // "a.mp3" give "music/a.mp3". An empty folder leaves the uri alone.
                            String folder = playlist != null ? playlist.folder : STORAGE_KEY;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            try {
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened the task and item are dropped
                                // and the item alone is shown through a posted runnable.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The dialog is removed through a posted runnable rather than from
                                // inside onPrepareDialog, and the item alone is shown after it.
                                if (handler != null) {
                                    handler.post(new Radio223811ShowTrackInfoRunnable(this, info));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(info.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // Without an item there is nothing to fetch, and an error toast is posted
                    // instead.
                    handler.post(new ErrorToastRunnable(this));
                }
                break;
        }
    }

    /**
     * True only for a non-null URL different from lastBadUrl; a null URL counts as not new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Package-private so metadata callbacks can deliver results. It clears the in-flight fetch,
     * then on the main thread swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem info, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        // Posting defers the dialog swap until after the current callback, including
        // onPrepareDialog, has returned.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The info is compared by reference with ShoutcastInfo.empty().
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        String NL = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? info.title + NL + NL + trackInfo.getSongTitle() : info.title;
                        // One line each for online or offline status (non-zero status means
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        // An empty or missing result shows only the item title and an empty
                        // trackInfoShoutcast field, which hides that row.
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are always blank for these results, so only title,
                    // description and trackInfoShoutcast rows can appear.
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the rows.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(info.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_CONTEXT_SET_RINGTONE:
                // If request is cancelled, result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty result array means the request was cancelled; only a grant sets the
                    // sound, using the pending index.
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_CONTEXT_SET_NOTIFICATION:
                // If request is cancelled, result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_CONTEXT_SET_ALARM:
                // If request is cancelled, result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the check is repeated; with access the pending
        // request goes on to the storage-permission step, otherwise it is dropped.
        if (requestCode == REQUEST_CODE_CHECK_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cleared request does nothing.
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    requestRingtoneSet(pendingRingtoneType, pendingItemId);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an EXPANDED status expands again, and
        // SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            // Other statuses, such as an operation still running, leave the list to arrive by
            // broadcast.
            PlaylistStatus plStatus = Radio223811_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
