/*
 * A stand-in for the stations' SHOUTcast v1 servers, which are not available for tests or manual
 * runs. It listens on the loopback address only, on the port given by the system property
 * radio.port (default 8765; 0 picks a free port, see port()), and serves:
 *   /7.html                 the v1 status page CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 *                           As on v1, only a User-Agent containing "Mozilla" gets the page;
 *                           any other client gets the live stream.
 *   /live/<station>         an endless audio/mpeg stream, until the client disconnects
 *   /files/<name>           a generated FILE_SIZE-byte audio/mpeg file (see fileBytes), sent in
 *                           timed chunks while the system property radio.slowFiles is true
 *   /lists/<station>.m3u    an extended M3U list of two files under /files/
 * Everything else is 404. The listener counts are those of /live/ (and non-browser /7.html)
 * clients, and the song title cycles through SONGS, one every radio.songMillis (default 30000).
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RadioServer {
    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    /** kbit/s; /live/ sends this many bits per second. */
    public static final int BITRATE = 128;
    public static final int FILE_SIZE = 300 * 1024;
    public static final String[] SONGS = {
        "Morning Tide", "Night Drive, Part 2", "Caf\u00e9 Lumi\u00e8re", "Static & Stars"
    };

    private static final Pattern LIVE = Pattern.compile("/live/([\\w.-]+)");
    private static final Pattern FILE = Pattern.compile("/files/([\\w.-]+)");
    private static final Pattern LIST = Pattern.compile("/lists/([\\w-]+)\\.m3u");
    private static final int SLOW_CHUNK = 4096;
    private static final long SLOW_PAUSE_MS = 80;

    private final HttpServer server;
    private final ExecutorService executor;
    private final long startMillis = System.currentTimeMillis();
    private final long songMillis = Long.getLong("radio.songMillis", 30000L);
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private int listeners;  // guarded by this
    private int peak;       // guarded by this
    private volatile boolean running = true;

    private RadioServer(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = HttpServer.create(address, 0);
        // One thread per exchange: a /live/ client holds its thread until it goes away.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "RadioServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RadioServer start() throws IOException {
        return start(Integer.getInteger("radio.port", DEFAULT_PORT));
    }

    public static RadioServer start(int port) throws IOException {
        return new RadioServer(port);
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For example url("/live/jazz") gives "http://127.0.0.1:8765/live/jazz". */
    public String url(String path) {
        String host = server.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port() + path;
    }

    /** What /live/ is playing now. */
    public String songTitle() {
        long elapsed = System.currentTimeMillis() - startMillis;
        return SONGS[(int) (elapsed / songMillis % SONGS.length)];
    }

    /** The body of /7.html without its tags. */
    public synchronized String statusLine() {
        return listeners + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + ","
               + BITRATE + "," + songTitle();
    }

    /** The content of /files/name: FILE_SIZE bytes that depend only on name. */
    public static byte[] fileBytes(String name) {
        byte[] bytes = new byte[FILE_SIZE];
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    public static void main(String[] args) throws Exception {
        RadioServer radio = start();
        System.out.println("RadioServer at " + radio.url("/"));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Method not allowed\n");
            } else if ("/7.html".equals(path)) {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                if (agent != null && agent.contains("Mozilla")) {
                    send(exchange, 200, "text/html; charset=UTF-8",
                         "<html><body>" + statusLine() + "</body></html>");
                } else {
                    live(exchange);
                }
            } else if (LIVE.matcher(path).matches()) {
                live(exchange);
            } else if ((m = FILE.matcher(path)).matches()) {
                file(exchange, m.group(1), Boolean.getBoolean("radio.slowFiles"));
            } else if ((m = LIST.matcher(path)).matches()) {
                String station = m.group(1);
                send(exchange, 200, "audio/x-mpegurl; charset=UTF-8",
                     "#EXTM3U\n"
                     + "#EXTINF:-1," + station + " show 1\n../files/" + station + "-show1.mp3\n"
                     + "#EXTINF:-1," + station + " show 2\n../files/" + station + "-show2.mp3\n");
            } else {
                send(exchange, 404, "text/plain", "Not found\n");
            }
        } catch (IOException e) {
            // The client went away, or the server is stopping.
        } finally {
            exchange.close();
        }
    }

    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peak = Math.max(peak, ++listeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = new byte[BITRATE * 1000 / 8 / 10];
            for (int n = 0; running; n++) {
                Arrays.fill(chunk, (byte) n);
                out.write(chunk);
                out.flush();
                pause(100);
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void file(HttpExchange exchange, String name, boolean slow) throws IOException {
        byte[] body = fileBytes(name);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        int step = slow ? SLOW_CHUNK : body.length;
        for (int off = 0; off < body.length; off += step) {
            out.write(body, off, Math.min(step, body.length - off));
            if (slow) {
                out.flush();
                pause(SLOW_PAUSE_MS);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void pause(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("server stopping");
        }
    }
}
