/*
 * Runs the stream-status and tag-reading tasks against a StreamServer over a temporary folder
 * holding one generated MP3, started fresh per test. Each task goes through run(), which waits,
 * drains the main looper and requires exactly one new entry in results, so entries follow run
 * order. A failure adds null there and a line to errors.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StreamServer;

/** The track-info tasks as the screens run them: stream status from the stand-in server, file tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StreamServer server;
    private final List<Object> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /**
     * Errors are kept as code then URI, so one string comparison checks the codes, the URIs and
     * their order.
     */
    private final HtmlInfoTask.FetchListener fetchListener = new HtmlInfoTask.FetchListener() {
        @Override
        public void onMetadataFetched(StreamMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            errors.add(code + " " + uri);
        }
    };
    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Written before the server starts, since the server collects its tracks only when built;
        // the name without .mp3 becomes the stream's song title.
        Files.write(new File(folder.getRoot(), "Night_Drive.mp3").toPath(), mp3("Night Drive", "The Stubs", "Loopback", "2024"));
        server = StreamServer.start(0, folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void streamStatusCountsTheServersListeners() throws Exception {
        // The sockets stay open while the task runs: three connections from two loopback addresses
        // give current and peak 3 and unique 2.
        try (Socket first = listen("127.0.0.1"); Socket second = listen("127.0.0.1"); Socket third = listen("127.0.0.2")) {
            run(new HtmlInfoTask(fetchListener), server.url("/stream"));
        }
        StreamMetadata metadata = (StreamMetadata) results.get(0);
        assertEquals(1, metadata.streamStatus);
        assertEquals(3, metadata.currentListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(3, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        // The generated frames carry header byte 0x50, bitrate index 5 in the MPEG-1 table, which
        // the server reports as 64.
        assertEquals(64, metadata.bitrate);
        assertEquals("Night_Drive", metadata.getSongTitle());
        assertEquals(0, errors.size());
    }

    @Test
    public void streamStatusFailuresReportTheUriAndGiveNull() throws Exception {
        int closedPort;
        // Closing the socket leaves a port with nothing listening, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
        run(new HtmlInfoTask(fetchListener), unreachable);
        run(new HtmlInfoTask(fetchListener), "rtsp://127.0.0.1/stream");
        assertEquals("[-2 " + unreachable + ", -1 rtsp://127.0.0.1/stream]", errors.toString());
        // A failing task still delivers one result, null, which run() counts.
        assertNull(results.get(0));
        assertNull(results.get(1));
    }

    @Test
    public void assetTagsAreReadThroughItsDescriptor() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio297300/playlist_779370_245788_297300/first_tone.mp3");
        run(new AssetInfoTask(tagCallback), file);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("First Tone|Tone Generator|Audio297300 Tones|2024", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
    }

    @Test
    public void remoteFileTagsAreReadFromItsHead() throws Exception {
        run(new RemoteInfoTask(tagCallback), server.url("/files/Night_Drive.mp3"));
        // The server answers a missing file with 404, and the task must then give null.
        run(new RemoteInfoTask(tagCallback), server.url("/files/missing.mp3"));
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Night Drive|The Stubs|Loopback|2024", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
        assertNull(results.get(1));
    }

    /** A listener of the stream, connected from this loopback address. */
    private Socket listen(String address) throws Exception {
        URL stream = new URL(server.url("/stream"));
        // Binding the local end to the given address makes the server see that address, which its
        // unique count groups by.
        Socket socket = new Socket(stream.getHost(), stream.getPort(), InetAddress.getByName(address), 0);
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // Blocks until the response starts; the server registers the listener before sending
        // headers, so the count is in place on return.
        socket.getInputStream().read();
        return socket;
    }

    /** Runs the task as a screen does and lets its result reach the main thread. */
    @SafeVarargs
    private final <P> void run(ItemTask<P, ?> task, P... params) throws Exception {
        int before = results.size();
        // Waits up to ten seconds for the task; idling the main looper then delivers its callback.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, results.size());
    }

    /** An MP3 of a few silent 64 kbps frames behind an ID3v2.3 tag (title in UTF-16, the rest Latin-1). */
    static byte[] mp3(String title, String artist, String album, String year) throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Encoding 1 is UTF-16 with a byte-order mark, so the title is prefixed with one and
        // written big-endian.
        frame(frames, "TIT2", 1, ("\uFEFF" + title).getBytes(StandardCharsets.UTF_16BE));
        frame(frames, "TPE1", 0, artist.getBytes(StandardCharsets.ISO_8859_1));
        frame(frames, "TALB", 0, album.getBytes(StandardCharsets.ISO_8859_1));
        frame(frames, "TYER", 0, year.getBytes(StandardCharsets.ISO_8859_1));
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // ID3 version 3.0, no flags, then a synchsafe size of which only the low two seven-bit
        // bytes are filled, enough below 16384. For the setUp tags the frames take 35+20+19+15 =
        // 89 bytes, written as 0 and 89.
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        frames.writeTo(file);
        for (int i = 0; i < 10; i++) {
            byte[] audio = new byte[208];
            // FF FB 50 is MPEG-1 Layer III at 64 kbps and 44.1 kHz without padding, so a frame
            // spans 144*64000/44100, about 208 bytes.
            audio[0] = (byte) 0xFF;
            audio[1] = (byte) 0xFB;
            audio[2] = 0x50;
            file.write(audio);
        }
        return file.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) throws Exception {
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        // The frame size counts the encoding byte plus the text and, unlike the tag size, is a
        // plain 32-bit big-endian number, followed by two zero flag bytes.
        int size = text.length + 1;
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, (byte) encoding});
        out.write(text);
    }
}
