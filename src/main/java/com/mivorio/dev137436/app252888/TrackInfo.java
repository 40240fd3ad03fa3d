/*
 * Holds one audio file's tags and file facts, filled in steps. readTags takes the retriever's
 * fields plus the MIME type, setDate formats the file time, and readFrames parses the leading
 * ID3v2 tag itself to get the comment and lyrics. The parser reads the whole tag into a byte array
 * and walks its frames, with toInt decoding sizes and frameText skipping each frame's language and
 * description before decoding the text. A field that is already set is never overwritten by a
 * later frame.
 */
package com.mivorio.dev137436.app252888;

import android.media.MediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * A downloaded, remote or bundled audio file's tags, with its comment and lyrics and the facts of
 * the file itself: name, size in bytes, MIME type and date.
 */
public class TrackInfo extends AudioMetadata {

    /** The ID3v2 text encodings, by their code. */
    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    public String comment;
    public String lyrics;
    public String fileName;
    public long fileSize;
    public String mimeType;
    /** The file's date, as the device writes dates; "" when unknown. */
    public String dateTime = "";

    public boolean hasComment() {
        return comment != null && comment.length() > 0;
    }

    public boolean hasLyrics() {
        return lyrics != null && lyrics.length() > 0;
    }

    @Override
    void readTags(MediaMetadataRetriever retriever) {
        super.readTags(retriever);
        String type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        // A null tag keeps whatever value mimeType already has instead of clearing it.
        if (type != null) {
            mimeType = type;
        }
    }

    void setDate(long millis) {
        // Zero or a negative time counts as unknown; the text uses the device's default locale and
        // time zone.
        dateTime = millis > 0 ? DateFormat.getDateTimeInstance().format(new Date(millis)) : "";
    }

    /**
     * Reads the first comment (COMM) and lyrics (USLT) frames of the ID3v2.3 or 2.4 tag that
     * starts the file, which the retriever does not give; a file without one is left as it is.
     */
    void readFrames(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        try {
            // A stream shorter than the 10-byte header cannot hold a tag, so the method returns
            // quietly.
            data.readFully(header);
        } catch (EOFException e) {
            return;
        }
        // Byte 3 is the major version, so version 2 tags and anything not starting with "ID3" are
        // left alone.
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] < 3) {
            return;
        }
        // Version 2.4 frame sizes are synchsafe like the tag size, while 2.3 frame sizes use all 8
        // bits of each byte.
        boolean synchsafe = header[3] >= 4;
        // The tag size in bytes 6 to 9 is always synchsafe and excludes the header; a stream that
        // ends before the tag does throws EOFException to the caller.
        byte[] tag = new byte[toInt(header, 6, true)];
        data.readFully(tag);
        int at = 0;
        // Each frame has a 10-byte header: a 4-byte id, a 4-byte size and 2 flag bytes. A zero
        // byte where an id would start is padding, so the walk stops there.
        while (at + 10 <= tag.length && tag[at] != 0) {
            String id = new String(tag, at, 4, "ISO-8859-1");
            int size = toInt(tag, at + 4, synchsafe);
            at += 10;
            // A zero or overlong size means the rest cannot be trusted, so parsing stops and keeps
            // the frames already read.
            if (size < 1 || at + size > tag.length) {
                return;
            }
            // Checking for null keeps only the first frame of each kind.
            if ("COMM".equals(id) && comment == null) {
                comment = frameText(tag, at, size);
            } else if ("USLT".equals(id) && lyrics == null) {
                lyrics = frameText(tag, at, size);
            }
            at += size;
        }
    }

    /** Big-endian, 7 bits a byte when synchsafe. */
    private static int toInt(byte[] bytes, int at, boolean synchsafe) {
        // Example: bytes 00 00 02 01 give 0x201 = 513 as a plain number, but 2 * 128 + 1 = 257
        // when synchsafe.
        int shift = synchsafe ? 7 : 8;
        int value = 0;
        for (int i = at; i < at + 4; i++) {
            value = (value << shift) | (bytes[i] & 0xff);
        }
        return value;
    }

    /** A COMM or USLT frame: encoding, language, a short description with its terminator, the text. */
    private static String frameText(byte[] tag, int start, int size) throws IOException {
        // Masking to two bits keeps the index inside CHARSETS; codes 1 and 2 are UTF-16, whose
        // terminator and units are 2 bytes wide.
        int encoding = tag[start] & 3;
        int width = encoding == 1 || encoding == 2 ? 2 : 1;
        int end = start + size;
        // Skips the encoding byte and the 3-byte language code to reach the description.
        int at = start + 4;
        // Steps a whole unit at a time until it finds the terminator, which is one zero byte or,
        // in UTF-16, two; with width 1 both tests read the same byte.
        while (at + width <= end && (tag[at] != 0 || tag[at + width - 1] != 0)) {
            at += width;
        }
        // Moves past the terminator but never past the frame end, so a description without one
        // leaves an empty text rather than an out-of-range read.
        at = Math.min(at + width, end);
        // For code 1, Java's UTF-16 decoder takes the byte order from the leading byte order mark.
        String text = new String(tag, at, end - at, CHARSETS[encoding]);
        int nul = text.indexOf('\0');
        // Anything after a NUL, such as padding, is dropped.
        return nul >= 0 ? text.substring(0, nul) : text;
    }
}
