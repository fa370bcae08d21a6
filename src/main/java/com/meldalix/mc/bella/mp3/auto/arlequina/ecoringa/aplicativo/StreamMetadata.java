package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * The figures of a live stream's status page (SHOUTcast "7.html"), read by HtmlInfoTask.
 * empty() is one shared instance that the screens compare by reference for "no figures".
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is up. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    public StreamMetadata(int streamStatus, int currentListeners, int uniqueListeners, int peakListeners,
                          int maxListeners, int bitrate, String songTitle) {
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now on the stream; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
