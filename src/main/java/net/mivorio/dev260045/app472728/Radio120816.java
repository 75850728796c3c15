/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound alongside for download and cache state. onCreate builds the playlist
 * straight from resource arrays, or, when those arrays make it expandable, asks
 * Radio120816_PlaylistManager to load or expand it; the result comes back as a local broadcast
 * that PlaylistManagerReceiver installs, syncs into the service and shows. onStart binds both
 * services and registers three receivers, and onStop releases each of them, so the two calls must
 * stay paired. Context-menu actions set ringtones through a two-stage permission flow, share
 * tracks, cache or play them, and open a track-info dialog whose loading runs through
 * onPrepareDialog with pendingItem and pendingLoader.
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

public class Radio120816 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean          initialized = true;
    /**
     * One checker for all instances; isParentReachable asks it with the "material" key whether a
     * parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set by audioConnection when the bind completes and cleared only in onDestroy, so it can
     * still hold the last service after onStop; every use checks it for null first.
     */
    private AudioService            audioService;
    /**
     * serviceBound turns true in onServiceConnected, and bindRequested turns true as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still in flight is
     * released too, and onStart skips a second bind while either is set.
     */
    private boolean                 serviceBound = false;
    private boolean                 bindRequested = false;
    private LocalBroadcastManager   broadcastManager;
    private AudioServiceReceiver    audioServiceReceiver;
    /**
     * A non-null receiver means it is registered with broadcastManager; onStop unregisters each
     * one and nulls it, so the next onStart registers a fresh one.
     */
    private SetRingtoneReceiver     ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in cacheConnection; the context-menu cache actions fall back to
     * startService intents while it is null.
     */
    private AudioCacheService       audioCacheService;
    /**
     * cacheBinding is set just before bindService and cacheBound on connect; onStop unbinds when
     * either is set and clears both.
     */
    private boolean                 cacheBound;
    private boolean                 cacheBinding;
    private CacheSession            pendingCache;
    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and their
     * handlers in onContextItemSelected; the three sound flags start false and shareAllowed starts
     * true.
     */
    private boolean                 ringtoneAllowed = false;
    private boolean                 notificationAllowed = false;
    private boolean                 alarmAllowed = false;
    private boolean                 shareAllowed = true;
    private boolean                 shareVisible = true;
    /**
     * While a permission grant is pending, these hold the sound slot (1 ringtone, 2 notification,
     * 3 alarm) and the track position; -1 means nothing is pending, and every path that finishes
     * or abandons the grant resets both to -1.
     */
    private int                     pendingRequestCode = -1;
    private int                     pendingSoundType = -1;

    protected LinearLayoutManager   layoutManager;
    protected RecyclerView          recyclerView;
    private   Playlist              playlist;
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private   int                   rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start; the service
     * connection or updateAdapter plays it once and resets it to -1.
     */
    private   int                   autoPlayTrack = -1;

    /**
     * True when the resource arrays mark the playlist as expandable, which sends loading through
     * the playlist manager service instead of building the list in place; it survives recreation
     * through the saved bundle.
     */
    private   boolean               playlistExpandable;
    /**
     * refreshItem is the refresh menu entry while the menu has one; refreshSpinning records a
     * spinner requested before that entry existed; refreshNeeded decides whether the menu keeps
     * the entry at all.
     */
    private   MenuItem              refreshItem;
    private   boolean               refreshSpinning;
    private   boolean               refreshNeeded;
    private   boolean               retainingInstance;

    /**
     * Last text put in the track title view; saved to the bundle and compared with the no_track
     * string by the receivers.
     */
    private   String                statusText;
    private   int                   toolbarColor;
    /**
     * Content view of the track-info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private   View                  trackInfoView;
    /**
     * Fields shown by the track-info dialog; fillTrackInfo sets them and the saved bundle restores
     * them, so the dialog can be rebuilt after rotation.
     */
    int                             trackInfoScrollY;
    String                          trackInfoTitle;
    String                          trackInfoAlbum;
    String                          trackInfoArtist;
    String                          trackInfoYear;
    String                          trackInfoShoutcast;
    String                          trackInfoDescription;
    /**
     * Compared with a live item's uri by hasNewHtml to choose between fetching stream info and
     * showing the empty info at once; restored from the bundle.
     */
    volatile String                 lastHtml;

    /**
     * When set, the first track is played once a bound service and a playlist are both present;
     * onCreate resets it to false.
     */
    private   boolean               playFirstTrack;
    /**
     * showingTrackInfo marks an open info dialog; pendingItem and pendingLoader describe a
     * track-info fetch that is in progress and are cleared together when it ends or is cancelled.
     */
    boolean                         showingTrackInfo;
    AudioItem                       pendingItem;
    MetadataTask                    pendingLoader;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Becomes true when the restored state had the info dialog open or a fetch pending, which
        // makes the load below pass an age limit of 0.
        boolean showTrackInfo = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio120816_activity_title);
        // The controls layout is inflated into the stub; with NO_ID as the inflated id the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            Object obj = stub.inflate();
            if (obj == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already found, and gets this activity as click
        // listener only if the layout has it; onClick then tells the buttons apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row size never changes the RecyclerView's own size, so the view can skip
        // re-measuring itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent index as unset; once it is set from AppInfo it picks the app name
        // used in share fallbacks.
        if (accentIndex == -1)
        {
            accentIndex = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcel means a track-info fetch was running when the state was saved; the
            // flag then forces the fresh playlist load below, and the managed progress dialog, if
            // restored, runs onPrepareDialog again to restart the fetch for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title text is pushed straight back into the title view so the controls
            // show it before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Extras are read only when there is no saved state, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // When the manager is not already loading, this instance decides how the playlist is
        // built; otherwise a load started earlier will deliver it by broadcast.
        if (! Radio120816_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio120816_track_types, R.array.Radio120816_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A saved playlist younger than a day is reused unless track info is being restored
                long maxAge = (!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L;
                // The list arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // handled by PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable lists are built at once from four parallel resource arrays; the
                // folder string matches the one in expandPlaylist, so asset lookups in
                // onPrepareDialog use the same sub-folder on both paths.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio120816/" + "radio_playlist_472728_260045_120816";
                builder = builder.addTracks(this, R.array.Radio120816_track_files,
                    R.array.Radio120816_track_titles, R.array.Radio120816_track_descriptions,
                    R.array.Radio120816_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from saved preferences, repeat starts OFF, and the id is
                // the class name, the same values expandPlaylist gives its shell playlist.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is loading, the flags are recomputed; after
            // recreation the values restored from the bundle stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio120816_track_types, R.array.Radio120816_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If an expansion is in flight the spinner is requested; because the menu may not
            // exist yet, startRefreshIndicator may only record the request for
            // onCreateOptionsMenu.
            if (Radio120816_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display; without a display the field stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        //
        // Set up the theme color
        //
        applyThemeColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()     { return "Radio"; }
    @Override
    protected String getActivityTitleForAnalytics()    { return getString(R.string.Radio120816_activity_title); }
    @Override
    protected boolean isDetailActivity()               { return false; }
    @Override
    protected boolean isToolbarEnabled()               { return true; }
    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()              { return parentChecker.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray()     { return getResources().getStringArray(R.array.activity_000_classes); }
    /**
     * Empty override with no super call, so no base-class handling of the user-leave hint runs for
     * this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Returns true unless a TelephonyManager reports PHONE_TYPE_NONE; with no manager the device
     * is assumed to have telephony. It hides the ringtone menu entry and blocks TYPE_RINGTONE in
     * setAsRingtone.
     */
    private boolean hasTelephony()
    {
        boolean retVal = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            retVal = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retVal;
    }

    /**
     * True only when a service is bound and its playlist isSameAs this activity's; it decides
     * whether broadcasts are handled, whether Pause is shown, and whether prev and next go to the
     * service or just move the local cursor.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install time, so only newer releases need the
     * runtime check.
     */
    private boolean canWriteSettings()
    {
        boolean retVal = true;

        // From M on, writing system settings needs a separate grant
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * First stage of setting a sound when writing system settings is not yet allowed: the slot and
     * position are stored, and on OK the system write-settings screen opens with request code 50;
     * onActivityResult picks up the stored values and goes on to setSoundWithPermission. Cancel or
     * a dismissed dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // NOTE: We process pendingRequestCode and pendingSoundType in onActivityResult
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's own entry.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app472728"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            });
    }

    /**
     * Second stage: needs WRITE_EXTERNAL_STORAGE. If it is held the sound is set at once; if the
     * user denied it before, a rationale dialog asks first; otherwise the system request runs
     * directly. The slot number 1, 2 or 3 is reused as the permission request code, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void setSoundWithPermission(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        boolean requestPermission = false;

        if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True after an earlier denial, so the rationale dialog is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // NOTE: We process pendingRequestCode and pendingSoundType in the callback
                                    ActivityCompat.requestPermissions(Radio120816.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    });
            }
            else
            {
                // The request is deferred to the end of the method so that it uses the pending
                // values stored above.
                requestPermission = true;
            }
        }
        else
        {
            int type;
            // Maps the slot to the RingtoneManager type, e.g. 2 becomes TYPE_NOTIFICATION; any
            // other code sets nothing but still clears the pending state.
            switch (requestCode)
            {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(soundType, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(soundType, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(soundType, type);
                    break;
                default:
                    break;
            }
            // Nothing is pending once the sound has been handed to setAsRingtone.
            pendingRequestCode = -1;
            pendingSoundType = -1;
         }
        if (requestPermission)
        {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for TYPE_RINGTONE, that the device has telephony; each
     * failure shows its own toast and returns. On success SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Names the sound type for toast messages; any value other than the three RingtoneManager
     * types used here throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Asks the manager service to read the saved JSON playlist, accepting it only if younger than
     * the given age in milliseconds; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisec)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.action.LOAD", null, this,
            Radio120816_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio120816_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    //
    // Set up the theme color
    //
    @Override
    protected void onToolbarSwatchReady(int iconAndTitleColor, int linkColor)
    {
        // -1 means the swatch gave no icon color, so the controls keep their background;
        // applyThemeColor then derives its text color from the toolbar theme when linkColor is
        // also -1.
        if (iconAndTitleColor != -1)
        {
            toolbarColor = iconAndTitleColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(linkColor);
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), the player state name and the
     * current track index in this activity's private preferences; updateAdapter scrolls back to
     * listIndex. Nothing is stored while layoutManager is null, and commit writes synchronously
     * before onPause returns.
     */
    private void savePlaybackState()
    {
        int position = 0;

        if (layoutManager != null)
        {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (null != editor)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Id 2 is the track-info alert built around trackInfoView, and id 3 an indeterminate progress
     * dialog shown while track info loads; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag so the dialog is not reopened from
                            // saved state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and clears its state; removeDialog drops the
                        // managed dialog so it is not restored after recreation.
                        if (pendingLoader != null)
                        {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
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
     * Runs each time a managed dialog is shown: for id 2 it copies the trackInfo fields into the
     * views, and for id 3 it starts the loader matching pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each of the artist, album, year, shoutcast and description sections shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // with GONE otherwise, so blank sections leave no gap.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    String text;
                    final ScrollView scrollView;
                    View headerView;
                    View viewView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        {
                            text = getString(R.string.track_has_no_title);
                        }
                        else
                        {
                            text = trackInfoTitle;
                        }
                        textView.setText(text);
                    }
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    viewView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasText)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (viewView != null)
                            viewView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (viewView != null)
                            viewView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    viewView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasText)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (viewView != null)
                            viewView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (viewView != null)
                            viewView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    viewView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    hasText = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasText)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (viewView != null)
                            viewView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (viewView != null)
                            viewView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasText)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (viewView != null)
                            viewView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (viewView != null)
                            viewView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    viewView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasText)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (viewView != null)
                            viewView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted rather than applied at once, because before
                            // layout the ScrollView's content has no height and scrollTo would be
                            // clamped to 0; the posted call restores the saved offset after
                            // layout.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (viewView != null)
                            viewView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
            {
                // The pending item is read once; the progress dialog is only meaningful while it
                // is set.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // For live streams the uri is compared with lastHtml: a new value starts
                    // StreamInfoTask2, and an equal one skips the network and shows the dialog
                    // with ShoutcastInfo.empty(), which fillTrackInfo renders with no shoutcast
                    // section.
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingItem = item;
                            // The listener gets this activity and the item, and the task is stored
                            // as pendingLoader so the progress dialog's cancel and onDestroy can
                            // stop it.
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new DialogResultListener(this, item));
                            pendingLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{ item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        // The callback is shared by the asset and file track info loaders
                        Radio120816TrackInfoLoadedCallback callback = new Radio120816TrackInfoLoadedCallback(this, item);
                        if (item.isAsset())
                        {
                            // Assets are opened as file descriptors for AssetInfoTask, with the
                            // playlist folder prepended; for example folder "F" and uri "a.mp3"
                            // open "F/a.mp3", and with no folder "a.mp3" alone.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingLoader = assetTask;

                            boolean assetNotFound = false;
                            try
                            {
                                // Assets may sit in a sub-folder named by the playlist
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                {
                                    folderName += "/";
                                    fileName = folderName + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the pending state and still opens the
                                // dialog, with the item's title and description alone.
                                e.printStackTrace();
                                assetNotFound = true;
                                pendingLoader = null;
                                pendingItem = null;
                            }
                            // The reset runnable is posted rather than run here, so the dialog is
                            // changed on a later main-loop pass and not while it is still being
                            // prepared.
                            if (assetNotFound)
                            {
                                if (handler != null)
                                {
                                    handler.post(new Radio120816TrackInfoResetRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset, non-live items are read from their uri by StreamInfoTask,
                            // with the shared callback.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item the progress dialog is removed on a later pass of the
                    // main loop rather than while it is being prepared, and the user is told.
                    handler.post(new TrackInfoErrorToastRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, joining them with ", ", and
     * appends the uri for remote items. An item with no title yields its uri alone, with no
     * parentheses. Example: title "Song", artist empty, album "Live", year "1999" and a remote uri
     * U gives "Song (Live, 1999) U", which is then wrapped in listening_to.
     */
    private String formatTrackText(AudioItem pendingItem)
    {
        String trackText = "";

        if (pendingItem != null)
        {
            String title = pendingItem.title;
            if (title == null || title.length() <= 0)
            {
                if (pendingItem.uri != null && pendingItem.uri.length() > 0)
                {
                    trackText = pendingItem.uri;
                }
            }
            else
            {
                trackText = title;
                boolean hasArtist = pendingItem.artist != null && pendingItem.artist.length() > 0;
                boolean hasAlbum = pendingItem.album != null && pendingItem.album.length() > 0;
                boolean hasYear = pendingItem.year != null && pendingItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackText += " (";
                    if (hasArtist)
                    {
                        trackText += pendingItem.artist;
                        if (hasAlbum)
                        {
                            trackText += ", " + pendingItem.album;
                            if (hasYear)
                            {
                                trackText += ", " + pendingItem.year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                trackText += ", " + pendingItem.year;
                            }
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            trackText += pendingItem.album;
                            if (hasYear)
                            {
                                trackText += ", " + pendingItem.year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                trackText += pendingItem.year;
                            }
                        }
                    }
                    trackText += ")";
                }
                if (pendingItem.isRemote())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += pendingItem.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty one is returned as "".
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Returns true only for a non-null value that differs from lastHtml; for example with lastHtml
     * null and uri "s" it returns true, and a null uri always gives false. It does not update
     * lastHtml.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Needs the bound cache service, since the file path is resolved through its getPath; an
     * unbound service or an empty name gives false without touching the file system.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Called when a loader finishes. It clears the pending state at once so a later cancel does
     * nothing, then posts the dialog work to the handler created on the main thread: remove the
     * progress dialog, fill the fields, reset the scroll to the top, mark the dialog as showing
     * and show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        pendingLoader = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real ShoutcastInfo the title gets the current song after a blank line, and the
     * shoutcast section lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Otherwise only the item's title is used and the section is empty. Artist, album
     * and year are always set to "", so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info)
    {
        String shoutcastText;

        if (info != null && info != ShoutcastInfo.empty())
        {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + eol + eol + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status counts as online and zero as offline.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + eol;
            shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners) + eol;
            shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
            shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
            shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Code 50 is the return from the write-settings screen. The grant is checked again with
     * canWriteSettings rather than through resultCode; if it is now held, the flow goes on to the
     * storage permission with the values stored before leaving, and if not the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingSoundType != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***
     * Callback for the result from requesting permission.
     *
     * @param requestCode
     *            int: the request code passed in
     *            ActivityCompat.requestPermissions(android.app.Activity,
     *            String[], int)
     * @param permissions
     *            String: The requested permission(s).
     * @param grantResults
     *            int: The grant results for the corresponding permissions which
     *            is either PackageManager.PERMISSION_GRANTED or
     *            PackageManager.PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the sound slots used as request codes in setSoundWithPermission; on a
        // grant the stored position is set as that sound, and a denial or an empty result array
        // does nothing. The pending values are cleared afterwards on every path, including codes
        // passed to super.
        switch (requestCode)
        {
            // If request is cancelled, the result arrays are empty.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument;
     * cancelListener handles back or a touch outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, listener);
        alertBuilder.setNegativeButton(android.R.string.cancel, listener);
        alertBuilder.setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /**
     * Shows exactly one of Play and Pause wherever both views exist. Pause appears only when
     * playback is running and the service holds this activity's playlist, so another list playing
     * in the service leaves Play visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean active = playing && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (active)
            {
                // Hide
                playButton.setVisibility(View.GONE);
            }
            else
            {
                // Show
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (active)
            {
                // Show
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hide
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The share entry is pinned to the action bar when visible; the refresh entry is kept only
     * when refreshNeeded and is remembered in refreshItem, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean retVal = true;
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            // Keeps the entry so startRefreshIndicator and stopRefreshIndicator can expand and
            // collapse its action view; a rebuilt menu replaces the reference.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater as well, with false as its third argument.
        retVal = super.onCreateOptionsMenu(inflater, menu, false);
       return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an item in the playlist is selected.
     *
     * @param position int: The position of the item in the list, starting
     *                 from zero
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Writes the mode into this playlist, into the service's playlist (which may be another
     * object) and into PLAYLIST_MODE, which getPlaylistMode reads first; a toast appears only for
     * a non-empty message, so the menu callers, which pass null, change it silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service, then to this playlist, and stores it under
     * REPEAT_MODE, where getStoredRepeatMode finds it when a loaded playlist is installed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item android.view.MenuItem: The menu item selected
     * @return boolean: True, if the event was handled. False otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that set handled return true directly; the two shuffle cases leave it false, so
        // the item is still passed on to super after the mode changes.
        int id = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        switch (id)
        {
            case R.id.refresh:
            {
                // The scroll position is saved first so updateAdapter can restore it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            // The repeat entries are handled only when a playlist exists; otherwise the item falls
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Stop is sent as a service intent for the service's stop action, and the item counts
            // as handled even without a bound service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Uses the service's now-playing text when it has a current track, skipping the
            // no_track placeholder and adding the uri of a remote item; otherwise uses this
            // playlist's current item through formatTrackText. If both give nothing, the text
            // names the app, so the share sheet always gets a message.
            case R.id.share:
            {
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(
                        getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = formatTrackText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0)
                {
                    // Use the app name
                    shareMessage = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * -1 means derive the text color from the toolbar theme; if that theme attribute resolves to
     * 0, textColor keeps its previous value. The tint is computed from the same theme, and the
     * play, pause and stop icons are recolored with SRC_IN and the title and time texts recolored,
     * wherever those views exist.
     */
    private void applyThemeColor(int theme)
    {
        TextView textView;
        if (theme == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
            if (themeId != 0)
            {
                theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = theme;
            }
        }
        else
        {
            textColor = theme;
        }
        tintColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when the activity is back in the foreground
     */
    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * this method is called when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        // Saves the list position and player state on every pause and clears the retain flag set
        // in onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Called when the activity has been stopped. Called after onPause.
     */
    @Override
    protected void onStop()
    {
        // Undoes onStart in a fixed order: save the playlist, cancel the cache sync, unbind both
        // services, unregister the three receivers, then drop view references and stop the spinner
        // and blinking. Each release is guarded by its flag, so a stop without a matching start
        // does nothing.
        super.onStop();

        // Saving is skipped while the manager is saving or expanding; an expansion already saves
        // its result, since expandPlaylist sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && ! Radio120816_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on demand by setTrackTitle and resetProgress; a null
        // title view also makes updateNowPlayingUi fetch the title from the service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
        // Blinking starts again from the service connection when the service is still paused.
        stopBlinking();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // A running track-info loader is cancelled so its callback does not reach a destroyed
        // activity; the service reference is dropped here, not in onStop.
        if (pendingLoader != null)
        {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when saving the state of the activity.  Used
     * when changing the screen orientation.
     *
     * @param outstate Bundle: Where the activity state will be saved
     */
    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        // Keys pair with those read in onCreate. The dialog scroll offset is written only while
        // the info dialog is showing, so otherwise it comes back as the default 0.
        super.onSaveInstanceState(outstate);

        if (pendingItem != null)
        {
            outstate.putParcelable("GettingTrackInfo", pendingItem);
        }
        outstate.putString("LastBad7Html", lastHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outstate.putBoolean("NeedRefreshAction", refreshNeeded);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the audio service with a START intent carrying player type 3, binds the cache
        // service, registers the receivers, then refreshes the controls; that refresh does nothing
        // until audioService is set and holds this playlist, and audioConnection repeats it when
        // the bind completes.
        super.onStart();
        podcastPlaybackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && ! bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472728.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBinding is raised before bindService so onStop unbinds even if the connection never
        // completes.
        if (! cacheBound)
        {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // The broadcasts come from LocalBroadcastManager, so only senders inside this app
            // reach these receivers.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart()
    {
        // On return from the background an expandable list is refreshed: status EXPANDED runs a
        // new expansion, and status SAVED reloads the file with the one-day age limit; other
        // statuses do nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio120816_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag marks a configuration change in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands this playlist to the service and starts it at the current index (0 without a
     * playlist). Pause and stop go to a bound service. Prev and next go to the service only while
     * it holds this playlist; otherwise they just move the local cursor and redraw the rows, or
     * report a missing playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The stored mode is flipped: SEQUENTIAL becomes SHUFFLE, and any other value
                // becomes SEQUENTIAL, with a toast either way.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF, so the first tap repeats the current track.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**********
     * This is called when one of the context menu items is selected.
     *
     * @param item the selected context menu item
     * @return true if the selection was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu entries are added with the track position as item id and the action as group id.
        // Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19 cache, play, pause, stop,
        // reset or delete the track, and other groups go to super.
        boolean retVal = false;

        AudioItem audioItem;
        int position = item.getItemId();
        Intent intent;
        // An item id of -1 carries no track position, so it goes to super.
        if (position != -1)
        {
            retVal = true;
            switch (item.getGroupId())
            {
                case 1:
                    // If the device does not have a phone ringtoneAllowed has been set to false.
                    if (ringtoneAllowed)
                    {
                        // Write-settings is checked first; only with it held does the flow go on
                        // to the storage permission and the sound itself.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null && (audioItem = playlist.getItem(position)) != null)
                    {
                        audioItem.type.isLiveStream();
                        // Save the item and start the task in the dialog onPrepareDialog()
                        pendingItem = audioItem;
                        // pendingItem is set before showDialog, because onPrepareDialog reads it
                        // to choose and start the loader.
                        this.showDialog(3);
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // An item that yields no text still shares a message naming the
                                // app.
                                String shareMessage = formatTrackText(audioItem);
                                if (shareMessage.length() == 0)
                                {
                                    // Use the app name
                                    shareMessage = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentIndex));
                                }

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                intent = sendIntent;
                            }
                            else
                            {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Caches the track without playing it; only downloadable, non-live items qualify.
                // A DOWNLOAD intent with AUTOPLAY false is used when the cache service is not
                // bound.
                case 12:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                            && ! audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                // Create a caching intent, but don't set it up to play
                                // after download completes.
                                Intent download = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                                download.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Caches the track and plays it when done. The PLAY intent carries the index,
                // player type, playlist id, manager prefix, optional title and a nested
                // PendingIntent that reloads the saved playlist, so the player can rebuild the
                // list. Each PendingIntent gets its own RequestCodes.next() value because
                // PendingIntents that differ only in extras would otherwise collapse into one.
                case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                            && ! audioItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app472728.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio120816_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("net.mivorio.dev260045.app472728.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio120816_PlaylistManager.buildLoadIntent(this,
                                "Radio120816_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app472728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent nothing could start playback after the
                            // download, so the action stops with a toast.
                            if (playPendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                break;
                            }
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                // Create a caching intent, and set it up to play
                                // after download completes.
                                Intent download = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                                download.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", true);
                                download.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups start the track at this position through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Pause acts only when the service holds this playlist and the position is
                        // its current track, so pausing a row that is not playing does nothing.
                        boolean isPlaylistEvent = isPlaylistActive()
                            && playlist.isCurrentIndex(position);
                        if (isPlaylistEvent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        // Stop follows the same rule as pause: only the row currently playing from
                        // this playlist is stopped.
                        boolean isPlaylistEvent = isPlaylistActive()
                            && playlist.isCurrentIndex(position);
                        if (isPlaylistEvent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean cleared = false;
                        // Resetting the saved position: the row that is playing is stopped first,
                        // and then its stored progress is set to 0 in the cache service; the rows
                        // redraw only when something changed.
                        boolean isPlaylistEvent = isPlaylistActive() && playlist.isCurrentIndex(position);
                        if (isPlaylistEvent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            cleared = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            cleared = true;
                        }
                        if (cleared)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Without a bound cache service the delete is sent as a DELETE
                                // intent instead.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent download = new Intent("net.mivorio.dev260045.app472728.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", audioItem.uri);
                                startService(download);
                            }
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * Called to fill in the context menu of a track.
     *
     * @param menu android.view.ContextMenu
     * @param position int: The position of the track in the list that was long-clicked.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for a valid row: a header with the track title and an info
        // entry, then the sound and share entries allowed by the flags. Ringtone also needs
        // telephony, and each entry's item id is the position read back by onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // If the device does not have a phone ringtoneAllowed has been set to false.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes, separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Looks first at the stored preference, then at this playlist, then at the bound service, and
     * falls back to SEQUENTIAL; the stored value wins so the user's last choice survives a new
     * playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queueing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh entry's action view; if the menu is not built yet it records the
     * request, and onCreateOptionsMenu starts the spinner once the entry exists.
     */
    private void startRefreshIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            // Started once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Clears any recorded request as well, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Visibility is restored because the blinker may have left the time view INVISIBLE; both
     * blinker and view must be present for this to run.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again if onStop dropped it, then set back to 0 with the time at
     * "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Hands the manager a shell playlist with the same folder, source, modes and id as onCreate
     * uses, then asks it to fill that shell from the four resource arrays and save it under the
     * JSON file name. The result comes back as PLAYLIST_EXPANDED; the spinner started here stops
     * on that broadcast, on ERROR_EXPANDING or in onStop.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio120816_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio120816/" + "radio_playlist_472728_260045_120816";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio120816_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio120816_track_files);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio120816_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio120816_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio120816_track_types);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio120816_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh spinner
        startRefreshIndicator();
    }

    /**
     * Acts only while the service holds this playlist: sets the title when the view reference was
     * dropped, shows the position (or "0:00" for -1), and starts the once-a-second progress
     * updates while playing. It then sets Play and Pause from the service state.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static holder, so it is set before the SAVE intent is
     * sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.action.SAVE", null,
            this, Radio120816_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", "Radio120816_playlist.json");
        Radio120816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is kept alongside the view so the title survives recreation through the bundle.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the cursor, then takes the item from the adapter to check the position is really
     * shown. The service gets this playlist with auto-play off and a PLAY intent for the index. If
     * the service is not bound yet the same intent is used to bind and the method returns, since
     * the connection callback refreshes the controls; otherwise they are refreshed now.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) :
            null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Always start the service.  This causes an existing player to
            // be shut down.
            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472728.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes updateNowPlayingUi fetch the new track's title from
            // the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Installs a new playlist in the service while keeping the playing track. If the service list
     * is another object and is not the same list as the new one, nothing changes. Otherwise the
     * service's index is kept when it still holds the playing item, or the item is looked up in
     * the new list by object and then by uri. Example: service index -1 and the item at 5 in the
     * new list gives current index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                if (! svcPlaylist.equals((Object) playlist))
                {
                    if (! svcPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Carry the playing track over to the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is installed, so
                // row buttons match the player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService outcomes, RINGTONE_SET and ERROR;
     * onReceive only compares the action with those names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! "net.mivorio.dev260045.app472728.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app472728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. All of them are ignored unless the
     * service holds this playlist, so another list playing does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
            {
                // Not us
                return;
            }
            if ("net.mivorio.dev260045.app472728.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472728.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and Pause with the progress at 0; Stopped resets
                // progress and clears the title; Playing refreshes the whole display; Paused shows
                // Play and starts blinking the time.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track placeholder;
                        // for example "Song" becomes "" while no_track stays.
                        if (statusText != null && ! statusText.equals(
                            getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // There may be a new button state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar may be null after onStop; the time text is updated in either case.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472728.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // player is stopped and the current title is not the placeholder, so a stopped
                // player does not show a stale track name.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(
                        getString(R.string.no_track)))
                     {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app472728.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the list held by the
     * manager, apply the stored repeat and shuffle modes, sync it into the service and redraw;
     * LOADED also saves and refreshes the controls. NOT_LOADED falls back to expanding from
     * resources, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list this activity held until now; a service with no list counts as a match.
                boolean playlistIsAudioServicePlayers = audioService != null && (audioService
                    .getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio120816_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored repeat mode and the shuffle mode are reapplied, because the
                    // loaded list does not keep what the user chose for the previous object.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (playlistIsAudioServicePlayers)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a load the controls are refreshed and a paused player starts the time
                    // blinking, as on service connect.
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved list the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // As for LOADED, this is checked against the old list before the expanded one
                // replaces it.
                boolean playlistIsAudioServicePlayer = audioService != null && (audioService
                    .getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio120816_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (playlistIsAudioServicePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshIndicator();
            }
            else if ("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app472728.Radio120816.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra(
                    "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS");
                if (name != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Started when the cache service connects. It walks the playlist on a background thread and
     * brings each item's cache record in line with the files on disk and the player's state,
     * returning whether anything changed so onPostExecute redraws the rows. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Radio120816 activity;
        // This runs on the UI thread after doInBackground() returns
        @Override
        protected void onPostExecute(Boolean result)
        {
            // No redraw if onStop cancelled the task or nothing changed.
            if (! isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled()
        {
        }
        // Brings the cache states of the playlist items in line with the files and the player
        @Override
        protected Boolean doInBackground(Object ... params)
        {
            boolean changed = false;
            // Both references are read once, so a service set or cleared later does not affect
            // this pass.
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;

            if (list != null && activity.audioCacheService != null)
            {
                // canReadCache gates every file-existence check; isConnected gates resending
                // queued downloads.
                boolean canReadCache = NetworkState.isCachingAllowed();
                boolean isConnected = NetworkState.isConnected();
                AudioItem item;
                if (audioService != null)
                {
                    // The player's current item is compared only when the service holds this list;
                    // otherwise AudioItem.empty() is used for the comparison.
                    boolean isPlaylistEvent = list.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistEvent ?
                        audioService.getCurrentItem() :
                        AudioItem.empty();
                    int nItems = list.size();
                    for (int i = 0; i < nItems; i++)
                    {
                        if (isCancelled())
                               break;
                        item = list.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A record flagged downloaded whose file is missing, or unreadable
                                // because caching is not allowed, loses the flag. A record in
                                // state DOWNLOADED without the flag gets the flag if the file
                                // exists and drops back to NONE if not.
                                if (cacheItem.downloaded)
                                {
                                    boolean isDownloaded = canReadCache
                                        && activity.cachedFileExists(cacheItem.path);
                                    if (! isDownloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = canReadCache
                                        && activity.cachedFileExists(cacheItem.path);
                                    if (isDownloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are requested again once the network is up, for
                                // downloadable non-live items only.
                                if (isConnected && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Resend queued downloads once connected
                                    if (item.isDownloadable() && ! item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING))
                                {
                                    // A record still marked playing or streaming that is no longer
                                    // the player's current item is set to STOPPED.
                                    if (! isPlaylistEvent || ! isCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged while stopped.
                            if (isPlaylistEvent && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(
                                        fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service only the file checks run; play states are left as they
                    // are.
                    int nItems = list.size();
                    for (int i = 0; i < nItems; i++)
                    {
                        if (isCancelled())
                            break;
                        item = list.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean isDownloaded = canReadCache
                                        && activity.cachedFileExists(cacheItem.path);
                                    if (! isDownloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = canReadCache
                                        && activity.cachedFileExists(cacheItem.path);
                                    if (isDownloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted by loader callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up lazily with findViewById and dropped in onStop in part, so every use re-checks for
     * null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast = null;

    /**
     * -1 until onCreate reads it from AppInfo; it selects the app name used in share fallbacks.
     */
    int accentIndex = -1;
    /**
     * Reset from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPlaybackMode = PlayerType.STREAM;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Flipped on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Kept so onStop can cancel a sync still running.
     */
    private CacheSyncTask cacheTask;

    /**
     * On connect it takes the service from the binder, refreshes the controls and starts blinking
     * if paused. If the service already holds a non-empty list that isSameAs this one, the
     * activity adopts the service's object so both share cursor and state; otherwise the service
     * is given this playlist. Then a requested auto-play track, or the first track, is played
     * once.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlaylistActive()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        // Using the service's object keeps the adapter and the player on the same
                        // instance, so the current index and state match.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    // The player needs a playlist to work with
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The auto-play track wins over playFirstTrack and clears both, so only one track
                // is started.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                    return;
                }
                if (playFirstTrack)
                {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the old service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to the shared cache file and then merges this
     * activity's own cache file, in that order, before CacheSyncTask reconciles the records with
     * disk and player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio120816_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio120816.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A cache request waiting on this connection is dropped when the service goes away.
            pendingCache = null;
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips on every tick, so visibility alternates whenever the view exists.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the playback position once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the position, updates the seek bar and time (a position of -1 shows "0:00"),
            // and posts itself again one second later while playing; it is posted on the seek bar
            // if present and on the time view otherwise.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The first call creates the adapter with this activity as both click and context-menu
     * listener; later calls only swap in the playlist. It then restores the saved scroll position
     * and handles pending auto-play.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio120816));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the last list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsAudioServicePlayer = playlist.isSameAs(audioService.getPlaylist());
                // A track is started only when the player is stopped, or paused on another
                // playlist, so a paused track of this list or any playing list is not interrupted;
                // for example a paused service on this list leaves it alone.
                if (audioService.isStopped() || (audioService.isPaused() && !
                    playlistIsAudioServicePlayer))
                {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when it was not played, so it is never applied
                // twice.
                autoPlayTrack = -1;
            }
            else
            {
                if (! playFirstTrack)
                {
                    // Without a pending first-track request there is nothing more to do.
                    return;
                }
                boolean playlistIsAudioServicePlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !
                    playlistIsAudioServicePlayer))
                {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }
}
