package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The tags of an audio file, read from its ID3v2 tag (versions 2.2 to 2.4) by AssetInfoTask and
 * RemoteInfoTask. A tag that lacks a field leaves it "".
 */
public class TrackInfo {

    private static final Charset[] ENCODINGS = {Charset.forName("ISO-8859-1"), Charset.forName("UTF-16"),
            Charset.forName("UTF-16BE"), Charset.forName("UTF-8")};

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    /** Reads the ID3v2 tag at the start of the stream; null when there is none. */
    static TrackInfo read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] < 2 || header[3] > 4) {
            return null;
        }
        int version = header[3];
        int remaining = syncsafe(header, 6);
        if (version > 2 && (header[5] & 0x40) != 0) {
            // Extended header: its size counts itself in 2.4, not in 2.3.
            byte[] size = new byte[4];
            in.readFully(size);
            int skip = version == 3 ? bigEndian(size, 0) : syncsafe(size, 0) - 4;
            in.skipBytes(skip);
            remaining -= 4 + skip;
        }
        TrackInfo info = new TrackInfo();
        byte[] frame = new byte[version == 2 ? 6 : 10];
        while (remaining >= frame.length) {
            in.readFully(frame);
            remaining -= frame.length;
            if (frame[0] == 0) {
                break;
            }
            String id = new String(frame, 0, version == 2 ? 3 : 4, ENCODINGS[0]);
            int size = version == 2 ? (frame[3] & 0xff) << 16 | (frame[4] & 0xff) << 8 | frame[5] & 0xff
                    : version == 3 ? bigEndian(frame, 4) : syncsafe(frame, 4);
            if (size < 0 || size > remaining) {
                break;
            }
            remaining -= size;
            byte[] data = new byte[size];
            in.readFully(data);
            info.set(id, text(data));
        }
        return info;
    }

    private void set(String id, String text) {
        if ("TIT2".equals(id) || "TT2".equals(id)) {
            title = text;
        } else if ("TPE1".equals(id) || "TP1".equals(id)) {
            artist = text;
        } else if ("TALB".equals(id) || "TAL".equals(id)) {
            album = text;
        } else if ("TYER".equals(id) || "TYE".equals(id) || "TDRC".equals(id)) {
            // TDRC is a timestamp such as 2004-05-01.
            year = text.length() > 4 ? text.substring(0, 4) : text;
        } else if ("TCON".equals(id) || "TCO".equals(id)) {
            genre = text;
        }
    }

    // A text frame: one encoding byte, then the text, which may end at a NUL.
    private static String text(byte[] data) {
        if (data.length == 0) {
            return "";
        }
        Charset charset = data[0] >= 0 && data[0] < ENCODINGS.length ? ENCODINGS[data[0]] : ENCODINGS[0];
        String text = new String(data, 1, data.length - 1, charset);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
    }

    private static int bigEndian(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }
}
