/*
 * Holds one volunteer opportunity and turns its raw values into display form and sign-up
 * decisions. The constructor runs the private setters in a fixed order, and several of them
 * normalise input: dates are cut to the start of the day, end date and deadline are dropped for
 * open-ended statuses, and placeholder application statuses are ignored. The getters for the two
 * status fields split camel-case words with spaces, and getDescription strips HTML. isActive,
 * userCanVolunteer and userCanWithdraw read the raw fields, so their comparisons use unspaced
 * values such as "OnHold". All setters are private, so after construction the object can only be
 * read.
 */
package net.rd.android.membercentric.model;

import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class VolunteerOpportunity {
    /*
    Object representing a Volunteer Opportunity
     */
    private String opportunityKey = "";
    private String title = "";
    private String imageUrl = "";
    private String description = "";
    private String opportunityStatus = "";
    /**
     * The constructor always replaces this null with a non-null start-of-day value.
     */
    private DateTime startDate = null;
    /**
     * Stays null when no end date was given or the status is open-ended; isActive treats null as
     * no limit.
     */
    private DateTime endDate = null;
    private String location = "";
    private String communityKey = "";
    private String communityName = "";
    private String linkToOpportunity = "";
    private int volunteersNeeded = 0;
    private int spacesAvailable = 0;
    private int estimatedHours = 0;
    private int points = 0;
    /**
     * Same rule as endDate: null means isActive applies no deadline check.
     */
    private DateTime deadline = null;
    private String requirements = "";
    private boolean canSignUpViaApi = false;
    /**
     * Holds the raw camel-case status, or "" when none was given or the value was "null" or
     * "None"; userCanVolunteer treats "" as not signed up.
     */
    private String userApplicationStatus = "";


    /**
     * Order matters: setOpportunityStatus must run before setEndDate and setDeadline, which read
     * this.opportunityStatus. If it ran after them, they would test "" and keep dates for
     * open-ended opportunities. opportunityStatus and userApplicationStatus must be non-null,
     * because methods are called on both.
     */
    public VolunteerOpportunity(String opportunityKey, String title, String imageUrl, String description,
                                String opportunityStatus, DateTime startDate, DateTime endDate,
                                String location, String communityKey, String communityName, String linkToOpportunity,
                                int volunteersNeeded, int spacesAvailable, int estimatedHours, int points,
                                DateTime deadline, String requirements, boolean canSignUpViaApi,
                                String userApplicationStatus) {

        setOpportunityKey(opportunityKey);
        setTitle(title);
        setImageUrl(imageUrl);
        setDescription(description);
        setOpportunityStatus(opportunityStatus);
        setStartDate(startDate);
        setEndDate(endDate);
        setLocation(location);
        setCommunityKey(communityKey);
        setCommunityName(communityName);
        setLinkToOpportunity(linkToOpportunity);
        setVolunteersNeeded(volunteersNeeded);
        setSpacesAvailable(spacesAvailable);
        setEstimatedHours(estimatedHours);
        setPoints(points);
        setDeadline(deadline);
        setRequirements(requirements);
        setCanSignUpViaApi(canSignUpViaApi);
        setUserApplicationStatus(userApplicationStatus);
    }


    /*
    Getters and setters
     */
    public String getOpportunityKey() {
        return opportunityKey;
    }

    private void setOpportunityKey(String opportunityKey) {
        this.opportunityKey = opportunityKey;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        // The stored description stays raw HTML; each call recomputes the plain-text form through
        // cleanDescription.
        return cleanDescription();
    }

    private void setDescription(String description) { this.description = description; }

    public String getOpportunityStatus() {
        // Inserts a space before every capital letter that is not the first character, so
        // "DeadlinePassed" becomes "Deadline Passed" while "Closed" stays "Closed"; the pattern is
        // compiled anew on each call.
        Pattern rgx = Pattern.compile("(?<!^)[A-Z]");
        return rgx.matcher(this.opportunityStatus).replaceAll(" $0");
    }

    private void setOpportunityStatus(String opportunityStatus) {
        this.opportunityStatus = opportunityStatus;
    }

    public DateTime getStartDate() {
        return this.startDate;
    }

    private void setStartDate(DateTime startDate) {
        // A null start date becomes today. In either case the time is cut to the start of that day
        // in the DateTime's own zone, so comparisons work on whole days.
        this.startDate = (startDate == null ? DateTime.now() : startDate).withTimeAtStartOfDay();
    }

    public DateTime getEndDate() {
        return this.endDate;
    }

    private void setEndDate(DateTime endDate) {
        // Skipped when the date is null or the status begins with "OpenEnded", leaving endDate
        // null; for example, status "OpenEnded" with any end date gives getEndDate() == null.
        if (endDate != null && !this.opportunityStatus.startsWith("OpenEnded")) {
            this.endDate = endDate.withTimeAtStartOfDay();
        }
    }

    public String getLocation() {
        return location;
    }

    private void setLocation(String location) {
        this.location = location;
    }

    public String getCommunityKey() {
        return communityKey;
    }

    private void setCommunityKey(String communityKey) {
        this.communityKey = communityKey;
    }

    public String getCommunityName() {
        return communityName;
    }

    private void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getLinkToOpportunity() {
        return linkToOpportunity;
    }

    private void setLinkToOpportunity(String linkToOpportunity) {
        this.linkToOpportunity = linkToOpportunity;
    }

    public int getVolunteersNeeded() {
        return volunteersNeeded;
    }

    private void setVolunteersNeeded(int volunteersNeeded) {
        this.volunteersNeeded = volunteersNeeded;
    }

    public int getSpacesAvailable() {
        return spacesAvailable;
    }

    private void setSpacesAvailable(int spacesAvailable) {
        this.spacesAvailable = spacesAvailable;
    }

    public int getEstimatedHours() {
        return estimatedHours;
    }

    private void setEstimatedHours(int estimatedHours) {
        this.estimatedHours = estimatedHours;
    }

    public int getPoints() {
        return points;
    }

    private void setPoints(int points) {
        this.points = points;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    private void setDeadline(DateTime deadline) {
        // Same rule as setEndDate: an open-ended status or a null deadline leaves the field null.
        if (deadline != null && !this.opportunityStatus.startsWith("OpenEnded")) {
            this.deadline = deadline.withTimeAtStartOfDay();
        }
    }

    public String getRequirements() {
        return requirements;
    }

    private void setRequirements(String requirements) {
        this.requirements = requirements;
    }

    public boolean getCanSignUpViaApi() {
        return canSignUpViaApi;
    }

    private void setCanSignUpViaApi(boolean canSignUpViaApi) {
        this.canSignUpViaApi = canSignUpViaApi;
    }

    public String getUserApplicationStatus() {
        // Same spacing rule as getOpportunityStatus, so "PendingApproval" reads "Pending
        // Approval".
        Pattern rgx = Pattern.compile("(?<!^)[A-Z]");
        return rgx.matcher(this.userApplicationStatus).replaceAll(" $0");
    }

    private void setUserApplicationStatus(String userApplicationStatus) {
        // The literal strings "null" and "None" count as no status and leave the field at ""; any
        // other value, including "", replaces it.
        if (!userApplicationStatus.equals("null") && !userApplicationStatus.equals("None")) {
            this.userApplicationStatus = userApplicationStatus;
        }
    }



    /*
    Methods
     */
    public boolean isActive() {
        // Returns true if the opportunity is considered "active"
        DateTime today = new DateTime().withTimeAtStartOfDay();
        // Check if today is after the end date or after the deadline
        if (this.endDate != null && today.isAfter(this.endDate)) {
            // isAfter is strict: on the end date itself, today equals endDate and the opportunity
            // stays active, and only from the following day is it inactive.
            return false;
        } else if (this.deadline != null && today.isAfter(this.deadline)) {
            // The deadline is checked the same way, after the end date; either one having passed
            // is enough to make the opportunity inactive.
            return false;
        } else if ("OnHold".equals(this.opportunityStatus) ||
                "Closed".equals(this.opportunityStatus) ||
                "DeadlinePassed".equals(this.opportunityStatus) ||
                "Archived".equals(this.opportunityStatus)) {
            // These statuses all have the opportunity inactive
            return false;
        }
        // If we made it here, the opportunity is still active
        return true;
    }


    /**
     * Requires all three conditions: the opportunity is active, sign-up through the API is
     * allowed, and there is no current application, where an empty status, "Cancelled" or
     * "Withdrawn" counts as none. For example, status "PendingApproval" gives false here but true
     * from userCanWithdraw.
     */
    public boolean userCanVolunteer() {
        // User should be able to sign up only if user is not signed up and the org supports it
        return this.isActive() &&
                this.canSignUpViaApi &&
                (this.userApplicationStatus == null
                || this.userApplicationStatus.length() == 0
                || this.userApplicationStatus.equals("Cancelled")
                || this.userApplicationStatus.equals("Withdrawn"));
    }


    /**
     * Checks only the raw status and ignores isActive and canSignUpViaApi, so an inactive
     * opportunity with status "Approved" still allows withdrawal.
     */
    public boolean userCanWithdraw() {
        // If user is signed up or upon approval, the user can withdraw
        return this.userApplicationStatus.equals("Approved") || this.userApplicationStatus.equals("PendingApproval");
    }


    /**
     * The steps must run in this order, because line breaks, paragraphs, anchors and list items
     * have to be converted before the final tag strip, which would otherwise delete them without
     * trace. For example, "<p>Bring <b>gloves</b><br/>and water</p>" becomes "Bring gloves\nand
     * water", and an anchor with href="U" and text "Sign up" becomes "Sign up U". The anchor rule
     * needs a double-quoted href and link text with no nested tags; otherwise the tag strip
     * removes the anchor and only its text survives.
     */
    private String cleanDescription() {
        // Returns a version of the description with common HTML elements replaced, for display as plain text
        String desc = this.description;
        // Replace <br> with newline
        desc = desc.replaceAll("<br\\s*/?>", "\n");
        // Add some separation between paragraphs
        desc = desc.replaceAll("<p(>|\\s+[^>]*>)", "\n\n");
        // Remove HTML comments, each up to its own end
        desc = desc.replaceAll("<!--(?!-->).*?-->", "");
        // With anchor tags, replace with the text and URL
        desc = desc.replaceAll("(<a [^>]*href=\")([^\"]+)(\"[^>]*>)([^<]+)(</a>)", "$4 $2");
        // Replace bullets
        desc = desc.replaceAll("<li(>|\\s+[^>]*>)", "\u2022 ");
        // Get rid of all remaining HTML tags
        desc = desc.replaceAll("<[^>]+>", "");
        // Replace some specific character entities
        desc = desc.replaceAll("&nbsp;", " ");
        // &amp; is decoded last, so "&amp;nbsp;" ends as "&nbsp;" rather than a space.
        desc = desc.replaceAll("&amp;", "&");
        // With all clean, replace triple newlines with just two
        desc = desc.replaceAll("\n\\s*\n\\s*\n", "\n\n");
        // Trim the description
        desc = desc.trim();
        // Trimming comes after the newline collapse, so the leading breaks from an opening <p> are
        // removed too; an empty description returns "".
        return desc;
    }

}
