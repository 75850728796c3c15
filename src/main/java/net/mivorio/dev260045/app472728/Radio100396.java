/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it, so
 * service events reach the screen only while it is started. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded or expanded by
 * Radio100396_PlaylistManager, whose broadcasts install the result, hand it to the audio service
 * and rebuild the adapter. Track info uses two managed dialogs: dialog 3 shows progress and starts
 * the fetch, and dialog 2 shows the result from fields that survive recreation through the
 * saved-instance Bundle. Context menu groups, keyed by number with the track position as item id,
 * lead to playback, cache downloads, sharing and a permission chain for setting ringtone,
 * notification and alarm sounds.
 */
package net.mivorio.dev260045.app472728;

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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter, so taps on rows and on controls all end up in the methods below.
 */
public class Radio100396 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable asks it about
     * this activity with the "material" argument.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means not set yet; onCreate fills it from AppInfo.getAppNameResId only while it is still -1.
     * The share fallback text passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /* options menu */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item as soon as it is created. The value is saved and restored, so a
     * refresh that was running before recreation shows again afterwards.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable, and it is also saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /* dialogs */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied in onPrepareDialog when the description is shown. Fresh info resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the five sections of dialog 2 (title, album, artist, year, Shoutcast,
     * description). A null or empty value hides that section's heading, divider line and text,
     * except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3);
     * onPrepareDialog reads it to start the fetch; callbacks, cancel and failure set it back to
     * null. A non-null value is saved as a parcelable so a fetch interrupted by recreation is
     * noted on restore.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it. The result callbacks and showTrackInfo set it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml: a live stream whose URL equals this value gets empty Shoutcast
     * info at once instead of a new StreamInfoTask2. It is saved and restored with the instance
     * state and is volatile because it may be read from other threads.
     */
    volatile String lastBadHtml;
    /**
     * The view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /* content */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0 if the player is idle.
     * onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Both are -1 when no sound-setting request is waiting. Otherwise they hold the sound kind (1
     * ringtone, 2 notification, 3 alarm) and the track position across the write-settings screen
     * and the storage permission prompt; each outcome path sets them back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Background colour of the music controls taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * The playlist shown in the list. When the bound service already holds an equivalent playlist,
     * onServiceConnected replaces this reference with the service's instance so both share one
     * object.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder's reference and set to null in onDestroy; almost
     * every use is guarded by a null check because it is null until the first connection.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection; serviceBinding is set before bindService is called.
     * Together they stop onStart from binding twice and tell onStop whether unbindService must be
     * called, even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Ringtone, notification and alarm entries start disabled and share entries start enabled;
     * onCreateItemContextMenu adds a group only when its flag is set, and onContextItemSelected
     * checks it again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Toggled by the blinker on each tick; it decides whether the current time text is shown or
     * hidden on that tick.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private CacheSession serviceTask;
    private AudioCacheService audioCacheService;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Created anew on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Reconciles the cache entries of the playlist's tracks with the files on disk and with the
     * audio service's state, off the UI thread. doInBackground returns whether any entry changed,
     * and onPostExecute then redraws the list. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

        /**
         * Back reference read on the worker thread; it gives the task the playlist, both services
         * and cachedFileExists.
         */
        Radio100396 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            String url;

            // Becomes true when any entry is changed, so the list is only redrawn when needed.
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            // With no playlist or no bound cache service there is nothing to reconcile and the
            // task returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When NetworkState.isCachingAllowed() is false, every cached file is treated as
                // absent below, so downloaded flags are cleared and DOWNLOADED states reset to
                // NONE.
                boolean wifiOnly = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // When the service plays some other playlist, currentItem is
                    // AudioItem.empty(), so no track here matches it and no track is given a live
                    // playback state.
                    boolean current = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = current ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int tracks = currentPlaylist.size();
                    for (int i = 0; i < tracks; i++) {
                        // Checked once per track so cancelling from onStop stops the loop between
                        // tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // fileExists is true only when NetworkState.isCachingAllowed() holds and
                                // the cached file is present. In every other case the downloaded
                                // flag is cleared and the row is marked for redraw.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wifiOnly && activity.cachedFileExists(cacheItem.path);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiOnly && activity.cachedFileExists(cacheItem.path);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream. Entries
                                // still marked PLAYING or STREAMING that are not the service's
                                // current track are set to STOPPED, so only one row shows a
                                // playback state.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!current || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other player state the continue below leaves the entry as it is and
                            // does not mark a change.
                            if (current && isCurrentItem) {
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
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int tracks = currentPlaylist.size();
                    for (int i = 0; i < tracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wifiOnly && activity.cachedFileExists(cacheItem.path);
                                    if (fileExists) {
                                        // Flag set and file present means the entry is consistent,
                                        // so nothing changes.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither flagged nor DOWNLOADED need no
                                        // repair here.
                                        continue;
                                    }
                                    boolean fileExists = wifiOnly && activity.cachedFileExists(cacheItem.path);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task or a false result skips the redraw; a true
            // result redraws every row through notifyDataSetChanged.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    /**
     * cacheBound is true once cacheConnection has connected; cacheBinding is set when the bind is
     * requested. onStop unbinds when either is set and clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Returns "radio_event", lower-cased from the fixed prefix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Removes the share item unless shareIconEnabled, in which case it is pinned as an icon. The
     * refresh item is kept only when needRefreshAction; its reference goes into refreshMenuItem so
     * showRefreshAction and hideRefreshAction can expand or collapse it. A refresh requested
     * before the menu existed is shown here through startProgressOnReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareIconEnabled) {
            // Always show share action as icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            // With no item stored, later showRefreshAction calls only set startProgressOnReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the superclass's three-argument overload with false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items handled here return true; anything left with handled false, including both shuffle
     * items and repeat items when there is no playlist, goes to the superclass, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Intent intent = null;
        String data = "";
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the list position and current track first, then asks the playlist manager
                // to expand the playlist, which also shows the refresh progress.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle items change the mode on both playlists and persist it without a toast,
            // and then still pass the item to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Share text prefers the service's now-playing text wrapped in listening_to, followed
            // by the URI when the current item is remote; for example text "Song" and a remote
            // item give the listening_to text for "Song", a space, and the URI. Without a current
            // service track it uses describeItem on the playlist's current item, and if the result
            // is still empty the app name wrapped in listening_to.
            case R.id.share:
                data = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        data = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (data.length() > 0) {
                            data += " ";
                        }
                        data += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    data = describeItem(playlist.getCurrentItem());
                }
                if (data.length() == 0) {
                    data = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(intent);
                handled = true;
                break;
            // Stopping goes through a service intent carrying the service's stop action rather
            // than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }
    /**
     * Managed dialog factory: id 2 is the track info dialog built around trackInfoView, id 3 the
     * indeterminate progress dialog shown while info is fetched. Each is created once by
     * showDialog and refilled by onPrepareDialog each time it is shown; removeDialog discards the
     * instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            }
            break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and forgets the
                                // item, then removes dialog 3 so a later request builds it afresh.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * For dialog 2 each section follows the same rule: non-empty value shows heading, line and
     * text, otherwise all three are hidden. For dialog 3 it starts the fetch for trackInfoItem,
     * choosing the method by item kind: Shoutcast metadata for live streams, AssetInfoTask for
     * assets, StreamInfoTask for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // The view is only filled when showingTrackInfo is set, so preparing the dialog
                // without pending info leaves the old texts in place.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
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
                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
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
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The stored scroll offset is applied in a posted runnable so it runs
                            // after this prepare call, once the new description is in the view.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A null item here means there is nothing to fetch, for example after a cancel.
                // The else branch dismisses the progress dialog and tells the user.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // For a live stream whose URL equals lastBadHtml (or is null), empty Shoutcast
                    // info is shown at once; otherwise StreamInfoTask2 fetches metadata for the
                    // URL.
                    if (item.type.isLiveStream()) {
                        final boolean sameUrl = !isNewBadHtml(item.uri);
                        if (sameUrl) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            trackInfoItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new ShoutcastDialogListener(this, item));
                            // Stored so cancel and onDestroy can stop it.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        trackInfoItem = item;
                        // Callback for non-live items. It clears the task and item, then on the
                        // main thread closes the progress dialog and fills the fields: title from
                        // the info when non-empty, else the item's title; album, artist and year
                        // from the info, or empty when info is null; Shoutcast always empty;
                        // description from the item. Scroll resets to 0 and dialog 2 is shown.
                        TrackInfoCallback listener1 = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                                    ? info.title : item.title;
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // An asset path is the playlist folder plus "/" plus the item's URI, or
                        // the URI alone when the folder is null or empty. For example, folder
                        // "Radio100396/radio_playlist_472728_260045_100396" and URI "a.mp3" give
                        // "Radio100396/radio_playlist_472728_260045_100396/a.mp3". A null
                        // playlist counts as no folder.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener1);
                            trackInfoTask = task;
                            try {
                                String relativePath = item.uri;
                                String dirPath = playlist != null ? playlist.folder : null;
                                String fullPath = relativePath;
                                if (dirPath != null && !"".equals(dirPath)) {
                                    fullPath = dirPath + "/" + relativePath;
                                }
                                // openFd throws IOException when no asset exists at the path; the
                                // break after execute leaves the switch on success.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                                break;
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and a
                                // ShowTrackInfoRunnable for the item is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    final AudioItem finalItem = item;
                                    handler.post(new ShowTrackInfoRunnable(this, finalItem));
                                }
                            }
                        } else {
                            // Other, non-asset items are read by StreamInfoTask from their URI.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener1);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The removal is posted rather than done inline, because the dialog is still
                    // being prepared at this point; the user is told.
                    if (handler != null) {
                        handler.post(new Radio100396TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called on every pause, so the list position and current track in preferences are as of the
     * last time the screen left the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back; both sides must use the same names. The scroll
     * offset is stored only while dialog 2 is showing, so onCreate otherwise falls back to 0. A
     * non-null trackInfoItem marks a fetch that was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any running info fetch so its callback does not update this activity, and drops the
     * service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retainedInstance is true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a request is waiting,
     * the flow moves on to the storage permission; if not, the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service with the START action and player type 3 unless it is already bound
     * or binding, binds the cache service, and registers each receiver only when it is not already
     * registered. broadcastManager must have been set in onCreate. updateNowPlaying at the end
     * only acts once the service is connected and plays this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so onStop unbinds a bind that has not connected yet.
            serviceBinding = true;
            Intent i = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(i, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected; cacheBinding lets onStop
        // unbind a bind that is still pending.
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered here and removed in onStop, so service, ringtone and playlist
        // broadcasts only reach this screen while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intents = new IntentFilter(
                    "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            intents.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intents);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all three receivers, collapses the refresh
     * item and stops the blinker with the time left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Radio100396_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        // Dropping these cached views makes setTrackTitle look the title view up again; the seek
        // bar is looked up again only by the Stopped state handler.
        trackTitleView = null;
        progressSeekBar = null;
        hideRefreshAction();
        // The blinker is started again by onServiceConnected when the service is still paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Play hands this playlist to the service and starts PLAY at the playlist's current index, or
     * 0 without a playlist. Previous and next go through the service when it plays this playlist;
     * otherwise they only move the local selection and redraw the rows, or toast when there is no
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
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
            // Toggles from the stored or default shuffle mode and shows a toast naming the new
            // mode.
            if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF. Each tap moves one step: OFF to
            // ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, with a toast for the new
            // mode.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track position, as set by
     * onCreateItemContextMenu. Every group handled here returns true even when a guard stops the
     * action; item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        String data = null;
        Intent intent = null;
        switch (groupId) {
            /* Track info */
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
            /* Ringtone */
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            }
            return true;
            /* Notification sound */
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            }
            return true;
            /* Alarm sound */
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            }
            return true;
            /* Share from context menu. */
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // describeItem wraps a non-empty text in the listening_to string.
                            data = describeItem(audioItem);
                            if (data.length() == 0) {
                                data = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, data);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            return true;
            // Download to cache and play.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        int serviceRequestId = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100396_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100396_PlaylistManager.createLoadIntent(this,
                                "Radio100396_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, serviceRequestId,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            return true;
            // Download to cache.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            return true;
            /* Play */
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
            /* Pause */
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            /* Stop */
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            /* Reset cached state. */
            case 18: {
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (playingCurrentList && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist
                                    .getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId),
                                0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
            /* Delete from cache. */
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    /**
     * Adds entries for a valid position only, with the position as item id and group ids matching
     * onContextItemSelected. Track info needs a non-null item; the ringtone entry also needs
     * telephony; an invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                int trackInfoId = 6;
                menu.add(trackInfoId, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        // Play clicked item.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Sets the playlist's current index, then reads the item at the same position from the
     * adapter. With an item and a service it hands over the playlist and starts PLAY at that
     * index; with no service only the index changes. recyclerView must already exist.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        int position = itemId;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                i.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
                startService(i);
                // Clearing the view makes updateNowPlaying write the service's now-playing text,
                // since it sets the title only while trackTitleView is null.
                trackTitleView = null;
                // When the service is not bound the same PLAY intent is used to bind it again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playbackConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }
    /**
     * Builds the share text: title, then optional "(album, artist, year)" with only the parts that
     * are present, then the public URL. For example, title "Song", artist "B" and year "2001" with
     * no album give "Song (B, 2001)". Without a title the URI is used alone, and without a URI the
     * text is empty. A non-empty text is wrapped in listening_to; an empty one is returned as "".
     */
    private String describeItem(AudioItem audioItem) {
        String data = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                data = title;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    data = audioItem.uri;
                }
            }
        }
        data = data.length() > 0 ? getString(R.string.listening_to, data) : "";
        return data;
    }
    /**
     * Asks the playlist manager to load the saved JSON file, accepting a file up to
     * maxAgeMilliseconds old. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent i = new Intent("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.action.LOAD",
                null, this, Radio100396_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100396_playlist.json");
        i.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(i);
    }
    /**
     * Places a template playlist (folder, source, shuffle mode, repeat OFF, class name as id) in
     * the manager's static slot before starting the EXPAND action with the track resource arrays
     * and the file name. SAVE_AFTER_EXPANDING asks for the result to be saved. The refresh
     * progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio100396_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                this);
        builder.folder = "Radio100396/radio_playlist_472728_260045_100396";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio100396_PlaylistManager.setLoadedPlaylist(builder.build());
        i.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100396_track_files);
        i.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100396_track_titles);
        i.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100396_track_descriptions);
        i.putExtra(
                "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100396_track_types);
        i.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100396_playlist.json");
        i.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }
    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist, then
     * scrolls to the list position savePlaybackState stored, defaulting to 0.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int rowLayoutId = R.layout.audio_list_row_radio100396;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    rowLayoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // If autoplay enabled, start playback.
        if (playlist != null && audioService != null) {
            // A requested autoplay track starts only when the player is stopped, or paused on a
            // different playlist; the request is cleared either way so it runs once. For example
            // autoPlayTrack 2 while the service plays another list starts nothing and becomes -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                boolean playerIsStopped = audioService.isStopped();
                if (playerIsStopped
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay nothing more happens.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                boolean playerIsStopped = audioService.isStopped();
                if (playerIsStopped
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }
    /**
     * Track position from the launching intent's AutoPlayTrack extra, read only on first creation;
     * -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * For expandable playlists it refreshes ads and reads the manager's status: EXPANDED runs the
     * expansion again, SAVED reloads a saved file up to 24 * 60 * 60 * 1000 = 86,400,000 ms old,
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100396_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }
    /**
     * Stores the first completely visible row, or 0 when none is completely visible (-1), plus the
     * player state name and current index when there is a playlist. commit writes synchronously,
     * so the values are in place before the activity goes further.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev260045.app472728.AudioActivity", MODE_PRIVATE);
    }
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPlaybackPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // The stored name is parsed with valueOf, which throws for a name that is not a RepeatMode
        // constant; no stored value gives OFF.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }
    /**
     * Order of preference: stored PLAYLIST_MODE, then this playlist's mode, then the service's
     * mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlaybackPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * True only when both the service and a playlist exist and the service's playlist counts as
     * the same one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }
    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved to a path by the cache service and checked on disk. CacheSyncTask calls it from
     * its worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Reuse one toast so a new message replaces the previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Sets the mode on this playlist and on the service's playlist, then persists its name, so
     * mode must not be null. A toast shows only when msg is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist musicList = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (musicList != null) {
            musicList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * The playlist travels through the manager's static slot, so it must be set before the SAVE
     * action starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.action.SAVE",
                null, this, Radio100396_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME",
                "Radio100396_playlist.json");
        Radio100396_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }
    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }
    /**
     * Before Android 6.0 (API 23) there is no runtime check for this setting, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * Records the waiting request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, handled in onActivityResult; the negative
     * button and cancel drop the request. Both buttons share one listener, so it switches on the
     * button id.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
        pendingRequestType = type;
        pendingRequestTrack = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }
    /**
     * When storage permission is already granted the sound is set at once and the request cleared.
     * Otherwise a rationale dialog or a direct permission request follows, using the sound kind (1
     * to 3) as request code so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingRequestType = type;
        pendingRequestTrack = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100396.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // type equals pendingRequestType here, so both request paths use the same code.
                int requestCode = type;
                ActivityCompat.requestPermissions(this,
                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }
    /**
     * Counts as telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also gives true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }
    /**
     * The same listener serves the OK and cancel buttons and tells them apart by the button id.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm; only the first grant result is
     * checked. The waiting request is cleared afterwards in every case, so setAsSound still sees
     * pendingRequestTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }
    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the item is a live stream, or a ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra(
                                "net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    /**
     * A color of -1 means use the text color of the toolbar theme; when the theme attribute is
     * missing textColor keeps its previous value. The play, pause and stop buttons are tinted and
     * the title and time texts are colored with textColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            /* Fall back to the toolbar theme's color. */
            int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultTheme));
            }
        } else {
            textColor = color;
        }
        iconColor = textColor;
        int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            iconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, defaultTheme), textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        /* This is an ImageButton, not an ImageView. */
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * A background of -1 leaves the controls' background unchanged; the foreground, -1 included,
     * goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100396_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Inflates the controls, wires the buttons and list, restores dialog and menu state, reads
     * autoplay from a fresh launch intent and then picks the playlist source. A non-expandable
     * playlist is built at once from the resource arrays; an expandable one is requested from the
     * manager and arrives later by broadcast. If the manager is already busy nothing is requested
     * and its broadcast supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100396_activity_title);
        // Show music controls if this is a music player.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        // Restores every key written by onSaveInstanceState; a non-null status text is put back on
        // screen at once.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            String badPageUrl = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = badPageUrl;
            AudioItem temp = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            trackInfoItem = temp;
            if (temp != null) {
                // A fetch that was running also counts as restoring track info, so the load below
                // accepts a saved playlist of any age.
                restoringTrackInfo = true;
            }
            String title = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = title;
            String album = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = album;
            String artist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = artist;
            String year =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = year;
            String shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = shoutcast;
            String desc = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoDescription = desc;
            int targetScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            trackInfoScrollY = targetScrollY;
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            boolean startProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            startProgressOnReady = startProgress;
            boolean refresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            needRefreshAction = refresh;
            boolean expandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
            playlistExpandable = expandable;
        }
        Intent intent = getIntent();
        // Launch extras are only read on first creation, so recreation does not replay an autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio100396_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio100396_track_types,
                    R.array.Radio100396_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                /* Reload a day-old playlist, but take any saved one while
                 * the track info dialog is being restored. */
                long maxAgeInMillis = 24L * 60L * 60L * 1000L;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? maxAgeInMillis : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                builder.folder = "Radio100396/radio_playlist_472728_260045_100396";
                Playlist.PlaylistBuilder filesBuilder = builder.addTracks(this, R.array.Radio100396_track_files,
                        R.array.Radio100396_track_titles,
                        R.array.Radio100396_track_descriptions,
                        R.array.Radio100396_track_types);
                filesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filesBuilder.shuffleMode = getDefaultPlaylistMode();
                filesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filesBuilder.id = getClass().getName();
                playlist = filesBuilder.build();
                refreshAdapter();
            }
        } else {
            // Expandability and the refresh item are only recomputed on a fresh start; restored
            // values are kept otherwise. A running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio100396_track_types,
                        R.array.Radio100396_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100396_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad, if any.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts with the theme's text color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }
    /**
     * On connection the service reference is taken from the binder, the controls are refreshed and
     * the blinker started when this playlist is paused. If the service holds a non-empty playlist
     * that counts as the same, this activity adopts the service's instance so both share the
     * current index; if the service has none or an empty one, it gets this playlist. An autoplay
     * track then takes precedence over a pending autoplay of track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist musicList = audioService.getPlaylist();
                if (musicList != null && musicList.size() != 0) {
                    if (playlist.isSameAs(musicList)) {
                        playlist = musicList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(musicList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    // Auto-play the requested track from the playlist.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Switches the cache service to the shared cache file and merges this activity's cache data
     * before starting a new CacheSyncTask, whose activity field is set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService
                    .changeFile("audio_cache.dat");
            audioCacheService
                    .loadAndMerge("Radio100396_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100396.this;
            cacheSyncTask.execute();
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceTask = null;
        }
    };
    /**
     * Each tick flips the current time text between visible and invisible, giving the blink while
     * paused. Callers that stop it also make the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView
                                .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED needs a state
     * extra naming a PlaybackState constant, since valueOf throws otherwise, and ends by redrawing
     * the rows; position, now-playing text and error broadcasts only update the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentList = isPlayingCurrentPlaylist();
            if (!playingCurrentList) {
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(
                    action)) {
                String stateName = intent
                        .getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra(
                        "net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now-playing text and pause button, stops the blink and
                    // resets progress and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing: {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    // The seek bar is looked up again because onStop dropped it. A real track
                    // title is blanked, while the no_track placeholder is left as it is.
                    case Stopped: {
                        if (progressSeekBar == null) {
                            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } /* end stateChanged */
            else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int currentPosition = intent
                            .getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent
                            .getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked when the service is stopped
                // and the screen still shows a real title, so a stopped player does not display a
                // stale track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState svcStatus = audioService.getState();
                        if (svcStatus == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
                {
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message changes nothing.
                String errorMessageText = intent
                        .getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorMessageText != null) {
                    setTrackTitle(errorMessageText);
                }
            }
        }
    }
    /**
     * Records the text in statusText even when no title view exists yet, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }
    private void setCurrentTimeText(String nowPlayingText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(nowPlayingText);
        }
    }
    /**
     * Acts only when the service plays this playlist. The title is set only while trackTitleView
     * is null; the time shows the position, or 0:00 for -1 or no current track. While playing,
     * progressUpdater is scheduled one second later, and the buttons follow isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String textValue;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    textValue = TimeFormatter.format(currentPosition);
                } else {
                    textValue = "0:00";
                }
                setCurrentTimeText(textValue);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }
    /**
     * Shows exactly one of play and pause: pause only when active and the service plays this
     * playlist.
     */
    private void updatePlayButtons(boolean active) {
        boolean isPlaying = (active && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Updates seek bar and time from the service's position and reschedules itself every 1000 ms
     * while the service is playing, posting on the seek bar or, without one, on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressSeekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        progressSeekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
            }
            else if ("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * LOADED and EXPANDED both take the manager's static playlist, apply the stored repeat mode
     * and the default shuffle mode, pass it to the service and rebuild the adapter. LOADED also
     * saves it back, refreshes the controls and restarts the blinker when paused; EXPANDED
     * collapses the refresh item. NOT_LOADED falls back to expansion, and an ERROR with
     * ERROR_EXPANDING collapses the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentList = false;
            if ("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService != null) {
                    // Computed against the old playlist before it is replaced below; a service
                    // with no playlist also counts as playing this list.
                    playingCurrentList = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Playback and playlist must be configured
                // before queueing the playlist.
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist s = Radio100396_PlaylistManager
                        .getLoadedPlaylist();
                if (s != null) {
                    playlist = s;
                    // A loaded playlist always starts with the stored repeat mode and the default
                    // shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    playingCurrentList = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Playback and playlist must be configured
                // before queueing the playlist.
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist in = Radio100396_PlaylistManager
                        .getLoadedPlaylist();
                if (in != null) {
                    playlist = in;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                {
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100396.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus errorType = null;
                String trait = intent
                        .getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (trait != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    errorType = PlaylistStatus.valueOf(trait);
                    switch (errorType) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /* Hands a newly loaded playlist to the audio service, keeping the current track selected. */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // At both call sites the playlist field already refers to newPlaylist, so this
                // compares the service's list with the new one. A service list that differs and
                // does not count as the same playlist is left alone and nothing is handed over.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example a current item at index 3 in the old list
                    // and at 5 in the new one makes 5 current; not found gives -1 and the index is
                    // left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the fetch state and, on the main thread, closes the progress dialog, fills the dialog
     * fields from the Shoutcast info and shows dialog 2. Album, artist and year are always empty
     * here and the description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);
                    String title = null;
                    String album = null;
                    String artist = null;
                    String year = null;
                    String shoutcast = null;
                    String desc = null;
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System
                                .getProperty("line.separator");
                        String streamTitle = info.getSongTitle();
                        // A non-empty song title is placed two line breaks under the item title;
                        // for example "Station" and "Tune" give "Station", a blank line, then
                        // "Tune". An empty song title leaves the item title alone.
                        title = (streamTitle.length() > 0 ? audioItem.title + newline
                                + newline + streamTitle : audioItem.title);
                        shoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newline
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newline
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        title = audioItem.title;
                        shoutcast = "";
                    }
                    artist = "";
                    album = "";
                    year = "";
                    desc = audioItem.description;
                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = desc;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * False for a null URL or one equal to lastBadHtml; for example with lastBadHtml "x", "x"
     * gives false and "y" gives true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Expands the refresh item at once when the menu has been built; otherwise
     * startProgressOnReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        /* Handle case where options menu hasn't been created yet. */
        boolean needDelay = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needDelay = false;
        }
        startProgressOnReady = needDelay;
    }
    /**
     * Collapses the item if it exists and cancels any deferred show.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }
}
