/*
 * Immutable calendar event: the constructor stores its eight values as given and the getters
 * return them unchanged. getFriendlyDateSpan is the only derived value, turning start and end into
 * one display string.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A calendar event of the organization.
 */
public class Event {

    private String eventKey = "";
    private String title = "";
    private DateTime start = null;
    private DateTime end = null;
    private String location = "";
    private String description = "";
    private String detailUrl = "";
    private String registrationUrl = "";

    public Event(String eventKey, String title, DateTime start, DateTime end, String location,
                 String description, String detailUrl, String registrationUrl) {
        this.eventKey = eventKey;
        this.title = title;
        this.start = start;
        this.end = end;
        this.location = location;
        this.description = description;
        this.detailUrl = detailUrl;
        this.registrationUrl = registrationUrl;
    }

    public String getEventKey() {
        return eventKey;
    }

    public String getTitle() {
        return title;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    /**
     * Date span for the list row in the device's zone: "Mar 5, 2024, 9:00 AM - 5:00 PM" within one
     * day, "Mar 5 - Mar 7, 2024" within one year, else "Dec 30, 2024 - Jan 2, 2025".
     */
    public String getFriendlyDateSpan() {
        // Both ends are moved to the device's zone first, so the same-day test compares local
        // calendar dates; an event ending at 01:00 UTC the next day can still fall on one local
        // day.
        DateTime s = this.start.withZone(DateTimeZone.getDefault());
        DateTime e = this.end.withZone(DateTimeZone.getDefault());

        // Day of year alone repeats across years, so the year is compared too; Jan 10, 2024 and
        // Jan 10, 2025 are both day 10 but take the last branch.
        if (s.getYear() == e.getYear() && s.getDayOfYear() == e.getDayOfYear()) {
            return s.toString("MMM d, yyyy, h:mm a - ") + e.toString("h:mm a");
        } else if (s.getYear() == e.getYear()) {
            // Same year but different days: the year is printed once, after the end date.
            return s.toString("MMM d - ") + e.toString("MMM d, yyyy");
        } else {
            return s.toString("MMM d, yyyy - ") + e.toString("MMM d, yyyy");
        }
    }
}
