package net.rd.android.membercentric.api;

/**
 * Result of a NetworkManager or AuthenticationManager call: whether it succeeded, a message for
 * the user or the log, and the payload that the caller casts to the type it expects.
 */
public class NetworkResponse {

    public boolean success = false;
    public String message = null;
    public Object data = null;

    public NetworkResponse(boolean success) {
        this.success = success;
    }

    public NetworkResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public NetworkResponse(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
