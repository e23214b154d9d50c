/*
 * Holds one comment on a library document: the constructor stores seven values as passed, and only
 * the body and the author contact key can change afterwards; the other fields, including the
 * author name and picture, stay as built.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * A comment on a library document.
 */
public class LibraryComment {

    private String commentKey = "";
    private String commentBody = "";
    private DateTime createdOn = null;
    private String authorContactKey = "";
    private String authorDisplayName = "";
    private String authorPictureUrl = "";
    private boolean isAuthorCompany = false;

    /**
     * Arguments overwrite the "" defaults, so a null is stored as null.
     */
    public LibraryComment(String commentKey, String commentBody, DateTime createdOn, String authorContactKey,
                       String authorDisplayName, String authorPictureUrl, boolean isAuthorCompany) {
        this.commentKey = commentKey;
        this.commentBody = commentBody;
        this.createdOn = createdOn;
        this.authorContactKey = authorContactKey;
        this.authorDisplayName = authorDisplayName;
        this.authorPictureUrl = authorPictureUrl;
        this.isAuthorCompany = isAuthorCompany;
    }

    public String getCommentKey() {
        return commentKey;
    }

    public String getCommentBody() {
        return commentBody;
    }
    /**
     * Replaces the text in place; the key and creation date stay unchanged.
     */
    public void setCommentBody(String commentBody) {
        this.commentBody = commentBody;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public String getAuthorContactKey() {
        return authorContactKey;
    }
    /**
     * Changes only the key; the display name and picture url keep their old values and can then
     * describe a different author.
     */
    public void setAuthorContactKey(String authorContactKey) {
        this.authorContactKey = authorContactKey;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorPictureUrl() {
        return authorPictureUrl;
    }

    public boolean isAuthorCompany() {
        return isAuthorCompany;
    }
}
