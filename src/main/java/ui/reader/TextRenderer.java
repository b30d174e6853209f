package ui.reader;

import javax.microedition.lcdui.Font;

/**
 * Text layout engine: breaks the text into display lines.
 */
public class TextRenderer {

    /** Characters of the bytes 0x80-0xFF of 8-bit books (Windows-1252). */
    static final char[] codePage = new char[128];

    static {
        ("\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021"
                + "\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f"
                + "\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014"
                + "\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178")
                .getChars(0, 32, codePage, 0);
        // The bytes 0xA0-0xFF stand for the same Unicode characters
        for (int i = 32; i < 128; i++) {
            codePage[i] = (char)(i + 0x80);
        }
    }

    /** If set, lines are justified. */
    static boolean justify;

    /** 0: lines break at spaces; other values: at any character. */
    static int wrapMode;

    /** The laid out line. */
    final char[] chars;

    /** Characters in the line, spaces that justify it, the advance of each space. */
    int lineLength, spaceCount, spaceWidth;

    /** Where the next line starts, or -1 where none does. */
    int lineEnd;

    private final TextSource source;

    private Font font;

    /** Current layout: system font or bitmap font of fixed width. */
    private boolean sysFont;

    private int charWidth, lineWidth;

    public TextRenderer(final TextSource source, final int size) {
        this.source = source;
        chars = new char[size];
    }

    public void setFont(final Font font) {
        this.font = font;
    }

    /**
     * Sets the layout for the following lines.
     * @return pos, or -1 past the end of the text
     */
    public int startLayout(final int pos, final boolean sysFont,
            final int charWidth, final int lineWidth) {
        this.sysFont = sysFont;
        this.charWidth = charWidth;
        this.lineWidth = lineWidth;
        return pos >= 0 && pos < source.length() ? pos : -1;
    }

    /**
     * Lays out the line at the given offset into chars.
     * @return where the next line starts, or -1 when the text ended
     */
    public int nextLine(final int offset) {
        final int step = source.unicode ? 2 : 1;
        final int size = source.length();
        final int spaceAdvance = width(' ');
        int pos = offset, n = 0, used = 0;
        int breakLength = -1, breakPos = 0, breakWidth = 0;
        boolean lastLine = true;

        while (pos < size) {
            final int c = charAt(pos);
            if (c == '\n') {
                pos += step;
                break;
            }
            if (c == '\r') {
                pos += step;
                continue;
            }

            final int w = width(c);
            if (n > 0 && (used + w > lineWidth || n == chars.length)) {
                lastLine = false;
                if (c == ' ') {
                    pos += step; // break at this space
                } else if (wrapMode == 0 && breakLength > 0) {
                    n = breakLength; // break at the last space
                    pos = breakPos;
                    used = breakWidth;
                }
                break;
            }

            if (c == ' ') {
                breakLength = n;
                breakPos = pos + step;
                breakWidth = used;
            }
            chars[n++] = (char)c;
            used += w;
            pos += step;
        }

        int spaces = 0;
        for (int i = 0; i < n; i++) {
            if (chars[i] == ' ') {
                spaces++;
            }
        }

        lineLength = n;
        spaceWidth = spaceAdvance;
        spaceCount = 0;
        if (justify && !lastLine && spaces > 0) {
            spaceCount = spaces;
            spaceWidth += (lineWidth - used) / spaces;
        }

        lineEnd = pos < size ? pos : -1;
        return lineEnd;
    }

    /**
     * Finds the start of the line before the one at the given offset.
     * @return its start, 0 at the start of the text
     */
    public int previousLine(final int offset, final boolean sysFont,
            final int charWidth, final int lineWidth) {
        if (offset <= 0) {
            return 0;
        }
        startLayout(offset, sysFont, charWidth, lineWidth);

        // Lay out the paragraph holding the character before offset
        final int step = source.unicode ? 2 : 1;
        int start = offset - step;
        while (start > 0 && charAt(start - step) != '\n') {
            start -= step;
        }

        int next;
        while ((next = nextLine(start)) != -1 && next < offset) {
            start = next;
        }
        return start;
    }

    /** @return the character at a text position */
    private int charAt(final int pos) {
        int i = pos - source.chunkStart;
        if (source.buffer == null || i < 0 || i >= source.bufferEnd) {
            source.seek(pos);
            i = source.bufferOffset;
        }

        final byte[] b = source.buffer;
        int c = b[i] & 0xff;
        if (source.unicode) {
            c |= (b[i + 1] & 0xff) << 8;
        } else if (c > 0x7f && sysFont) {
            c = codePage[c - 0x80];
        }
        return c;
    }

    /** @return the advance of a character in pixels */
    private int width(final int c) {
        return sysFont ? font.charWidth((char)c) : charWidth;
    }
}
