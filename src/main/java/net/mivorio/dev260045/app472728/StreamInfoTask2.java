package net.mivorio.dev260045.app472728;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast v1 status page (/7.html at the root of the stream's server) for a live
 * stream URL. On the UI thread the listener gets onShoutcastInfo(info); on failure it first gets
 * onError(uri, code) with the URI given to execute, then onShoutcastInfo(ShoutcastInfo.empty()).
 */
class StreamInfoTask2 extends MetadataTask<String,ShoutcastInfo> {

    interface DialogListener {
        void onError(String uri, int code);
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /** I/O error or an HTTP status other than 200. */
    static final int ERROR_IO = -1;
    /** Anything else, e.g. a URL that is not http(s). */
    static final int ERROR_OTHER = -2;
    /** The page is not in the 7.html format. */
    static final int ERROR_FORMAT = -3;

    // v1 servers send the status page only to browsers; other clients get the audio stream.
    private static final String USER_AGENT =
        "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 8192;

    private final DialogListener listener;
    // Written in fetch and read in onPostExecute; AsyncTask makes them visible there.
    private String uri;
    private int error;

    StreamInfoTask2(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    ShoutcastInfo fetch(String uri) {
        this.uri = uri;
        try {
            URL stream = new URL(uri);
            String scheme = stream.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                error = ERROR_OTHER;
                return null;
            }
            URL page = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_IO;
                    return null;
                }
                ShoutcastInfo info = ShoutcastInfo.parse(readPage(connection.getInputStream()));
                if (info == null) {
                    error = ERROR_FORMAT;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            error = ERROR_OTHER;
        } catch (IOException e) {
            error = ERROR_IO;
        } catch (RuntimeException e) {
            error = ERROR_OTHER;
        }
        return null;
    }

    /** Reads at most MAX_PAGE_BYTES, so a server that sends audio instead is not read on and on. */
    private static String readPage(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int n;
            while (length < buffer.length
                   && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            return new String(buffer, 0, length, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(uri, error);
            info = ShoutcastInfo.empty();
        }
        listener.onShoutcastInfo(info);
    }
}
