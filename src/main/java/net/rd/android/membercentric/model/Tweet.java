package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Tweet {
    /*
    Class to hold data about a Twitter 'tweet'
     */

    // Attributes
    private String message = "";
    /**
     * The blank constructor leaves the message empty and the time set to when the object was
     * created.
     */
    private DateTime postedAt = DateTime.now();
    private String username = "";
    private String userpicUrl = "";


    /*
    Constructors
     */
    public Tweet() {
        // Blank constructor, just instantiate it
        // Can be used to create a blank element or to instantiate an object before filling its data
    }

    public Tweet(String message, DateTime postedAt) {
        // Constructor with minimum supported data
        setMessage(message);
        setPostedAt(postedAt);
    }

    public Tweet(String message, DateTime postedAt,
                 String username, String userpicUrl) {
        // Kitchen sink constructor, with more attributes
        setMessage(message);
        setPostedAt(postedAt);
        setUsername(username);
        setUserpicUrl(userpicUrl);
    }


    /*
    Getters and setters
     */
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    public DateTime getPostedAt() {
        // Converts to the device's default zone on each read. A null passed to a constructor or
        // setter throws here.
        return this.postedAt.withZone(DateTimeZone.getDefault());
    }
    public void setPostedAt(DateTime postedAt) {
        this.postedAt = postedAt;
    }

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpicUrl() {
        return userpicUrl;
    }
    public void setUserpicUrl(String userpicUrl) {
        this.userpicUrl = userpicUrl;
    }

}
