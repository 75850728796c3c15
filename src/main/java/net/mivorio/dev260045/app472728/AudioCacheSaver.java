package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under FILENAME to the private file of that
 * name, and replies SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so every start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onDestroy, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while in the foreground. It uses the
     * download channel and id of AudioCacheService, and creates the channel if it is missing.
     */
    static Notification buildForegroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Required promptly after startForegroundService on API 26 and later.
        startForeground(R.id.audio_download_notification, buildForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            broadcast("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        if (cancelled) {
            broadcast("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        try {
            cache.write(getFileStreamPath(filename));
            broadcast("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
