package ui.reader;

import Mamun7.Xtgem.Com.Style_ListUI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The reader MIDlet: the book list, the options and the reader's texts.
 */
public class RazaMahi2u extends MIDlet implements CommandListener, Runnable {

    /** The running MIDlet. */
    static RazaMahi2u instance;

    /** Built-in menus: items separated by '\n', each starting with its code. */
    static final char[] mainMenu = ("0 Back\n1 Close book\n2 Exit\n3 Search\n"
            + "4 Go to...\n5 Auto-scroll...\n6 Spare line\n7 Font\n"
            + "8 Backlight...\n9 Info").toCharArray();

    static final char[] navigationMenu =
            "0 Back\n4 Go to %\n5 Beginning\n6 End".toCharArray();

    /** The delay in seconds is written over the '$' and three more characters. */
    static final char[] autoScrollMenu =
            "0 Start ($   s)\n1 Slower\n2 Faster\n3 Stop".toCharArray();

    static final char[] backlightMenu =
            "0 No control\n1 On\n2 Off".toCharArray();

    static final char[] brightnessMenu = ("0 No control\n1 Off\n2 10%\n3 20%\n"
            + "4 30%\n5 40%\n6 50%\n7 60%\n8 70%\n9 80%\n10 90%\n11 100%")
            .toCharArray();

    static final char[] endMenu =
            "0 Back\n1 Close book\n2 Exit\n3 Next book".toCharArray();

    static final Command okCommand = new Command("OK", Command.OK, 1);

    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    static final String searchTitle = "Search", gotoTitle = "Go to %",
            invalidTitle = "Invalid value", searchingTitle = "Searching...",
            notFoundTitle = "Not found", positionLabel = "Position:";

    /** Letters above U+00FF, in both cases, and the plain letters they stand for. */
    static final String unicodeChars = "ŠšŒœŽžŸƒĄąĆćĘęŁłŃńŚśŹźŻżČčĚěŘřŮůŇňŤťĎď";

    static final char[] simplifiedChars =
            "ssoozzyfaacceellnnsszzzzcceerruunnttdd".toCharArray();

    /** Saved options, and the record store that keeps them. */
    static Hashtable options;

    private static final String OPTIONS_STORE = "options";

    Style_ListUI bookList;

    Form infoForm;

    /** Resource names of the books in the list. */
    private final Vector books = new Vector();

    ReaderCanvas canvas;

    private final Command exitCommand = new Command("Exit", Command.EXIT, 1);

    protected void startApp() {
        if (bookList != null) {
            return;
        }
        instance = this;
        canvas = new ReaderCanvas(Display.getDisplay(this));

        bookList = new Style_ListUI("Books");
        try {
            // One line a book: its resource, a space, its title
            final String list = new String(readResource("/books.txt"), "UTF-8");
            int start = 0;
            while (start < list.length()) {
                int end = list.indexOf('\n', start);
                if (end == -1) {
                    end = list.length();
                }
                final String line = list.substring(start, end).trim();
                final int space = line.indexOf(' ');
                if (space > 0) {
                    books.addElement(line.substring(0, space));
                    bookList.append(line.substring(space + 1), null);
                }
                start = end + 1;
            }
        } catch (final IOException e) {
            // No books
        }
        bookList.addCommand(exitCommand);
        bookList.setCommandListener(this);

        infoForm = new Form("");
        infoForm.append("FIRE: menu, 0: go to, #: font, *: backlight. "
                + "Tap the top half to go back, the bottom half to go on.");
        infoForm.addCommand(new Command("Back", Command.BACK, 1));

        ReaderCanvas.display.setCurrent(bookList);
    }

    protected void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
        canvas.saveState();
        notifyDestroyed();
    }

    /** Book list commands: open the book picked, or exit. */
    public void commandAction(final Command c, final Displayable d) {
        if (c == List.SELECT_COMMAND) {
            openBook();
        } else {
            destroyApp(true);
        }
    }

    private void openBook() {
        final int i = bookList.getSelectedIndex();
        try {
            canvas.open((String)books.elementAt(i), bookList.getString(i));
            ReaderCanvas.display.setCurrent(canvas);
        } catch (final IOException e) {
            ReaderCanvas.display.setCurrent(new Alert(null, e.toString(),
                    null, AlertType.ERROR), bookList);
        }
    }

    /**
     * Leaves the open book.
     * @param next if true, opens the next book on the list instead
     */
    void closeBook(final boolean next) {
        canvas.saveState();
        canvas.scrollThread = null;
        final int i = bookList.getSelectedIndex() + 1;

        if (next && i < bookList.size()) {
            bookList.setSelectedIndex(i, true);
            openBook();
        } else {
            ReaderCanvas.display.callSerially(this);
        }
    }

    /** Shows the list, unless an alert was shown since closeBook. */
    public void run() {
        if (!(ReaderCanvas.display.getCurrent() instanceof Alert)) {
            ReaderCanvas.display.setCurrent(bookList);
        }
    }

    /** @return the saved option, else the application property, or null */
    static String getOption(final String name) {
        final String value = (String)savedOptions().get(name);
        return value != null ? value : instance.getAppProperty(name);
    }

    /** @return the option as a number, or def when missing or not a number */
    static int getIntOption(final String name, final int def) {
        try {
            return Integer.parseInt(getOption(name));
        } catch (final Exception e) {
            return def;
        }
    }

    /** Saves an option in the record store. */
    static void setOption(final String name, final String value) {
        savedOptions().put(name, value);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (Enumeration e = options.keys(); e.hasMoreElements();) {
                final String key = (String)e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String)options.get(key));
            }
            final byte[] data = bytes.toByteArray();

            final RecordStore rs = RecordStore.openRecordStore(OPTIONS_STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (final Exception e) {
            // The option holds until the program ends
        }
    }

    /** @return the options, read from the record store the first time */
    private static Hashtable savedOptions() {
        if (options == null) {
            options = new Hashtable();
            try {
                final RecordStore rs = RecordStore.openRecordStore(OPTIONS_STORE, true);
                if (rs.getNumRecords() > 0) {
                    final DataInputStream in = new DataInputStream(
                            new ByteArrayInputStream(rs.getRecord(1)));
                    while (in.available() > 0) {
                        options.put(in.readUTF(), in.readUTF());
                    }
                }
                rs.closeRecordStore();
            } catch (final Exception e) {
                // Start with no saved options
            }
        }
        return options;
    }

    /** @return the image, or null where it can't be had */
    static Image loadImage(final String resource) {
        try {
            return Image.createImage(resource);
        } catch (final IOException e) {
            return null;
        }
    }

    private byte[] readResource(final String name) throws IOException {
        final InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }
}
