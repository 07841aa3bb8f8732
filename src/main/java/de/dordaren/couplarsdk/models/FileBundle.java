package de.dordaren.couplarsdk.models;

import java.io.Serializable;

/**
 * A file on the server: url to download it from, filePath (its extension names the local file),
 * fileVersion to tell a stale local copy, fileSize in bytes, parentId of the owning item.
 */
public class FileBundle implements Serializable {

    private String id;
    private String url;
    private String filePath;
    private String fileVersion;
    private long fileSize;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public String toString() {
        return "FileBundle{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fileVersion='" + fileVersion + '\'' +
                ", fileSize=" + fileSize +
                ", parentId='" + parentId + '\'' +
                '}';
    }
}
