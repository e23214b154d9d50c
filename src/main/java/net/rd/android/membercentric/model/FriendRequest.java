/*
 * Holds a friend request as an inbox item: the request's record key, three contact keys, invite,
 * accept and request times, an active flag, name and display name fields, a profile link, image
 * links and a company flag. It overrides getType to report the fixed friend request kind and
 * getKey to report the record key, both declared by InboxItem since they carry @Override. The date
 * getters return each stored time shifted to the default time zone, while the setters store
 * exactly what they are given.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FriendRequest extends InboxItem {

    // * Properties specific to friend request inbox item
    private String friendRequestRecordKey = "";
    private String requestorContactKey = "";
    private String requesteeContactKey = "";
    private String requestedByContactKey = "";
    /**
     * All three DateTime fields default to the time of construction, but the constructor
     * overwrites each one, so the defaults never survive. A null passed in makes the matching
     * getter throw NullPointerException, since that getter calls withZone on the field.
     */
    private DateTime invitedOn = DateTime.now();
    private DateTime acceptedOn = DateTime.now();
    private boolean isActive = true;
    private DateTime requestedDate = DateTime.now();
    private String firstName = "";
    private String lastName = "";
    private String displayName = "";
    private String linkToProfile = "";
    private String linkToSmallImage = "";
    private String linkToLargeImage = "";
    private boolean isSenderCompany = false;

    /**
     * Fifteen positional arguments, many of them adjacent Strings or DateTimes; their order
     * matches the field list, and a swap still compiles without error.
     */
    public FriendRequest(String friendRequestRecordKey, String requestorContactKey, String requesteeContactKey, String requestedByContactKey, DateTime invitedOn, DateTime acceptedOn, boolean isActive, DateTime requestedDate, String firstName, String lastName, String displayName, String linkToProfile, String linkToSmallImage, String linkToLargeImage, boolean isSenderCompany) {
        this.friendRequestRecordKey = friendRequestRecordKey;
        this.requestorContactKey = requestorContactKey;
        this.requesteeContactKey = requesteeContactKey;
        this.requestedByContactKey = requestedByContactKey;
        this.invitedOn = invitedOn;
        this.acceptedOn = acceptedOn;
        this.isActive = isActive;
        this.requestedDate = requestedDate;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.linkToProfile = linkToProfile;
        this.linkToSmallImage = linkToSmallImage;
        this.linkToLargeImage = linkToLargeImage;
        this.isSenderCompany = isSenderCompany;
    }

    /**
     * Returns the same constant whatever the request holds, so every FriendRequest reports the
     * kind "FriendRequest".
     */
    @Override
    public String getType() {
        return Constants.INBOX_ITEM_TYPE_FRIENDREQUEST;
    }

    /**
     * Delegates to the record key, so setFriendRequestRecordKey also changes what getKey returns.
     */
    @Override
    public String getKey() {
        return getFriendRequestRecordKey();
    }

    public String getFriendRequestRecordKey() {
        return friendRequestRecordKey;
    }

    public void setFriendRequestRecordKey(String friendRequestRecordKey) {
        this.friendRequestRecordKey = friendRequestRecordKey;
    }

    public String getRequestorContactKey() {
        return requestorContactKey;
    }

    public void setRequestorContactKey(String requestorContactKey) {
        this.requestorContactKey = requestorContactKey;
    }

    public String getRequesteeContactKey() {
        return requesteeContactKey;
    }

    public void setRequesteeContactKey(String requesteeContactKey) {
        this.requesteeContactKey = requesteeContactKey;
    }

    public String getRequestedByContactKey() {
        return requestedByContactKey;
    }

    public void setRequestedByContactKey(String requestedByContactKey) {
        this.requestedByContactKey = requestedByContactKey;
    }

    /**
     * withZone returns a new DateTime for the same instant in the default zone and leaves the
     * stored field untouched. For example, a value stored as 12:00 UTC reads as 14:00 when the
     * default zone is two hours ahead of UTC. The default zone is looked up on every call.
     */
    public DateTime getInvitedOn() {
        // * Convert to the local time zone
        return invitedOn.withZone(DateTimeZone.getDefault());
    }

    public void setInvitedOn(DateTime invitedOn) {
        this.invitedOn = invitedOn;
    }

    public DateTime getAcceptedOn() {
        // * Convert to the local time zone
        return acceptedOn.withZone(DateTimeZone.getDefault());
    }

    public void setAcceptedOn(DateTime acceptedOn) {
        this.acceptedOn = acceptedOn;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public DateTime getRequestedDate() {
        // * Convert to the local time zone
        return requestedDate.withZone(DateTimeZone.getDefault());
    }

    public void setRequestedDate(DateTime requestedDate) {
        this.requestedDate = requestedDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLinkToProfile() {
        return linkToProfile;
    }

    public void setLinkToProfile(String linkToProfile) {
        this.linkToProfile = linkToProfile;
    }

    public String getLinkToSmallImage() {
        return linkToSmallImage;
    }

    public void setLinkToSmallImage(String linkToSmallImage) {
        this.linkToSmallImage = linkToSmallImage;
    }

    public String getLinkToLargeImage() {
        return linkToLargeImage;
    }

    public void setLinkToLargeImage(String linkToLargeImage) {
        this.linkToLargeImage = linkToLargeImage;
    }

    public boolean isSenderCompany() {
        return isSenderCompany;
    }

    public void setSenderCompany(boolean senderCompany) {
        isSenderCompany = senderCompany;
    }

    @Override
    public String toString() {
        // Lower-cases only the display name, using the default locale, so "Member One" gives
        // "member one". Unlike DiscussionMessage.toString, a null displayName throws
        // NullPointerException here.
        return displayName.toLowerCase();
    }
}
