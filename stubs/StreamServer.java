package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN, not part of the app: a small internet-radio server on 127.0.0.1 for the screens'
 * live-stream and remote tracks (the README names it). It broadcasts the MP3 files of a folder in
 * rotation at their bitrate ("/stream", "/", "/;"), serves its status page in the SHOUTcast v1
 * "7.html" form that HtmlInfoTask reads ("/7.html"; every figure comes from its own state), and
 * serves the folder's files whole ("/files/PATH") for the remote tracks. The tests and the start
 * run it; main() runs it alone: StreamServer [port] [folder].
 */
public final class StreamServer {

    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    private static final int SILENT_BITRATE = 128;
    private static final int CHUNKS_PER_SECOND = 4;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StreamServer");
        thread.setDaemon(true);
        return thread;
    });
    private final File files;
    private final List<File> tracks;
    /** The open stream connections: each one's queue of chunks to send, and its address. */
    private final Map<BlockingQueue<byte[]>, InetAddress> listeners = new ConcurrentHashMap<>();
    private final Thread broadcaster;
    private volatile boolean running = true;
    private volatile String songTitle = "";
    private volatile int bitrate = SILENT_BITRATE;
    private int peakListeners;

    private StreamServer(int port, File files) throws IOException {
        this.files = files.getCanonicalFile();
        tracks = new ArrayList<>();
        if (this.files.isDirectory()) {
            try (Stream<Path> paths = Files.walk(this.files.toPath())) {
                tracks.addAll(paths.map(Path::toFile)
                        .filter(file -> file.isFile() && file.getName().toLowerCase().endsWith(".mp3"))
                        .sorted().collect(Collectors.toList()));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/7.html")) {
                    status(exchange);
                } else if (path.startsWith("/files/")) {
                    file(exchange, path.substring("/files/".length()));
                } else if (path.equals("/") || path.equals("/;") || path.equals("/stream")) {
                    stream(exchange);
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        broadcaster = new Thread(this::broadcast, "StreamServer-broadcast");
        broadcaster.setDaemon(true);
        broadcaster.start();
        server.start();
    }

    /** Serves the app's assets (system property stubs.files names another folder). */
    public static StreamServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("stubs.files", "src/main/assets")));
    }

    public static StreamServer start(int port, File files) throws IOException {
        return new StreamServer(port, files);
    }

    public void stop() {
        running = false;
        broadcaster.interrupt();
        server.stop(0);
        executor.shutdownNow();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", DEFAULT_PORT);
        StreamServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("StreamServer: " + server.url("/stream") + " , " + server.tracks.size() + " tracks");
        Thread.currentThread().join();
    }

    // CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG: the status page of a SHOUTcast v1 server.
    private void status(HttpExchange exchange) throws IOException {
        int current;
        int peak;
        synchronized (listeners) {
            current = listeners.size();
            peak = peakListeners;
        }
        int unique = new HashSet<>(listeners.values()).size();
        String song = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String page = "<html><body>" + current + "," + (running ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                + unique + "," + bitrate + "," + song + "</body></html>";
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        File file = new File(files, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(files.getPath() + File.separator)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // One listener for as long as the client stays connected; it gets the broadcast from now on.
    private void stream(HttpExchange exchange) throws IOException {
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(CHUNKS_PER_SECOND * 4);
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.put(queue, exchange.getRemoteAddress().getAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (running) {
                byte[] chunk = queue.poll(1, TimeUnit.SECONDS);
                if (chunk != null) {
                    out.write(chunk);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            listeners.remove(queue);
        }
    }

    // Plays the tracks in rotation (silence when there is none), paced at their bitrate.
    private void broadcast() {
        try {
            while (running) {
                if (tracks.isEmpty()) {
                    songTitle = "";
                    bitrate = SILENT_BITRATE;
                    // MPEG-1 Layer III, 128 kbps, 44.1 kHz: 417-byte frames of silence.
                    byte[] frame = new byte[417];
                    frame[0] = (byte) 0xFF;
                    frame[1] = (byte) 0xFB;
                    frame[2] = (byte) 0x90;
                    byte[] second = new byte[frame.length * 38];
                    for (int i = 0; i < 38; i++) {
                        System.arraycopy(frame, 0, second, i * frame.length, frame.length);
                    }
                    play(new ByteArrayInputStream(second), SILENT_BITRATE);
                    continue;
                }
                for (File track : tracks) {
                    if (!running) {
                        return;
                    }
                    String name = track.getName();
                    songTitle = name.substring(0, name.length() - ".mp3".length());
                    bitrate = bitrate(track);
                    try (InputStream in = new FileInputStream(track)) {
                        play(in, bitrate);
                    } catch (IOException e) {
                        // an unreadable track is left out of this round
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // stopped (silence is read from memory and fails no other way)
        }
    }

    private void play(InputStream in, int kbps) throws IOException, InterruptedException {
        byte[] chunk = new byte[kbps * 1000 / 8 / CHUNKS_PER_SECOND];
        long next = System.nanoTime();
        int count;
        while (running && (count = in.readNBytes(chunk, 0, chunk.length)) > 0) {
            byte[] copy = Arrays.copyOf(chunk, count);
            for (BlockingQueue<byte[]> queue : listeners.keySet()) {
                queue.offer(copy); // a listener that lags behind loses chunks, as on the air
            }
            next += TimeUnit.SECONDS.toNanos(1) / CHUNKS_PER_SECOND;
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
    }

    // The bitrate in the first MPEG audio frame header after the ID3v2 tag (Layer III tables).
    static int bitrate(File track) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        try (InputStream in = new FileInputStream(track)) {
            byte[] head = in.readNBytes(64 * 1024);
            int at = 0;
            if (head.length >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                at = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | head[9] & 0x7f);
            }
            for (; at + 2 < head.length; at++) {
                if ((head[at] & 0xff) == 0xff && (head[at + 1] & 0xe0) == 0xe0) {
                    int index = (head[at + 2] & 0xf0) >> 4;
                    if (index > 0 && index < 15) {
                        return ((head[at + 1] & 0x18) == 0x18 ? mpeg1 : mpeg2)[index];
                    }
                }
            }
        } catch (IOException e) {
            // no header to read
        }
        return SILENT_BITRATE;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
