/*
 * An implicit-mode list, where choosing an item fires the select command at once.
 */
package Mamun7.Xtgem.Com;

import javax.microedition.lcdui.List;

/**
 * The book list.
 */
public class Style_ListUI extends List {

    public Style_ListUI(String title) {
        super(title, List.IMPLICIT);
    }
}
