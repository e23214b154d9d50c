/*
 * Immutable description of one attachment: the constructor stores the file name, icon url and
 * download url as given, and the getters return them unchanged.
 */
package net.rd.android.membercentric.model;

/**
 * A file attached to a library document.
 */
public class LibraryFile {

    private String fileName = "";
    private String iconUrl = "";
    private String downloadUrl = "";

    /**
     * A null argument is stored as null.
     */
    public LibraryFile(String fileName, String iconUrl, String downloadUrl) {
        this.fileName = fileName;
        this.iconUrl = iconUrl;
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
