/*
 * Holds one related link of a library document: its key, its URL and the contact key of whoever
 * created it; only the creator key can change after construction.
 */
package net.rd.android.membercentric.model;

/**
 * A link attached to a library document.
 */
public class LibraryRelatedLink {

    private String relatedLinkKey = "";
    private String url = "";
    private String createdByContactKey = "";

    /**
     * The arguments are stored as given, so a null argument replaces the empty-string default.
     */
    public LibraryRelatedLink(String relatedLinkKey, String url, String createdByContactKey) {
        this.relatedLinkKey = relatedLinkKey;
        this.url = url;
        this.createdByContactKey = createdByContactKey;
    }

    public String getRelatedLinkKey() {
        return relatedLinkKey;
    }

    public String getUrl() {
        return url;
    }

    public String getCreatedByContactKey() {
        return createdByContactKey;
    }
    public void setCreatedByContactKey(String createdByContactKey) {
        this.createdByContactKey = createdByContactKey;
    }
}
