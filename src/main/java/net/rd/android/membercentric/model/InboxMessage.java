/*
 * Holds one inbox message between two contacts: the keys, names, and profile and image links of
 * sender and recipient, plus subject, body and read flag. As an InboxItem, getType identifies it
 * by the constant "InboxMessage" and getKey by messageKey. The only constructor assigns every
 * field except sanitizedDescription from its arguments, so the field initialisers matter only for
 * sanitizedDescription, which stays "" until its setter runs. Each getter named after a field
 * returns it unchanged, except getSentOn, which expresses the time in the JVM default zone;
 * toString folds four text fields into one lowercase line.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class InboxMessage extends InboxItem {
    private String messageKey = "";
    private String fromContactKey = "";
    /**
     * The constructor always replaces this with its argument, which may be null, so the now()
     * value computed here is discarded.
     */
    private DateTime sentOn = DateTime.now();
    private String subject = "";
    private String message = "";
    /**
     * Not a constructor parameter: it keeps "" until setSanitizedDescription is called, and
     * nothing in this class derives it from message.
     */
    private String sanitizedDescription = "";
    private boolean isRead = true;
    private String fromFirstName = "";
    private String fromLastName = "";
    private String fromDisplayName = "";
    private String linkToSenderProfile = "";
    private String toContactKey = "";
    private String toFirstName = "";
    private String toLastName = "";
    private String toDisplayName = "";
    private String linkToRecipientProfile = "";
    private String linkToRecipientSmallImage = "";
    private String linkToRecipientLargeImage = "";
    private String linkToSenderSmallImage = "";
    private String linkToSenderLargeImage = "";
    private boolean isAuthorCompany = false;

    /**
     * Stores every argument as given, with no null checks or trimming; a null string is kept as
     * null and appears as the text "null" in toString.
     */
    public InboxMessage(String messageKey, String fromContactKey, DateTime sentOn, String subject, String message,
                        boolean isRead, String fromFirstName, String fromLastName, String fromDisplayName,
                        String linkToSenderProfile, String toContactKey, String toFirstName, String toLastName,
                        String toDisplayName, String linkToRecipientProfile, String linkToRecipientSmallImage,
                        String linkToRecipientLargeImage, String linkToSenderSmallImage,
                        String linkToSenderLargeImage, boolean isAuthorCompany) {
        this.messageKey = messageKey;
        this.fromContactKey = fromContactKey;
        this.sentOn = sentOn;
        this.subject = subject;
        this.message = message;
        this.isRead = isRead;
        this.fromFirstName = fromFirstName;
        this.fromLastName = fromLastName;
        this.fromDisplayName = fromDisplayName;
        this.linkToSenderProfile = linkToSenderProfile;
        this.toContactKey = toContactKey;
        this.toFirstName = toFirstName;
        this.toLastName = toLastName;
        this.toDisplayName = toDisplayName;
        this.linkToRecipientProfile = linkToRecipientProfile;
        this.linkToRecipientSmallImage = linkToRecipientSmallImage;
        this.linkToRecipientLargeImage = linkToRecipientLargeImage;
        this.linkToSenderSmallImage = linkToSenderSmallImage;
        this.linkToSenderLargeImage = linkToSenderLargeImage;
        this.isAuthorCompany = isAuthorCompany;
    }


    /**
     * Constant type tag for this InboxItem subclass; it does not depend on any field.
     */
    @Override
    public String getType() {
        return "InboxMessage";
    }

    /**
     * The item's identity is the message key, so changing messageKey through its setter changes
     * getKey as well, and two messages with the same messageKey report the same key.
     */
    @Override
    public String getKey() {
        return getMessageKey();
    }

    public String getMessageKey() {
        return messageKey;
    }
    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getFromContactKey() {
        return fromContactKey;
    }
    public void setFromContactKey(String fromContactKey) {
        this.fromContactKey = fromContactKey;
    }

    /**
     * Converts on every call instead of storing a converted copy: the stored DateTime keeps the
     * zone it was given, and the result is the same instant in the JVM default zone. sentOn must
     * be non-null here, since withZone is called on it.
     */
    public DateTime getSentOn() {
        return sentOn.withZone(DateTimeZone.getDefault());
    }
    /**
     * Stores the value as given; zone conversion happens only in getSentOn.
     */
    public void setSentOn(DateTime sentOn) {
        this.sentOn = sentOn;
    }

    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    public String getSanitizedDescription() {

        return sanitizedDescription;
    }
    public void setSanitizedDescription(String sanitizedDescription) {
        this.sanitizedDescription = sanitizedDescription;
    }
    public boolean isRead() {
        return isRead;
    }
    public void setRead(boolean read) {
        isRead = read;
    }

    public String getFromFirstName() {
        return fromFirstName;
    }

    public void setFromFirstName(String fromFirstName) {
        this.fromFirstName = fromFirstName;
    }

    public String getFromLastName() {
        return fromLastName;
    }

    public void setFromLastName(String fromLastName) {
        this.fromLastName = fromLastName;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public String getLinkToSenderProfile() {
        return linkToSenderProfile;
    }

    public void setLinkToSenderProfile(String linkToSenderProfile) {
        this.linkToSenderProfile = linkToSenderProfile;
    }

    public String getToContactKey() {
        return toContactKey;
    }

    public void setToContactKey(String toContactKey) {
        this.toContactKey = toContactKey;
    }

    public String getToFirstName() {
        return toFirstName;
    }

    public void setToFirstName(String toFirstName) {
        this.toFirstName = toFirstName;
    }

    public String getToLastName() {
        return toLastName;
    }

    public void setToLastName(String toLastName) {
        this.toLastName = toLastName;
    }

    public String getToDisplayName() {
        return toDisplayName;
    }

    public void setToDisplayName(String toDisplayName) {
        this.toDisplayName = toDisplayName;
    }

    public String getLinkToRecipientProfile() {
        return linkToRecipientProfile;
    }

    public void setLinkToRecipientProfile(String linkToRecipientProfile) {
        this.linkToRecipientProfile = linkToRecipientProfile;
    }

    public String getLinkToRecipientSmallImage() {
        return linkToRecipientSmallImage;
    }

    public void setLinkToRecipientSmallImage(String linkToReceipientSmallImage) {
        this.linkToRecipientSmallImage = linkToReceipientSmallImage;
    }

    public String getLinkToRecipientLargeImage() {
        return linkToRecipientLargeImage;
    }

    public void setLinkToRecipientLargeImage(String linkToRecipientLargeImage) {
        this.linkToRecipientLargeImage = linkToRecipientLargeImage;
    }

    public String getLinkToSenderSmallImage() {
        return linkToSenderSmallImage;
    }

    public void setLinkToSenderSmallImage(String linkToSenderSmallImage) {
        this.linkToSenderSmallImage = linkToSenderSmallImage;
    }

    public String getLinkToSenderLargeImage() {
        return linkToSenderLargeImage;
    }

    public void setLinkToSenderLargeImage(String linkToSenderLargeImage) {
        this.linkToSenderLargeImage = linkToSenderLargeImage;
    }

    public boolean isAuthorCompany() {
        return isAuthorCompany;
    }

    public void setAuthorCompany(boolean authorCompany) {
        isAuthorCompany = authorCompany;
    }

    @Override
    public String toString() {
        // Joins subject, sender display name, recipient display name and body with " | " and
        // lowercases the whole result under the default locale. For example, subject "Hi", sender
        // "Ann Lee", recipient "Bob" and message "See You" give "hi | ann lee | bob | see you".
        return (this.subject + " | " + this.fromDisplayName + " | " + this.toDisplayName + " | " + this.message).toLowerCase();
    }
}
