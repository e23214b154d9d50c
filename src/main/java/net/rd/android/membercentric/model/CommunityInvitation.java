/*
 * Inbox entry for one community invitation: the constructor stores its eleven values and sets the
 * inherited sort date to the invitation time, so the inbox orders it by invitedOn. getType and
 * getKey give the inbox the invitation type constant and the invitation key, and getInvitedOn
 * returns the date in the device's time zone. Only isActive can change after construction.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Inbox item for an invitation to join a community. It sorts by the date of the invitation.
 */
public class CommunityInvitation extends InboxItem {

    private String communityInvitationKey = "";
    private String invitationText = "";
    /**
     * Defaults to the creation time, but the constructor overwrites it with its argument, so this
     * value is never kept.
     */
    private DateTime invitedOn = DateTime.now();
    private String contactKey = "";
    private String contactFirstLast = "";
    private String invitedByContactKey = "";
    private String invitedByDisplayName = "";
    private String linkToInvitedBySmallImage = "";
    private String linkToInvitedByLargeImage = "";
    private boolean isSenderCompany = false;
    private boolean isActive = false;

    public CommunityInvitation(String communityInvitationKey, String invitationText, DateTime invitedOn,
                               String contactKey, String contactFirstLast, String invitedByContactKey,
                               String invitedByDisplayName, String linkToInvitedBySmallImage,
                               String linkToInvitedByLargeImage, boolean isSenderCompany, boolean isActive) {
        this.communityInvitationKey = communityInvitationKey;
        this.invitationText = invitationText;
        this.invitedOn = invitedOn;
        this.contactKey = contactKey;
        this.contactFirstLast = contactFirstLast;
        this.invitedByContactKey = invitedByContactKey;
        this.invitedByDisplayName = invitedByDisplayName;
        this.linkToInvitedBySmallImage = linkToInvitedBySmallImage;
        this.linkToInvitedByLargeImage = linkToInvitedByLargeImage;
        this.isSenderCompany = isSenderCompany;
        this.isActive = isActive;
        // Uses the argument as given; the zone conversion in getInvitedOn does not apply to the
        // sort date, though both name the same instant.
        setSortDate(invitedOn);
    }

    @Override
    public String getType() {
        // The same constant for every invitation, so inbox code can tell this subtype apart from
        // the other inbox items.
        return Constants.INBOX_ITEM_TYPE_COMMUNITYINVITATION;
    }

    @Override
    public String getKey() {
        return getCommunityInvitationKey();
    }

    public String getCommunityInvitationKey() {
        return communityInvitationKey;
    }

    public String getInvitationText() {
        return invitationText;
    }

    /**
     * withZone keeps the instant and returns a new DateTime, leaving the stored field in its
     * original zone; for example 14:00 UTC reads as 09:00 in a zone five hours behind.
     */
    public DateTime getInvitedOn() {
        // * Convert to the local time zone
        return invitedOn.withZone(DateTimeZone.getDefault());
    }

    public String getContactKey() {
        return contactKey;
    }

    public String getContactFirstLast() {
        return contactFirstLast;
    }

    public String getInvitedByContactKey() {
        return invitedByContactKey;
    }

    public String getInvitedByDisplayName() {
        return invitedByDisplayName;
    }

    public String getLinkToInvitedBySmallImage() {
        return linkToInvitedBySmallImage;
    }

    public String getLinkToInvitedByLargeImage() {
        return linkToInvitedByLargeImage;
    }

    public boolean isSenderCompany() {
        return isSenderCompany;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * The only setter; changing it leaves the sort date untouched.
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public String toString() {
        // Lower-cased so a lower-case search query matches the inviter or the invitation text.
        return (this.invitedByDisplayName + " | " + this.contactFirstLast + " | " + this.invitationText).toLowerCase();
    }
}
