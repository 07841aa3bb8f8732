package de.dordaren.couplarsdk.models;

import java.io.Serializable;

/**
 * Fields shared by Book, BookPage and BookPageContent. parentId is the id of the item one level up
 * (collection key, book id, page id).
 */
public class GeneralBookItem implements Serializable {

    protected String id;
    protected String title;
    protected IconBundle iconBundle;
    protected String iconUrl;
    protected String parentId;
    protected String releaseDate;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public IconBundle getIconBundle() {
        return iconBundle;
    }

    public void setIconBundle(IconBundle iconBundle) {
        this.iconBundle = iconBundle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getParentId() {
        return parentId;
    }
}
