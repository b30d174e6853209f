/*
 * Drives the reader end to end: the MIDlet runs in a headless emulator, and each test sends key,
 * pointer and command events through its display, then checks the canvas's fields, the options and
 * painted pixels. Every event goes through the display's serial queue, and the helpers paint after
 * each event so that screen changes made while painting have happened before a check. The tests
 * share one MIDlet, one canvas and one option table, so each test opens its own book, undoes what
 * it changed and runs in name order. The last test exits the MIDlet.
 */
package ui.reader;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The reader in use, through the MIDlet started in the emulator; name order puts exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest {

    /**
     * Raw key codes sent as they are for the game actions they are named after; test04 relies on
     * them moving and picking in a menu.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2;

    /**
     * Shared by all tests and filled once in start().
     */
    static RazaMahi2u app;
    static DisplayAccess da;
    static ReaderCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Keeps the record store in memory, so options written by earlier runs aren't read back.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "ui.reader.RazaMahi2u"});
        // Waits up to 100 × 100 ms = 10 s for startApp to set instance.
        for (int i = 0; i < 100 && (app = RazaMahi2u.instance) == null; i++) {
            Thread.sleep(100);
        }
        da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The canvas is made once in startApp and reused for every book, so the tests can hold on
        // to it.
        canvas = app.canvas;
    }

    /** Runs r on the event thread, after the events before it. */
    static void run(Runnable r) throws Exception {
        // If r throws, countDown is skipped, and the 10 s wait then fails the assertion instead of
        // hanging.
        CountDownLatch done = new CountDownLatch(1);
        ReaderCanvas.display.callSerially(() -> { r.run(); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Paints the screen and returns it. */
    static Image paint() throws Exception {
        Image img = Image.createImage(ReaderCanvas.width, ReaderCanvas.height);
        // The canvas is painted only while it is current, so on the list or another screen the
        // image stays blank. Because this runs on the event thread, it also waits for earlier
        // events.
        run(() -> { if (da.getCurrent() == canvas) canvas.paint(img.getGraphics()); });
        return img;
    }

    /**
     * Returns the screen once pending events, and any screen change that painting made, have taken
     * effect.
     */
    static Displayable current() throws Exception {
        paint();
        run(() -> { }); // the screens that painting showed
        return da.getCurrent();
    }

    static void key(int... codes) throws Exception {
        for (int code : codes) {
            da.keyPressed(code); // one event at a time, as a person would
            // Painting after each press and after each release flushes that event, so any screen
            // it opens appears before the next key.
            paint();
            da.keyReleased(code);
            paint();
        }
    }

    static void tap(int y) throws Exception {
        // A press and a release at the same point make a tap; test08 uses two different points to
        // make a swipe.
        da.pointerPressed(10, y);
        paint();
        da.pointerReleased(10, y);
        paint();
    }

    /** Opens a book from the list at a saved position. */
    static void open(int book, int position) throws Exception {
        // closeBook saves the open book's state, including its position option, as test16 shows.
        // The options below are set after it, so that save can't overwrite them.
        run(() -> app.closeBook(false));
        run(() -> {
            RazaMahi2u.setOption(bookKey(book) + ".position", "" + position);
            // pagedisplay 0 starts each book in display mode 0; test08 relies on this for the
            // 8-bit book.
            RazaMahi2u.setOption(bookKey(book) + ".pagedisplay", "0");
            // openBook reads getSelectedIndex, so the selection must be set before SELECT_COMMAND
            // fires.
            app.bookList.setSelectedIndex(book, true);
            da.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, app.bookList);
        });
        paint();
    }

    static String bookKey(int book) {
        // Resource names of the two books; a book's options are keyed by its name plus a suffix,
        // as in "/harbour.txt.position".
        return book == 0 ? "/harbour.txt" : "/letters.txt";
    }

    static void textBox(String text) throws Exception {
        TextBox box = (TextBox)current();
        // Sets the text and presses OK in the same event turn, as a user would after typing.
        run(() -> { box.setString(text); da.commandAction(RazaMahi2u.okCommand, box); });
    }

    static int darkPixels(Image img) {
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int n = 0;
        // Counts pixels whose lowest byte, blue, is under 0x80; more than 500 is taken to mean
        // that text was drawn.
        for (int p : rgb) n += (p & 0xff) < 0x80 ? 1 : 0;
        return n;
    }

    @Test
    public void test01StartShowsTheBookList() throws Exception {
        assertSame(app.bookList, current());
        assertEquals(2, app.bookList.size());
        // Titles come from /books.txt, where each line gives the resource name, a space and the
        // title.
        assertEquals("The Harbour Café", app.bookList.getString(0));
        assertEquals("Letters from the East", app.bookList.getString(1));
    }

    @Test
    public void test02OpenShowsTheTextFromTheSavedPosition() throws Exception {
        open(0, 100);
        assertSame(canvas, current());
        assertEquals(100, canvas.position);
        assertTrue(darkPixels(paint()) > 500);
    }

    @Test
    public void test03PagesAndLinesTurnWithNothingSkipped() throws Exception {
        open(1, 0);
        // After one line forward the position becomes firstOffset, and after one page forward it
        // becomes lastOffset; both are read before any move.
        int h = ReaderCanvas.height, first = canvas.firstOffset, last = canvas.lastOffset;
        // 5/8 of the height lies in the lower half but away from the edge, and moves one line; h-1
        // and 0 turn a page.
        tap(h * 5 / 8);
        assertEquals(first, canvas.position); // line forward
        tap(h * 3 / 8);
        assertEquals(0, canvas.position); // line back
        tap(h - 1);
        assertEquals(last, canvas.position); // page forward
        tap(0);
        assertEquals(0, canvas.position); // page back
        // With pgup set to KEY_NUM3, key 3 turns a page back without reopening the book.
        run(() -> RazaMahi2u.setOption("pgup", "" + Canvas.KEY_NUM3));
        tap(h - 1);
        key(Canvas.KEY_NUM3);
        assertEquals(0, canvas.position);
        // Removing the key from the table skips the record store, but the next setOption rewrites
        // the store from the whole table, so the key is dropped there too.
        run(() -> RazaMahi2u.options.remove("pgup"));
        // volumeKeys is private and static, so reflection sets it; while it is set, a release of
        // key code 0 turns a page forward.
        Field volumeKeys = ReaderCanvas.class.getDeclaredField("volumeKeys");
        volumeKeys.setAccessible(true);
        volumeKeys.set(null, true); // as option sevolumekeys sets it
        da.keyReleased(0);
        paint();
        volumeKeys.set(null, false);
        assertEquals(last, canvas.position);
        tap(0);

        // Through the whole book and back: the same pages
        List<Integer> pages = new ArrayList<>();
        // Collects the start of every page up to the end, then walks back one page at a time and
        // expects the same starts in reverse, so the forward and backward layouts agree.
        while (canvas.hasNextPage) {
            pages.add(canvas.position);
            tap(h - 1);
        }
        for (int i = pages.size() - 1; i >= 0; i--) {
            tap(0);
            assertEquals((int)pages.get(i), canvas.position);
        }
    }

    @Test
    public void test04MenusOpenAndPickByKeyAndTap() throws Exception {
        open(0, 0);
        key(FIRE);
        // After FIRE the state is 2 and the main menu is shown; its item 0, Back, returns the
        // state to 0.
        assertEquals(2, canvas.state);
        assertSame(RazaMahi2u.mainMenu, canvas.menu.current);
        key(Canvas.KEY_NUM0);
        assertEquals(0, canvas.state);
        // In state 0, key 0 opens the navigation menu, which has no item with code 1.
        key(Canvas.KEY_NUM0);
        assertSame(RazaMahi2u.navigationMenu, canvas.menu.current);
        // handleKey finds no item with code 1 and returns -1, so the menu stays open.
        key(Canvas.KEY_NUM1); // no such item
        assertEquals(2, canvas.state);
        ReaderCanvas.hasDirButtons = true;
        // Arrow keys move the highlight only while hasDirButtons is set. With four items and the
        // highlight at 0, DOWN gives 1 and DOWN gives 2, then UP adds count-1 = 3, so (2+3)%4 = 1,
        // the Go to % item.
        key(DOWN, DOWN, UP, FIRE); // the second item: go to %
        ReaderCanvas.hasDirButtons = false;
        assertTrue(current() instanceof TextBox);
        run(() -> da.commandAction(RazaMahi2u.cancelCommand, da.getCurrent()));
        key(FIRE);
        // itemHeight is the font height plus 2, so y = 1 falls in item 0 of the main menu, which
        // is Back.
        tap(1); // the first item: back
        assertEquals(0, canvas.state);
    }

    @Test
    public void test05GoToPercentBeginningAndEnd() throws Exception {
        open(1, 0);
        key(Canvas.KEY_NUM0, Canvas.KEY_NUM4);
        // A value over 100 is refused with an alert titled invalidTitle.
        textBox("150");
        assertEquals(RazaMahi2u.invalidTitle, current().getTitle());
        textBox("50");
        assertSame(canvas, current());
        // Half of 3934 is 1967; this 16-bit book needs an even byte offset, so the position
        // becomes 1966.
        assertEquals(1966, canvas.position); // 50% of 3934 bytes, made even
        // Key 0 then 6 picks End from the navigation menu, and key 0 then 5 picks Beginning.
        key(Canvas.KEY_NUM0, Canvas.KEY_NUM6);
        assertFalse(canvas.hasNextPage);
        key(Canvas.KEY_NUM0, Canvas.KEY_NUM5);
        assertEquals(0, canvas.position);
    }

    @Test
    public void test06SearchFindsTheNextMatchIgnoringCaseAndWraps() throws Exception {
        open(1, 0);
        key(FIRE, Canvas.KEY_NUM3);
        // The search ignores case, and positions in the 16-bit book are twice the character index,
        // so character 1369 is at byte 2738.
        textBox("DVOŘÁK");
        assertSame(canvas, current());
        assertEquals(2 * 1369, canvas.position);
        key(FIRE, Canvas.KEY_NUM3);
        textBox("łódź"); // found again only after the wrap
        // Character 23 lies before the previous match, so the search ran past the end and started
        // again from the top.
        assertEquals(2 * 23, canvas.position);
        key(FIRE, Canvas.KEY_NUM3);
        textBox("zebra");
        assertEquals(RazaMahi2u.notFoundTitle, current().getTitle());

        open(0, 0);
        key(FIRE, Canvas.KEY_NUM3);
        textBox("ŒUVRE"); // a code page letter above U+00FF
        // The 8-bit book's positions are byte offsets, one byte per character.
        assertEquals(1546, canvas.position);
        key(FIRE, Canvas.KEY_NUM3);
        textBox("fee"); // begins in the partial match "ff" of "coffee"
        // In "coffee" the first f starts a match that fails at the second f. The match begins at
        // that second f, so the search must retry from inside a failed match.
        assertEquals(215, canvas.position);
    }

    @Test
    public void test07AutoScrollTurnsPagesWithItsDelayShown() throws Exception {
        open(0, 0);
        key(FIRE, Canvas.KEY_NUM5);
        // Characters 0 to 14 are the Start item, with the delay written over "$   ".
        String item = new String(RazaMahi2u.autoScrollMenu, 0, 15);
        assertEquals("0 Start (0.5 s)", item);
        key(Canvas.KEY_NUM1); // slower
        // Slower adds 100 ms here, so 500 becomes 600.
        assertEquals(600, canvas.scrollDelay);
        // scrollDelay is set straight to a bound, so that one key press goes past it.
        canvas.scrollDelay = 100;
        key(Canvas.KEY_NUM2); // faster, past the bound
        assertEquals("0 Start (20.0s)", new String(RazaMahi2u.autoScrollMenu, 0, 15));
        key(Canvas.KEY_NUM1); // slower, past the bound
        assertEquals(1000, canvas.scrollDelay);
        // 200 ms, so the page turns well within the 5 s wait below.
        canvas.scrollDelay = 200;
        key(Canvas.KEY_NUM0); // start
        int page = canvas.lastOffset;
        // Polls every 100 ms for at most 5 s until the page start read before starting is reached.
        for (int i = 0; i < 50 && canvas.position != page; i++) {
            Thread.sleep(100);
        }
        assertEquals(page, canvas.position);
        key(FIRE, Canvas.KEY_NUM5, Canvas.KEY_NUM3); // stop
        page = canvas.position;
        // 600 ms is three delays of 200 ms; after stop the position must not move.
        Thread.sleep(600);
        assertEquals(page, canvas.position);
        // Restores the 500 ms this test started with, because the canvas is shared by later tests.
        canvas.scrollDelay = 500;
    }

    @Test
    public void test08DisplayModesCycle() throws Exception {
        open(0, 0);
        assertNull(canvas.font);
        int[] lines = new int[5];
        // The 8-bit book goes through all five modes, with # moving to the next mode and wrapping
        // back to 0.
        for (int mode = 0; mode < 5; mode++) {
            assertEquals(mode, ReaderCanvas.displayMode);
            lines[mode] = canvas.linesPerScreen;
            assertTrue(darkPixels(paint()) > 500);
            key(Canvas.KEY_POUND);
        }
        assertEquals(0, ReaderCanvas.displayMode);
        assertNotNull(canvas.fontLscpImage);
        assertTrue(lines[2] > lines[3] && lines[3] > lines[4]);
        // Pressing at x 150 and releasing at x 10 on the same row is a sideways swipe, which steps
        // the mode like # does.
        da.pointerPressed(150, 10); // a sideways swipe
        paint();
        da.pointerReleased(10, 10);
        paint();
        assertEquals(1, ReaderCanvas.displayMode);

        // The 16-bit book opens in mode 2 despite pagedisplay 0, and # leaves it there.
        open(1, 0); // 16-bit: system fonts only
        assertEquals(2, ReaderCanvas.displayMode);
        key(Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_POUND);
        assertEquals(2, ReaderCanvas.displayMode);
    }

    @Test
    public void test09SpareLineShowsTheLastLineAgain() throws Exception {
        open(0, 0);
        int next = canvas.lastOffset;
        key(FIRE, Canvas.KEY_NUM6);
        assertEquals("true", RazaMahi2u.getOption("spareline"));
        tap(ReaderCanvas.height - 1);
        // With the spare line on, the next page starts one line early. The old last line comes
        // first again, and the line after it starts at the old lastOffset.
        assertTrue(canvas.position < next);
        assertEquals(next, canvas.firstOffset);
        key(FIRE, Canvas.KEY_NUM6);
        assertEquals("false", RazaMahi2u.getOption("spareline"));
    }

    @Test
    public void test10Backlight() throws Exception {
        open(0, 0);
        key(FIRE, Canvas.KEY_NUM8);
        assertSame(RazaMahi2u.backlightMenu, canvas.menu.current);
        key(Canvas.KEY_NUM1);
        assertEquals(1, ReaderCanvas.backlight);
        // Key * switches the backlight from 1 to 2.
        key(Canvas.KEY_STAR);
        assertEquals(2, ReaderCanvas.backlight);
        key(FIRE, Canvas.KEY_NUM8, Canvas.KEY_NUM0);
        assertEquals(0, ReaderCanvas.backlight);
    }

    @Test
    public void test11InfoShowsTheBookAndReturns() throws Exception {
        open(0, 1253);
        key(FIRE, Canvas.KEY_NUM9);
        Form info = (Form)current();
        assertTrue(info.getTitle().matches("\\d\\d:\\d\\d"));
        String text = ((StringItem)info.get(0)).getText();
        // (1/2) is the book's place in the list, and 1253 of 2506 bytes is 50%.
        assertTrue(text, text.startsWith("The Harbour Café (1/2)\n" + RazaMahi2u.positionLabel
                + " 50% (1253/2506)"));
        run(() -> da.commandAction(RazaMahi2u.okCommand, info));
        assertSame(canvas, current());
        key(FIRE, Canvas.KEY_NUM9);
        // After a second show the form still has two items, so showing the info replaces its item
        // instead of appending one.
        assertEquals(2, info.size()); // replaced, not added
    }

    @Test
    public void test12EndOfBookMarksItReadAndOffersTheNextBook() throws Exception {
        open(0, 0);
        // Key 0 then 6 jumps to the end; one more page forward marks the book read with its .fini
        // option and shows endMenu.
        key(Canvas.KEY_NUM0, Canvas.KEY_NUM6);
        tap(ReaderCanvas.height - 1);
        assertEquals("1", RazaMahi2u.getOption("/harbour.txt.fini"));
        assertSame(RazaMahi2u.endMenu, canvas.menu.current);
        // Item 3 of endMenu opens the next book in the list.
        key(Canvas.KEY_NUM3);
        assertSame(canvas, current());
        assertEquals("Letters from the East", canvas.title);

        // With autoadv set, the end of the last book leads back to the list, because there is no
        // next book.
        run(() -> RazaMahi2u.setOption("autoadv", "1"));
        key(Canvas.KEY_NUM0, Canvas.KEY_NUM6);
        tap(ReaderCanvas.height - 1); // the last book: back to the list
        run(() -> RazaMahi2u.options.remove("autoadv"));
        assertSame(app.bookList, current());
    }

    @Test
    public void test13CloseKeepsPositionAndModeAcrossARestart() throws Exception {
        open(0, 0);
        key(Canvas.KEY_POUND, Canvas.KEY_POUND);
        tap(ReaderCanvas.height - 1);
        int position = canvas.position, mode = ReaderCanvas.displayMode;
        key(FIRE, Canvas.KEY_NUM1);
        assertSame(app.bookList, current());
        // Setting options to null makes savedOptions read the record store again, as on a new
        // start.
        RazaMahi2u.options = null; // read again from the record store
        // The list still has book 0 selected, so SELECT_COMMAND reopens it.
        run(() -> da.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, app.bookList));
        paint();
        assertEquals(position, canvas.position);
        assertEquals(mode, ReaderCanvas.displayMode);
    }

    @Test
    public void test14BookWithNoTextShowsDisplayError() throws Exception {
        open(0, 0);
        run(() -> {
            try {
                canvas.open("/empty.txt", "Empty");
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        Alert alert = (Alert)current();
        assertEquals("Display Error", alert.getTitle());
        assertEquals("No text", alert.getString());
    }

    @Test
    public void test15DescriptorOptionsTakeEffect() throws Exception {
        // The emulator keeps the descriptor in a private field. An attribute put there is returned
        // by getAppProperty, which getOption falls back to when nothing is saved.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((Manifest)jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes()
                .putValue("sbpos", "2");
        open(0, 0);
        int right = ReaderCanvas.width - 1, h = ReaderCanvas.height;
        Image page = paint();
        int[] edge = new int[h];
        page.getRGB(edge, 0, 1, right, 0, 1, h);
        // Every pixel in the right column is white, so with sbpos 2 nothing is drawn there.
        for (int p : edge) assertEquals(0xffffff, p & 0xffffff); // no scroller
        // getOption checks saved options first, so 0 overrides the descriptor's 2 and the
        // bottom-right pixel turns dark.
        run(() -> RazaMahi2u.setOption("sbpos", "0")); // a saved value wins
        paint().getRGB(edge, 0, 1, right, 0, 1, h);
        assertEquals(0, edge[h - 1] & 0xffffff);
    }

    @Test
    public void test16ExitSavesAndEnds() throws Exception { // last: it ends the MIDlet
        open(1, 0);
        tap(ReaderCanvas.height - 1);
        int position = canvas.position;
        key(FIRE);
        // Key 2 in the main menu is Exit, and destroyApp saves the state before notifyDestroyed.
        da.keyPressed(Canvas.KEY_NUM2); // exit
        // Polls every 100 ms for at most 5 s until the emulator no longer reports this MIDlet.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == app; i++) {
            Thread.sleep(100);
        }
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        // Cleared so that the position is read back from the record store, not from the table in
        // memory.
        RazaMahi2u.options = null;
        assertEquals(position, RazaMahi2u.getIntOption("/letters.txt.position", -1));
    }
}
