/*
 * Tests the layout rules that paging relies on: breaking at spaces, cutting over-long words, an
 * alternate wrap mode, justified spacing, previousLine agreeing with nextLine, and end-of-text
 * handling in a 16-bit book. Each test builds a renderer through renderer() and reads laid-out
 * text through line().
 */
package ui.reader;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The layout rules that paging rests on, in the bitmap font (one pixel a character). */
public class TextRendererTest {

    static TextRenderer renderer(String book, int lineWidth) throws Exception {
        TextSource source = new TextSource();
        source.open(book);
        TextRenderer r = new TextRenderer(source, 176);
        r.startLayout(0, false, 1, lineWidth);
        return r;
    }

    static String line(TextRenderer r) {
        return new String(r.chars, 0, r.lineLength);
    }

    /**
     * justify and wrapMode are static, so a test that changes them would otherwise alter layout in
     * later tests.
     */
    @After
    public void defaults() {
        TextRenderer.justify = false;
        TextRenderer.wrapMode = 0;
    }

    @Test
    public void linesBreakAtSpacesAndCutWordsWiderThanTheLine() throws Exception {
        TextRenderer r = renderer("/harbour.txt", 5);
        // nextLine returns where the following line starts: "THE " ends at 4, and "HARBOUR" is
        // wider than 5 so it is cut, leaving the next start at 9.
        assertEquals(4, r.nextLine(0));
        assertEquals("THE", line(r));
        assertEquals(9, r.nextLine(4));
        assertEquals("HARBO", line(r));
        TextRenderer.wrapMode = 1;
        // Mode 1 fills the line regardless of spaces.
        assertEquals(5, r.nextLine(0));
        assertEquals("THE H", line(r));
    }

    @Test
    public void justifiedLinesSpreadTheirSpacesButNotAParagraphsLast() throws Exception {
        TextRenderer.justify = true;
        TextRenderer r = renderer("/harbour.txt", 20);
        r.nextLine(0);
        assertEquals("THE HARBOUR CAF\u00c9", line(r));
        // The title ends its paragraph, so nothing is stretched.
        assertEquals(0, r.spaceCount);
        assertEquals(1, r.spaceWidth);
        // Skips the line after the title, then lays out the next.
        r.nextLine(r.nextLine(r.lineEnd));
        assertEquals("Every morning at", line(r));
        assertEquals(2, r.spaceCount);
        assertEquals(3, r.spaceWidth); // 1 + (20 - 16) / 2
    }

    @Test
    public void previousLineAgreesWithNextLineInBothKindsOfBook() throws Exception {
        for (String book : new String[] {"/harbour.txt", "/letters.txt"}) {
            TextRenderer r = renderer(book, 24);
            int start = 0, next;
            while ((next = r.nextLine(start)) != -1) {
                // Stepping back from each line's end must recover its start.
                assertEquals(book, start, r.previousLine(next, false, 1, 24));
                start = next;
            }
        }
    }

    @Test
    public void theLastChunkOfA16BitBookEndsTheText() throws Exception {
        TextSource source = new TextSource();
        source.open("/letters.txt");
        assertTrue(source.unicode);
        assertEquals(3934, source.length());
        source.seek(3932);
        assertEquals(3072, source.chunkStart);
        // 3932 minus chunkStart 3072 gives 860.
        assertEquals(860, source.bufferOffset);
        assertEquals(862, source.bufferEnd);
        assertEquals('\n', source.buffer[860]);
        source.seek(3934);
        assertNull(source.buffer);

        TextRenderer r = renderer("/letters.txt", 176);
        // The last line starts 2 bytes per character before the end; -1 means no line follows.
        assertEquals(-1, r.nextLine(3934 - 2 * "Yours, Marek.\n".length()));
        assertEquals("Yours, Marek.", line(r));
    }
}
