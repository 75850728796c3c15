/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, while playback runs
 * in a bound AudioService and downloads run in a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded in the background by
 * Radio223809_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist for the list and the service. onStart binds both services and
 * registers three receivers, and onStop saves the playlist, cancels the cache sync task, unbinds
 * and unregisters, so each visible period gets its own connections. The audio connection callback
 * reconciles the activity's playlist with the service's and runs any pending autoplay; after that,
 * service broadcasts drive the buttons, the title, the elapsed time and a blink while paused. Row
 * context menus lead to setting a ringtone behind permission steps, sharing, cache actions, and a
 * track info dialog filled by background metadata tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the play, pause and stop buttons, and its own
 * item-click and context-menu listener for the rows, because refreshPlaylistView passes this for
 * all three adapter listener arguments.
 */
public class Radio223809 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; it is later handed to
     * AppInfo.getAppName when the share text falls back to the app's name.
     */
    int themeColor = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * showingTrackInfo and the trackInfo fields below are written by startTrackInfo and read by
     * onPrepareDialog to fill dialog 2. They are saved and restored with the instance state, so
     * the dialog shows the same content after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched. It is set by the track info menu entry and
     * cleared by startTrackInfo, a cancel, a failed asset open or onDestroy. A non-null saved
     * value makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    MetadataTask metadataTask;
    /**
     * isNewMetadataUrl refuses a live stream's metadata fetch when the stream's uri equals this
     * value, which is saved under the key "LastBad7Html". Because the field is volatile, a write
     * made on any thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * refreshNeeded keeps the refresh menu item, progressOnReady records a refresh animation
     * requested before that item existed, and playlistExpandable selects the background load path.
     * All three survive recreation through the saved state.
     */
    private boolean refreshNeeded;
    private boolean progressOnReady;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configRetained;
    private AudioService audioService;
    /**
     * serviceBound is set only by the connection callback, while serviceStarted marks that a bind
     * was requested. onStop unbinds when either is true, so a bind whose callback has not arrived
     * yet is also undone.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private Playlist playlist;
    private PlaybackHelper pendingLoader;
    /**
     * -1 in both fields means no request is pending. pendingRequestCode holds 1, 2 or 3 from the
     * context menu group. pendingRingtoneType holds the playlist position taken from the menu item
     * id, carried across the settings screen and permission dialog round trips.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshItem;
    /**
     * Track index from the start intent's "AutoPlayTrack" extra, -1 for none. The service
     * connection or refreshPlaylistView plays it once, whichever first finds both a playlist and a
     * bound service, and then resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    private Toast toast;
    private CacheSyncTask cacheTask;
    private boolean showShareAction;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Phase of the pause blink: each tick shows the time view when this is true and hides it when
     * false, then flips the flag.
     */
    private boolean trackInfoBlinkOn;
    private int themeColorValue;
    private int toolbarColor;
    private int resolvedToolbarColor;
    private ServiceConnection audioConnection;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    private String statusText;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity. startTrackInfo, the asset-failure runnable and the error runnable all go through
     * it.
     */
    private final Handler handler;
    private View trackInfoView;
    private BlinkTimer blinkController;
    /**
     * Reposts itself every 1000 ms while the service reports playing, so a single post from
     * updatePlaybackUi keeps the elapsed time moving until playback stops.
     */
    private Runnable progressUpdater;
    private int rotation;

    /**
     * Sets every sentinel and builds the service connections and runnables, so they already exist
     * when onStart first binds and when the blink timer is first started.
     */
    public Radio223809()
    {
        // -1 in both request fields means no ringtone request is waiting on a permission step.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        // Both color fields start from the same constant and keep it until applyToolbarColors,
        // called at the end of onCreate, replaces them.
        this.themeColorValue = -536870913;
        this.resolvedToolbarColor = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        // The ringtone, notification and alarm menu entries are added only when their flag is
        // true, and these flags start false, while sharing starts allowed.
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.trackInfoBlinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the bindService call in onStart or playTrack connects to AudioService.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds only a reference to the service, so get() can return null; the
                // checks below and in updatePlaybackUi test audioService before using it.
                Radio223809.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Radio223809.this.serviceBound = true;
                Radio223809.this.updatePlaybackUi();
                // onStop stops the blink timer, so it is started again here when the service is
                // already paused on this playlist.
                if (Radio223809.this.audioService != null && Radio223809.this.isPlayingCurrentPlaylist() && Radio223809.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio223809.this.blinkController != null) {
                        Radio223809.this.blinkController.start();
                    }
                }

                Playlist svcPlaylist;
                // There are three cases. If the service holds a non-empty playlist that isSameAs
                // ours, its instance replaces ours, so its cursor and state win. If it holds none
                // or an empty one, it receives ours. If it holds a different playlist, that
                // playlist is left alone.
                if (Radio223809.this.playlist != null && Radio223809.this.audioService != null) {
                    svcPlaylist = Radio223809.this.audioService.getPlaylist();
                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        if (Radio223809.this.playlist.isSameAs(svcPlaylist)) {
                            Radio223809.this.playlist = svcPlaylist;
                            Radio223809.this.audioService.playerType = 3;
                            Radio223809.this.audioService.setAutoPlay(false);
                            // The adapter may still be unset if no playlist has been built yet;
                            // then there is nothing to redraw.
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio223809.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        Radio223809.this.audioService.setPlaylist(Radio223809.this.playlist);
                        Radio223809.this.audioService.playerType = 3;
                        Radio223809.this.audioService.setAutoPlay(false);
                    }

                    // An explicit track index wins over the plain pending flag, which plays track
                    // 0. Both run only inside the playlist-and-service check, so with no playlist
                    // yet the request waits for refreshPlaylistView.
                    if (Radio223809.this.autoPlayTrack >= 0) {
                        Radio223809.this.playTrack(Radio223809.this.autoPlayTrack);
                        Radio223809.this.autoPlayTrack = -1;
                        Radio223809.this.autoPlayPending = false;
                    } else if (Radio223809.this.autoPlayPending) {
                        Radio223809.this.playTrack(0);
                        Radio223809.this.autoPlayPending = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the audioService reference is kept until onDestroy.
                Radio223809.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio223809.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Radio223809.this.cacheBound = true;
                // The cache service first switches to its shared file and then merges this
                // activity's own file into it. The sync task starts only after both steps, so it
                // sees the merged entries.
                Radio223809.this.audioCacheService.changeFile("audio_cache.dat");
                Radio223809.this.audioCacheService.loadAndMerge("Radio223809_cache.dat");

                // A new task is created for each connection and given the activity directly;
                // onStop cancels it, and onPostExecute redraws the rows only when the task changed
                // something.
                Radio223809.this.cacheTask = new CacheSyncTask();
                Radio223809.this.cacheTask.activity = Radio223809.this;
                Radio223809.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio223809.this.cacheBound = false;
                Radio223809.this.pendingLoader = null;
            }
        };
        // Blinks the elapsed time while playback is paused
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick alternates the elapsed-time view between VISIBLE (0) and INVISIBLE
                // (4). INVISIBLE keeps the view's space, so the row does not shift. With the flag
                // false, the first tick hides the text and sets the flag, and the next tick shows
                // it again.
                if (Radio223809.this.currentTimeView != null) {
                    TextView timeView;
                    int visibility;
                    if (Radio223809.this.trackInfoBlinkOn) {
                        timeView = Radio223809.this.currentTimeView;
                        visibility = 0;
                    } else {
                        timeView = Radio223809.this.currentTimeView;
                        visibility = 4;
                    }

                    timeView.setVisibility(visibility);
                    Radio223809.this.trackInfoBlinkOn = !Radio223809.this.trackInfoBlinkOn;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Both branches read the position and schedule the next run on whichever view
                // exists: the seek bar when it was found, otherwise the elapsed-time view.
                int pos;
                if (Radio223809.this.audioService != null) {
                    if (Radio223809.this.seekBar != null) {
                        pos = Radio223809.this.audioService.getPosition();
                        // A position of -1 is shown as "0:00" instead of being formatted.
                        if (pos != -1) {
                            Radio223809.this.seekBar.setProgress(pos);
                            Radio223809.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio223809.this.seekBar.setProgress(pos);
                            Radio223809.this.setCurrentTimeText("0:00");
                        }

                        // The loop ends by itself once the service stops playing; updatePlaybackUi
                        // or the Playing broadcast starts it again.
                        if (Radio223809.this.audioService.isPlaying()) {
                            Radio223809.this.seekBar.postDelayed(Radio223809.this.progressUpdater, 1000L);
                        }
                    } else {
                        pos = Radio223809.this.audioService.getPosition();
                        if (pos != -1) {
                            Radio223809.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio223809.this.setCurrentTimeText("0:00");
                        }

                        if (Radio223809.this.audioService.isPlaying()) {
                            Radio223809.this.currentTimeView.postDelayed(Radio223809.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop are sent to the service as intents
     * carrying the service's own action strings; without a bound service those three clicks do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int pos;
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this activity's playlist before the play intent, so it
                    // starts at the playlist's current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        pos = this.playlist.getCurrentIndex();
                    } else {
                        pos = 0;
                    }

                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", pos);
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows are redrawn, so the highlight
                // changes without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                // Same split as prev, moving forward with a MANUAL advance reason when the service
                // is not on this playlist.
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode, including a
                // null one from the playlist, becomes SEQUENTIAL. setShuffleMode persists the new
                // mode and toasts the message.
                if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String tempMessage = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(shuffleMode, tempMessage);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, OFF begins with ONE_TRACK on the first tap.
                Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String tempMessage = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(mode, tempMessage);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(mode, message);
                        return;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        String m = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(mode, m);
                        return;
                    default:
                        return;
                }
            }

        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; valid ones go through playTrack.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a row's menu in which the group id selects the action and the item id carries the row
     * position, which onContextItemSelected reads back. Nothing is added for an invalid position
     * or a missing playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, because setRingtone refuses ringtone type 1
            // when hasPhoneService is false.
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio223809_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted and a request is
        // pending, the storage permission step follows; a refusal clears the pending pair.
        switch(requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                        this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRingtoneType = -1;
                }
            // Case 50 has no break, so it falls through and the result also reaches the
            // superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; an id of -1 is passed on
        // to the superclass.
        int ret = item.getItemId();
        if (ret == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent = null;
            switch(item.getGroupId()) {
                // Groups 1, 2 and 3 first need write-settings access, which canWriteSettings
                // reports as granted below API 23. Without it, the user is sent to the settings
                // screen and the request resumes in onActivityResult.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, ret);
                        } else {
                            this.requestWriteSettingsPermission(1, ret);
                        }
                    }

                    return true;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, ret);
                        } else {
                            this.requestWriteSettingsPermission(2, ret);
                        }
                    }

                    return true;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, ret);
                        } else {
                            this.requestWriteSettingsPermission(3, ret);
                        }
                    }

                    return true;
                // Share builds its text with describeItem and falls back to listening_to with the
                // app name when that text is empty. A missing playlist or item only shows a toast,
                // and no chooser is started.
                case 4:
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(ret);
                            if (audioItem != null) {
                                String intent1 = this.describeItem(audioItem);
                                if (intent1.length() == 0) {
                                    String appName = AppInfo.getAppName(this, this.themeColor);
                                    intent1 = this.getString(R.string.listening_to, appName);
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", intent1);
                            } else {
                                Toast toastMsg = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toastMsg.show();
                            }
                        } else {
                            Toast toastMsg1 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toastMsg1.show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }

                    return true;
                // Track info stores the item and opens progress dialog 3, whose onPrepareDialog
                // starts the metadata fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(ret);
                        if (track != null) {
                            track.type.isLiveStream();
                            this.pendingTrack = track;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Download-then-play applies only to downloadable items that are not live streams.
                // The AudioService PLAY intent is wrapped in a PendingIntent that goes to the
                // cache service. It carries the track index, a player type of 3, the playlist id,
                // the manager prefix, the title when non-empty, and a second PendingIntent that
                // reloads the playlist file.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(ret);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(),
                            // because PendingIntents whose intents differ only in extras and that
                            // share a request code are treated as the same one.
                            int requestId = RequestCodes.next();
                            Playlist intent2 = this.playlist;
                            String title = track.title;
                            Intent playServiceIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playServiceIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", ret);
                            playServiceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                            if (intent2 != null) {
                                playServiceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", intent2.id);
                            }

                            playServiceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio223809_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playServiceIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio223809_PlaylistManager.createLoadIntent(this, "Radio223809_playlist.json");
                            playServiceIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestId, playServiceIntent, 0);
                            if (playIntent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise an explicit DOWNLOAD intent starts the service with
                                // the uri, autoplay set to true and the play PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(track.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(cacheIntent);
                                }
                                // This is a break, not a return, so this path also reaches the
                                // analytics calls after the switch.
                                break;
                            }

                            Toast toastMsg4 = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toastMsg4.show();
                            return true;
                        }
                    }

                    return true;
                }
                // Download only, with the same eligibility as above; autoplay is false when the
                // service has to be started by intent.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(ret);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }

                    return true;
                }
                // Cancelling needs a bound cache service; without one the entry does nothing.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(ret);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                        }
                    }

                    return true;
                }
                // Groups 14 and 15 both play the row and then reach the analytics calls after the
                // switch.
                case 14:
                case 15:
                    this.playTrack(ret);
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; otherwise the selection is consumed without effect.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(ret)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }

                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(ret)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }

                    return true;
                // Resets the row's stored playback progress to 0 in the cache service. If the row
                // is the service's current track, playback is stopped first. The rows are redrawn
                // only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(ret)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(ret), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(ret), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    return true;
                // Deletes the row's cached file, either directly through the bound service or
                // through a DELETE intent that starts it.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(ret);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", track.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }

                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached only by the cases that break out of the switch: group 11 once its
            // PendingIntent exists, and groups 14 and 15.
            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
    }

    /**
     * Builds the controls and the list first, then restores saved state and reads the start
     * intent, and only then picks the playlist source, because that choice depends on the restored
     * flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio223809_activity_title);
        // The stub is replaced by the radio controls layout; an inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id it has in that layout.
        ViewStub stubToInflate = (ViewStub)this.findViewById(R.id.music_controls);
        if (stubToInflate != null) {
            stubToInflate.setLayoutResource(R.layout.radio_controls);
            stubToInflate.setInflatedId(-1);
            View inflated = stubToInflate.inflate();
            if (inflated == null) {
                stubToInflate.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null, and each gets this activity as its click
        // listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        ImageButton view;
        if (this.playButton != null) {
            view = this.playButton;
            view.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            view = this.pauseButton;
            view.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            view = this.stopButton;
            view.setOnClickListener(this);
        }

        // A fixed size tells RecyclerView that changes to the adapter's content do not change the
        // view's own size, so it can skip re-measuring on updates.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppNameResId(this);
        }

        boolean shouldStartProgress = false;
        // A restored pendingTrack means a metadata fetch was under way, which below forces a fresh
        // playlist load with a max age of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                shouldStartProgress = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back into the title view at once, before any service
            // connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        // Extras are read only on a fresh start, so recreation after a rotation does not replay
        // the autoplay request.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file in the
        // background. The load accepts a file up to 86400000 ms (24 hours) old, or uses 0 when
        // track info is showing or was being fetched. Otherwise the playlist is built right here
        // from the resource arrays and shown.
        if (!Radio223809_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio223809_track_types, R.array.Radio223809_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || shouldStartProgress) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio223809/radio_playlist_472728_260045_223809";
                Playlist.PlaylistBuilder withTracks = expander.addTracks(this, R.array.Radio223809_track_files, R.array.Radio223809_track_titles, R.array.Radio223809_track_descriptions, R.array.Radio223809_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, its result arrives later as a broadcast. The flags
            // are recomputed only on a fresh start, because saved state has already restored them,
            // and the spinner starts if an expansion is running.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio223809_track_types, R.array.Radio223809_track_files);
            }

            if (Radio223809_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this
        // activity is in front.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the color from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while metadata
     * loads; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the saved state and
                        // onPrepareDialog stop treating the dialog as open.
                        Radio223809.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio223809.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removeDialog then discards the managed
                        // dialog, so the next showDialog(3) creates a new one.
                        if (Radio223809.this.metadataTask != null) {
                            Radio223809.this.metadataTask.cancel(true);
                            Radio223809.this.metadataTask = null;
                            Radio223809.this.pendingTrack = null;
                            Radio223809.this.removeDialog(3);
                        }

                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon; when
        // sharing is off, the item is removed.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is true. A refresh animation requested
        // before the menu existed starts now that the item is known.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressOnReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout view = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, view);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch with interruption and drops the service reference.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        String msg;
        Intent intent;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch(item.getItemId()) {
            // The go-to-current-track entry always shows the no-current-track message.
            case R.id.goto_current_track:
                msg = this.getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                toast.show();
                done = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the new playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                done = true;
                break;
            // Share text prefers the service's now-playing text when the service has a track and
            // the text is neither empty nor the no-track string, and it appends a remote item's
            // uri. Without a service track it uses describeItem on the playlist's current item.
            // For example, text "Song" with a remote uri U gives listening_to("Song") + " " + U.
            case R.id.share:
                msg = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String newText = this.audioService.getNowPlayingText();
                    if (newText != null && newText.length() > 0 && !newText.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, newText);
                    }

                    AudioItem newItem = this.audioService.getCurrentItem();
                    if (newItem != null && newItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + newItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    msg = this.describeItem(currentItem);
                }

                String shareText = msg;
                // An empty message falls back to listening_to with the app name.
                if (msg.length() == 0) {
                    msg = AppInfo.getAppName(this, this.themeColor);
                    shareText = this.getString(R.string.listening_to, msg);
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                done = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                done = true;
                break;
            // Repeat entries need a playlist. Shuffle entries never set done, so after changing
            // the mode they also fall through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, (String)null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, (String)null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, (String)null);
                    done = true;
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, (String)null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, (String)null);
                break;
            default:
                break;
        }

        // Items not handled here are offered to the superclass.
        return !done ? (super.onOptionsItemSelected(item) ? true : false) : true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, player state and current track on every pause.
        this.savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Dialog 2 takes its fields from the trackInfo values; dialog 3 starts the fetch that later
     * fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is true. Each optional section
            // (artist, album, year, stream info, description) shows its heading, divider line and
            // text together, or hides all three with GONE when its value is null or empty. The
            // variable names from the artist section are reused for the next three sections.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText;
                    // An empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    } else {
                        titleText = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(titleText);
                }

                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                artistHeading = this.trackInfoView.findViewById(R.id.album_heading);
                artistLine = this.trackInfoView.findViewById(R.id.album_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoAlbum);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                artistHeading = this.trackInfoView.findViewById(R.id.year_heading);
                artistLine = this.trackInfoView.findViewById(R.id.year_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoYear);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                artistHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoShoutcast);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY offset can be reached.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio223809.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets a stream-info task unless its uri equals lastBadHtml, in which
            // case the dialog opens at once with empty stream info. Other items use AssetInfoTask
            // for assets and StreamInfoTask for everything else.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (this.isNewMetadataUrl(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask2 homeTask = new StreamInfoTask2(new Radio223809TrackInfoDialogListener(this, track));
                        this.metadataTask = homeTask;
                        homeTask.execute(new String[]{track.uri});
                        return;
                    }

                    this.startTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrack = track;
                Radio223809TrackInfoCallbackListener callback = new Radio223809TrackInfoCallbackListener(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.metadataTask = assetTask;

                    try {
                        String fileName = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // With folder "a" and uri "b.mp3", the asset path is "a/b.mp3"; a null or
                        // empty folder leaves "b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // fallback runnable is posted to the handler.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio223809TrackInfoFallbackRunnable(this, track));
                        }
                    }
                    return;
                }

                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }

            // Dialog 3 was restored with no track to fetch, so it is dismissed on the next loop
            // pass and the user is told.
            if (this.handler != null) {
                this.handler.post(new Radio223809TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from requestRingtonePermission and map to RingtoneManager types 1,
        // 2 and 4 (ringtone, notification, alarm); a grant result of 0 is PERMISSION_GRANTED. The
        // pending pair is cleared afterwards whatever the outcome.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is reconsidered. An EXPANDED status expands again, a SAVED
        // status reloads the file with the 24-hour max age, and other statuses change nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio223809_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null pending track is stored, so when it is absent, onCreate reads null.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise nothing is stored and
        // onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        Intent e;
        IntentFilter audioServiceIntentFilter;
        IntentFilter ringtoneIntentFilter;
        // Binds AudioService once per visible period. serviceStarted is set before bindService, so
        // a repeated onStart before the callback arrives does not bind twice.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            e = new Intent("net.mivorio.dev260045.app472728.audio.action.START", (Uri)null, this, AudioService.class);
            e.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            this.bindService(e, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The return value of bindService becomes cacheBound, so a failed bind is tried again on
        // the next onStart.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them. Each is created only when null, so it is never registered
        // twice.
        if (this.audioServiceReceiver == null) {
            audioServiceIntentFilter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            ringtoneIntentFilter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            ringtoneIntentFilter = new IntentFilter("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneIntentFilter.addAction("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneIntentFilter.addAction("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneIntentFilter.addAction("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneIntentFilter.addAction("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, ringtoneIntentFilter);
            }
        }

        // Usually does nothing yet, because audioService is set only once the connection callback
        // runs.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written back on each stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio223809_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // This unbind pairs with the binds in onStart and playTrack; both flags are cleared so the
        // next onStart binds again.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blinker is started again from the service connection while the service is paused.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping these views makes the next updatePlaybackUi set the title from the service and
        // lets the Stopped handler look up the seek bar again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedSwatch, int fallbackColor) {
        // -1 means no swatch, and then the controls keep their background; the toolbar colors are
        // applied either way.
        if (mutedSwatch != -1) {
            this.toolbarColor = mutedSwatch;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void applyToolbarColors(int fallbackColorValue) {
        // -1 asks for the toolbar theme's text color. If the theme attribute is missing,
        // themeColorValue keeps its earlier value.
        if (fallbackColorValue == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fallbackColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.themeColorValue = fallbackColorValue;
            }
        } else {
            this.themeColorValue = fallbackColorValue;
        }

        // resolvedToolbarColor becomes the theme's tint of that color, or the color itself when
        // there is no toolbar theme.
        this.resolvedToolbarColor = this.themeColorValue;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.resolvedToolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColorValue);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its color with the theme
            // color.
            playView.setColorFilter(this.themeColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColorValue);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColorValue);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColorValue, PorterDuff.Mode.SRC_IN);
        }

    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the SAVE service starts, so
        // the service finds it there. The file name matches the one loadPlaylist reads.
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.action.SAVE", (Uri)null, this, Radio223809_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio223809_playlist.json");
        Radio223809_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Builds an empty playlist carrying the folder, modes and id, and lets the manager fill it
        // from the four resource arrays, save it to the playlist file and report back.
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner started at the end.
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio223809_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio223809/radio_playlist_472728_260045_223809";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id onCreate gives the playlist it builds from
        // resources.
        expander.id = this.getClass().getName();
        Radio223809_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio223809_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio223809_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio223809_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio223809_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio223809_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        boolean shouldWait;
        // Without a refresh item yet, progressOnReady remembers the request, and
        // onCreateOptionsMenu starts the animation once the item exists.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            shouldWait = false;
        } else {
            shouldWait = true;
        }

        this.progressOnReady = shouldWait;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressOnReady = false;
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            // The adapter is created on the first call; later calls only give it the new playlist,
            // and it keeps its listeners.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio223809));
            } else {
                adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scrolls to the row saved as "listIndex" by savePlaybackState, or to row 0 when none
            // was saved.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            boolean samePlaylist;
            // Pending autoplay runs only with a bound service. It plays when the service is
            // stopped, or paused on a different playlist; a service that is playing, or paused on
            // this playlist, keeps its state. The request is cleared either way.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }
        }

    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        // Reads the name written by setRepeatMode. No stored name gives OFF, and a name that is
        // not in the enum makes valueOf throw IllegalArgumentException.
        String storedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // The lookup order is this activity's playlist, then the service, then SEQUENTIAL; a
        // playlist whose shuffleMode is null returns null.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText, which is saved with the instance state and compared
        // against the no-track string by the broadcast handler.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist that isSameAs this one, whether or not it is
        // playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void playTrack(int position) {
        // The cursor moves first, so the playlist handed to the service points at the chosen
        // track. Nothing is sent without an adapter item or a service, although the cursor has
        // already moved.
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Cleared so that updatePlaybackUi takes the new now-playing text from the service.
            this.trackTitleView = null;
            // If the connection was lost, the service is bound again with the play intent and the
            // connection callback refreshes the UI; otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on both playlists, which may be the same object, and commits it under
        // "PLAYLIST_MODE" synchronously.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences, which holds the list position
        // and player state.
        SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so repeated taps replace its text instead of queuing several
            // messages.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service, to the local playlist and to "REPEAT_MODE", which
        // getStoredRepeatMode reads when a playlist is loaded or expanded.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        // Counts as playing only when the service is on this playlist. Pause is VISIBLE (0) while
        // play is GONE (8), and the reverse otherwise, so exactly one of the two shows.
        if (playing && this.isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        ImageButton button;
        if (this.playButton != null) {
            button = this.playButton;
            byte visibility;
            if (playing) {
                visibility = 8;
            } else {
                visibility = 0;
            }

            button.setVisibility(visibility);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            button = this.pauseButton;
            byte visibility;
            if (playing) {
                visibility = 0;
            } else {
                visibility = 8;
            }

            button.setVisibility(visibility);
        }

    }

    private void loadPlaylist(long maxAgeMillis) {
        // The max age goes with the request; the answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.action.LOAD", (Uri)null, this, Radio223809_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio223809_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; on older versions no check is made and true
        // is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // The pair is stored first so onActivityResult can resume the request after the settings
        // screen.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // -1 is the positive button, which opens the system write-settings screen for
                    // this package with request 50. The negative button, any other button and
                    // cancelling clear the pair.
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        Radio223809.this.startActivityForResult(settingsIntent, 50);
                        return;
                    case -2:
                    default:
                        Radio223809.this.pendingRequestCode = -1;
                        Radio223809.this.pendingRingtoneType = -1;
                        return;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio223809.this.pendingRequestCode = -1;
                Radio223809.this.pendingRingtoneType = -1;
            }
        };
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        // If storage write is not granted, a rationale dialog is shown first when the system asks
        // for one; otherwise the request goes out at once. Either way the result arrives in
        // onRequestPermissionsResult with the same request code. When the permission is already
        // granted, codes 1, 2 and 3 map straight to RingtoneManager types 1, 2 and 4.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio223809.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio223809.this.pendingRequestCode);
                                return;
                            case -2:
                            default:
                                Radio223809.this.pendingRequestCode = -1;
                                Radio223809.this.pendingRingtoneType = -1;
                                return;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio223809.this.pendingRequestCode = -1;
                        Radio223809.this.pendingRingtoneType = -1;
                    }
                };
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            byte ringtoneManagerType;
            switch(requestCode) {
                case 1:
                    ringtoneManagerType = 1;
                    this.setRingtone(ringtoneType, ringtoneManagerType);
                    break;
                case 2:
                    ringtoneManagerType = 2;
                    this.setRingtone(ringtoneType, ringtoneManagerType);
                    break;
                case 3:
                    ringtoneManagerType = 4;
                    this.setRingtone(ringtoneType, ringtoneManagerType);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void setRingtone(int index, int ringtoneManagerType) {
        // Needs mounted external storage, a valid row and an item that is not a live stream, and
        // type 1 also needs telephony. The work itself goes to SetRingtoneService with the item,
        // the playlist folder and the type. Each failure shows a toast.
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!this.hasPhoneService() && ringtoneManagerType == 1) {
                        Toast text = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        text.show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                errorToast.show();
            }
        } else {
            Toast errorToast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG);
            errorToast.show();
        }

    }

    private String getRingtoneTypeName(int type) {
        int text;
        // Accepts only RingtoneManager types 1, 2 and 4; 3 and any other value throw
        // IllegalArgumentException.
        switch(type) {
            case 1:
                text = R.string.ringtone;
                break;
            case 2:
                text = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                text = R.string.alarm_sound;
        }

        String typeName = this.getString(text);
        return typeName;
    }

    /**
     * Builds the share text. Examples: "Song (Album, Artist, 1999)", "Song (Artist)", "Song
     * (1999)", or "Song" when nothing else is set. A shareable URI is appended after a space.
     * Without a title the URI alone is used, or "" when that is empty too. A non-empty result is
     * wrapped in the listening_to string, and an empty one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                StringBuilder builder;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            builder = new StringBuilder();
                            title = builder.append(title).append(", ").append(year).toString();
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            builder = new StringBuilder();
                            title = builder.append(title).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        builder = new StringBuilder();
                        title = builder.append(title).append(year).toString();
                    }

                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        String text = title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
        return text;
    }

    private boolean hasPhoneService() {
        // The device reports no telephony when getPhoneType returns 0 (PHONE_TYPE_NONE); a missing
        // TelephonyManager counts as having a phone.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if (tm != null) {
            int pt = tm.getPhoneType();
            if (pt == 0) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible, is
            // stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    private void updatePlaybackUi() {
        // Acts only while the service is on this playlist. The title is filled only when
        // trackTitleView is null, which happens after onStop or playTrack clears it. The progress
        // loop is posted when the service is playing.
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            int elapsed;
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                elapsed = this.audioService.getPosition();
                if (elapsed != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(elapsed));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    void startTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Fetch state is cleared right away, and the swap from the progress dialog to the info
        // dialog is posted to the handler.
        this.metadataTask = null;
        this.pendingTrack = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio223809.this.removeDialog(3);
                    String extraInfo = "";
                    // With real stream info, the title gets the song title after two line
                    // separators. The extra text lists the status (non-zero is online), current
                    // and unique listeners, peak, maximum and bitrate, one per line. Otherwise
                    // only the item title is used.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio223809.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Radio223809.this.trackInfoTitle = item.title;
                        }

                        extraInfo = Radio223809.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio223809.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + Radio223809.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + Radio223809.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + Radio223809.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Radio223809.this.trackInfoTitle = item.title;
                    }

                    Radio223809.this.trackInfoShoutcast = extraInfo;
                    // Artist, album and year are cleared so onPrepareDialog hides their sections,
                    // and the scroll resets to the top.
                    Radio223809.this.trackInfoArtist = "";
                    Radio223809.this.trackInfoAlbum = "";
                    Radio223809.this.trackInfoYear = "";
                    Radio223809.this.trackInfoDescription = item.description;
                    Radio223809.this.trackInfoScrollY = 0;
                    Radio223809.this.showingTrackInfo = true;
                    Radio223809.this.showDialog(2);
                    Radio223809.this.isNewMetadataUrl(item.uri);
                }
            });
        }

    }

    private boolean isNewMetadataUrl(String url) {
        // A null uri is never new; any other uri is new unless it equals lastBadHtml.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private boolean isCachedFileOnDisk(String fileName) {
        // The cache service turns the stored file name into a path, and only an existing file
        // counts.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping its current track if it is the same playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                // If the service already holds this activity's playlist object, only the player
                // state is copied before the hand-over. If it holds an unrelated playlist, nothing
                // changes. Otherwise the service's current index is kept when it still points at
                // the service's current item; if not, the item is searched in the new playlist,
                // first as an item and then by uri. For example, a current item at 2 in the old
                // list and at 5 in the new one moves the cursor to 5.
                if (!svcPlaylist.equals((Object)this.playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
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

                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Runs off the UI thread to bring this playlist's cache entries in line with the files on disk
     * and with playback state, and returns whether anything changed. It reads the activity's
     * playlist and both services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio223809 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean anyChanges = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // When caching is not allowed, every downloaded entry is treated as missing from
                // disk; queued entries are started only when downloads are allowed.
                boolean checkStreams = NetworkState.isCachingAllowed();
                boolean autoQueue = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentTrack = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    anyChanges = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded flag without a file is cleared. A DOWNLOADED state
                                // without the flag sets the flag when the file exists, or resets
                                // the state to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(checkStreams && this.activity.isCachedFileOnDisk(cacheItem.path))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkStreams && this.activity.isCachedFileOnDisk(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items that are downloadable and not live streams start
                                // downloading. A PLAYING or STREAMING state left on a row that is
                                // not the service's current track becomes STOPPED.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped current row is
                            // left as it is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newState);
                                anyChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the disk check runs.
                    int count = currentPlaylist.size();
                    anyChanges = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (checkStreams && this.activity.isCachedFileOnDisk(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkStreams && this.activity.isCachedFileOnDisk(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and reported a change.
            Boolean hasChanges = (Boolean)result;
            if (!this.isCancelled() && hasChanges && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old one. A service with no playlist, or with the old one, is given the
                // new playlist.
                boolean needsSyncWithService = Radio223809.this.audioService != null && (Radio223809.this.audioService.getPlaylist() == null || Radio223809.this.audioService.getPlaylist().isSameAs(Radio223809.this.playlist));
                Playlist.RepeatMode repeatMode = Radio223809.this.getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio223809.this.getPlaylistShuffleMode();
                loadedPlaylist = Radio223809_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    // A loaded playlist gets the stored repeat and current shuffle modes. It is
                    // then synced with the service, shown and written back to the file.
                    Radio223809.this.playlist = loadedPlaylist;
                    Radio223809.this.playlist.repeatMode = repeatMode;
                    Radio223809.this.playlist.shuffleMode = shuffleMode;
                    Radio223809.this.syncPlaylistWithService(Radio223809.this.playlist);
                    Radio223809.this.refreshPlaylistView();
                    Radio223809.this.savePlaylist();
                    if (needsSyncWithService) {
                        Radio223809.this.audioService.setPlaylist(Radio223809.this.playlist);
                        Radio223809.this.audioService.playerType = 3;
                    }

                    Radio223809.this.updatePlaybackUi();
                    // Same blink restart as in the connection callback.
                    if (Radio223809.this.audioService != null && Radio223809.this.isPlayingCurrentPlaylist() && Radio223809.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio223809.this.blinkController != null) {
                            Radio223809.this.blinkController.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no usable file, the playlist is rebuilt from resources.
                Radio223809.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like PLAYLIST_LOADED but without saving, the UI refresh or the blink restart;
                // the spinner stops whether or not a playlist came back.
                boolean needsSyncWithService = Radio223809.this.audioService != null && (Radio223809.this.audioService.getPlaylist() == null || Radio223809.this.audioService.getPlaylist().isSameAs(Radio223809.this.playlist));
                Playlist.RepeatMode repeatMode = Radio223809.this.getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio223809.this.getPlaylistShuffleMode();
                loadedPlaylist = Radio223809_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Radio223809.this.playlist = loadedPlaylist;
                    Radio223809.this.playlist.repeatMode = repeatMode;
                    Radio223809.this.playlist.shuffleMode = shuffleMode;
                    Radio223809.this.syncPlaylistWithService(Radio223809.this.playlist);
                    Radio223809.this.refreshPlaylistView();
                    if (needsSyncWithService) {
                        Radio223809.this.audioService.setPlaylist(Radio223809.this.playlist);
                        Radio223809.this.audioService.playerType = 3;
                    }
                }

                Radio223809.this.stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app472728.Radio223809.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio223809.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service is not on this playlist, so playback of
            // any other playlist never changes these controls.
            if (Radio223809.this.isPlayingCurrentPlaylist()) {
                String newText;
                if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name throws IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                    switch(state) {
                        // Preparing already shows the pause button, stops the blink and resets the
                        // time to 0:00.
                        case Preparing:
                            if (Radio223809.this.audioService != null) {
                                Radio223809.this.setTrackTitle(Radio223809.this.audioService.getNowPlayingText());
                            }

                            Radio223809.this.updatePlayPauseButtons(true);
                            if (Radio223809.this.blinkController != null && Radio223809.this.currentTimeView != null) {
                                Radio223809.this.blinkController.stop();
                                Radio223809.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio223809.this.seekBar != null) {
                                Radio223809.this.seekBar.setProgress(0);
                            }

                            Radio223809.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Radio223809.this.seekBar == null) {
                                Radio223809.this.seekBar = (SeekBar)Radio223809.this.findViewById(R.id.seekbar);
                            }

                            if (Radio223809.this.seekBar != null) {
                                Radio223809.this.seekBar.setProgress(0);
                            }

                            Radio223809.this.setCurrentTimeText("0:00");
                            Radio223809.this.updatePlayPauseButtons(false);
                            if (Radio223809.this.blinkController != null && Radio223809.this.currentTimeView != null) {
                                Radio223809.this.blinkController.stop();
                                Radio223809.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no-track
                            // string.
                            if (Radio223809.this.statusText != null && !Radio223809.this.statusText.equals(Radio223809.this.getString(R.string.no_track))) {
                                Radio223809.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi also restarts the one-second progress loop.
                            Radio223809.this.updatePlaybackUi();
                            Radio223809.this.updatePlayPauseButtons(true);
                            if (Radio223809.this.blinkController != null && Radio223809.this.currentTimeView != null) {
                                Radio223809.this.blinkController.stop();
                                Radio223809.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio223809.this.updatePlayPauseButtons(false);
                            if (Radio223809.this.blinkController != null) {
                                Radio223809.this.blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so each row's state follows the service.
                    RecyclerView.Adapter adapter = Radio223809.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio223809.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                        Radio223809.this.seekBar.setProgress(position);
                        Radio223809.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                        Radio223809.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    newText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string. While the service is stopped, new text
                    // is replaced by "" unless the title already shows the no-track string. For
                    // example, a title "Song" with the service stopped turns new text "Other" into
                    // "".
                    if (newText == null || newText.length() == 0) {
                        newText = Radio223809.this.getString(R.string.no_track);
                    } else if (Radio223809.this.audioService != null && Radio223809.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio223809.this.statusText != null && !Radio223809.this.statusText.equals(Radio223809.this.getString(R.string.no_track))) {
                        newText = "";
                    }

                    Radio223809.this.setTrackTitle(newText);
                } else if (!"net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                    newText = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                    if (newText != null) {
                        Radio223809.this.setTrackTitle(newText);
                    }
                }
            }

        }
    }
}
