/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, sends play, pause, stop
 * and skip requests to a bound AudioService, and redraws its controls from the service's local
 * broadcasts. onStart binds the audio and cache services and registers three local receivers, and
 * onStop undoes all of it. When the audio connection comes up, the playlist is shared with the
 * service and any pending auto-play request runs. When the cache connection comes up, a background
 * CacheSyncTask reconciles cache entries with the playlist. Expandable playlists are loaded,
 * expanded and saved through the playlist manager service, which hands the result back through its
 * static current-playlist slot and a broadcast.
 */
package net.mivorio.dev260045.app472728;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu callback. Row taps therefore arrive in onItemClick, and long presses arrive in
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio100322 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean active = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. Share text uses it to name
     * the app when there is no track text to send.
     */
    int appId = -1;

    /**
     * Context-menu group ids. onCreateItemContextMenu stores the action in the group id and the
     * row position in the item id, and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm values also serve as runtime-permission request codes, which
     * onRequestPermissionsResult matches.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE_TRACK = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;

    /**
     * Group ids for the download and cache actions. Each of their cases in onContextItemSelected
     * reads the playlist row from the menu item's id.
     */
    private static final int MENU_ITEM_PLAY_TRACK = 11;
    private static final int MENU_ITEM_DOWNLOAD_TRACK = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;

    /**
     * Group ids for playback control. Pause, stop and set-progress act on the service only when
     * the row is the current index of the playlist the service holds.
     */
    private static final int MENU_ITEM_PLAY_NEXT = 14;
    private static final int MENU_ITEM_PLAY_LAST = 15;
    private static final int MENU_ITEM_PAUSE_TRACK = 16;
    private static final int MENU_ITEM_STOP_TRACK = 17;
    private static final int MENU_ITEM_SET_PROGRESS = 18;

    /**
     * Remember which ringtone action and which row are waiting on a storage permission or a
     * write-settings grant, with -1 meaning nothing is pending. setRingtoneWithPermission and
     * requestWriteSettingsWithPermission set them, onActivityResult and onRequestPermissionsResult
     * consume them, and the dialog callbacks reset them on refusal or cancel.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop, so the
     * null checks in onStart register each receiver once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist this screen shows. onCreate builds it, or a load or expand broadcast replaces
     * it with the manager's current playlist. It can also be swapped for the service's own
     * instance when the two are equivalent.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created lazily by showToast and reused, so quick mode changes replace the visible text
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;

    private int accentColor = -536870913;
    /**
     * Derived from accentColor through the toolbar theme's tint in applyToolbarTheme.
     */
    private int tintedColor = -536870913;
    /**
     * Background for the music control bar, taken from the swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives.
     * onStop unbinds when either flag is true, so a bind that has not connected yet is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries appear and whether the matching selection does
     * anything. The three set flags start false and the share flag starts true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareItem = true;

    /**
     * Connection to AudioService; the binder it receives carries a reference to the service
     * itself.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The reference's get() is followed by null checks below, so a missing service leaves
            // the screen in its unbound state apart from the bound flag.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Now that the service exists, refresh the title, time and play or pause buttons.
            updateNowPlaying();
            if (audioService != null) {
                // onStop stops the blinker, so it is restarted here when the service is still
                // paused on this playlist.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // An empty or missing service playlist is replaced by ours. If the service already
            // holds an equivalent playlist, this screen adopts the service's instance and gives it
            // to the adapter, so both share one current index and player state. A different
            // non-empty service playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                    // Pending auto-play from the launch intent runs here because the service is
                    // needed to play. Both flags are cleared so it happens once. For example, an
                    // AutoPlayTrack extra of 2 plays row 2 and then resets autoPlayTrack to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the bound flag is dropped; audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * Flipped on each blinker tick so the time view alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    // Timer for flashing the time to indicate the paused state
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setTimeText has looked up timeView. Visibility follows blinkOn
            // before the flip, so the first tick hides the time.
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created without an explicit looper, so it posts to the thread that constructs the activity.
     * Track info callbacks use it to touch dialogs from task results.
     */
    private final Handler handler = new Handler();

    //
    // Caching
    //

    private AudioCacheService cacheService;
    /**
     * Same pattern as the audio flags: cacheBinding marks a bind in progress and cacheBound a live
     * connection, and onStop unbinds if either is set.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Connection to AudioCacheService. On connect it selects the cache file, merges this screen's
     * cache into it and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat is selected first, and Radio100322_cache.dat is then
            // merged into it. CacheSyncTask runs after both calls.
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio100322_cache.dat");

            // Each connection starts a fresh task. onStop cancels it before unbinding, because the
            // task reads cacheService.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100322.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            // The cache session is dropped together with the connection.
            cacheSession = null;
        }
    };

    private CacheSession cacheSession;

    //
    // Track info
    //

    // Stuff saved for configuration changes
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. setTrackInfo or the track info callback fills them, and
     * they go into and come out of the saved-state bundle so the dialog can be redrawn after a
     * configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. When it is present in saved state, onCreate treats
     * track info as active.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. onDestroy cancels it, and so does cancelling the progress dialog.
     */
    MetadataTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Saved and restored under the LastBad7Html key. isNewBadUrl compares stream URLs with it to
     * decide whether stream info is fetched again.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resource arrays describe a playlist the manager service must expand. It
     * decides whether onCreate goes through the manager or builds the playlist itself, whether
     * onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Row to play once the service is bound, or -1 for none. It is read from the launch intent on
     * a fresh start only.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private boolean retaining;
    /**
     * The sync task started by the cache connection. It is cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    //
    // UI elements
    //

    protected RecyclerView recyclerView;
    /**
     * refreshPlaylist uses it to restore the scroll position saved under listIndex, and
     * savePosition uses it to record that position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu is created or when the menu lacks it, and
     * startRefreshAnimation then records progressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed. onCreateOptionsMenu starts
     * the animation when it sees this flag, and the flag is kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Views are looked up lazily and cached. onStop clears seekBar and trackTitleView so they are
     * looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    //
    // UI overrides
    //

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared static checker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100322_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True for a non-null URL that differs from lastBadUrl, and false for null. For example, with
     * lastBadUrl "a", the URL "b" gives true and "a" gives false. onPrepareDialog uses it to
     * choose between fetching stream info and showing empty info.
     */
    private boolean isNewBadUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }
        return false;
    }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

    //
    // Context menu
    //

    @Override
    // no context menu items for an invalid position
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position becomes each menu item's id, so onContextItemSelected can look the item
        // up again; the group id carries the action. With no playlist or an invalid position, the
        // menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the row has an item. A missing item still gets a
                // generic header and the other entries.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone radio, which hasTelephony reports; the notification,
            // alarm and share entries depend only on their flags.
            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_ITEM_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            } if (canSetNotification) {
                menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }  if (canSetAlarm) {
                menu.add(MENU_ITEM_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }  if (canShare) {
                menu.add(MENU_ITEM_SHARE_TRACK, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are playlist rows, and group ids select the action. Every handled group returns
        // true, including when a guard made it do nothing, and unknown groups go to the base
        // class.
        boolean shouldRefresh = false;
        int id = menuItem.getItemId();
        // -1 cannot be a row here, so such items are left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                        // fetch for trackInfoItem. The item must therefore be set before
                        // showDialog.
                        showDialog(3);
                    }
                }
                break;
            case MENU_ITEM_RINGTONE:
                // From API 23, writing system sound settings needs a separate grant, so the
                // settings screen is offered first. onActivityResult with code 50 then resumes the
                // pending action, and setRingtoneWithPermission goes on to check the storage
                // permission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Radio100322.MENU_ITEM_RINGTONE, id);
                    } else {
                        requestWriteSettingsWithPermission(Radio100322.MENU_ITEM_RINGTONE, id);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Radio100322.MENU_ITEM_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsWithPermission(Radio100322.MENU_ITEM_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case MENU_ITEM_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Radio100322.MENU_ITEM_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsWithPermission(Radio100322.MENU_ITEM_ALARM_SOUND, id);
                    }
                }
                break;
            case MENU_ITEM_SHARE_TRACK:
                if (canShare) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // buildNowPlayingText returns an empty string only when the item has
                            // neither title nor URI. The app-name message is shared in that case.
                            String share =  buildNowPlayingText(item);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_ITEM_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Only downloadable items that are not live streams qualify. A bound cache
                    // service gets the call directly; otherwise an intent starts AudioCacheService
                    // with autoplay off.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            String downloadAction = "net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD";
                            intent = new Intent(downloadAction, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case MENU_ITEM_DELETE_DOWNLOAD:
                if (playlist != null ) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            String deleteAction = "net.mivorio.dev260045.app472728.AudioCache.action.DELETE";
                            intent = new Intent(deleteAction, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_ITEM_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A play intent is wrapped in a PendingIntent and given to the cache
                        // download with autoplay on, so the audio service plays the row once the
                        // download finishes. Each PendingIntent gets its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                        // Play the track as soon as it is downloaded
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", id);
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio100322_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                        }

                        // The load intent for Radio100322_playlist.json travels inside the play
                        // intent as a nested PendingIntent. This gives the audio service a way to
                        // ask the playlist manager for the saved playlist.
                        Intent loadIntent = Radio100322_PlaylistManager.createLoadIntent(this, "Radio100322_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0 are passed to PendingIntent.getService; a null result stops the
                        // action with an error toast.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pi);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // Returns early, skipping the rest of this case, when no PendingIntent
                            // could be built.
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_ITEM_PLAY_NEXT:
            case MENU_ITEM_PLAY_LAST:
                // Both groups do the same thing as tapping the row: make it current and play it
                // through playTrack.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_ITEM_PAUSE_TRACK:
                // The pause request goes to the service only when the row is the current index and
                // the service holds an equivalent playlist. Rows that are not current are ignored.
                if (audioService != null) {
                    boolean playingIt = false;
                    if (playlist != null) {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(playingPlaylist) && playlist.isCurrentIndex(id)) {
                            playingIt = true;
                        }
                    }
                    if (playingIt) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_ITEM_STOP_TRACK:
                if (audioService != null) {
                    boolean stoppingIt = false;
                    if (playlist != null) {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(playingPlaylist) && playlist.isCurrentIndex(id)) {
                            stoppingIt = true;
                        }
                    }
                    if (stoppingIt) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_ITEM_SET_PROGRESS:
                // Resets the saved playback position of the row to 0. If the row is the track the
                // service holds, playback is stopped first, and the list is redrawn even without a
                // cache service. For other rows, the reset and redraw happen only with a bound
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean setItProgress = false;
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(playingPlaylist) && playlist.isCurrentIndex(id)) {
                        setItProgress = true;
                    }
                    if (setItProgress) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        shouldRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    //
    // Lifecycle
    //

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout onCreate fills.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. The base class sets the content view, so views can be found. The controls
        // stub is inflated before the buttons are looked up. The playlist is built or requested
        // before the ad and theme are applied.
        super.onCreate(savedInstanceState);


        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100322_activity_title);

        // Add controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and routed to onClick; updatePlayControls later switches play
        // and pause visibility.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance.
        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        // Show the track info dialog again after a configuration change
        boolean trackInfoActive = false;
        // Restores dialog, title and menu state after recreation. A saved trackInfoItem means a
        // fetch was under way. That counts as track info being active, which below stops the saved
        // playlist from being aged out.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is pushed straight into the title view, so the title
            // survives a rotation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after a rotation does not
        // repeat the auto-play request.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only autoPlayTrack can start playback on entry from this path; first-track auto-play
        // stays off.
        autoPlayFirst = false;

        // Load or expand the playlist

        if (!Radio100322_PlaylistManager.isLoadingOrExpanding(this)) {
            // Request loading if the playlist is expandable

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100322_track_types,
                    R.array.Radio100322_track_files);

            if (playlistExpandable) {
                // An expandable playlist can be refreshed from the menu

                needRefresh = true;

                // Invalidate a saved playlist older than 24 hours
                // (unless track info is being shown)

                long invalidateAfter = 0;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms. While track info is shown or being fetched,
                // 0 is passed as the maximum age instead.
                if (!showingTrackInfo && !trackInfoActive) {
                    invalidateAfter = 1000 * 60 * 60 * 24;
                }

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED as a local
                // broadcast, and the latter leads to expandPlaylist.
                requestPlaylistLoad(invalidateAfter);
            } else {
                // Create a new playlist right away
                    
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    
                // Uses the same folder, AUTOMATIC source, OFF repeat and class-name id that
                // expandPlaylist gives its builder.
                builder.folder = "Radio100322/radio_playlist_472728_260045_100322";
                builder = builder.addTracks(this,
                        R.array.Radio100322_track_files,
                        R.array.Radio100322_track_titles,
                        R.array.Radio100322_track_descriptions,
                        R.array.Radio100322_track_types);
                
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                // On a new instance both playlist and audioService are still null here, so
                // currentShuffleMode yields SEQUENTIAL.
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Set the playlist into the recycler view rather than
                // waiting for the service to notify us that everything
                // is ready

                refreshPlaylist();
            }
        } else {
            // A possible configuration change

            if (savedInstanceState == null) {
                // New instance: work out again whether the playlist is expandable

                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100322_track_types,
                    R.array.Radio100322_track_files);
                // A fresh instance while the manager is busy recomputes expandability, because no
                // saved state carries it.
                needRefresh = playlistExpandable;
            }

        // We could be waiting for playlist expansion from a configuration change
            if (Radio100322_PlaylistManager.isExpanding(this)) {

                // Show the refresh animation if the configuration change
                // happened while the playlist is being refreshed

                startRefreshAnimation();
            }
        }

        // Always use the music volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is requested once here; onDelayedAdLoad can request it again into the same
        // layout.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        //
        // Remember the display rotation
        //

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded only when a default display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the color from the toolbar theme. onToolbarSwatchReady
        // later passes a real text color.
        applyToolbarTheme(-1);
    }


    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch; the bar keeps its background, but the text color is still applied.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the fields onCreate restores under the same keys. The key names must match those
        // reads exactly, or restored values fall back to null, false or 0.
        super.onSaveInstanceState(outState);

       if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog is up with its view. Otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Returning from the stopped state, an expandable playlist is expanded again if the
        // manager last recorded EXPANDED, or reloaded with the 24-hour age limit if it recorded
        // SAVED. Other statuses leave it as is.
        super.onRestart();

        // Re-expand or reload an expandable playlist depending on
        // what the playlist manager last did with it

        if (playlistExpandable) {
            AdManager.refresh();

            ContextWrapper context = this;
            PlaylistStatus status = Radio100322_PlaylistManager.readStatus(context);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retaining = true;
        Object o = super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playlist state are saved on every pause, so refreshPlaylist can
        // restore the scroll position later.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, since the preference can change while the screen is stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. The START action and player type extra
        // travel with the bind intent, and serviceBinding is raised first so onStop can undo a
        // bind that has not connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection,  Context.BIND_AUTO_CREATE);
         }
        // Bound on every start without a live connection. The connection callback merges the cache
        // file and starts the sync task.
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver covers state, now-playing text, position, track change and error broadcasts
        // from the audio service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receives the outcome of SetRingtoneService, started by setRingtoneFromItem.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Receives load, not-loaded, saved, expanded and error results from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs even before the service connects; updateNowPlaying does nothing while audioService
        // is null.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable playlist is persisted here, and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable) {
            if (Radio100322_PlaylistManager.isSavingOrExpanding(this)) {
                // The service will save
            } else {
                savePlaylistState();
            }
        }

        // Cancelled before the cache connection is released, because the task reads cacheService
        // from its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Flags are reset so the next onStart binds again.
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

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups find them again. The refresh animation and
        // blinker are stopped, and the time is left visible for the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // The blinker is started again by onServiceConnected when the service is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback cannot show dialogs after destruction, and
        // the service reference is released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    //
    // View setup
    //

    @Override
    protected void setContentView() {
        // The base class calls this to set the shared audio_main layout, which the music_controls
        // stub and recycler belong to.
        setContentView(R.layout.audio_main);
    }

    //
    // Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // showShareItem is true at its declaration and is not changed in this class.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A refresh requested before the
        // menu existed is started now through progressWhenReady.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items act only when a playlist exists. Shuffle items set the mode but leave
        // handled false, so the base class sees them too. Unknown items go to the base class as
        // well.
        boolean handled = false;
        Playlist.ShuffleMode newShuffleMode = null;
        Playlist.RepeatMode newRepeatMode = null;
        
        switch (item.getItemId()) {         
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
               break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            // The scroll position is saved before expanding, because refreshPlaylist scrolls to
            // the saved listIndex when the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent only with a bound service, but the item counts as handled either
                // way.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text, formatted with listening_to, and appends the
            // URI of a remote item. For example, text "Song" with remote URI u gives
            // listening_to("Song") + " " + u. A no-track or empty text leaves just the URI, or the
            // app-name message if that is empty too.
            case R.id.share:
                String share;
                String defaultShare = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    share = audioService.getNowPlayingText();
                    if (share == null || share.length() == 0 || share.equals(getString(R.string.no_track))) {
                        share = defaultShare;
                    } else {
                        share = getString(R.string.listening_to, share);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildNowPlayingText(playlist.getCurrentItem());
                } else {
                    share = defaultShare;
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
        }
        
        // Handled items return true; the rest return whatever the base class returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }


    //
    // Actions
    //

    @Override
    public void onClick(View view) {
        // Views without a matching id are ignored, and every branch except play acts without
        // changing the service's playlist.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hand the playlist to the service
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    // Plays the playlist's current index, or 0 when there is no playlist. The
                    // playlist is handed over first, so the index refers to this list.
                    int id =  playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", id);
    
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the local current index moves and the list is redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Mirrors the previous-track branch, with a MANUAL advance reason for the local
                // step.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (currentRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    	break;
                    case ALL_TRACKS:
                    	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    	break;
                }
            }
        }
    }

    //
    // PlaylistAdapter.ItemClickListener methods
    //
    
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    //
    // Helpers
    //
    
    private void expandPlaylist() {
        // Sends the resource ids of the track arrays to the playlist manager, which expands them
        // and, with SAVE_AFTER_EXPANDING, saves them to Radio100322_playlist.json. The reply comes
        // back as PLAYLIST_EXPANDED or ERROR.
        int filesResId = R.array.Radio100322_track_files;
        int titlesResId = R.array.Radio100322_track_titles;
        int descriptionsResId = R.array.Radio100322_track_descriptions;
        int trackTypeResId = R.array.Radio100322_track_types;

        Context c = getApplicationContext();
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.action.EXPAND", null, c, Radio100322_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100322/radio_playlist_472728_260045_100322";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // A playlist built here without tracks becomes the manager's current playlist before the
        // request starts. It carries the folder, id and modes that expansion works with.
        Radio100322_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypeResId);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100322_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    /**
     * The local current index moves even without a service. Playback starts only when the adapter
     * has an item at that position and the service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Start the audio service and tell it what to play
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next updateNowPlaying write the
                // now-playing text again.
                trackTitleView = null;

                // Bind to service
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * False when either side is missing. Otherwise it reports whether the service's playlist is
     * equivalent to this screen's by isSameAs. Most display updates, and every broadcast in
     * AudioServiceReceiver, depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            return playlist.isSameAs(playingPlaylist);
        }
        return false;
    }

    /**
     * Creates the adapter the first time and reuses it later. It then scrolls to the listIndex
     * savePosition stored in the activity's own preferences, not in the shared file from getPrefs.
     */
    private void refreshPlaylist() {
        if (recyclerView == null) {
            return;
        }
            
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100322);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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

        // Handle auto-playing
        //
        if (playlist != null && audioService != null) {
            // Plays the requested row only when the service is stopped, or paused on a different
            // playlist. For example, a service that is playing gives isStopped false and isPaused
            // false, so nothing starts and the request is dropped.
            if (autoPlayTrack >= 0) {
                // Auto-play a track when first entering the activity
                autoPlayFirst = false;
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean playListsMatch = playlist.isSameAs(playingPlaylist);
                boolean playItem = audioService.isStopped() ||
                        audioService.isPaused() && !playListsMatch;
                if (playItem) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                autoPlayFirst = false;
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean playListsMatch = playlist.isSameAs(playingPlaylist);
                boolean playItem = audioService.isStopped() ||
                    audioService.isPaused() && !playListsMatch;
                if (playItem) {
                    playTrack(0);
                }
            }
        }
    }

    //
    // Save / restore
    //

    private SharedPreferences getPrefs() {
        // Shared preferences file where setShuffleMode and setRepeatMode store PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. With a playlist, it
     * also saves the player state name and the current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    AudioService.PlaybackState state;
                    int currentTrack;
                    if (playlist != null) {
                        state = playlist.playerState;
                        currentTrack = playlist.getCurrentIndex();
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Priority order: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * OFF when there is no playlist or it has no repeat mode.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    //
    // Option helpers
    //

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Updates the local playlist and the service's playlist, which may be one object. It
        // stores the enum name under PLAYLIST_MODE, then shows the toast when text is given; the
        // menu path passes null.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = audioService != null
            ? audioService.getPlaylist()
            : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its own setter, while the local playlist field is assigned
     * directly; both are stored under REPEAT_MODE by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //
    // UI state
    //

    private void setTimeText(String text) {
        // Also used to cache timeView for the blinker and progressRunnable.
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * With -1, the color comes from the toolbar theme's text color. If the theme attribute
     * resolves to 0, accentColor keeps its previous value. tintedColor starts as the accent and is
     * replaced by the theme's tint when the attribute exists.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        tintedColor = accentColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }


        // Change the color of the track title and time and the player icons

        ImageView imageView;

        // SRC_IN keeps the icon's shape and alpha but replaces its pixels with the accent color.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady is
     * recorded so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears progressWhenReady, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. Writes the now-playing text when no title
     * view is cached, shows the position or 0:00 for -1, and while playing schedules
     * progressRunnable one second later, which keeps rescheduling itself while playback goes on.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                boolean playing = audioService.hasCurrentTrack();
                if (playing) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String time;
                    if (seekPosition != -1) {
                        time = TimeFormatter.format(seekPosition);
                    } else {
                        time = "0:00";
                    }
                    setTimeText(time);
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    // Keeps the service's current track when the playlist is replaced
    // and hands the new playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the field before calling, so the equals test asks
        // whether the service holds some other object. If that object is not equivalent to the new
        // playlist, the service keeps it and nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.equals((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted if it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first by item, then by URI. For example, a track found at index 5 in the new
                    // list makes 5 the current index.
                    int id = oldPlaylist.getCurrentIndex();
                    if (id == -1 || !AudioItem.areSame(oldPlaylist.getItem(id), audioService.getCurrentItem())) {
                        // Find the corresponding new index
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Try to find a matching item
                            id = newPlaylist.indexOf(item);
                            if (id == -1) {
                                // Try to find a matching URL
                                id = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            id = -1;
                        }
                    }
                    // -1 or any other invalid index leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(id)) {
                        newPlaylist.setCurrentIndex(id);
                    }
                }
                // The player state is copied over whenever the service had a playlist, so the rows
                // show the service's actual state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty name. Otherwise it checks on disk the
     * path the cache service resolves for the name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getPath(filename)).exists();
    }

    //
    // Helpers
    //

    // Set a ringtone after checking for the required permission
    // and associated user rationale dialogs

    private void setRingtoneWithPermission(int type,int itemId) {
        // The pending action is recorded first, because the rationale dialog and the permission
        // request finish asynchronously.
        pendingType = type;
        pendingItemId = itemId;

        // Check if the write permission has already been granted
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an explanation to the user *asynchronously*
                // rather than using a blocking synchronous dialog
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // pendingType doubles as the request code, which
                                // onRequestPermissionsResult matches against the menu group ids.
                                ActivityCompat.requestPermissions(Radio100322.this, permissions, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionRationale(rationale, okCallback, cancelCallback);
            } else {
                // Request the permission.  The result will be received in onRequestPermissionsResult.
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The menu group id is the request code; the result arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Permission already granted

            switch (type) {
                case MENU_ITEM_RINGTONE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_NOTIFICATION_SOUND:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_ALARM_SOUND:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Called from onCreate and onRestart; invalidateAfter becomes MAX_AGE_MILLISECS, so a saved
     * playlist older than that counts as not loaded.
     */
    private void requestPlaylistLoad(long invalidateAfter) {
        // From onCreate or onRestart
        Context c = this;
        Intent fullIntent = new Intent("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.action.LOAD",
                null, c, Radio100322_PlaylistManager.class);
        fullIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100322_playlist.json");
        fullIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", invalidateAfter);
        startService(fullIntent);
    }

    /**
     * Only the file name travels in the intent. The playlist object goes through the manager's
     * static current-playlist slot, which must be set before the service starts.
     */
    private void savePlaylistState() {
        Context c = this;
        Intent fullIntent = new Intent("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.action.SAVE",
                null, c, Radio100322_PlaylistManager.class);
        fullIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100322_playlist.json");
        Radio100322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(fullIntent);
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone radio. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemId, int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
        		AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                	audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                	if (audioItem.type.isLiveStream()) {
                		String typeName = getRingtoneTypeName(type);
                		Toast.makeText(this,
                			getString(R.string.unable_to_set_live_stream, typeName),
                			Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    	Toast.makeText(this,
                        		R.string.unable_to_set_ringtone_on_wifi,
                        		Toast.LENGTH_LONG).show();
                    } else {
                		Intent intent  = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
                		startService(intent);
                	}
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
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return telephonyManager == null|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Before API 23 there is no runtime grant for writing settings, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }    

    /**
     * Records the pending action, then explains the need for the grant. Confirming opens the
     * system write-settings screen for this package, whose result returns to onActivityResult with
     * code 50.
     */
    private void requestWriteSettingsWithPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        };

        showPermissionRationale(rationale, okCallback, cancelCallback);
    }

    /**
     * Both buttons share okCallback, which tells them apart by the which value; back or an outside
     * touch goes to cancelCallback.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okCallback)
                .setNegativeButton(android.R.string.cancel, okCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    private static String getEventName() {
        // "Radio" lower-cased plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Examples: title "Song" with album "Live" and genre "Rock" gives "Song (Live, Rock)". With
     * only an artist "Band" it gives "Song (Band)". With no title the URL alone is used. A
     * shareable URL is appended after a space. A non-empty result goes through the listening_to
     * format string; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third detail shown after the title is read from item.year.
                String genre = item.year;
                
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                
                if (hasAlbum || hasArtist || hasGenre) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasGenre) {
                            nowPlaying += ", " + genre;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasGenre) {
                            nowPlaying += ", " + genre;
                        }
                    } else if (hasGenre) {
                        nowPlaying += genre;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        if (nowPlaying.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    //
    // Receivers
    //

    private String statusText;

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist, so playback of
     * another playlist never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                // Paused starts the blinking time. Playing and Preparing stop it and leave the
                // time visible. Stopped resets the seek bar and time and clears the title.
                switch (state) {
                    // Permanent states
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        // Stop blinking the time
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Transitional states
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        // Stop blinking the time
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                // The list is redrawn after every state change so rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While the service is stopped, a non-empty text is blanked if the title
                    // currently shows something other than the no-track text. An empty text always
                    // becomes the no-track text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Don't show the now-playing text while the player is stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a null message leaves the title
                // as it is.
                String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    private void setTrackTitle(String title) {
        // statusText is kept even when no view is found, so onSaveInstanceState can store it and
        // the Stopped and text-changed cases can compare against it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	// Ringtone set; nothing to show
            } else if ("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action)) {
            	// Ringtone not set; nothing to show
            }
        }

    }
    
    /**
     * Applies the playlist manager's results. The new playlist is fetched from the manager's
     * static current-playlist slot, not from the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {

            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old local playlist before it is replaced. The service gets
                // the new playlist when it has none or holds one equivalent to the old one.
                boolean playItem = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null) {
                        playItem = true;
                    } else if (playingPlaylist.isSameAs(playlist)) {
                        playItem = true;
                    }
                }

                // The modes are read before the swap, so the user's current choices carry over to
                // the loaded playlist.
                Playlist.RepeatMode newRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist currentPlaylist = Radio100322_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Maps the service's current track into the new list, then refreshes the
                    // adapter and scroll position and sends the result back to the manager with
                    // SAVE.
                    syncServicePlaylist(playlist);

                    refreshPlaylist();
                    savePlaylistState();

                    // Hand the loaded playlist to the audio service

                    if (playItem) {
                        // playItem can only be true when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A paused service on this playlist gets the blinking time back, as in
                    // onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, or it was older than the maximum age, so the playlist
                // is built by expansion instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playItem = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null) {
                        playItem = true;
                    } else if (playingPlaylist.isSameAs(playlist)) {
                        playItem = true;
                    }
                }
                
                Playlist.RepeatMode newRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Radio100322_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylist();

                    // Update the audio service playlist to reflect the
                    // expanded playlist

                    if (playItem) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped whether or not the manager had a playlist ready.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472728.Radio100322.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws for a status name it does not know. Only ERROR_EXPANDING
                    // changes the display, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Cache changes need no update here
        }
    }

    //
    // Progress
    //

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays; the chain ends when playback stops
            // because nothing is reposted. It uses the seek bar's queue when the seek bar is
            // cached, otherwise the time view's. Position -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable,1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    String time;
                    if (seekPosition != -1) {
                        time = TimeFormatter.format(seekPosition);
                    } else {
                        time = "0:00";
                    }
                    setTimeText(time);
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayControls(boolean isPlaying) {
        // Pause shows only while playing this screen's playlist, and play shows otherwise, so one
        // of the two is visible when both exist.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Dialogs
    //


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen. If the grant now exists, the pending
        // action restarts through setRingtoneWithPermission, which goes on to the storage
        // permission check. Otherwise the pending action is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemId != -1) {
                        setRingtoneWithPermission(pendingType, pendingItemId);
                    }
                } else {
                    pendingType = -1;
                    pendingItemId  = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu group ids passed in setRingtoneWithPermission. The pending
        // state is cleared afterward in every case, including denial and codes passed to the base
        // class.
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
     * by setRingtoneFromItem.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    // Shows the track info dialog once the info has been fetched
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // May be called from a background callback, so the dialog work is posted to the handler.
        // The fetch state is cleared at once, and the posted code swaps progress dialog 3 for info
        // dialog 2 with a fresh scroll offset.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * With stream info, the title gains the stream's song title after a blank line, for example
     * "Radio", two line separators, then "Song". A status line, listener counts, peak and maximum
     * listeners and bitrate follow, each on its own line. Artist, album and year are blanked, so
     * those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the cancellable progress dialog. Other ids go
        // to the base class.
        switch (id) {
            case 2:
                // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the dialog clears the flag, so it is not shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Show a cancellable dialog while getting track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface posDialog) {
                        // Cancelling abandons the fetch and removes the dialog, so the next
                        // showDialog(3) builds and prepares a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For dialog 2, each section is filled from its
        // field, or its heading, divider and text are hidden when the value is empty.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Show track info
                if (!showingTrackInfo || trackInfoView == null) {
                   return;
                }
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; the saved offset is applied only when a description exists.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
                break;
            case 3:
                // Get track info
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A stream URL equal to lastBadUrl skips the fetch and shows empty stream info
                    // straight away.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            // Shoutcast or icecast
                            trackInfoItem = item;
                            trackInfoTask = new StreamInfoTask2(new Radio100322StreamInfoListener(this, item));
                            trackInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // The callback runs off the main thread, so it clears the task state and
                        // posts the dialog swap to the handler. Without info, the title falls back
                        // to the item's and the other fields are blanked.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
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
                        };
                        // The asset path is the item URI joined to the playlist folder when that
                        // folder is set, e.g. folder f and URI "a.mp3" give "f/a.mp3". If openFd
                        // throws IOException, the fetch is dropped and Radio100322ShowInfoRunnable
                        // is posted instead.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Asset path inside the playlist folder
                                    url = folder + "/" + url;
                                }
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor afd = assetManager.openFd(url);
                                trackInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio100322ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to describe, an error runnable is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Radio100322ErrorRunnable(this));
                    }
                }
                break;
        }
    }
    
    /**
     * Runs one background pass over every playlist row, matching cache entries with files on disk
     * and with the service's playback. It returns whether any entry changed, so onPostExecute
     * redraws the list only when needed. It reads activity fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
    	Radio100322 activity;

        @Override
		protected void onCancelled() {
		}
    	
        @Override
		protected Object doInBackground(Object[] args) {
        	boolean contentChanged = false;
            // The playlist reference is read once, so a swap during the pass does not change the
            // list being walked.
            Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.cacheService != null) {
            	boolean isConnected = NetworkState.isConnected();
            	boolean autoCache = NetworkState.isDownloadAllowed();
            	AudioService audioService = activity.audioService;
            	if (audioService != null) {
            		// When the service is not playing this playlist, an empty item is compared
            		// against, so no row matches the playing item.
            		boolean playingThis = syncPlaylist.isSameAs(activity.audioService.getPlaylist());
            		AudioItem audioItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = syncPlaylist.size();
                    for (int i = 0 ; i < count && !isCancelled() ; i++) {
                    	AudioItem item = syncPlaylist.getItem(i);
                    	if (item != null) {
                        	String url = item.uri;
                        	boolean sameUrl = item.isSameAs(audioItem);
                        	if (activity.cacheService.containsItem(url)) {
                            	CacheItem cacheItem = activity.cacheService.getItem(url);
                            	// A downloaded entry is demoted when offline or when its file is
                            	// missing. An entry in DOWNLOADED state without the flag is
                            	// promoted when online with the file present, or otherwise reset
                            	// to NONE.
                            	if (cacheItem.downloaded) {
                            		// Keep the display up to date
                            		if (!(isConnected && activity.cachedFileExists(cacheItem.path))) {
                        				activity.cacheService.setDownloaded(url, false);
                        				contentChanged = true;
                                	}
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                	if (isConnected && activity.cachedFileExists(cacheItem.path)) {
                            			activity.cacheService.setDownloaded(url, true);
                                	} else {
                            			activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                	}
                                	contentChanged = true;
                                }
                            	CacheItem.CacheState status = cacheItem.state;
                            	// Queued entries start downloading only when downloads are allowed
                            	// and the item is downloadable and not live. Rows shown as playing
                            	// or streaming that are not the service's current item are marked
                            	// STOPPED.
                            	if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                	if (item.isDownloadable() && !item.type.isLiveStream()) {
                                		activity.cacheService.downloadFile(item.uri);
                                	}
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                		     status == CacheItem.CacheState.STREAMING) && (!playingThis || !sameUrl)) {
                                	activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                	contentChanged = true;
                                }
                            }
                            // Keep the playing item up to date
                        	if (playingThis && sameUrl) {
                                CacheItem.CacheState playState;
                        		if (activity.audioService.isPlaying()) {
                        			if (activity.audioService.isStreaming()) {
                        				playState = CacheItem.CacheState.STREAMING;
                               		} else {
                        				playState = CacheItem.CacheState.PLAYING;
                               		}
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                        			playState = CacheItem.CacheState.PAUSED;
                           		}
                                activity.cacheService.setStatus(url, playState);
                                contentChanged = true;
                        	}
                        }
                    }
                } else {
                    // Without a service only the file-presence rules apply; rows whose entry is
                    // neither downloaded nor in DOWNLOADED state are skipped.
                    int count = syncPlaylist.size();
                    for (int i = 0 ; i < count && !isCancelled() ; i++) {
                    	AudioItem item = syncPlaylist.getItem(i);
                    	if (item != null) {
                        	String url = item.uri;
                        	if (activity.cacheService.containsItem(url)) {
                            	CacheItem cacheItem = activity.cacheService.getItem(url);
                            	if (cacheItem.downloaded) {
                            		// Keep the display up to date
                            		if (isConnected && activity.cachedFileExists(cacheItem.path)) {
                            			continue;
                            		}
                        			activity.cacheService.setDownloaded(url, false);
                                } else {
                                	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                		continue;
                                	}
                                	if (isConnected && activity.cachedFileExists(cacheItem.path)) {
                            			activity.cacheService.setDownloaded(url, true);
                                	} else {
                            			activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                	}
                                }
                                contentChanged = true;
                    		}
                        }
                    }
                }
    		}
        	return new Boolean(contentChanged);
        }
        
		@Override
        protected void onPostExecute(Object result) {
            Boolean contentChanged = (Boolean)result;
        	// The list is redrawn only when the task was not cancelled, something changed, and the
        	// recycler still exists.
        	if (!isCancelled() && contentChanged && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
            }
        }
    }
}
