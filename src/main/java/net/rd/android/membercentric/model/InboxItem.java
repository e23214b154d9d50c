package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * Base of everything shown in the inbox: messages, friend requests and community invitations.
 * The inbox sorts items newest first by their sort date.
 */
public abstract class InboxItem {

    private DateTime sortDate = null;

    public abstract String getType();

    public abstract String getKey();

    public DateTime getSortDate() {
        return sortDate;
    }

    public void setSortDate(DateTime sortDate) {
        this.sortDate = sortDate;
    }
}
