package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page of a live stream's server, the SHOUTcast "7.html" at the stream URL's host
 * root: {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>}.
 * execute(streamUri). On the main thread the listener gets the figures; on failure it first gets
 * onError(streamUri, code) and then onMetadataFetched(null). Codes: -1 the uri is no http(s) URL,
 * -2 the server could not be reached or read, -3 the answer is no status page (-1 and -3 mean the
 * uri is not worth asking again), -4 the server answered with an HTTP error.
 */
public class HtmlInfoTask extends ItemTask<String, StreamMetadata> {

    /** Receives the result of one HtmlInfoTask on the main thread. */
    public interface FetchListener {

        /** The figures, or null when they could not be read. */
        void onMetadataFetched(StreamMetadata metadata);

        /** Why no figures came, with the stream uri the task was given; before onMetadataFetched(null). */
        default void onError(String uri, int code) {
        }
    }

    static final int BAD_URL = -1;
    static final int UNREACHABLE = -2;
    static final int NOT_A_STATUS_PAGE = -3;
    static final int HTTP_ERROR = -4;
    private static final int MAX_PAGE_BYTES = 8192;

    private final FetchListener listener;
    private String uri;
    private int error;

    public HtmlInfoTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        URL page;
        try {
            URL stream = new URL(uri);
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                throw new MalformedURLException(uri);
            }
            page = new URL(stream, "/7.html");
        } catch (MalformedURLException e) {
            error = BAD_URL;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) open(page);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = HTTP_ERROR;
                return null;
            }
            StreamMetadata metadata = parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                error = NOT_A_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            error = UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(uri, error);
        }
        listener.onMetadataFetched(metadata);
    }

    /** The figures of a 7.html page, or null when the page holds none. */
    static StreamMetadata parse(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // At most MAX_PAGE_BYTES: a server that sends its stream instead of the page is not read on.
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
