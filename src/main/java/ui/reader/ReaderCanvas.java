package ui.reader;

import Mamun7.Xtgem.Com.Style_ListUI;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The book reader canvas.
 */
public class ReaderCanvas extends Canvas
implements Runnable, CommandListener {

    /** Text source. */
    private TextSource source = new TextSource();

    int pointerX = 0;

    int pointerY = 0;

    /**
     * Our display instance, used to set the current displayable.
     */
     static Display display;

    /**
     * Drawing time in milliseconds (for debugging).
     */
    private long frameTime;

    /**
     * Title of the open book.
     */
    String title = null;

    /**
     * Backlight mode: 0 = no control, 1 = on, 2 = off.
     */
     static int backlight;

    /**
     * Full character map font image.
     */
    Image fontImage = null;

    /**
     * LSCP 90-degree rotated font image.
     */
    Image fontLscpImage = null;

    /**
     * System font, or null when a bitmap font is used.
     */
    Font font = null;

    /**
     * Display mode. 0 = bitmap font, 1 = LSCP font, 2/3/4 = system fonts.
     */
     static int displayMode;

    /**
     * Screen state: 0 = text, 2 = built-in menu.
     */
    int state = 0;

    /**
     * Text rendering engine instance.
     */
    TextRenderer renderer;

    /**
     * Position in the text where the last rendered page ends. Used to
     * calculate the beginning position of the next page.
     */
    int lastOffset = 0;

    int firstOffset = 0;

    /**
     * Last time a page was drawn on the screen. Used to limit the
     * auto-scroller.
     */
    private long lastPaintTime;

    /**
     * Auto-scroll thread.
     */
    Thread scrollThread;

    /**
     * Auto-scrolling mode.
     */
    private boolean autoScroll;

    /**
     * The delay between page updates in auto-scroll mode.
     */
    int scrollDelay;

    /**
     * Background and foreground colors (RGB).
     */
     public static int bgColor, fgColor;

    /**
     * True to enable device direction buttons.
     */
     public static boolean hasDirButtons;

    /**
     * True to turn the page forward when a key with code 0
     * (such as a volume key) is released.
     */
    private static boolean volumeKeys;

    /**
     * If set, the last line of a page is shown again at the top
     * of the next page.
     */
    private static boolean spareLine;

    /**
     * Backlight brightness level.
     */
    private static int brightness;

    /** If set, auto-scroll advances to firstOffset instead of lastOffset. */
    private static boolean useAltOffset;

    /**
     * Off-screen buffer for double-buffering (unless the platform already
     * double-buffers).
     */
    Image backBuffer;

    /**
     * Screen size.
     */
    static int width, height;

    /**
     * Current reading position.
     */
    int position;

    /**
     * The built-in menu object.
     */
    MenuScreen menu;

    /**
     * If true, current page is not last.
     */
    boolean hasNextPage;

    /**
     * Current book's identifier.
     */
    String bookKey = null;

    /**
     * Text search flag.
     */
    static boolean searchFound;

    /**
     * Text search text string.
     */
    static String searchText;

    /** Alternate 0/1 button mapping. */
    static boolean altDir;

    /** Position of scroller interval text. */
    private static int scrollTextIndex = -1;

    /**
     * Display line size and visible line count per page.
     */
    int lineHeight, linesPerScreen;

    /** Margins, pixels. */
    int marginLeft, marginRight, marginTop, marginBottom;

    /**
     * Current input mode: 1 = search, 2 = goto position.
     */
    int inputMode = 0;

    /**
     * Lock object; currently unused.
     */
    private static Object lock = null;

    /**
     * Creates the reader canvas.
     */
    public ReaderCanvas(final Display disp) {
        super();
        display = disp;
        useAltOffset = RazaMahi2u.getOption("") != null;

        // Get configuration options
        brightness = RazaMahi2u.getIntOption("blint", 100);
        TextRenderer.justify = RazaMahi2u.getOption("wjust") != null;
        TextRenderer.wrapMode = RazaMahi2u.getIntOption("wrap", 0);
        bgColor = RazaMahi2u.getIntOption("bgcolor", 0xffffff);
        fgColor = RazaMahi2u.getIntOption("fgcolor", 0);
        hasDirButtons = RazaMahi2u.getOption("hasdirbuttons") != null;
        volumeKeys = RazaMahi2u.getOption("sevolumekeys") != null;
        altDir = RazaMahi2u.getOption("altdir") != null;
        marginLeft = RazaMahi2u.getIntOption("mgleft", 0);
        marginRight = RazaMahi2u.getIntOption("mgright", 0);
        marginTop = RazaMahi2u.getIntOption("", 0);
        marginBottom = RazaMahi2u.getIntOption("mgbottom", 0);

        if (marginBottom < 2 && RazaMahi2u.getIntOption("sbpos", 0) == 1) {
            // Scroller pixel width
            marginBottom = 2;
        }

        if (scrollTextIndex == -1) {
            // Find the scroll delay placeholder in the autoscroll menu text
            scrollTextIndex = new String(RazaMahi2u.autoScrollMenu).indexOf('$');
        }

        width = getWidth();
        height = getHeight() + RazaMahi2u.getIntOption("plusheight", 0);

        // Options not shown in the menu
        ReaderCanvas.backlight = RazaMahi2u.getIntOption("backlight", 0);

        spareLine = "true".equals(RazaMahi2u.getOption("spareline"));

        String s = RazaMahi2u.getOption("search");
        searchText = s == null ? "" : s;

        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(width, height);
        }

        scrollDelay = RazaMahi2u.getIntOption("ascr", 500);
        updateScrollText();
    }

    public void open(final String key, final String title)
    throws IOException {

        searchFound = false;

        // set current book title and key
        this.title = title;
        bookKey = key;
        hasNextPage = true;

        // Stop any autoscroller
        autoScroll = false;
        state = 0;
        renderer = null;
        menu = null;
        scrollThread = null;
        fontImage = null;
        fontLscpImage = null;
        source.open(key);
        fontImage = RazaMahi2u.loadImage("/font.png");
        fontLscpImage = RazaMahi2u.loadImage("/font-lscp.png");
        renderer = new TextRenderer(source, width > height ? width : height);
        menu = new MenuScreen(width, height);

        // restore saved position
        position = RazaMahi2u.getIntOption(key + ".position", 0);
        lastOffset = 0;
        firstOffset = 0;
        displayMode = RazaMahi2u.getIntOption("deffont", 0);
        displayMode = RazaMahi2u.getIntOption(source.name + ".pagedisplay", displayMode);
        cycleFont(false);

        // Start the auto-scroll thread
        (scrollThread = new Thread(this)).start();
    }

    public void paint(Graphics g) {
        lastPaintTime = System.currentTimeMillis();
        String err = null;

        if (state == 2) {
            // draw built-in menu screen
            menu.paint(g);

        } else try {

            if (source.length() == 0) {
                err = "No text";

            } else {
                // Draw to the back buffer first
                final Graphics bfr = (backBuffer != null) ? 
                        backBuffer.getGraphics() : g;

                if (font != null) {
                    bfr.setFont(font);
                }

                drawPage(bfr);
                // draw screen time info
                frameTime = System.currentTimeMillis() - lastPaintTime;

                if (backBuffer != null) { // flush the back buffer
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
                }
            }

        } catch (final Exception e) {
            err = e.toString();
        }

        if (err != null) {
            RazaMahi2u.instance.closeBook(false);
            showAlert("Display Error", err, AlertType.ERROR, RazaMahi2u.instance.bookList);
        }
    }

    public void showAlert(final String title, final String msg,
            final AlertType type, final Displayable next) {

        Alert a = new Alert("", "", null, AlertType.INFO);
        a.setTitle(title);
        a.setType(type);
        a.setString(msg);

        if (next != null) {
            display.setCurrent(a, next);
            if (next != this) {
                saveState();
            }
        } else {
            display.setCurrent(a);
        }
    }

    /**
     * Draws the current page of text.
     * @param    g the graphics context to draw into.
     */
    public void drawPage(final Graphics g) {
        // reset offset of the last rendered display line to avoid pages w/no lines
        lastOffset = firstOffset = position;

        // clear the background
        g.setColor(bgColor);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        g.setColor(fgColor);

        // get the font image and character size
        int charWidth = 0;
        final int lineHeight = this.lineHeight;
        int maxLineWidth = width;
        final Font mainFont = font;

        Image fontImg = null;
        boolean vertical = false;

        if (displayMode == 0) {
            fontImg = fontImage;
            charWidth = fontImg.getWidth() / 16;
        } else if (displayMode == 1) {
            fontImg = fontLscpImage;
            charWidth = fontImg.getHeight() / 16;
            maxLineWidth = height;
            vertical = true;
        }

        maxLineWidth -= marginLeft + marginRight;
        int offset = renderer.startLayout(position, mainFont != null,
                charWidth, maxLineWidth);
        int lineY = marginTop;
        final int lineAdvance = lineHeight + RazaMahi2u.getIntOption("", 0);
        final char[] textBuf = renderer.chars;
        int linesToDraw = linesPerScreen;

        g.setClip(marginLeft, marginTop, width - marginLeft - marginRight,
                height - marginTop - marginBottom);

        // only the last line may be smaller
        int lastLineHeight = lineHeight;

        // Vertical limit for bitmap screen text
        final int yLimit = (vertical ? width : height) - marginBottom;

        // draw the text lines
        for (; offset != -1 && linesToDraw > 0; linesToDraw--) {

            offset = renderer.nextLine(offset);

            if (firstOffset == position) {
                firstOffset = renderer.lineEnd;
            }

            if (linesToDraw == (spareLine ? 2 : 1)) {
                // the next page starts after this line
                lastOffset = renderer.lineEnd;
            }

            if (mainFont == null && lineY + lastLineHeight > yLimit) {
                lastLineHeight = yLimit - lineY;
            }

            final int charCount = renderer.lineLength;
            final int bonus = renderer.spaceWidth;
            int spaces = renderer.spaceCount;

            if (charCount > 0) {

                if (mainFont != null) {
                    // Draw text line using a system font
                    int start = 0;
                    int x = marginLeft;
                    int wordWidth = 0;

                    do {
                        int limit;
                        if (spaces > 0 && TextRenderer.justify) {
                            limit = start;
                            while (textBuf[limit++] != ' ')
                                ;
                            --spaces;
                            wordWidth = mainFont.charsWidth(textBuf, start,
                                    limit - start - 1) + bonus;
                        } else {
                            limit = charCount;
                        }

                        // Draw line, a word at a time if justified
                        g.drawChars(textBuf, start,
                                limit - start, x, lineY, Graphics.LEFT|Graphics.TOP);
                        start = limit;
                        x += wordWidth;

                    } while (start < charCount);

                } else {
                    // Draw bitmap font text line to screen
                    drawChars(g, textBuf, 0, charCount, lineY, 
                            charWidth, lineHeight, lastLineHeight,
                            vertical, fontImg, bonus);
                }
            }

            // move our line pointer to the next line
            lineY += lineAdvance;
        }

        hasNextPage = offset != -1;

        if (firstOffset == -1) {
            firstOffset = position;
        }
        if (lastOffset == -1) {
            lastOffset = position;
        }

        g.setClip(0, 0, width, height);

        // Vertical position progress bar
        final int scrollerLoc = RazaMahi2u.getIntOption("sbpos", 0);
        if (scrollerLoc < 2) {
            int w = vertical ? width : height;
            final int textSize = source.length();
            int sbPos = position * w / textSize;
            int interval = (lastOffset - position) * w / textSize;

            if (interval < 2) {
                interval = 2;
            }

            // Draw a dotted scroller track in the foreground color
            int scanX = width - 1;
            int scanY = height - 1;
            final int dx, dy;

            if (displayMode != 1 && scrollerLoc == 0) {
                // Right edge (standard)
                dx = 0;
                dy = -2;
            } else if (displayMode == 1 && scrollerLoc == 1) {
                // Left edge (LSCP)
                scanX = 0;
                dx = 0;
                dy = -2;
            } else {
                // Bottom edge
                dx = -2;
                dy = 0;
                if (scrollerLoc == 0) {
                    // Measured from the right on 0
                    sbPos = width - sbPos;
                }
            }

            while (scanX >= 0 && scanY >= 0) {
                g.drawLine(scanX, scanY, scanX, scanY);
                scanX += dx;
                scanY += dy;
            }

            // Draw the scroll position indicator
            g.setColor(bgColor);

            if (dx == 0) {
                // Left or right edge
                g.drawLine(scanX, sbPos - 1, scanX, sbPos + interval + 1);
                g.setColor(fgColor);
                g.drawLine(scanX, sbPos, scanX, sbPos + interval);

            } else {
                // Bottom edge
                g.drawLine(sbPos - 1, height - 1, sbPos + interval + 1, height - 1);
                g.setColor(fgColor);
                g.drawLine(sbPos, height - 1, sbPos + interval, height - 1);
            }
        }
    }

    /**
     * Draws a string of bitmap font characters to the screen.
     * @param g graphics context to draw into
     * @param chars text characters
     * @param start starting offset from where to start the characters
     * @param end end offset of the characters to draw
     * @param lineY Y coord to draw the text at
     * @param charWidth number of horizontal character pixels
     * @param lineHeight line height in the font image
     * @param lastLineHeight size of the line to draw itself
     * @param vertical set for the vertical layout (LSCP)
     * @param fontimg image to draw text from
     * @param bonus pixels to add after every space, if justifying
     * for bitmap font
     */
    private void drawChars(final Graphics g, final char[] chars,
            final int start, final int end, final int lineY,
            final int charWidth, final int lineHeight, 
            final int lastLineHeight, final boolean vertical,
            final Image fontimg, final int bonus) {
        int row, column, cellX, cellY;
        int vX = marginLeft;
        final int vertLimit = width - lineY - lastLineHeight;
        int vert = vertLimit - (lineHeight - lastLineHeight);
        int n = start;
        int c = end - start;

        while (c-- != 0) {
            final int ch = chars[n] - 32;

            if (ch > 0) {
                column = ch & 15; // column in the font image
                cellX = column * charWidth;
                row = ch >> 4; // row in the font image
                cellY = row * lineHeight;

                if (vertical) {
                    g.setClip(vertLimit, vX, lastLineHeight, charWidth);
                    g.drawImage(fontimg, vert - (13 - row) * lineHeight,
                            vX - cellX, Graphics.LEFT|Graphics.TOP);

                } else {
                    g.setClip(vX, lineY, charWidth, lastLineHeight);

                    g.drawImage(fontimg, vX - cellX,
                            lineY - cellY, Graphics.LEFT|Graphics.TOP);
                }
            }

            // For spaces add justification bonus pixels
            vX += (ch == 0) ? bonus : charWidth;
            ++n;
        }
    }

    /**
     * Finds the new page's position in the text by stepping back the
     * given number of lines. Stops early when the position no longer
     * changes.
     * @param iterations number of lines to step back
     * @return correct starting position for the page
     */
    private int findPosition(int iterations, final int charWidth, 
            final int lineWidth) {
        int prevOffset = position;
        final boolean sysFont = font != null;
        do {
            int offset = renderer.previousLine(prevOffset, sysFont, charWidth, lineWidth);

            if (offset == prevOffset) {
                return prevOffset;

            } else {
                prevOffset = offset;
            }
        } while (--iterations > 0);

        return prevOffset;
    }

    /**
     * Saves the current position and settings.
     */
    public void saveState() {
        if (bookKey != null) {
            // save this book's position
            RazaMahi2u.setOption(bookKey + ".position", Integer.toString(position));
            final String mode = "" + displayMode;
            RazaMahi2u.setOption(source.name + ".pagedisplay", mode);
            RazaMahi2u.setOption("deffont", mode);
        }

        RazaMahi2u.setOption("blint", Integer.toString(brightness));
        RazaMahi2u.setOption("ascr", Integer.toString(scrollDelay));
        RazaMahi2u.setOption("backlight", Integer.toString(backlight));
        RazaMahi2u.setOption("search", searchText);
    }

    /**
     * Moves the reading position forward.
     * @param byPage if true, moves forward by a page, else by one line
     */
    private void moveForward(final boolean byPage) {
        if (hasNextPage) {
            setPosition(byPage ? lastOffset : firstOffset);

        } else {
            // mark book as read
            RazaMahi2u.setOption(source.name + ".fini", "1");

            // If auto-advance is enabled, automatically open the next 
            // book on the list. Otherwise show the end-of-book menu.
            if (RazaMahi2u.getOption("autoadv") != null) {
                // move to the next book
                RazaMahi2u.instance.closeBook(true);
            } else {
                menu.show(RazaMahi2u.endMenu, 3);
                state = 2;
                repaint();
            }
        }
    }

    /**
     * Moves the reading position back.
     * @param byPage if true, moves back by a page, else by one line
     */
    private void moveBack(final boolean byPage) {
        int charWidth = 0;
        int lineWidth = width;
        int lines = 1;

        if (displayMode == 0) {
            charWidth = fontImage.getWidth() / 16;
        } else if (displayMode == 1) {
            charWidth = fontLscpImage.getHeight() / 16;
            lineWidth = height;
        }

        lineWidth -= marginLeft + marginRight;

        if (byPage) {
            lines = linesPerScreen;

            if (spareLine) {
                --lines; // keep the spare line
            }
        }

        setPosition(findPosition(lines, charWidth, lineWidth));
    }

    /**
     * Sets given text position in the book, unless the position 
     * is invalid, or is already set to the same position.
     * @param pos new text position to be set.
     */
    private void setPosition(final int pos) {
        if (pos >= 0 && pos < source.length() && pos != position) {
            position = getAcceptablePosition(pos); // align if needed
            repaint();
        }
    }

    /**
     * Fixes the position to reflect the text alignment.
     * For 16-bit text, the position must be even.
     * @param pos <b>next text position</b> in the book text
     * @return amended text position reflecting the alignment
     */
    private int getAcceptablePosition(int pos) {
        if (source.unicode && pos % 2 == 1) {
            pos--;
        }
        return pos;
    }

    /** Sets first value in the menu string for the autoscroll item. */
    private void updateScrollText() {
        final StringBuffer s = new StringBuffer();
        s.append(scrollDelay / 1000);
        s.append("." + (scrollDelay % 1000) / 100);
        while (s.length() < 4) s.append(' ');
        s.getChars(0, s.length(), RazaMahi2u.autoScrollMenu, scrollTextIndex);
    }

    /**
     * Handles built-in menu action by the user.
     * @param code action code selected by the user
     */
    private void handleAction(final int code) {
        if (code >= 0) {
            final RazaMahi2u app = RazaMahi2u.instance;

            boolean close = false;

            // Brightness menu
            if (menu.current == RazaMahi2u.brightnessMenu) {
                if (code < 2) { // 0 = no control, 1 = off
                    backlight = code << 1;
                    close = true;

                } else {
                    final int percent = (code - 1) * 10;

                    if (percent == brightness && backlight == 1) {
                        close = true;
                    } else {
                        backlight = 1; // enable backlight
                        brightness = percent;
                        applyBacklight();
                        menu.show(RazaMahi2u.brightnessMenu, code);
                    }
                }

                // Autoscroll menu
            } else if (menu.current == RazaMahi2u.autoScrollMenu) {

                if (code == 0 || code == 3) {
                    // Start/stop the auto scroller
                    autoScroll = code == 0;
                    close = true;

                } else {
                    // Increment or decrement scroll interval
                    adjustScrollDelay(code == 1 ? 1 : -1);
                    updateScrollText();
                }

                // Backlight options menu
            } else if (menu.current == RazaMahi2u.backlightMenu) {
                ReaderCanvas.backlight = code;
                close = true;

                // Cancel
            } else if (code == 0) {
                // Just close the menu
                close = true;

                // Special menu options for going to the beginning/end
            } else if (menu.current == RazaMahi2u.navigationMenu) {

                close = true;

                if (code == 4) {
                    showGoto();

                } else if (code == 5) {
                    setPosition(0);

                } else if (code == 6) {
                    setPosition(source.length() - (source.unicode ? 2 : 1));

                    moveBack(true);
                }

                // Close the book
            } else if (code == 1) {
                app.closeBook(false);

                // Exit
            } else if (code == 2) {
                app.destroyApp(true);

                // Next book or search
            } else if (code == 3) {
                if (menu.current == RazaMahi2u.endMenu) {
                    app.closeBook(true);
                } else {
                    showSearch();
                }

                // Goto   
            } else if (code == 4) {
                menu.show(RazaMahi2u.navigationMenu, 0);

                // Auto-page
            } else if (code == 5) {
                menu.show(RazaMahi2u.autoScrollMenu, 0);

                // Second last line
            } else if (code == 6) {
                spareLine = !spareLine; // toggle
                RazaMahi2u.setOption("spareline", spareLine ? "true" : "false");
                close = true;

                // Font toggle
            } else if (code == 7) {
                cycleFont(true);
                close = true;

                // Backlight 
            } else if (code == 8) {
                menu.show(RazaMahi2u.backlightMenu, ReaderCanvas.backlight);

                // Info display
            } else if (code == 9) {
                showInfo();
            }

            if (close) {
                // Leave the menu
                state = 0;
            }
        }

        // Refresh the screen
        repaint();
    }

    /**
     * Displays the info screen.
     */
    private void showInfo() {
        Form f = RazaMahi2u.instance.infoForm;
        Style_ListUI l = RazaMahi2u.instance.bookList;
        f.setCommandListener(this);
        f.setTitle(currentTimeText());

        final StringBuffer s = new StringBuffer();
        final int textSize = source.length();
        s.append(title).append(" (").append(l.getSelectedIndex() + 1);
        s.append('/').append(l.size()).append(")\n");
        s.append(RazaMahi2u.positionLabel).append(' ');
        s.append(position * 100 / textSize);
        s.append("% (").append(position).append('/');
        s.append(textSize).append(')');

        s.append("\nLove : ").append(frameTime).append("");

        s.append("").append(height).append('/');
        s.append(isDoubleBuffered()).append('\n');

        if (f.size() > 1) {
            ((StringItem)f.get(0)).setText(s.toString());
        } else {
            f.insert(0, new StringItem("", s.toString()));
        }

        display.setCurrent(f);
    }

    protected void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
            // Ignore key codes without a game action
        }

        if (state == 2) {
            handleAction(menu.handleKey(keyCode, gameAction, hasDirButtons));

        } else if (gameAction == FIRE) {
            // Open the built-in menu
            menu.show(RazaMahi2u.mainMenu, 0);
            state = 2;
            repaint();

        } else if (keyCode == KEY_STAR) {
            // Toggle backlight state
            backlight = backlight == 1 ? 2 : 1;  

        } else if (keyCode == KEY_POUND) {
            cycleFont(true); // toggle screen display mode
            repaint();

        } else if (keyCode == KEY_NUM0) {
            menu.show(RazaMahi2u.navigationMenu, 0);

            state = 2;
            repaint();

        } else {
            final String map = // button map, returns 1-based action id
                    (displayMode == 1 ? "" : "");

            int idx = map.indexOf(gameAction);
            if (idx == -1) {
                idx = map.indexOf(keyCode);
            }
            ++idx;

            if (idx == 1) {
                // Show book and system time info
                showInfo();

            } else if (idx == 2 || idx == 10) {
                moveBack(altDir); // page or line back

            } else if (idx == 3) {
                // Start/stop auto-scroller
                autoScroll = !autoScroll;

            } else if (idx == 4 || idx == 12) {
                moveBack(!altDir); // page or line back

            } else if (idx == 6 || idx == 13 || idx == 8 || idx == 11) {
                moveForward((idx == 6 || idx == 13) != altDir); // up or down on the map

            } else if (idx == 7) {
                showSearch();

                // Search next
            } else if (idx == 9) {
                if (searchFound) {
                    search(ReaderCanvas.searchText);
                }
                if (searchFound) {
                    repaint();
                } else {
                    showSearch();
                }

                // Configured page-up key
            } else if (keyCode == RazaMahi2u.getIntOption("pgup", 0)) {
                moveBack(true); // one page back

                // Configured page-down key
            } else if (keyCode == RazaMahi2u.getIntOption("", 0)) {
                moveForward(true);
            }
        }

        // Start auto-scroll thread
        if (autoScroll && scrollThread == null) {
            (scrollThread = new Thread(this)).start();
        }

        // Refresh the backlight on key presses
        if (state == 0 && ReaderCanvas.backlight > 0) {
            applyBacklight();
        }
    }

    public void keyReleased(int keyCode) {
        if (volumeKeys && keyCode == 0) {
            moveForward(true); // forward one page
        }
    }

    /**
     * Adjusts scroller delay. A non-zero action increases or decreases its
     * value and wraps around when going out of range.
     * @param action 0=no change, 1 = increase, -1 = decrease
     */
    private void adjustScrollDelay(final int action) {
        int value = scrollDelay;

        if (action != 0) {
            int inc = 1000;
            final int newVal = value + action;
            if (newVal < 1000) {
                inc = 100;
            }
            else if (newVal < 5000) {
                inc = 250;
            }
            else if (newVal < 10000) {
                inc = 500;
            }
            value += action > 0 ? inc : -inc;
        }

        if (value <= 0) {
            value = 20000;
        } else if (value > 20000) {
            value = 1000;
        }

        scrollDelay = value;
    }

    public void run() {
        try {

            while (scrollThread != null) {
                final long now = System.currentTimeMillis();

                if (state == 0 && autoScroll && scrollDelay != 0 &&
                        scrollDelay + lastPaintTime < now && isShown()) {
                    final int newPos = useAltOffset ? 
                            firstOffset : lastOffset;
                    if (newPos != position && newPos < source.length()) {
                        setPosition(newPos);
                        applyBacklight();

                    } else {
                        autoScroll = false;
                    }
                }

                synchronized (this) {
                    wait(100);
                }
            }

        } catch (final InterruptedException e) {
        }
    }

    public void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    public void pointerReleased(int x, int y) {
        // Built-in menu selection
        if (state == 2) {
            handleAction(menu.handlePointer(y));

        } else if (state == 0) {
            final boolean vert = displayMode == 1;

            // Swipe: switch to another font mode
            if (pointerX - x > getWidth()/5 || pointerY - y > getHeight()/5) {
                cycleFont(true);
                repaint();

            } else {
                int size = vert ? width : height;

                // In LSCP mode, measure from the right edge
                if (vert) {
                    y = size - x;
                }

                if (y < size / 4) {
                    moveBack(true);
                } else if (y < size / 2) {
                    moveBack(false);
                } else if (y < size * 3 / 4){
                    moveForward(false); // one line forward
                } else {
                    moveForward(true);
                }
            }
        }
    }

    /**
     * Generates a string representing current time. Called for display.
     * @return current time string in the form hh:mm.
     */
    private String currentTimeText() {
        final StringBuffer s = new StringBuffer();
        final Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int hr = now.get(Calendar.HOUR_OF_DAY);

        if (hr > 12 && RazaMahi2u.getOption("ampm") != null) {
            hr -= 12;
        }

        if (hr < 10) {
            s.append('0');
        }
        s.append(hr).append(':');

        // Minutes had better be zero-padded
        if (now.get(Calendar.MINUTE) < 10) {
            s.append('0');
        }
        s.append(now.get(Calendar.MINUTE));
        return s.toString();
    }

    /**
     * Displays a text box to accept user input.
     * @param title text box title
     * @param input initial text
     * @param constraints text box style
     * @param l listener invoked to handle text user input
     */
    public void showTextBox(final String title, final String input,
            final int constraints, final CommandListener l) {
        final Displayable tbox = new TextBox(title,
                input, 50, constraints);
        tbox.addCommand(RazaMahi2u.okCommand);
        tbox.addCommand(RazaMahi2u.cancelCommand);
        tbox.setCommandListener(l);
        display.setCurrent(tbox);
    }

    /**
     * Shows text entry field to ask for user input and initiates search.
     */
    private void showSearch() {
        inputMode = 1;
        showTextBox(RazaMahi2u.searchTitle, ReaderCanvas.searchText,
                TextField.ANY, this);
    }

    /**
     * Searches the text for a substring, starting after the current
     * position and wrapping around to the beginning.
     * @param text text fragment to search
     */
    public boolean search(final String text) {
        searchFound = false;

        // Scan at page offset given word char at a time
        final int charSize = source.unicode ? 2 : 1;
        // Index into the search text
        int matched = 0;
        int startOffset = position + charSize;

        if (startOffset >= source.length()) {
            startOffset = 0;
        }

        final int pos = startOffset;

        // Set once the search continues from the beginning of the text
        boolean wrap = false;
        // Search char at time: lowercase
        char c = text.charAt(0); // first search char

        // Get the raw data
        source.seek(startOffset);

        byte[] hunk = source.buffer;
        int offset = source.bufferOffset;
        int end = source.bufferEnd;
        final char[] codePage = source.unicode ? null : TextRenderer.codePage;
        final String unicodeChars = RazaMahi2u.unicodeChars;
        final char[] simplified = RazaMahi2u.simplifiedChars;

        // Scan to the end of the text, then from the beginning up to the start
        while ((startOffset >= pos) != wrap) {

            if (offset >= end) {
                source.seek(source.chunkStart + offset);
                hunk = source.buffer;
                offset = source.bufferOffset;
                end = source.bufferEnd;
                if (hunk == null) {
                    // End of text reached, continue from the beginning
                    wrap = true;
                    matched = 0;
                    c = text.charAt(0);
                    source.seek(0);
                    hunk = source.buffer;
                    offset = source.bufferOffset;
                    end = source.bufferEnd;
                    startOffset = 0;
                    continue;
                }
            }

            int code = hunk[offset] & 0xff;
            if (codePage == null) {
                code |= (0xff & hunk[offset + 1]) << 8;
            } else if (code > 0x7f) {
                code = codePage[code - 0x80];
            }
            offset += charSize;
            startOffset += charSize;

            if (code > 0xff) {
                final int unicIdx = unicodeChars.indexOf(code);

                if (unicIdx != -1) {
                    code = simplified[unicIdx];
                }
            }

            if (Character.toLowerCase((char)code) != c) {
                if (matched != 0) {
                    // Retry from the character after the partial match's start
                    startOffset -= matched * charSize;
                    source.seek(startOffset);
                    hunk = source.buffer;
                    offset = source.bufferOffset;
                    end = source.bufferEnd;
                    matched = 0;
                    c = text.charAt(0); // first search char
                }
                continue;
            }

            matched++;

            // If we've consumed the search string, success
            if (matched == text.length()) {
                break;
            }

            // Move to the next search string char
            c = text.charAt(matched);
        }

        if (matched == text.length()) {
            int findPos = startOffset - matched;
            if (source.unicode) { // two bytes per character
                findPos = findPos - matched;
            }
            setPosition(findPos);

            searchFound = true;
        }
        return searchFound;
    }

    /**
     * Shows text entry field to ask for the goto position in percent.
     */
    private void showGoto() {
        inputMode = 2;
        showTextBox(RazaMahi2u.gotoTitle,
                Integer.toString(position * 100 / source.length()),
                TextField.NUMERIC, this);
    }

    /**
     * Command event sink: called when the text box input is complete.
     * @param c command invoked
     * @param d source Displayable
     */
    public void commandAction(final Command c, final Displayable d) {
        boolean modecancelled = true;

        if (c != RazaMahi2u.cancelCommand && d instanceof TextBox) {
            final TextBox box = (TextBox)d;

            if (inputMode == 2) {
                final int textSize = source.length();
                final int oldPercentage = position * 100 / textSize;
                final int newPercentage = box.getString().length() == 0 ? -1
                        : Integer.parseInt(box.getString());

                if (newPercentage != oldPercentage) {
                    if (newPercentage < 0 || newPercentage > 100) {
                        box.setTitle(RazaMahi2u.invalidTitle);
                        modecancelled = false;
                    } else {
                        int pos = textSize * newPercentage / 100;
                        if (pos >= textSize) {
                            pos = textSize - 1;
                        }
                        setPosition(pos);
                    }
                }

            } else if (inputMode == 1) {
                final String txt = box.getString().toLowerCase();

                if (txt.length() != 0) {
                    final String unicode = RazaMahi2u.unicodeChars;
                    final char[] newsearch = new char[txt.length()];
                    final char[] simplified = RazaMahi2u.simplifiedChars;

                    for (int i = 0, n = txt.length(); i < n; i++) {
                        char c1 = txt.charAt(i);
                        final int idx = unicode.indexOf(c1);

                        if (idx != -1) {
                            c1 = simplified[idx];
                        }
                        newsearch[i] = c1;
                    }

                    final String query = new String(newsearch);
                    box.setString(query);
                    searchText = query;
                    box.setTitle(RazaMahi2u.searchingTitle);

                    if (!search(query)) {
                        box.setTitle(RazaMahi2u.notFoundTitle);
                        modecancelled = false;
                    }
                }
            }
        }

        if (modecancelled) {
            // Return to the reader display
            state = 0;
            display.setCurrent(this);

            applyBacklight();

            repaint();
        }
    }

    /** Toggles screen display font. */
    private void cycleFont(final boolean adv) {
        if (adv) {
            ++displayMode;
        }

        if (displayMode > 4) {
            displayMode = 0;
        }

        if (displayMode == 0 && fontImage == null) {
            ++displayMode;
        }

        if (displayMode == 1 && fontLscpImage == null) {
            ++displayMode;
        }

        if (source.unicode && displayMode < 2) {
            displayMode = 2; // bitmap fonts cannot show 16-bit text
        }

        if (displayMode < 2) {
            font = null;
        } else {
            font = Font.getDefaultFont();

            if (displayMode != 3) {
                try {
                    font = Font.getFont(font.getFace(), font.getStyle(),
                            displayMode == 4 ? Font.SIZE_LARGE : Font.SIZE_SMALL);

                } catch (Exception ex) {
                    displayMode = 0;
                    cycleFont(false); // recurse
                    return;
                }
            }
        }

        int pageHeight = height;

        if (font != null) {
            renderer.setFont(font);
            lineHeight = font.getHeight();
        } else if (displayMode == 0) {
            lineHeight = fontImage.getHeight() / 14;
        } else {
            lineHeight = fontLscpImage.getWidth() / 14;
            pageHeight = width;
        }

        pageHeight -= marginTop + marginBottom;

        final int advance = lineHeight + RazaMahi2u.getIntOption("", 0);

        // Max number of lines that will fit on the screen
        this.linesPerScreen = pageHeight/advance;

        if (RazaMahi2u.getOption("incbotln") != null &&
                pageHeight % advance != 0) {
            ++linesPerScreen;
        }
    }

    /**
     * Applies the backlight setting. The level is computed but not
     * passed on to the device.
     */
    public static void applyBacklight() {
        if (backlight == 0) {
            return; // no control
        }

        final int level = backlight == 1 ? 1 : 0;
    }
}
