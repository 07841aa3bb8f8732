package de.dordaren.couplarsdk.models;

import java.io.Serializable;
import java.util.List;

public class BookPage extends GeneralBookItem implements Serializable {

    /**
     * Starts null like the lists of Book. The server fills it only when the contents were asked
     * for, else it is empty.
     */
    protected List<BookPageContent> contents = null;

    public List<BookPageContent> getContents() {
        return contents;
    }
}
