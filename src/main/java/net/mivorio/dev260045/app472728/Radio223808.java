/*
 * Shows a radio playlist as a track list with play, pause and stop controls, and keeps that list
 * in step with a bound AudioService and AudioCacheService. onStart binds both services and
 * registers local broadcast receivers; onStop saves, cancels and unbinds all of it again. The
 * playlist itself is loaded, expanded from resource arrays, or saved by the
 * Radio223808_PlaylistManager service, which hands lists over through a static slot and reports
 * back by broadcast. The playlist field is shared with the audio service: whenever the two are
 * isSameAs, the service's instance replaces ours, and most UI updates run only while that holds.
 * The context menu drives track info dialogs, a permission flow for setting ringtones, sharing,
 * and cache download actions.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click, row-click and context-menu listener, so refreshTrackList passes this
 * activity three times to the PlaylistAdapter it creates; the adapter calls back into onItemClick
 * and onCreateItemContextMenu.
 */
public class Radio223808 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent named "material" can
     * be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /*
     * The resource ID for the application name.
     */
    int appNameResId = -1;

    /*
     * The sound type and list index of a pending "set as sound" request.
     */
    private int pendingSoundType    = -1;
    /**
     * Both stay -1 while no request is waiting. applySoundWithPermission and
     * requestWriteSettingsPermission fill them in, and each path that completes, declines or
     * cancels the request sets them back to -1.
     */
    private int pendingItemIndex    = -1;

    /*
     * The item whose track info is being fetched and the task fetching it.
     */
    AudioItem pendingItem           = null;
    /**
     * Held so the progress dialog's cancel listener and onDestroy can cancel the running fetch;
     * showTrackInfo and the TrackInfoCallback clear it, together with pendingItem, once a result
     * arrives.
     */
    MetadataTask infoTask           = null;

    /*
     * The most recent URL that caused the track info request to not work.
     */
    volatile String lastFailedUrl   = null;

    /*
     * Track info that is saved in case of a configuration change.
     */
    boolean showingTrackInfo;   // true if showing track info
    /**
     * Captured from the dialog's ScrollView in onSaveInstanceState and reapplied through a posted
     * scrollTo in onPrepareDialog, so a rotated info dialog reopens at the same place.
     */
    int trackInfoScrollY;       // track info scrollY value
    String trackTitle;          // track info: title
    String trackAlbum;          // track info: album
    String trackArtist;         // track info: artist
    String trackYear;           // track info: year
    String trackShoutcast;      // track info: shoutcast
    String trackDescription;    // track info: description
    /**
     * Inflated in onCreateDialog for dialog 2. showTrackInfoField and onPrepareDialog look up
     * their views inside it, so it must exist before either of them runs.
     */
    private View trackInfoView; // the layout to use in a dialog box

    /**
     * Created while the activity is constructed on the main thread, so the runnables that
     * showTrackInfo and onPrepareDialog post to it run on the main thread and may touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();

    /*
     * The current playlist.
     */
    private Playlist playlist;

    /*
     * True if the playlist can be expanded, false if not.
     */
    private boolean playlistExpandable;

    /*
     * The track list view.
     */
    protected RecyclerView trackList;

    /*
     * The layout manager used by the track list.
     */
    protected LinearLayoutManager layoutManager;

    /*
     * The configured player type for streams.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /*
     * TextView to show replay progress.
     */
    private TextView timeCurrentView;

    /*
     * SeekBar (slider) to display/adjust replay progress.
     */
    private SeekBar seekBar;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMsec as the
     * maximum-age extra; onCreate passes 1000*60*60*24 = 86,400,000 ms, or 0 while track info is
     * being shown or fetched. The answer arrives later, as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMsec) {
        final Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.action.LOAD",
                null,
                this,
                Radio223808_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio223808_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMsec);

        // Returns at once; nothing in this activity changes until the broadcast arrives.
        startService(intent);
    }

    /**
     * Lets startRefreshSpinner remember a spinner request made before onCreateOptionsMenu has
     * supplied refreshItem; it is saved across recreation under KEY_REFRESH_IN_PROGRESS.
     */
    private boolean refreshInProgress; // True if the refresh spinner should be running
    private boolean needRefreshAction; // True if the refresh action item is needed
    private boolean retainingInstance; // True if on configuration change

    /**
     * Null until onCreateOptionsMenu runs, and again whenever needRefreshAction is false; both
     * spinner methods check it before they expand or collapse the action view.
     */
    private MenuItem refreshItem;

    /*
     * The audio service.
     */
    private AudioService audioService;

    /*
     * Connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread after the bindService call in onStart or playTrack. It takes the
        // service out of the binder, refreshes the controls, and then reconciles playlists: a
        // service with no tracks takes ours, while a service holding a list that isSameAs ours
        // replaces ours, so both sides share one object. Last, any autoplay asked for by the
        // launch intent or by pendingAutoPlay is started.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // We've bound to audio service, cast the IBinder and get the service
            ServiceBinder binder = (ServiceBinder)service;

            // The following blocks still check audioService for null before they use it.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Make sure the UI is set correctly, for example so the
            // position is correct if we are paused.

            refreshPlaybackUi();

            // Sync the slider/button UI with the playback state
            if ((audioService != null) && isPlaylistActive()) {
                // Starting the blinker here covers a service that was already paused when we
                // bound; AudioServiceReceiver only reacts to the state changes it hears about
                // later.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            /*
             * If there is no playlist in the service then set ours into
             * the service; otherwise replace ours with their new version.
             */

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist is given ours. playerType 3 is the same
                // value this activity sends as PLAYER_TYPE in every play intent, and autoplay is
                // turned off on the service.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both sides hold the same list, the service's instance wins, so index
                    // and state changes made by the service are seen here and by the adapter,
                    // which is pointed at the same object.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack, taken from the launch intent's AutoPlayTrack extra, takes
                // priority over pendingAutoPlay, which starts track 0. Both are cleared after use
                // so the autoplay fires only once per launch.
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

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /*
     * The audio cache service.
     */
    private AudioCacheService cacheService;

    private PlaybackHelper positionPoller;

    /*
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Points the cache service at audio_cache.dat, merges in the entries of this activity's
        // own Radio223808_cache.dat, and then starts a CacheSyncTask that reconciles the cache
        // states with the playlist. onStop cancels that task.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // We've bound to audio cache service, cast the IBinder and get the service
            ServiceBinder binder = (ServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio223808_cache.dat");

            // The task reads this activity's fields through its radio reference, so radio must be
            // set before execute is called.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio223808.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            positionPoller = null;
        }
    };

    /*
     * Task to sync up the cache service with our current state and
     * the service's current state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by whoever creates the task, before execute. doInBackground reads playlist,
         * audioService and cacheService through it on a worker thread.
         */
        Radio223808 radio;

        /**
         * Goes through every playlist item that has a cache entry and makes the entry agree with
         * storage and playback. Downloaded flags are dropped when caching isn't allowed or the
         * file is gone, DOWNLOADED states are confirmed or reset to NONE, queued items start
         * downloading when background downloads are allowed, and stale PLAYING or STREAMING marks
         * become STOPPED. When bound to the audio service, the current item of the active playlist
         * is then marked STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changes = false;
            // Fields are copied to locals once, so the whole walk uses the same playlist and
            // service even if the main thread assigns new ones meanwhile.
            final Playlist playlist = radio.playlist;
            final AudioService audioService = radio.audioService;

            if ((playlist != null) && (radio.cacheService != null)) {
                // Both network permissions are read once per run and apply to every item.
                boolean isAutomatic = NetworkState.isCachingAllowed();
                boolean isBackground = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean isPlaylistActive = playlist.isSameAs(
                            audioService.getPlaylist());
                    // When our playlist isn't the one playing, the item to compare against is
                    // AudioItem.empty(). isCurrentItem only matters in combination with
                    // isPlaylistActive below.
                    AudioItem currentItem = isPlaylistActive
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        // Checked once per item, so cancel(true) from onStop ends the walk early;
                        // any changes made before the break stay applied.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.cacheService.containsItem(filename)) {
                                CacheItem cacheItem =
                                        radio.cacheService.getItem(filename);
                                boolean isDownloaded = cacheItem.downloaded;

                                // A downloaded flag survives only when automatic caching is
                                // allowed and the file still exists; for example, with caching
                                // disallowed, every downloaded item in the list is cleared.
                                if (isDownloaded) {
                                    if (!isAutomatic ||
                                            !radio.isFileCached(cacheItem.path)) {

                                        radio.cacheService.setDownloaded(
                                                filename,
                                                false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // back if its file is present; otherwise its state falls to
                                    // NONE. Either way the list must be redrawn.
                                    if (isAutomatic &&
                                            radio.isFileCached(cacheItem.path)) {
                                        radio.cacheService.setDownloaded(
                                                filename,
                                                true);
                                    } else {
                                        radio.cacheService.setStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changes = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;

                                if (isBackground &&
                                        (status == CacheItem.CacheState.QUEUED)) {
                                    // Only downloadable items that aren't live streams are handed
                                    // to downloadFile.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // current item of the active playlist is out of date, so that
                                    // entry is set to STOPPED.
                                    if (!isPlaylistActive || !isCurrentItem) {
                                        radio.cacheService.setStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // Runs even for items without a cache entry, so the current item gets
                            // a status whenever the service is playing or paused; a stopped
                            // service leaves the status as it is.
                            if (isPlaylistActive && isCurrentItem) {
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                        radio.cacheService.setStatus(
                                                filename,
                                                status);
                                        changes = true;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                        radio.cacheService.setStatus(
                                                filename,
                                                status);
                                        changes = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    radio.cacheService.setStatus(
                                            filename,
                                            status);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no current item, so only the
                    // downloaded-flag checks run and playback states are left untouched.
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;

                            if (radio.cacheService.containsItem(filename)) {
                                CacheItem cacheItem =
                                        radio.cacheService.getItem(filename);
                                boolean isDownloaded = cacheItem.downloaded;

                                if (isDownloaded) {
                                    if (!isAutomatic ||
                                            !radio.isFileCached(cacheItem.path)) {
                                        radio.cacheService.setDownloaded(
                                                filename,
                                                false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (isAutomatic &&
                                            radio.isFileCached(cacheItem.path)) {
                                        radio.cacheService.setDownloaded(
                                                filename,
                                                true);
                                    } else {
                                        radio.cacheService.setStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the AsyncTask is untyped; onPostExecute casts it back.
            return new Boolean(changes);
        }

        /**
         * Nothing to undo here: changes already made by doInBackground stay in the cache service.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when something changed and the task
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean)result;

            if (!isCancelled() && changes && (radio.trackList != null)) {
                RecyclerView.Adapter adapter = radio.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * The cache sync task.
     */
    private CacheSyncTask cacheTask;

    /*
     * A BlinkTimer that handles a text view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkOn and shows or hides the time view, so two ticks make one blink
        // cycle; stopBlinking stops the timer and forces the view back to visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /*
     * The runnable to update the progress (replay) widget.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service and shows it on the seek bar and in the time view,
        // with -1 shown as 0:00. It reposts itself every 1000 ms while the service is playing, so
        // polling ends by itself once playback pauses or stops. Without a seek bar it posts on
        // timeCurrentView instead.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int replayPosition = audioService.getPosition();

                    if (replayPosition != -1) {
                        seekBar.setProgress(replayPosition);
                        setTimeText(TimeFormatter.format(replayPosition));
                    } else {
                        seekBar.setProgress(replayPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int replayPosition = audioService.getPosition();

                    if (replayPosition != -1) {
                        setTimeText(TimeFormatter.format(replayPosition));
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

    /*
     * Hands a newly loaded or expanded playlist to the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service's current track when its playlist is swapped for a new one. If the
        // service holds a different object that isSameAs the new list, the current index is
        // carried over, and when that index no longer points at the service's current item, it is
        // found again by item and then by URI. A service holding an unrelated playlist is left
        // alone. Otherwise the new list takes the service's player state and is set into it.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only while it still points at the
                    // service's current item; for example, index 4 holding a different item from
                    // getCurrentItem() triggers the lookup below.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();

                        if (currentItem != null) {
                            index =
                                    newPlaylist.indexOf(currentItem);

                            // The URI match is the fallback when indexOf can't find the item
                            // object, for example after the list has been rebuilt with new item
                            // objects.
                            if (index == -1) {
                                index =
                                        newPlaylist.indexOfUri(
                                                currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the playback state, so the new list reports the same state as the list it
                // replaces in the service.
                newPlaylist.playerState =
                        audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /*
     * Receives broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles playlist manager results, delivered on the main thread by LocalBroadcastManager.
         * LOADED and EXPANDED install the new playlist with the stored repeat and shuffle modes;
         * NOT_LOADED falls back to expanding the list from resources; EXPANDED and an
         * ERROR_EXPANDING status stop the refresh spinner. Only LOADED also saves the playlist and
         * refreshes the playback UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setAndPlay = false;

                // setAndPlay is decided before playlist is reassigned: it is true when the service
                // has no playlist or holds one that isSameAs the old one.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    setAndPlay = true;
                }

                final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager hands over the playlist through a static slot rather than through
                // the intent.
                Playlist newPlaylist = Radio223808_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();

                    // This also covers a service that held the old list while syncServicePlaylist
                    // returned early, because the new list is no longer isSameAs it.
                    if (setAndPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setAndPlay = false;

                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    setAndPlay = true;
                }

                final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio223808_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (setAndPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped even when the manager returned no playlist, so the spinner can't keep
                // running.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");

                if (msg != null) {
                    // Enum.valueOf throws IllegalArgumentException for a STATUS that isn't a
                    // PlaylistStatus name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(msg);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Receivers for playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /*
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every audio broadcast while our playlist isn't the service's, so playback of
         * another playlist leaves this UI alone. STATE_CHANGED updates the buttons, blinking, seek
         * bar and title for each state and redraws the list; POSITION_CHANGED moves the seek bar
         * and time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or isn't a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Paused:
                        // Make sure the status is correct even if the
                        // command is from the notification panel.

                        updatePlayPauseButtons(false);

                        // Make the play time blink

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // A new track is starting: show its title and the pause button, and reset the
                    // time to 0:00 without blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Make play time view visible, show 0:00,
                        // and reset the display.

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        // Make play time view visible

                        stopBlinking();
                        break;

                    // The seek bar is looked up again here because onStop clears the cached
                    // reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Make play time view visible

                        stopBlinking();

                        // The title is blanked unless it already shows the no-track text.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, defaulting to 0 when it is
                // absent.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app472728.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app472728.extra.SEEK_POSITION",
                            0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");

                // Empty or null text becomes the no-track string. When the service is stopped and
                // the title shows anything other than that string, the title is cleared instead.
                if ((newNowPlaying == null) || (newNowPlaying.length() == 0)) {
                    newNowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newNowPlaying = "";
                }

                setTrackTitle(newNowPlaying);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                CharSequence text = intent.getStringExtra(
                        "net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");

                // A null message leaves the title unchanged.
                if (text != null) {
                    setTrackTitle(text.toString());
                }
            }
        }
    }

    /*
     * Receiver for audio service broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /*
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Receives broadcasts when ringtones are set.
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

    /*
     * Receiver for ringtone broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /*
     * LocalBroadcastManager used to manage broadcast receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the last text given to setTrackTitle; it is saved under StatusText and compared with
     * the no-track string by the receiver.
     */
    private String statusText; // text set in status view

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and our playlist is
     * the service's active one. For example, a service playing some other playlist still leaves
     * play visible here. Both buttons are looked up lazily if not yet found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPlayAndHidePause =
                !isPlaying || !isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlayAndHidePause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlayAndHidePause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastFailedUrl; a null lastFailedUrl makes every
     * non-null URL count as new.
     */
    private boolean isNewFailedUrl(String url) {
        boolean result = (url != null) && !url.equals(lastFailedUrl);

        return result;
    }

    /*
     * True if the given cached file exists on storage.
     */
    private boolean isFileCached(String path) {
        // Called from the CacheSyncTask worker thread. A null or empty path counts as not cached
        // without touching storage, and getPath maps the cache entry's path to the file checked on
        // disk.
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getPath(path)).exists();
    }

    /*
     * Stops the blinking of the play time and leaves it visible.
     */
    private void stopBlinking() {
        // Does nothing while the time view hasn't been found, in which case the blinker keeps
        // running.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Persistent state of expand (refresh) list action.
     */
    private static final String KEY_REFRESH_IN_PROGRESS =
            "StartProgressWhenActionReady";

    /**
     * Persistent flag that says whether refresh action item should be available.
     */
    private static final String KEY_NEED_REFRESH_ACTION =
            "NeedRefreshAction";

    /**
     * Persistent flag that says whether playlist expansion is used.
     */
    private static final String KEY_PLAYLIST_EXPANDABLE =
            "PlaylistIsExpandable";

    /*
     * Saved track info.
     */
    private static final String KEY_SHOWING_TRACK_INFO      = "ShowingTrackInfo";
    /**
     * Holds the pending info item as a Parcelable; on recreation its presence makes onCreate load
     * the playlist with a maximum age of 0.
     */
    private static final String KEY_GETTING_TRACK_INFO      = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE        = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM        = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST       = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR         = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST    = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y     = "TrackInfoScrollY";
    /**
     * Stores lastFailedUrl across recreation.
     */
    private static final String KEY_LAST_BAD_7_HTML         = "LastBad7Html";

    /**
     * Media Buttons View
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /*
     * Accent color for icons and play time.
     */
    private int accentColor = -536870913;

    /*
     * Accent color adjusted to the toolbar theme.
     */
    private int themedColor = -536870913;

    /*
     * Background color of the music controls.
     */
    private int toolbarColor;

    /**
     * Title view in detail view
     */
    private TextView trackTitleView;

    /*
     * The toast that's being used to show messages.
     */
    private Toast toast = null;

    /*
     * True if we're hooking the service, false if not.
     */
    private boolean serviceBinding = false;

    /*
     * True if the service is bound.
     */
    private boolean serviceBound = false;

    /*
     * True if the cache service is bound.
     */
    private boolean cacheBound;

    /*
     * True from the cache service bind in onStart until onStop unbinds it.
     */
    private boolean cacheBinding = false;

    /*
     * True if "set ringtone" is enabled.
     */
    private boolean ringtoneEnabled = false;

    /*
     * True if "set notification sound" is enabled.
     */
    private boolean notificationEnabled = false;

    /*
     * True if "set alarm sound" is enabled.
     */
    private boolean alarmEnabled = false;

    /*
     * True if context menu share option is enabled.
     */
    private boolean shareEnabled = true;

    /*
     * True if the options menu's share item is enabled.
     */
    private boolean shareMenuEnabled = true;

    /*
     * On for blinking "paused" time.
     */
    private boolean blinkOn = false;

    /*
     * The current display rotation.
     */
    private int displayRotation = -1;

    /*
     * The index of the track to auto-play.
     */
    private int autoPlayTrack = -1;

    /*
     * True if we have a pending request to autoplay the first track when we're
     * ready.
     */
    private boolean pendingAutoPlay;

    /**
     * Builds the share text for an item. Examples with title "Song": artist "A", album "B", year
     * "1999" gives "Song (A, B, 1999)". Album and year only gives "Song (B, 1999)", year only
     * "Song (1999)", and no details just "Song". Remote items add a space and their file. Without
     * a title the file is used, and with neither the result is empty.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title may already include the bracketed details built above before the URI
                // is added for remote items.
                text = item.isRemote()
                        ? ((title.length() > 0) ? title + " " : title) + item.uri
                        : title;
            } else {
                String file = item.uri;

                if ((file != null) && (file.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Wraps the text in the listening_to string resource. Empty text returns "" so callers can
        // fall back to a message naming the app.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing, a rationale dialog
     * is shown when Android asks for one; otherwise the permission is requested directly. The
     * sound type (1 ringtone, 2 notification, 3 alarm) is the request code, so
     * onRequestPermissionsResult knows which sound to set. If the permission is already held, the
     * sound is set at once and the pending values are cleared.
     */
    private void applySoundWithPermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // This is true after an earlier denial, so the reason is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType is read when the button is clicked, so
                                        // it must still hold the type stored above.
                                        ActivityCompat.requestPermissions(
                                                Radio223808.this,
                                                new String[]{
                                                        Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // A first request, or one the user chose not to be asked about again; the system
                // decides whether a prompt appears.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType);
            }
        } else {
            // Maps the context-menu groups 1, 2 and 3 to RingtoneManager types; any other value
            // sets nothing but still clears the pending request.
            switch (soundType) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; back or an
     * outside touch goes to cancelHandler instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Takes the result of a stream info fetch, with ShoutcastInfo.empty() meaning no stream data.
     * The fetch state is cleared at once, and the dialog work is posted to the handler so it runs
     * on the main thread: the progress dialog 3 is removed, the track fields are filled, and the
     * info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast;

                    // Compared by reference: null and the object returned by ShoutcastInfo.empty()
                    // both mean no stream data, and then only the title and description are shown.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String sep = System.getProperty("line.separator");

                        // With a song title, the text is the item title, two line separators, then
                        // the song title; an empty song title leaves just the item title.
                        trackTitle = (info.getSongTitle().length() > 0) ?
                                item.title + sep + sep + info.getSongTitle() :
                                item.title;

                        // A status of 0 is shown as offline and any other value as online,
                        // followed by one line each for listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                sep + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners,
                                info.maxListeners) +
                                sep + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier track don't
                    // show; onPrepareDialog hides the empty fields.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's, which may be different
     * objects. It then stores the mode under PLAYLIST_MODE so getPlayMode returns it on later
     * launches, and toasts message if it is non-empty.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getSettingsPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike setPlayMode, this sets the mode through audioService.setRepeatMode rather than on the
     * service playlist directly; the mode is stored under REPEAT_MODE for getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSettingsPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A color of -1, as onCreate passes, makes the accent fall back to the toolbar theme's text
     * color; if the theme can't be resolved, the accent keeps its previous value. themedColor is
     * the accent tinted for the toolbar theme. The play, pause and stop icons, the title and the
     * time all take the accent, and views missing from the layout are skipped.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = color;
        }

        themedColor = accentColor;

        int theme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);

        if (theme != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme),
                    accentColor);
        }

        /*
         * Set the accent color on the various controls.
         */

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(accentColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a Toast with specified message.
     *
     * @param msg Message to be shown.
     */
    private void showToast(String msg) {
        // Reuses one Toast, so a new message replaces the visible text instead of queuing another
        // toast.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view lazily; in a layout without it, the call does nothing.
     */
    private void setTimeText(String string) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(string);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets our current index, hands our playlist to the service, and sends a play intent carrying
     * TRACK_INDEX. The item is read from the adapter, so if the adapter returns no item for the
     * position, only the index changes. Binding starts if the service isn't bound yet; otherwise
     * the UI is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);

                startService(intent);

                /*
                 * Clear out existing title view so it will be reacquired
                 * with the proper track title.
                 */

                trackTitleView = null;

                // The play intent doubles as the bind intent, so onServiceConnected will run and
                // refresh the UI once bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Puts a playlist with no tracks yet, holding folder, id and modes, into the manager's static
     * slot. It then asks the manager to fill it from the four resource arrays and save it to the
     * JSON file; the outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast. The spinner
     * starts now and is stopped by those broadcasts.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio223808_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

        expander.folder = "Radio223808/radio_playlist_472728_260045_223808";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        // Repeat starts OFF here, but the receiver replaces it with the stored mode once the
        // expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id the static build in onCreate uses.
        expander.id = getClass().getName();
        Radio223808_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio223808_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio223808_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio223808_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio223808_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio223808_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Recreates the list of tracks and (if requested) starts the autoplay
     * track.
     */
    private void refreshTrackList() {
        // Needs trackList, set in onCreate. Creates the adapter on first use or else points it at
        // the current playlist, restores the saved scroll position, and runs any pending autoplay.
        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // paused track from this list isn't replaced; the request is used up either way.
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio223808));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            // listIndex is written by savePlaybackState from the first fully visible row; the
            // default of 0 scrolls to the top.
            int scrollIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        /*
         * If a track was requested to be autoplayed then start playing it now.
         * Also, if pending autoplay is true then start playing the first track.
         */

        if ((playlist != null) && (audioService != null)) {
            boolean handled = false;

            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isActivePlaylist = playlist.isSameAs(
                        servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                handled = true;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isActivePlaylist = playlist.isSameAs(
                        servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }

                handled = true;
            }

            if (handled) {
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Gets the activity's shared preferences.
     */
    private SharedPreferences getSettingsPrefs() {
        // A named file, so the shuffle and repeat modes kept here are shared with any code opening
        // the same name; listIndex and the playback state use getPreferences, a file belonging to
        // this activity only.
        final SharedPreferences result =
                getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity",
                        Context.MODE_PRIVATE);

        return result;
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that isn't a RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences settings = getSettingsPrefs();
        String savedMode = (settings != null) ? settings.getString("REPEAT_MODE", null) : null;

        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Takes the first available of: the stored preference, our playlist's mode, the service's
     * mode, then SEQUENTIAL. For example, with nothing stored and neither a playlist nor a
     * service, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode newMode = null;
        SharedPreferences settings = getSettingsPrefs();

        if (settings != null) {
            String savedMode = settings.getString("PLAYLIST_MODE", null);

            if (savedMode != null) {
                newMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newMode = audioService.getShuffleMode();
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newMode;
    }

    /**
     * Saves the first fully visible row (0 if none) and, when there is a playlist, its player
     * state and current index, in this activity's own preferences. Called from onPause and before
     * a refresh; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            int savedPosition = (firstVisible != -1) ? firstVisible : 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", savedPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Most UI updates depend on this check. Our playlist must be the one the service holds,
     * compared with isSameAs rather than by identity.
     */
    private boolean isPlaylistActive() {
        final boolean result = (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(
                        audioService.getPlaylist());

        return result;
    }

    /**
     * Before Android 6.0 (M), WRITE_SETTINGS is granted at install time, so the result is true;
     * from M on it depends on the user's Settings.System.canWrite grant.
     */
    private boolean canWriteSettings() {
        final boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false, which
     * hides the ringtone menu option and refuses to set a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        final boolean result =
                (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Does nothing unless our playlist is active. With no current track only the time resets;
     * otherwise the title is fetched if its view hasn't been found yet, the position is shown, and
     * polling starts while playing. The buttons are synced last.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (!audioService.hasCurrentTrack()) {
                    setTimeText("0:00");
                } else {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int replayPosition = audioService.getPosition();
                    String timeText = (replayPosition != -1)
                            ? TimeFormatter.format(replayPosition)
                            : "0:00";

                    setTimeText(timeText);

                    /*
                     * No callbacks are generated for seek position changes so we
                     * must poll for it.
                     */

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot, set just before the SAVE intent is
     * sent so the service saves this list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.action.SAVE", null, this,
                Radio223808_PlaylistManager.class);

        saveIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio223808_playlist.json");
        Radio223808_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Needs mounted external storage and a valid index. Live streams, and ringtones on devices
     * without telephony, are refused with a toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and does the work.
     */
    private void setItemAsSound(int itemIndex, int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String title = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        title),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        // AudioItem is Parcelable, as the saved-state restore in onCreate shows,
                        // so it can travel as an extra.
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            final String title = getSoundTypeName(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, title),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult continues through applySoundWithPermission if the grant
     * was given. Cancel, the negative button or back clears the request.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri packageUri = Uri.parse("package:net.mivorio.dev260045.app472728");
                                intent.setData(packageUri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void startRefreshSpinner() {
        /*
         * Note that if the refresh item is not yet available we will start the
         * spinner when it is.
         */

        if (refreshItem != null) {
            // Once the item exists, the deferred flag is no longer needed.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a later onCreateOptionsMenu won't restart the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group ID encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item ID carries the row position, which onContextItemSelected reads back. The sound
     * options appear only when their flags are set, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio223808_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /* ***********************************************************************
     * Callbacks
     *************************************************************************
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. The result code isn't used; the grant
        // is checked again with canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The retry still goes through the storage permission step in
                // applySoundWithPermission.
                if ((pendingSoundType != -1) && (pendingItemIndex != -1)) {
                    applySoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used by applySoundWithPermission; when granted, the
     * pending item is set as that sound. The pending values are read before the reset at the end,
     * which runs on every path, including denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item ID is the row position and the group ID the action. Groups 6 and 1 to 4 come from
     * onCreateItemContextMenu, and 11 to 19 handle download, cache and playback actions. A matched
     * group whose conditions fail breaks out and still returns true; only unknown groups and ID -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Shows progress dialog 3; onPrepareDialog then starts the info fetch for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            // WRITE_SETTINGS is checked first and storage second; for example, on Android 6.0 or
            // later without the grant, the settings screen opens before any storage prompt.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String msg = buildListeningText(audioItem);

                            // An item with neither title nor URI falls back to listening_to with
                            // the app name.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download then play: builds a PLAY intent for the audio service carrying the row
            // index, this playlist's id, the manager prefix and a pending load intent, wraps it in
            // a PendingIntent, and hands it to the cache service as the autoplay intent. When the
            // cache service isn't bound, a DOWNLOAD intent with the same data is sent instead.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // RequestCodes.next() supplies a fresh code for each PendingIntent, so
                        // neither one matches an earlier PendingIntent with the same code.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                                itemIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio223808_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio223808_PlaylistManager.createLoadIntent(this,
                                "Radio223808_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent ends with the error toast below.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                break;

            // Download only, without autoplay, through the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent(
                                "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the group breaks out.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both groups play the row as if it had been tapped.
            case 14:
            case 15:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause applies only to the row that is the current item of the active playlist.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return true;
                }
                break;

            // Stop has the same condition as pause above.
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return true;
                }
                break;

            // Resets the saved progress of the row to 0, stopping playback first if that row is
            // the current item of the active playlist. The list is redrawn only when something
            // changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or else through a DELETE intent
            // to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent(
                                "net.mivorio.dev260045.app472728.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        deleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the UI (controls stub, buttons and recycler), restores track-info, spinner and flag
     * state, and reads AutoPlayTrack on a fresh launch. It then obtains a playlist: if the manager
     * is idle, an expandable list is loaded from its saved file, and any other list is built from
     * resource arrays at once; if the manager is busy, its broadcast will deliver the list.
     * Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle((int)R.string.Radio223808_activity_title);

        /*
         * Install the player controls.
         */

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The recycler's size doesn't depend on its contents, so item changes don't trigger a full
        // relayout.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        /*
         * If we are reattaching then restore the track info state. Also note
         * if a track info request was in progress.
         */

        boolean isInTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pending item means a track info fetch was interrupted, which makes the
            // playlist load below use a maximum age of 0.
            isInTrackInfo = pendingItem != null;

            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restoring the title before any playlist arrives keeps the last shown text across
            // rotation.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            /*
             * Restore whether the refresh spinner was running.
             */

            refreshInProgress = savedInstanceState.getBoolean(KEY_REFRESH_IN_PROGRESS);

            /*
             * Remember whether to show the refresh action item or not.
             */

            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            /*
             * Remember whether the playlist is expandable.
             */

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        /*
         * If there's an intent there may be a track to automatically play.
         */

        Intent launchIntent = getIntent();

        // Only a fresh launch reads AutoPlayTrack, so recreation doesn't start the same track
        // again.
        if ((launchIntent != null) && (savedInstanceState == null)) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is busy, its broadcast will bring the result, so no new request is
        // made; expandability is recomputed only on a fresh start, since recreation restored it.
        if (!Radio223808_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio223808_track_types,
                    R.array.Radio223808_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 while track info is shown or being fetched, otherwise 1000*60*60*24 =
                // 86,400,000 ms.
                loadPlaylist(showingTrackInfo || isInTrackInfo
                                ? 0
                                : 1000 * 60 * 60 * 24);
            } else {
                /*
                 * If not expandable then build the playlist from the static
                 * resources and show the track list.
                 */

                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Non-expandable lists are built synchronously from the four resource arrays, so
                // the track list can be shown without waiting for a broadcast.
                expander.folder = "Radio223808/radio_playlist_472728_260045_223808";

                Playlist.PlaylistBuilder loaded = expander.addTracks(this,
                        R.array.Radio223808_track_files,
                        R.array.Radio223808_track_titles,
                        R.array.Radio223808_track_descriptions,
                        R.array.Radio223808_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlayMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio223808_track_types,
                        R.array.Radio223808_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion that started before recreation.
            if (Radio223808_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Display a banner ad at the bottom.
         */

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        /*
         * Get the starting orientation of the device.
         */

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView; its fields are filled in
     * onPrepareDialog each time it is shown, and closing it clears showingTrackInfo. Dialog 3 is
     * the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running: it cancels the task, drops the
                        // pending item and removes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /*
     * Shows or hides a heading, divider line and text of the track info dialog.
     */
    private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // Each field is a heading, a divider and a text. All three are hidden together when value
        // is null or empty, so no empty heading remains; trackInfoView must already be inflated.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView)trackInfoView.findViewById(textId);

        if ((value != null) && (value.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For dialog 2, fills the fields from the saved track strings and restores the scroll
     * position. For dialog 3, starts the fetch that matches the pending item: a stream info task
     * for live streams, tags read from the asset file for assets, or a stream tag task otherwise.
     * A live stream whose URL equals lastFailedUrl skips the fetch and shows what the item already
     * has.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    titleView.setText((trackTitle != null) && (trackTitle.length() > 0)
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackShoutcast);
                showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackDescription);

                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0) &&
                        (descriptionView != null)) {
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content and
                        // its height is known.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask2 task = new StreamInfoTask2(new Radio223808StreamInfoListener(this, item));

                        // Stored so cancelling dialog 3 or onDestroy can stop the task.
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                // Falls back to the item's own title when the tags lack one; null info blanks
                // album, artist and year.
                TrackInfoCallback tagsListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        removeDialog(3);
                        infoTask = null;
                        pendingItem = null;

                        trackTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                        trackAlbum = (info != null) ? info.album : "";
                        trackArtist = (info != null) ? info.artist : "";
                        trackYear = (info != null) ? info.year : "";
                        trackShoutcast = "";
                        trackDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tagsListener);

                    infoTask = task;

                    try {
                        String file = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets sit under the playlist folder; for example, folder F and uri
                        // a.mp3 open F/a.mp3, while with no folder the uri itself is the asset
                        // path.
                        String path = ((folder != null) && !"".equals(folder))
                                ? folder + "/" + file
                                : file;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // openFd fails for a missing or compressed asset; the fetch state is then
                        // cleared and a runnable for this item is posted instead.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Radio223808ShowInfoRunnable(this, item));
                        }
                    }

                    return;
                }

                StreamInfoTask task = new StreamInfoTask(tagsListener);

                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed and
            // the user is told; the removal is posted to run after this method returns.
            if (handler != null) {
                handler.post(new Radio223808ErrorRunnable(this));
            }
        }
    }

    /**
     * Sets up action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Makes share always visible when enabled and removes it otherwise, keeps refresh only
        // when needRefreshAction is set, and starts a deferred spinner once refreshItem exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        /*
         * If "share" is enabled then set that menu item to be always shown.
         * Otherwise, remove it entirely.
         */

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /*
         * If the refresh item is needed then save it in a member and start up
         * the refresh spinner if it's still going.
         */

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles an options item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false are also passed to the superclass: the shuffle items
        // always are, and the repeat items are when there is no playlist.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // With a current track, the text is listening_to with the now-playing text (unless
            // that is the no-track string), plus the URI of a remote item. Otherwise our
            // playlist's current item is described by buildListeningText, and empty text falls
            // back to the app name.
            case R.id.share:
                String msg = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = buildListeningText(audioItem);
                    }
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            case R.id.refresh:
                /*
                 * Re-expand the playlist.
                 */
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps listIndex current whenever the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Returning to a stopped screen with an expandable list: it re-expands if the manager
        // reports EXPANDED, or reloads the saved file with a one-day maximum age if SAVED; any
        // other status leaves the list alone.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio223808_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        /*
         * Display a banner ad at the bottom.
         */

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the pending info item, the last failed URL, the track info strings and dialog
        // scroll offset, the spinner and refresh flags, expandability and the title text; onCreate
        // reads all of them back.
        super.onSaveInstanceState(savedInstanceState);

        /*
         * If a track info request is in progress, remember the track info
         * so that we can retry when we're rebuilt.
         */
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastFailedUrl);

        /*
         * Save track info that's being shown.
         */
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll offset is saved only while the dialog is showing; otherwise no offset
                // is stored and onCreate restores 0.
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        /*
         * Save state for the refresh spinner in case we are restarted.
         */

        savedInstanceState.putBoolean(KEY_REFRESH_IN_PROGRESS, refreshInProgress);

        /*
         * Remember whether to show the refresh item.
         */

        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        /*
         * Remember whether the playlist is expandable or not.
         */

        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services once (the binding flags prevent a second bind before the callbacks
     * arrive), registers the three local receivers, and refreshes the playback UI. onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        /*
         * Remember the player type that the user wants.
         */

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // The same PLAYER_TYPE value, 3, that the other play intents and the service's
            // playerType field use.
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Listen for audio state broadcasts.
         */

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");

            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        /*
         * Listen for ringtone broadcasts.
         */

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        /*
         * Start listening for playlist manager broadcasts.
         */

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is in the middle of saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers, stops the blinking
     * and the spinner, and drops the cached title and seek-bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        /*
         * Save the playlist if it's expandable and not being saved or
         * expanded.
         */

        boolean isTransient =
                Radio223808_PlaylistManager.isSavingOrExpanding(this);

        if (playlistExpandable && !isTransient) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind was requested, because bindService registered the
        // connection before onServiceConnected ran.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        /*
         * Unhook audio broadcast listener.
         */

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        /*
         * Stop listening for playlist manager broadcasts.
         */

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /*
         * Stop the paused-time blinker. onServiceConnected starts it again if
         * the service is still paused.
         */

        stopBlinking();

        /*
         * Any screen elements we found can only be used while the activity's
         * running.
         */

        trackTitleView = null;
        seekBar = null;

        /*
         * If the expand list spinner is still running then stop it.
         */

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch. audioService is nulled here, the only place in this
        // activity where it is cleared.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Play hands our playlist to the service and plays its current index; pause and stop send the
     * matching service actions. Previous and next go through the service while our list is active,
     * and otherwise only move our list's index and redraw. The two indicators cycle the shuffle
     * and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
                // or a null mode counts as OFF.
                switch ((playlist != null) && (playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF) {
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
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int portColor, int vibeColor) {
        // A portColor of -1 keeps the controls' current background; a vibeColor of -1 lets
        // applyToolbarColor fall back to the theme's text color.
        if (portColor != -1) {
            toolbarColor = portColor;
            LinearLayout controls =
                    (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(vibeColor);
    }
}
