package net.rd.android.membercentric.model;

/**
 * Username and password as typed by the user or read back from the preferences.
 */
public class UserCredentials {

    public String username = "";
    public String password = "";

    public UserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Both fields must be filled in; the preferences hand back ("", "") when nothing is stored.
     */
    public boolean isValid() {
        return username != null && username.length() > 0 && password != null && password.length() > 0;
    }
}
