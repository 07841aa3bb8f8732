/*
 * Extends GeneralBookItem with a book's barriers, zip bundles and pages, plus a flag for whether
 * it is in the user's list. Each setter stores the list reference it receives, and each getter
 * returns that same reference. toString combines these fields with the inherited item fields.
 */
package de.dordaren.couplarsdk.models;

import java.io.Serializable;
import java.util.List;

public class Book extends GeneralBookItem implements Serializable {

    /**
     * All three lists start as null rather than empty, so callers must null-check before
     * iterating. A setter can also put null back.
     */
    protected List<Barrier> barriers = null;
    protected List<ZipBundle> zipBundle = null;
    protected List<BookPage> pages = null;

    /**
     * Primitive boolean, so unlike the boxed flags elsewhere it defaults to false and can never be
     * null.
     */
    protected boolean isInMyList;

    public List<Barrier> getBarriers() {
        return barriers;
    }

    public void setBarriers(List<Barrier> barriers) {
        this.barriers = barriers;
    }

    public List<ZipBundle> getZipBundle() {
        return zipBundle;
    }

    public void setZipBundle(List<ZipBundle> zipBundle) {
        this.zipBundle = zipBundle;
    }


    public List<BookPage> getPages() {
        return pages;
    }

    public void setPages(List<BookPage> pages) {
        this.pages = pages;
    }

    public boolean isInMyList() {
        return isInMyList;
    }

    public void setInMyList(boolean inMyList) {
        isInMyList = inMyList;
    }

    @Override
    public String toString() {
        // Concatenating a list calls its toString, so each element appears in its own form, for
        // example a Barrier{...} entry. A null list prints as null, and the inherited fields
        // follow this class's own.
        return "Book{" +
                "barriers=" + barriers +
                ", zipBundle=" + zipBundle +
                ", pages=" + pages +
                ", isInMyList=" + isInMyList +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", iconBundle=" + iconBundle +
                ", iconUrl='" + iconUrl + '\'' +
                ", parentId='" + parentId + '\'' +
                ", releaseDate=" + releaseDate +
                '}';
    }
}
