/*
 * Downloads files over HTTP one request at a time and reports each stage as an in-process
 * broadcast. Download intents queue through IntentService and run one after another on its worker
 * thread in onHandleIntent, which reads the extras, calls downloadFile and ends with DOWNLOADED,
 * CANCELLED or ERROR. Cancel intents are checked first in onStartCommand on the main thread, so
 * they can set the shared volatile cancelled flag and the current listener's flag while a transfer
 * is running. DownloadProgressListener is handed to HttpUtil.download, turns each progress
 * callback into a PROGRESS broadcast and returns the cancel flag.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which runs before any start command, so every broadcast method can use it;
     * LocalBroadcastManager delivers only to receivers in this process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread for each download and read by onStartCommand on the main
     * thread, so CANCEL intents can be matched against the running download.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    /**
     * Reset at the start of each download and set by a matching cancel or by onDestroy; decides
     * CANCELLED over DOWNLOADED once downloadFile returns.
     */
    private volatile boolean cancelled;
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Resolves the target file, fetches uri into it while holding a Wi-Fi lock, and returns the
     * file, or null after an IOException was broadcast as ERROR. With overwrite false and an
     * existing target it returns that file at once without any request, and the caller reports it
     * as DOWNLOADED.
     */
    private File downloadFile(final String uri,
                              String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              final Intent requestIntent) {
        if (uri == null || toPath == null) {
            return null;
        }
        File result = new File(toPath);
        // A directory target gets a file name guessed from the URI, e.g. toPath /sdcard/dl and a
        // uri ending in /report.pdf give /sdcard/dl/report.pdf.
        if (result.isDirectory()) {
            final String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, fileName);
        }
        if (!overwrite && result.exists()) {
            return result;
        }
        final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the one release in finally drops the lock fully.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }
            // From here toPath is the resolved file, so DOWNLOADING names the real file rather
            // than the directory that was requested.
            toPath = result.getAbsolutePath();
            this.broadcastDownloading(uri, toPath, requestIntent);
            // The listener keeps its own copy of the request intent for its PROGRESS broadcasts.
            this.listener = new DownloadProgressListener(uri, new Intent(requestIntent));
            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            final HttpURLConnection connection =
                    HttpUtil.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type lands in the
                // catch below and is broadcast as ERROR with the message Unacceptable
                // content-type.
                if (unacceptableMimeTypes != null && HttpUtil.hasUnacceptableContentType(
                        connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // Progress and cancellation pass through the listener's callbacks during this
                // call.
                HttpUtil.download(connection, result, this.listener);
            }
            return result;
        } catch (final IOException e) {
            e.printStackTrace();
            this.broadcastError(uri, e.getMessage(), requestIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Each broadcast method first copies every extra of the request intent and then puts its own,
     * so FROM_URI and TO_PATH overwrite the requested values while any other extra the caller sent
     * reaches the receivers unchanged.
     */
    private void broadcastCancelled(final String fromUri, final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri,
                                final String errorMessage,
                                final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri,
                                      final String toPath,
                                      final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri,
                                     final String toPath,
                                     final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri,
                                   final long progressBytes,
                                   final long totalBytes,
                                   final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        // totalBytes is whatever setTotalBytes last stored, 0 if it was never called.
        intent.putExtra("net.mivorio.dev260045.app472728.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes a transfer still running on the worker see the cancel, so its next progress
        // callback returns true.
        this.cancelled = true;
        if (this.listener != null) {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was already handled in onStartCommand; it is queued only so that stopSelf
        // counts its start id.
        if ("net.mivorio.dev260045.app472728.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies to one download only, not to the ones queued after it.
        this.cancelled = false;
        // Stored in the shared fields so onStartCommand can match later CANCEL intents; a missing
        // TIMESTAMP reads as 0, which lets any cancel for this URI match.
        this.currentUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
        this.currentTimestamp = intent.getLongExtra("net.mivorio.dev260045.app472728.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("net.mivorio.dev260045.app472728.extra.UNACCEPTABLE_MIME_TYPES");
        // Without an OVERWRITE extra an existing file is fetched again.
        final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.OVERWRITE", true);
        // A missing FROM_URI or TO_PATH is reported as ERROR and nothing is fetched.
        if (this.currentUri == null || toPath == null) {
            this.broadcastError(this.currentUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File result = this.downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports CANCELLED even when
        // downloadFile returned a file.
        if (this.cancelled) {
            this.broadcastCancelled(this.currentUri, intent);
            return;
        }
        // A null result means downloadFile has already broadcast ERROR.
        if (result != null) {
            this.broadcastDownloaded(this.currentUri, result.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev260045.app472728.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("net.mivorio.dev260045.app472728.extra.TIMESTAMP", 0);
                // A cancel stamped earlier than the current download is stale: with a current
                // timestamp of 5000, a cancel of 4000 is ignored while 5000 or 6000 applies. A 0
                // on either side skips the check.
                final boolean timestampValid =
                        timestamp == 0 || this.currentTimestamp == 0 ||
                                timestamp >= this.currentTimestamp;
                // A null FROM_URI cancels whatever is current, while an empty one matches nothing.
                // If no download is running, the flag set here is cleared when the next one
                // starts.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri) && timestampValid)) {
                    this.cancelled = true;
                    if (this.listener != null) {
                        this.listener.cancelled = true;
                    }
                    // The worker broadcasts CANCELLED once the transfer has stopped. The service
                    // is not stopped, so the downloads queued after this one still run.
                }
            }
        }
        // Cancel intents are also passed on and queued; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtil.download to PROGRESS broadcasts for a single download and carries that
     * download's own cancel flag.
     */
    private final class DownloadProgressListener implements HttpUtil.ProgressListener {

        private String fromUri;
        private long totalBytes;
        /**
         * Volatile because onStartCommand and onDestroy set it on the main thread while onProgress
         * reads it on the worker thread.
         */
        volatile boolean cancelled;
        private Intent requestIntent;

        DownloadProgressListener(final String uri, final Intent requestIntent) {
            this.fromUri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size but at least 2 MiB: 100 MiB gives 5242880 bytes,
            // while 10 MiB or an unknown total of 0 gives 2097152.
            return Math.max((int) (this.totalBytes * 0.05), 2097152); // 2 MiB
        }

        @Override
        public final boolean onProgress(final long transferredBytes) {
            // No PROGRESS is sent once cancelled; HttpUtil.download receives the flag as the
            // return value, true after a cancel.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, transferredBytes, totalBytes, requestIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

}
