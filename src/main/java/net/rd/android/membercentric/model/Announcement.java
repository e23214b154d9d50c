/*
 * Immutable holder for one announcement: the constructor stores its six values and the getters
 * hand them back unchanged, with no checks or conversions.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * An announcement of the organization, with an optional link (its text and address are "" when
 * there is none).
 */
public class Announcement {

    private String announcementKey = "";
    private String subject = "";
    private String body = "";
    /**
     * Unlike the string fields, the date has no non-null default; it is exactly what the
     * constructor was given.
     */
    private DateTime createdOn = null;
    private String linkText = "";
    private String hyperlink = "";

    /**
     * Arguments are stored as passed, so a null string replaces the "" defaults above.
     */
    public Announcement(String announcementKey, String subject, String body, DateTime createdOn,
                        String linkText, String hyperlink) {
        this.announcementKey = announcementKey;
        this.subject = subject;
        this.body = body;
        this.createdOn = createdOn;
        this.linkText = linkText;
        this.hyperlink = hyperlink;
    }

    public String getAnnouncementKey() {
        return announcementKey;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getHyperlink() {
        return hyperlink;
    }
}
