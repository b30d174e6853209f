package ui.reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The built-in menu. A menu is a char[] of items separated by '\n',
 * each starting with its code in digits.
 */
public class MenuScreen {

    /** The menu shown. */
    char[] current;

    /** Index of the highlighted item. */
    private int selected;

    private final int width, height;

    private final Font font = Font.getDefaultFont();

    /** Height of an item, in paint and for taps alike. */
    private final int itemHeight = font.getHeight() + 2;

    public MenuScreen(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Shows a menu.
     * @param menu the menu
     * @param code code of the item to highlight
     */
    public void show(final char[] menu, final int code) {
        current = menu;
        final int index = indexOf(code);
        selected = index < 0 ? 0 : index;
    }

    public void paint(final Graphics g) {
        g.setFont(font);
        g.setColor(ReaderCanvas.bgColor);
        g.fillRect(0, 0, width, height);

        int start = 0;
        for (int i = 0, y = 0; start < current.length; i++, y += itemHeight) {
            final int end = itemEnd(start);
            g.setColor(ReaderCanvas.fgColor);
            if (i == selected) {
                g.fillRect(0, y, width, itemHeight);
                g.setColor(ReaderCanvas.bgColor);
            }
            g.drawChars(current, start, end - start, 2, y + 1,
                    Graphics.LEFT|Graphics.TOP);
            start = end + 1;
        }
    }

    /**
     * Handles a key in the menu.
     * @return the code of the item chosen, or -1
     */
    public int handleKey(final int keyCode, final int gameAction,
            final boolean hasDirButtons) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            final int code = keyCode - Canvas.KEY_NUM0;
            return indexOf(code) < 0 ? -1 : code;
        }

        if (gameAction == Canvas.FIRE) {
            return codeAt(selected);
        }

        if (hasDirButtons && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
            int count = 0;
            while (codeAt(count) != -1) {
                count++;
            }
            selected = (selected + (gameAction == Canvas.UP ? count - 1 : 1)) % count;
        }
        return -1;
    }

    /**
     * Handles a tap in the menu.
     * @return the code of the item under it, or -1
     */
    public int handlePointer(final int y) {
        return codeAt(y / itemHeight);
    }

    /** @return the end of the item starting at start */
    private int itemEnd(int start) {
        while (start < current.length && current[start] != '\n') {
            start++;
        }
        return start;
    }

    /** @return the code of the item at index, or -1 where none is */
    private int codeAt(final int index) {
        int start = 0;
        for (int i = 0; i < index && start < current.length; i++) {
            start = itemEnd(start) + 1;
        }
        if (index < 0 || start >= current.length) {
            return -1;
        }

        int code = 0;
        while (start < current.length && current[start] >= '0'
                && current[start] <= '9') {
            code = code * 10 + current[start++] - '0';
        }
        return code;
    }

    /** @return the index of the item of a code, or -1 where none has it */
    private int indexOf(final int code) {
        for (int i = 0, c; (c = codeAt(i)) != -1; i++) {
            if (c == code) {
                return i;
            }
        }
        return -1;
    }
}
