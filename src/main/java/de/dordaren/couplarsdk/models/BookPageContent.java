/*
 * Describes one piece of page content on top of GeneralBookItem. It holds a description, a content
 * type, attached file bundles and bookmark, download and share capability flags. It also tracks
 * per-user state: added date, download status, bookmarked and stored flags. Its meta object is
 * mapped by Gson from the JSON key newMeta, and toString prints every field, inherited ones
 * included.
 */
package de.dordaren.couplarsdk.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BookPageContent extends GeneralBookItem implements Serializable {

    /**
     * Initializers give the strings, all flags and the download status non-null start values,
     * while addedDate, fileBundle and meta start as null. Every setter accepts null, so any getter
     * can still return null.
     */
    private String description  = "";
    private String contentType = "";
    private List<FileBundle> fileBundle = null;
    private Boolean isBookmarkable = false;
    private Boolean isDownloadable = false;
    private Boolean isShareable = false;
    private String addedDate = null;
    /**
     * Integer rather than int, so setDownloadStatus(null) is accepted. Unboxing the getter's
     * result into an int would then throw NullPointerException.
     */
    private Integer downloadStatus = 0;
    private Boolean isBookmarked  = false;
    private Boolean isStored = false;

    /**
     * Gson reads and writes this field under the name newMeta, so a JSON key named meta is not
     * mapped into it.
     */
    @SerializedName("newMeta")
    private Meta meta = null;

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Boolean getStored() {
        return isStored;
    }

    public void setStored(Boolean stored) {
        isStored = stored;
    }

    public Integer getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(Integer downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public Boolean getBookmarked() {
        return isBookmarked;
    }

    public void setBookmarked(Boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public String getAddedDate() {
        return addedDate;
    }

    public void setAddedDate(String addedDate) {
        this.addedDate = addedDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<FileBundle> getFileBundle() {
        return fileBundle;
    }

    public void setFileBundle(List<FileBundle> fileBundle) {
        this.fileBundle = fileBundle;
    }

    public Boolean getBookmarkable() {
        return isBookmarkable;
    }

    public void setBookmarkable(Boolean bookmarkable) {
        isBookmarkable = bookmarkable;
    }

    public Boolean getDownloadable() {
        return isDownloadable;
    }

    public void setDownloadable(Boolean downloadable) {
        isDownloadable = downloadable;
    }

    public Boolean getShareable() {
        return isShareable;
    }

    public void setShareable(Boolean shareable) {
        isShareable = shareable;
    }

    @Override
    public String toString() {
        // downloadStatus is quoted although it is a number, so a status of 0 prints as
        // downloadStatus='0'. addedDate, a string, prints without quotes.
        return "BookPageContent{" +
                "description='" + description + '\'' +
                ", contentType='" + contentType + '\'' +
                ", fileBundle=" + fileBundle +
                ", isBookmarkable=" + isBookmarkable +
                ", isDownloadable=" + isDownloadable +
                ", isShareable=" + isShareable +
                ", addedDate=" + addedDate +
                ", downloadStatus='" + downloadStatus + '\'' +
                ", isBookmarked=" + isBookmarked +
                ", isStored=" + isStored +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", iconBundle=" + iconBundle +
                ", iconUrl='" + iconUrl + '\'' +
                ", parentId='" + parentId + '\'' +
                ", releaseDate=" + releaseDate +
                '}';
    }
}
