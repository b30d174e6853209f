package ui.reader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A book's text, read from its resource one chunk at a time.
 * Positions are byte offsets into the text (after the byte-order mark).
 */
public class TextSource {

    /** Chunk size in bytes; even, so a 16-bit character never spans two. */
    static final int CHUNK = 1024;

    /** The book's name in option keys. */
    String name;

    /** True for 16-bit little-endian text. */
    boolean unicode;

    /** The loaded chunk, or null at or past the end of the text. */
    byte[] buffer;

    /** Text offset of buffer[0]. */
    int chunkStart;

    /** Index in the buffer of the position sought. */
    int bufferOffset;

    /** End of the valid bytes in the buffer. */
    int bufferEnd;

    /** Byte-order mark size and text size in bytes. */
    private int textStart, textSize;

    /**
     * Opens a shipped book.
     * @param key the book's resource
     */
    public void open(final String key) throws IOException {
        name = key;
        buffer = null;
        textSize = 0;
        final InputStream in = openAt(0);
        final byte[] bom = new byte[2];
        int n = read(in, bom);
        unicode = n == 2 && bom[0] == (byte)0xff && bom[1] == (byte)0xfe;
        textStart = unicode ? 2 : 0;

        final byte[] tmp = new byte[CHUNK];
        int count;
        while ((count = in.read(tmp)) > 0) {
            n += count;
        }
        in.close();
        textSize = n - textStart;
    }

    /** @return the text size in bytes */
    public int length() {
        return textSize;
    }

    /**
     * Loads the chunk that holds the given position.
     * @param pos text position
     */
    public void seek(final int pos) {
        if (pos < 0 || pos >= textSize) {
            buffer = null;
            return;
        }

        final int start = pos - pos % CHUNK;
        if (buffer == null || start != chunkStart) {
            buffer = null;
            try {
                final InputStream in = openAt(textStart + start);
                final byte[] b = new byte[CHUNK];
                bufferEnd = read(in, b);
                in.close();
                buffer = b;
                chunkStart = start;
            } catch (final IOException e) {
                return;
            }
        }
        bufferOffset = pos - chunkStart;
    }

    /** Opens the book's resource, skipped to the given byte. */
    private InputStream openAt(final int skip) throws IOException {
        final InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }

        long left = skip;
        while (left > 0) {
            final long n = in.skip(left);
            if (n <= 0) {
                break;
            }
            left -= n;
        }
        return in;
    }

    /** Reads until the array is full or the stream ends. */
    private static int read(final InputStream in, final byte[] b)
    throws IOException {
        int n = 0, count;
        while (n < b.length && (count = in.read(b, n, b.length - n)) > 0) {
            n += count;
        }
        return n;
    }
}
