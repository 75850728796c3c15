package net.mivorio.dev260045.app472728;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Opening HTTP connections and downloading their body to a file.
 */
public final class HttpUtil {

    /**
     * Told of the progress of download. Any call may stop it.
     */
    public interface ProgressListener {
        /**
         * How many bytes may pass between two calls of onProgress.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long transferredBytes);

        /**
         * Called once before the transfer, with 0 when the length is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private static final int COPY_BUFFER_SIZE = 16384;

    private HttpUtil() {
    }

    /**
     * Opens and connects a GET connection. accept and headers may be null.
     *
     * @throws FileNotFoundException for HTTP status 400 and above
     * @throws IOException for other failures, or a URL that is not http or https
     */
    public static HttpURLConnection openConnection(String url,
                                                   String accept,
                                                   Map<String,String> headers,
                                                   int connectTimeout,
                                                   int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String,String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + code + ": " + url);
        }
        return connection;
    }

    /**
     * True when the media type of the response, without parameters, equals one of types,
     * ignoring case. A response without a content type is acceptable.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null || types == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && type.trim().toLowerCase(Locale.US).equals(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body of connection to a temporary file beside file, then renames it to file.
     * The listener, which may be null, is called at most every getBufferSize() bytes and once at
     * the end. When it asks to stop, the partial file is deleted and this returns quietly. A body
     * shorter than its Content-Length is an IOException.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        long totalBytes = contentLength(connection);
        int interval = 0;
        if (listener != null) {
            listener.setTotalBytes(totalBytes);
            interval = listener.getBufferSize();
        }
        File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        File tempFile = new File(directory, file.getName() + ".part");
        boolean complete = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            long transferred = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                transferred += count;
                if (listener != null && transferred - reported >= interval) {
                    reported = transferred;
                    if (listener.onProgress(transferred)) {
                        return; // Stopped; the finally block removes the partial file.
                    }
                }
            }
            if (listener != null && transferred != reported && listener.onProgress(transferred)) {
                return;
            }
            if (totalBytes > 0 && transferred < totalBytes) {
                throw new IOException("Connection closed after " + transferred + " of " + totalBytes + " bytes");
            }
            out.getFD().sync();
            out.close();
            out = null;
            if (!tempFile.renameTo(file)) {
                file.delete();
                if (!tempFile.renameTo(file)) {
                    throw new IOException("Unable to rename " + tempFile + " to " + file);
                }
            }
            complete = true;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (!complete) {
                tempFile.delete();
                connection.disconnect();
            }
        }
    }

    /**
     * The Content-Length of the response, or 0 when it is missing or invalid.
     */
    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Math.max(Long.parseLong(value.trim()), 0);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Nothing more to do.
            }
        }
    }
}
