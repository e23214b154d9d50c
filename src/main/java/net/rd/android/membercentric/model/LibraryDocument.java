/*
 * Holds one library document, its author and library, its recommendation and favorite state, and
 * three never-null lists of attached files, comments and related links. The constructor copies its
 * 19 arguments as given, except that a null list keeps the empty list from the field initializer.
 * The recommendation count and flag and the favorite flag can change after construction, and the
 * list getters return the internal lists, so changes made through them change this document.
 * toString builds the lower-case text used for matching.
 */
package net.rd.android.membercentric.model;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One library document (entry), with its attached files, comments and related links. The list
 * screens also build a load-more placeholder with only a key and every other reference null.
 */
public class LibraryDocument {

    private String documentKey = "";
    private String documentTitle = "";
    private String description = "";
    private DateTime postedOn = null;
    private String authorContactKey = "";
    private String authorDisplayName = "";
    /**
     * First name, last name and library name have no getters here; in this class only toString
     * reads them.
     */
    private String authorFirstName = "";
    private String authorLastName = "";
    private String authorPictureUrl = "";
    private String libraryKey = "";
    private String libraryName = "";
    private DateTime lastUpdatedOn = null;
    private int recommendationCount = 0;
    private boolean isAuthorCompany = false;
    private boolean isFavorite = false;
    /**
     * Never null: the detail screen adds to and removes from these lists in place.
     */
    private ArrayList<LibraryFile> attachments = new ArrayList<>();
    private ArrayList<LibraryComment> comments = new ArrayList<>();
    private ArrayList<LibraryRelatedLink> relatedLinks = new ArrayList<>();
    private boolean isRecommended = false;

    /**
     * Every scalar argument overwrites its field, null included; a load-more placeholder built
     * with nulls gets null strings but three empty lists.
     */
    public LibraryDocument(String documentKey, String documentTitle, String description, DateTime postedOn,
                           String authorContactKey, String authorDisplayName, String authorFirstName,
                           String authorLastName, String authorPictureUrl, String libraryKey, String libraryName,
                           DateTime lastUpdatedOn, int recommendationCount, boolean isAuthorCompany, boolean isFavorite,
                           ArrayList<LibraryFile> attachments, ArrayList<LibraryComment> comments,
                           ArrayList<LibraryRelatedLink> relatedLinks, boolean isRecommended) {
        this.documentKey = documentKey;
        this.documentTitle = documentTitle;
        this.description = description;
        this.postedOn = postedOn;
        this.authorContactKey = authorContactKey;
        this.authorDisplayName = authorDisplayName;
        this.authorFirstName = authorFirstName;
        this.authorLastName = authorLastName;
        this.authorPictureUrl = authorPictureUrl;
        this.libraryKey = libraryKey;
        this.libraryName = libraryName;
        this.lastUpdatedOn = lastUpdatedOn;
        this.recommendationCount = recommendationCount;
        this.isAuthorCompany = isAuthorCompany;
        this.isFavorite = isFavorite;
        // Keeps the never-null rule: with null attachments the field keeps its empty list, so
        // getAttachments().size() is 0 rather than throwing.
        if (attachments != null) {
            // The caller's list is stored, not copied, so the caller and this document share it.
            this.attachments = attachments;
        }
        if (comments != null) {
            this.comments = comments;
        }
        if (relatedLinks != null) {
            this.relatedLinks = relatedLinks;
        }
        this.isRecommended = isRecommended;
    }

    public String getDocumentKey() {
        return documentKey;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public String getDescription() {
        return description;
    }

    public DateTime getPostedOn() {
        return postedOn;
    }

    public String getAuthorContactKey() {
        return authorContactKey;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorPictureUrl() {
        return authorPictureUrl;
    }

    public int getRecommendationCount() {
        return recommendationCount;
    }
    public void setRecommendationCount(int recommendationCount) {
        this.recommendationCount = recommendationCount;
    }

    public boolean isAuthorCompany() {
        return isAuthorCompany;
    }

    public boolean isFavorite() {
        return isFavorite;
    }
    /**
     * Only the flag changes; no other field in the document depends on it.
     */
    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public List<LibraryFile> getAttachments() {
        return attachments;
    }

    /**
     * Returns the internal list typed as List, so adds and removals through it go straight into
     * this document.
     */
    public List<LibraryComment> getComments() {
        return comments;
    }

    public List<LibraryRelatedLink> getRelatedLinks() {
        return relatedLinks;
    }

    public boolean isRecommended() {
        return isRecommended;
    }
    /**
     * Flips only the flag; recommendationCount keeps its value until setRecommendationCount is
     * called.
     */
    public void setRecommended(boolean recommended) {
        isRecommended = recommended;
    }

    /**
     * For title "Guide", display name "Ann B", first "Ann", last "B", library "Docs" and
     * description "How to", the result is "guide | ann b | ann b | docs | how to".
     */
    @Override
    public String toString() {
        // Lower-cased so a lower-case search query matches title, author, library or description.
        // A null field appears as "null".
        return (this.documentTitle + " | " + this.authorDisplayName + " | " + this.authorFirstName + " " + this.authorLastName
                + " | " + this.libraryName + " | " + this.description).toLowerCase();
    }
}
