/*
 * Holds one discussion post as plain data: its keys, subject, posting time, body in two forms,
 * attachments text, author details, status and two flags. The single constructor sets every field,
 * getters and setters read and replace the fields one at a time, and toString joins four text
 * fields into one lower-case line.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

public class DiscussionMessage{

    /**
     * The fields default to empty strings, the current time and false, but the only constructor
     * assigns all fourteen fields, so a null argument replaces the default with null.
     */
    private String discussionPostKey = "";
    private String subject = "";
    private DateTime datePosted = DateTime.now();
    private String body = "";
    private String bodyWithoutMarkup = "";
    private String attachments = "";
    private String authorName = "";
    private String authorPictureUrl = "";
    private String authorContactKey = "";
    private String discussionName = "";
    private String discussionKey = "";
    private String messageStatus = "";
    private boolean isPinned = false;
    private boolean isAuthorCompany = false;

    /**
     * Arguments are positional and mostly Strings in a row, so passing two of them in swapped
     * order compiles and silently stores each in the wrong field; the order matches the field list
     * above.
     */
    public DiscussionMessage(String discussionPostKey, String subject, DateTime datePosted, String body, String bodyWithoutMarkup, String attachments, String authorName, String authorPictureUrl, String authorContactKey, String discussionName, String discussionKey, String messageStatus, boolean isPinned, boolean isAuthorCompany) {
        this.discussionPostKey = discussionPostKey;
        this.subject = subject;
        this.datePosted = datePosted;
        this.body = body;
        this.bodyWithoutMarkup = bodyWithoutMarkup;
        this.attachments = attachments;
        this.authorName = authorName;
        this.authorPictureUrl = authorPictureUrl;
        this.authorContactKey = authorContactKey;
        this.discussionName = discussionName;
        this.discussionKey = discussionKey;
        this.messageStatus = messageStatus;
        this.isPinned = isPinned;
        this.isAuthorCompany = isAuthorCompany;
    }



    public String getDiscussionPostKey() {
        return discussionPostKey;
    }

    public void setDiscussionPostKey(String discussionPostKey) {
        this.discussionPostKey = discussionPostKey;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Returns the stored DateTime as is, in whatever zone it was built with; unlike
     * FriendRequest's date getters, nothing here converts it to the default time zone.
     */
    public DateTime getDatePosted() {
        return datePosted;
    }

    public void setDatePosted(DateTime datePosted) {
        this.datePosted = datePosted;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBodyWithoutMarkup() {
        return bodyWithoutMarkup;
    }

    public void setBodyWithoutMarkup(String bodyWithoutMarkup) {
        this.bodyWithoutMarkup = bodyWithoutMarkup;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorPictureUrl() {
        return authorPictureUrl;
    }

    public void setAuthorPictureUrl(String authorPictureUrl) {
        this.authorPictureUrl = authorPictureUrl;
    }

    public String getAuthorContactKey() {
        return authorContactKey;
    }

    public void setAuthorContactKey(String authorContactKey) {
        this.authorContactKey = authorContactKey;
    }

    public String getDiscussionName() {
        return discussionName;
    }

    public void setDiscussionName(String discussionName) {
        this.discussionName = discussionName;
    }

    public String getDiscussionKey() {
        return discussionKey;
    }

    public void setDiscussionKey(String discussionKey) {
        this.discussionKey = discussionKey;
    }

    public String getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public boolean isAuthorCompany() {
        return isAuthorCompany;
    }

    public void setAuthorCompany(boolean authorCompany) {
        isAuthorCompany = authorCompany;
    }

    @Override
    public String toString() {
        // Joins subject, author name, the markup-free body and discussion name with " | ", then
        // lower-cases the result using the default locale; the marked-up body is left out. For
        // example, "Hello", "Staff", "Hi all" and "General" give "hello | staff | hi all |
        // general". A null field appears as the text "null" rather than throwing.
        return (subject + " | " + authorName + " | " + bodyWithoutMarkup + " | " + discussionName).toLowerCase();
    }
}
