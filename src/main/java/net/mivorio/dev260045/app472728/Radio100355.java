/*
 * Runs a radio player screen. It builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by sending intents to a bound AudioService. onCreate
 * either builds the playlist directly from resource arrays or asks Radio100355_PlaylistManager to
 * load or expand it. The manager answers through local broadcasts, which PlaylistManagerReceiver
 * turns into a new playlist that it syncs to the service and the list. onStart binds the audio and
 * cache services and registers the audio, ringtone and playlist receivers, and onStop undoes each
 * of those steps. Service broadcasts drive the title, the time text, the play/pause buttons and
 * the blinking paused label, while CacheSyncTask reconciles cache entries with files on disk once
 * the cache service connects.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps and long-press menus from PlaylistAdapter arrive in
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio100355 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and the share
     * paths pass it to AppInfo.getAppName when no track text is available.
     */
    int fallbackTitle = -1;
    /**
     * The last text written to the track title. It is saved and restored across recreation, and
     * the receivers compare it with the no_track placeholder to decide whether to blank the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private CacheSession cacheLoader;
    /**
     * Started from the cache connection each time the cache service binds, and cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private MenuItem refreshItem;
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays updateRefreshMenu once the item is inflated.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists or for a restored value.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Which sound slot a pending permission flow is for: 1 ringtone, 2 notification, 3 alarm.
     * These match the context-menu group ids, and -1 means no flow is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position chosen in the context menu, despite the name, because callers
     * pass the position as requestType. It is -1 when nothing is pending.
     */
    private int pendingRequestType = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Guards against binding the cache service twice and against unbinding it when it was never
     * bound. It takes bindService's return value and is set again on connect.
     */
    private boolean cacheBound;
    /**
     * Set when a configuration-change instance is retained and cleared on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * When true the share item is shown in the toolbar if there is room; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;
    /**
     * A single reused Toast, so a quick run of shuffle or repeat changes replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme when a colour is passed in or the toolbar theme attribute
     * resolves, and then applied to the control icons and texts.
     */
    private int textColor = -536870913;
    /**
     * Derived from textColor by applyToolbarTheme through the themed tint colour.
     */
    private int accentColor = -536870913;
    /**
     * True only between the audio connection's onServiceConnected and either unbinding or
     * disconnection.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, so onStart does not bind again before the
     * connection arrives. onStop unbinds when either flag is set, because a bind still waiting for
     * its connection must also be released.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context-menu entries that are added and the handling in
     * onContextItemSelected. With the values here, only the share entry is offered besides track
     * info.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable accepts. In
     * that case the playlist comes from Radio100355_PlaylistManager, is saved in onStop and is
     * reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the audio connection plays track 0 once both a playlist and the
     * service exist. It is cleared in onCreate and after each auto-play attempt.
     */
    private boolean pendingAutoPlay;
    /**
     * Toggled by each blinker tick to alternate the time label between visible and invisible.
     */
    private boolean labelVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; it is used to
     * swap dialogs after info tasks finish.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, either by the audio connection or by refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100355_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Supplies the class names from the activity_000_classes array to the base activity's parent
     * navigation.
     */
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primaryColor of -1 means no swatch colour, so the controls keep their current background.
     * The text colour is applied to the control icons and labels in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            // After onCreate has inflated the controls stub, this id resolves to the inflated
            // controls layout, if one carries it.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install time, so only newer systems
     * need the runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal by back or an
     * outside tap, which reports no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Second half of setSoundWithPermission's storage-permission request. Request codes 1 to 3 map
     * to the ringtone, notification and alarm types, and pendingRequestType carries the playlist
     * position. For example, code 2 granted with a pending position of 4 sets track 4 as the
     * notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, so a denial simply drops the request
        // rather than retrying.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system settings
        // screen. The result code is ignored and the permission is checked directly, because
        // canWriteSettings is the reliable answer.
        if (requestCode == 50) {  // WRITE_SETTINGS permission request result
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    // Continues into the storage-permission step with the saved slot and position,
                    // which may start a second permission request.
                    setSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Final permission step before a track becomes a system sound. The pair is stored first
     * because the dialog callbacks and onRequestPermissionsResult read it later. Without storage
     * permission it either explains and then asks, or asks directly, and returns; the sound is
     * then set only from onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the slot code as the permission request code so that
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio100355.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Setting the sound now waits for onRequestPermissionsResult.
            return;
        }
        // Permission is already held, so the chosen slot is applied at once. For example, slot 3
        // with position 0 makes track 0 the alarm sound.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(requestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(requestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(requestType, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Reached only where canWriteSettings returned false, which is API 23 and above. The positive
     * button opens the system page for modifying settings, and the answer comes back through
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI targets this app's own entry, so the settings screen
                        // opens directly on its switch.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart uses this local manager, so it must be set before
        // onStart runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100355_activity_title);
        // The controls placeholder is replaced by the radio_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub ctrlStub = (ViewStub) findViewById(R.id.music_controls);
        if (ctrlStub != null) {
            ctrlStub.setLayoutResource(R.layout.radio_controls);
            ctrlStub.setInflatedId(View.NO_ID);
            View ctrlLayout = ctrlStub.inflate();
            if (ctrlLayout == null)
                ctrlStub.setVisibility(View.GONE);
        }
        // Each button is looked up only if not already cached, and this activity becomes its click
        // listener so that onClick handles play, pause and stop.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Row content changes never resize the RecyclerView itself, so fixed size lets it skip
        // relayout when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitle == -1) {
            fallbackTitle = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // Keys mirror onSaveInstanceState. gettingTrackInfo becomes true when the info dialog was
        // showing or when a metadata fetch was in progress, which forces a fresh playlist load
        // below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status text into the title view, if the view exists yet.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        Intent startIntent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay auto-play.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh start the expandable flags are computed here, and
        // if an expansion is running, refresh progress is queued until the menu exists.
        if (Radio100355_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100355_track_types, R.array.Radio100355_track_files);
            if (Radio100355_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100355_track_types, R.array.Radio100355_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Check for an existing playlist file that is less than one day old (zero if showing track info)
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays. The folder prefixes asset paths, and the class name serves as the
                // playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio100355/radio_playlist_472728_260045_100355";
                Playlist.PlaylistBuilder resBuilder = builder.addTracks(this, R.array.Radio100355_track_files, R.array.Radio100355_track_titles, R.array.Radio100355_track_descriptions, R.array.Radio100355_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getPlaylistMode();
                resBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resBuilder.id = getClass().getName();
                playlist = resBuilder.build();
                // Attaches or updates the adapter and scrolls to the saved position, now that the
                // playlist exists.
                refreshList();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the current display rotation when a display is available.
        if (d != null)
            displayRotation = d.getRotation();
        // -1 tells applyToolbarTheme to take the text colour from the toolbar theme rather than
        // from a swatch.
        applyToolbarTheme(-1);
    }    // onCreate

    /**
     * Saves the track-info and refresh state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }   // onSaveInstanceState

    /**
     * Managed dialog 2 is the track info dialog and dialog 3 is the progress dialog shown while
     * metadata is fetched. The info layout is kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its views. Both OK and cancel clear showingTrackInfo, so a
     * closed dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        View layout;
        ProgressDialog progressDialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                layout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, clears the pending item
                // and removes the dialog, so the next showDialog(3) builds and prepares it afresh.
                // Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
     * For dialog 2, each of five optional sections (artist, album, year, stream status,
     * description) shows its heading, divider and text only when the value is non-empty; otherwise
     * all three views are hidden. For dialog 3, preparing the dialog is what starts the metadata
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView titleText;
        TextView descriptionText;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title falls back to the track_has_no_title string.
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out its
                            // content. trackInfoScrollY is the restored offset, or 0 for a dialog
                            // freshly opened by showTrackInfoDialog.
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
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Each time dialog 3 is prepared, it reads pendingItem and starts the matching fetch.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, StreamInfoTask2 queries the stream's URI unless that URI
                    // equals lastBadHtml. In that case the info dialog opens at once with empty
                    // stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio100355StreamInfoListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Radio100355TrackInfoCallback listener = new Radio100355TrackInfoCallback(this, item);
                        // Asset tracks are opened from the APK's assets with the playlist folder
                        // as a prefix. For example, folder "Radio100355/x" and uri "a.mp3" give
                        // "Radio100355/x/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + url;
                                task.execute(getAssets().openFd(url));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio100355ShowInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset, non-live items are read from their URI with
                            // StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Radio100355ErrorRunnable(this));
                }
                break;
            default:
                break;
        }    // switch
    }   // onPrepareDialog

    /**
     * Clears the task state right away, then on the handler swaps the progress dialog for the info
     * dialog, resetting the scroll to the top. It is package-private so that callback objects
     * constructed with this activity can reach it.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. With non-empty stream info, the title gets the
     * song title after a blank line; for example, item "Jazz" with song "Blue" gives "Jazz", two
     * line separators, then "Blue". The stream text lists status, current/unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always blank, so those
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Compared by reference with the value ShoutcastInfo.empty() returns, so only a different
        // info object counts as real data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URI other than lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The repeat items need a playlist and otherwise fall through to the base class. Refresh saves
     * the list position before expanding, so the refreshed list scrolls back to where it was.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text is built in priority order: the service's now-playing text (plus the URI
            // for remote items), then a description of the playlist's current item, then the app
            // name wrapped in listening_to.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String s = audioService.getNowPlayingText();
                    // Skips the no_track placeholder so the shared text never claims to be
                    // listening to "no track".
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, s);
                    AudioItem ci = audioService.getCurrentItem();
                    if (ci != null && ci.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += ci.uri;
                    }
                }
                else if (playlist != null) {
                    // An index of -1 means no current item, which leaves the text empty for the
                    // app-name fallback.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem ci = playlist.getCurrentItem();
                        shareText = describeTrack(ci);
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitle));
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the base activity, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * The refresh item exists only while refreshNeeded holds. If progress was requested before the
     * menu existed, updateRefreshMenu runs again now that refreshItem is set, which expands its
     * action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            // With shareAsAction off, the share item is removed rather than left in the overflow.
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshMenu();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that an instance is retained for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata task so it does not deliver results to a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds AudioService with the START action and player type 3, guarded so that a second onStart
     * before the connection does not bind twice. Each receiver is registered only when its field
     * is null, pairing with the unregister and null in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start so that changes made elsewhere take effect when the screen
        // returns.
        sourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound, which leaves cacheBound
        // false so onStop will not unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // create audioReceiver and register in onStart(); unregister in onStop()
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // audioService is kept across onStop, so after a restart this can update the controls
        // before the connection callback fires again.
        refreshPlaybackState();
    }   // onStart

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable && !Radio100355_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Stops the cache pass so it does not keep working after the screen leaves view.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was requested even if it never connected, then resets both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Clearing the cached title view also makes refreshPlaybackState rewrite the title on the
        // next start, since it only sets the title while this field is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // Blinking is started again from the service connection when the service is still paused.
        stopBlinking();
    }   // onStop

    /*
        Service Connections
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Switches the cache to audio_cache.dat and merges this screen's Radio100355_cache.dat
        // into it. It then starts a new CacheSyncTask, replacing the field, to reconcile entries
        // with the current playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio100355_cache.dat");
            isAutoPlayEnabled();

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100355.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; cacheService keeps its old reference.
            cacheBound = false;
            cacheLoader = null;
            isAutoPlayEnabled();
        }

    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        // On connect the controls are refreshed and, if the service is paused on this playlist,
        // the time label starts blinking. The playlists are then reconciled: an empty service gets
        // ours, while a service on the same playlist hands its instance to us and the adapter, so
        // both share index and state. A service on another playlist is left untouched.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isRadio();
            refreshPlaybackState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                else if (playlist.isSameAs(pl)) {
                    // Adopting the service's object means later index changes made by the service
                    // appear in this list without copying.
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                    isAutoPlayEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(pl);
                }
                isAutoPlayEnabled();
                // The launch track wins over the generic pending auto-play, and both are consumed
                // here so neither fires again from refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }   // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }   // onServiceDisconnected

    };

    /*
        Playlist Management
     */

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the named JSON file if it is no older than maxAge. The answer
        // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver fall
        // back to expandPlaylist.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.action.LOAD", null, this, Radio100355_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100355_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist travels through the manager's static holder, set before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.action.SAVE", null, this, Radio100355_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100355_playlist.json");
        Radio100355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty playlist that already carries the folder, modes and id, and
     * passes the four resource array ids to expand from. It asks the manager to save after
     * expanding, then shows refresh progress. The application context keeps the intent independent
     * of this activity instance.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100355_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100355/radio_playlist_472728_260045_100355";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio100355_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100355_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100355_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100355_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100355_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio100355_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved top row. Finally it runs any pending auto-play. For example, with autoPlayTrack
     * 2 and the service paused on the same playlist, nothing plays but autoPlayTrack is still
     * reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100355);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // listIndex is written by saveListPosition into this activity's own preferences, and
        // defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topPosition);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on
                // another playlist, so playback already running is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play there is nothing to start, and pendingAutoPlay is
                // left unchanged.
                if (!pendingAutoPlay)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Applies the mode both to this playlist and to the service's playlist, which may be the same
     * object, then stores the enum name under PLAYLIST_MODE with a synchronous commit. A toast
     * appears only for a non-empty string; menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastStr) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastStr != null && toastStr.length() > 0)
            showToast(toastStr);
    }   // setShuffleMode

    /**
     * Prefers this playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Updates the service before the local playlist, then stores the enum name under REPEAT_MODE
     * with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastStr) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastStr != null && toastStr.length() > 0)
            showToast(toastStr);
    }   // setRepeatMode

    /**
     * Returns OFF when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * name that matches no RepeatMode constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    // Whether the player is an audio player; fixed for this activity
    private static boolean isAudio() {
        return false;
    }

    // Whether the player is a radio player; fixed for this activity
    private static boolean isRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Delegates to TimeFormatter; the receiver and progressUpdater pass millisecond-style
     * positions from the service here.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists on disk.
     */
    private static boolean isCachedFile(Radio100355 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getPath(path)).exists();
    }

    // Brings the audio service's playlist in line with the given one and keeps the current track
    private void syncServicePlaylist(Playlist pl) {
        // When the service has no playlist, pl is handed over directly. When the service holds our
        // current playlist object, pl is installed without remapping the index. A different
        // playlist that is not the same as pl is left in place, and the method returns without
        // touching the service.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }
                    // The service's index is kept if it still points at the current item;
                    // otherwise the current item is looked up in pl, first as an object and then
                    // by URI. For example, if the item moved from index 3 to index 5, indexOf
                    // returns 5.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem curr = audioService.getCurrentItem();
                        if (curr != null) {
                            position = pl.indexOf(curr);
                            if (position == -1)
                                position = pl.indexOfUri(curr.uri);
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range leaves pl's own current index unchanged.
                    if (pl.isValidIndex(position)) {
                        pl.setCurrentIndex(position);
                    }
                }
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    // Playlist Context Menu

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without an adapter
        // position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action as the group id and the playlist position as the item id,
     * which onContextItemSelected reads back. Track info is offered only for a real item, and the
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    } // onCreateItemMenu

    /**
     * The position comes from the item id and the action from the group id; an id of -1 goes to
     * the base class. Sound slots 1 to 3 first need the write-settings permission, then the
     * storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        final int position = mi.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(mi);
        }
        int groupId = mi.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            // Shares the described track. If the description is empty it falls back to the app
            // name, and it shows a toast instead when the item or the playlist is missing.
            case 4:
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem ci = playlist.getItem(position);
                        if (ci != null) {
                            String shareText = describeTrack(ci);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitle));
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Dialog 3's preparation reads pendingItem, so it must be set before showDialog.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and then plays it through a PendingIntent that the cache service
            // fires when done. The intent carries the position, playlist id, manager prefix, title
            // and a pending load intent, so the service can restore the saved playlist. Each
            // PendingIntent gets its own code from RequestCodes.next(), so one does not overwrite
            // the other.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String playlistTitle = item.title;
                        Intent resumeIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY", null, this, AudioService.class);
                        resumeIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
                        resumeIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            resumeIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID", pl.id);
                        resumeIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX", Radio100355_PlaylistManager.getActionPrefix());
                        if (playlistTitle != null && !playlistTitle.isEmpty())
                            resumeIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", playlistTitle);
                        Intent loadIntent = Radio100355_PlaylistManager.createLoadIntent(this, "Radio100355_playlist.json");
                        resumeIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent resumePending = PendingIntent.getService(this, requestCode, resumeIntent, 0);
                        // Without a pending intent nothing could resume playback, so the download
                        // is not started.
                        if (resumePending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service when available; otherwise it starts the
                        // service with a DOWNLOAD intent that carries the same autoplay intent.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, resumePending);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", resumePending);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Downloads without autoplay, either through the bound service or by starting it with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing. Autoplay is switched off first so the service does not move on
            // to another track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            // For the current track, playback stops and its saved progress is zeroed; for any
            // other track only the progress is zeroed, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playlistChanged2 = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        playlistChanged2 = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        playlistChanged2 = true;
                    }
                    if (playlistChanged2) {
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null)
                            adapter2.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the bound service, or starts the service with a
            // DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item3.uri);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", item3.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(mi);
        }
        return true;
    }   // onContextItemSelected

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String type = "Radio".toLowerCase();
        String eventName = type + "_event";
        return eventName;
    }

    /**
     * Play hands this playlist to the service and plays its current index, or index 0 without a
     * playlist. Previous and next go through the service when it plays this playlist; otherwise
     * they only move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        Intent service;
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
            // toast. Without a playlist the cycle starts from OFF.
            case R.id.indicator_repeat:
                int msgId = R.string.repeat_is_off;
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        msgId = R.string.repeating_current_song;
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(msgId));
                        break;
                    case ONE_TRACK:
                        msgId = R.string.repeating_all_songs;
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(msgId));
                        break;
                    case ALL_TRACKS:
                        msgId = R.string.repeat_is_off;
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(msgId));
                        break;
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so that refreshList can scroll back after recreation or reload.
        saveListPosition();
        retainingInstance = false;
    }   // onPause

    @Override
    protected void onResume() {
        super.onResume();
    }   // onResume

    /**
     * Only expandable playlists are refreshed on return. EXPANDED expands again, SAVED reloads a
     * file up to one day old, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100355_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }   // onRestoreInstanceState

    /**
     * Overrides without calling super, so any base-class handling of this hint is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }   // onUserLeaveHint

    /**
     * True while the info dialog is open; saved so that onPrepareDialog fills it again after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * The item whose metadata is being fetched; it is non-null only while dialog 3's task is
     * pending.
     */
    AudioItem pendingItem;
    MetadataTask infoTask;
    /**
     * Vertical scroll of the info dialog; it is saved while the dialog shows and reset to 0 for
     * each new dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Root view of the info dialog, set when dialog 2 is created.
     */
    private View trackInfoView;
    /**
     * Volatile, so a value written on another thread is seen by isNewHtml on the UI thread.
     */
    volatile String lastBadHtml;

    /*
        setTimeText
     */

    private void setTimeText(String timeStr) {
        // The view is looked up lazily and cached; onStop does not clear this cache.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(timeStr);
    }

    /*
        setTrackTitle
     */

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state still carries the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Creates the Toast once with an empty text, then reuses it for every message.
     */
    private void showToast(String toastStr) {
        if (toastStr != null && toastStr.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastStr);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only a reported PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other type.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * False whenever the service is unbound or holds a playlist that isSameAs does not match.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets the index even when no service is bound, so the list highlights the row. Playback
     * starts only when the adapter returns an item and the service exists. Autoplay is cleared,
     * and the title cache is dropped so refreshPlaybackState writes the new title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);    // clear autoplay
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the connection dropped, the service is bound again with the same play intent;
            // otherwise the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackState();
            }
        }
    }   // playTrack

    /**
     * Playing counts only when the service is on this playlist, and exactly one of play or pause
     * is visible.
     */
    void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when no row is fully visible (-1). The
            // player state and current track are stored as well.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1)
                topPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds share text as the title plus any artist, album and year in parentheses: "Song" with
     * artist "A" and album "B" gives "Song (A, B)". Without a title the URL is used. The result is
     * wrapped in listening_to, or empty when there is nothing to describe.
     */
    private String describeTrack(AudioItem item) {
        String describedText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    describedText = item.uri;
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist)
                        title += artist;
                    if (hasAlbum) {
                        if (hasArtist)
                            title += ", ";
                        title += album;
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum)
                            title += ", ";
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    describedText = title;
                    if (describedText.length() > 0)
                        describedText += " ";
                    describedText += item.uri;
                }
                else {
                    describedText = title;
                }
            }
        }
        return describedText.length() > 0 ? getString(R.string.listening_to, describedText) : "";
    }

    /*
        CacheSyncTask
     */

    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Set by the cache connection before execute; the background pass reads the playlist and
         * both services through it.
         */
        Radio100355 activity;

        /**
         * Walks the playlist and reconciles each cached entry. A downloaded entry is marked not
         * downloaded unless caching is allowed and its file exists. An entry in state DOWNLOADED
         * but not flagged is flagged, or reset to NONE when the file is missing. QUEUED entries
         * are resumed when downloads are allowed, and stale PLAYING or STREAMING entries become
         * STOPPED. Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            Playlist pl = activity.playlist;
            if (pl != null && activity.cacheService != null) {
                boolean runCleanUp = NetworkState.isCachingAllowed();
                boolean resumeQueued = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = pl.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, so no row is treated as playing.
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = pl.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = pl.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameAs(current);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = runCleanUp && Radio100355.isCachedFile(activity, cacheItem.path);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = runCleanUp && Radio100355.isCachedFile(activity, cacheItem.path);
                                    if (fileExists)
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Only downloadable, non-live items are resumed.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !playing)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The playing row gets its live state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (playingThisPlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(url, state);
                                    dataChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; playing states are left
                    // untouched.
                    int size = pl.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = pl.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = runCleanUp && Radio100355.isCachedFile(activity, cacheItem.path);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = runCleanUp && Radio100355.isCachedFile(activity, cacheItem.path);
                                    if (fileExists)
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean iResult = (Boolean)result;
            if (!isCancelled() && iResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }   // CacheSyncTask

    /*
        setRingtoneFromItem
     */

    private void setRingtoneFromItem(int position, final int ringtoneType) {
        // External storage must be mounted, the item must exist and must not be a live stream, and
        // a ringtone also needs telephony. Otherwise a toast explains the refusal. The work is
        // done by SetRingtoneService, which gets the item, the folder and the type.
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }   // setRingtoneFromItem

    /**
     * Before the menu exists, refreshItem is null, so progress is only marked pending for
     * onCreateOptionsMenu to apply. Once the item exists, its action view is expanded and the
     * pending flag is cleared.
     */
    private void updateRefreshMenu() {
        boolean pending = refreshItem == null;
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        progressPending = pending;
    }

    /**
     * Collapses the refresh action view if present and clears any pending request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Acts only when the time view is cached, and makes the label visible again because the
     * blinker may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows "0:00".
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Updates the controls only for this playlist. The title is written only while the title cache
     * is null. A position of -1 shows "0:00", and while playing, progressUpdater is scheduled one
     * second later.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String timeLabel = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeLabel);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A backgroundColor of -1 means the text colour comes from the toolbar theme. Otherwise the
     * passed colour is used as the text colour, despite the parameter name. The accent becomes the
     * themed tint of that colour, and the text colour is applied to the play, pause and stop icons
     * and to the title and time texts.
     */
    private void applyToolbarTheme(int backgroundColor) {
        int menuColor;
        if (backgroundColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context colorValue = ThemeUtils.getThemedContext(this, attr);
                menuColor = ThemeUtils.getTextColor(colorValue);
                textColor = menuColor;
            }
        }
        else {
            menuColor = backgroundColor;
            textColor = menuColor;
        }
        accentColor = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        img = (ImageView)findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
        AudioServiceReceiver
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is on this playlist, so another screen's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // The state name is parsed into the service's PlaybackState enum.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and a zero position ahead of playback, with
                    // the title taken from the service.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets the position and blanks the title, unless it already shows
                    // the no_track placeholder.
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes position and title, which also restarts progressUpdater.
                    case Playing:
                        isAudio();
                        isRadio();
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused blinks the time label until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text moves.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String s = formatTime(seekPosition);
                    setTimeText(s);
                }
                else {
                    isRadio();
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String title = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if (!"net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /*
        PlaylistReceiver
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playingThisPlaylist is computed against the old playlist before it is replaced; a
            // service with no playlist counts as playing it. The loaded playlist gets the stored
            // repeat mode and the shuffle mode and is synced to the service. The list is then
            // refreshed, and the playlist is saved back.
            if ("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist pl;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getStoredRepeatMode();
                shuffleMode = getPlaylistMode();
                pl = Radio100355_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudio();
                    isRadio();
                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            }
            else if ("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist pl;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getStoredRepeatMode();
                shuffleMode = getPlaylistMode();
                pl = Radio100355_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshProgress();
            }
            else if (!"net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472728.Radio100355.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:   // Expand Failed, End Refresh
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /*
        Progress Updater
     */

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String s;
            if (audioService != null) {
                if (seekBar == null) {
                    isRadio();
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                        s = formatTime(currentPosition);
                    else
                        s = "0:00";
                    setTimeText(s);
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    seekBar.setProgress(currentPosition);
                    if (currentPosition != -1)
                        s = formatTime(currentPosition);
                    else
                        s = "0:00";
                    setTimeText(s);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
        Blink Timer
     */

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

}    //class Radio100355
