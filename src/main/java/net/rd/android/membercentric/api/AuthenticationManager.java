/*
 * Obtains and refreshes API auth tokens for a tenant through one shared instance. getToken posts
 * the user's credentials as JSON to the login endpoint and maps the HTTP status and body to a
 * NetworkResponse. On success it builds an AuthToken stamped with the current time and saves it
 * through PreferencesManager, while a 401 instead clears the stored credentials.
 * ensureTokenFreshness returns the given token while it is under 22 hours old and otherwise calls
 * getToken with the credentials stored for the token's tenant. Both methods take the same
 * reentrant lock, and any failure ends in a null token rather than a thrown exception.
 */
package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.UserCredentials;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Provides authentication-related functions.
 */
public class AuthenticationManager {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance,
     * so all callers share one lock.
     */
    private static AuthenticationManager ourInstance = new AuthenticationManager();

    private static final String TAG = "AuthenticationManager";

    /**
     * Non-fair lock shared by getToken and ensureTokenFreshness; being reentrant, the thread that
     * holds it in ensureTokenFreshness can take it again inside getToken without blocking itself.
     */
    private final ReentrantLock lock = new ReentrantLock(false);

    private AuthenticationManager() {}

    public static AuthenticationManager getInstance() {
        return ourInstance;
    }

    /**
     * Returns a new token from the server, or null on any failure; the token's tenant code and IAM
     * key are the arguments passed in, not values read from the response.
     */
    public AuthToken getToken(Context context, String iamKey, UserCredentials creds, String tenantCode) {
        try {
            // This routine is NOT thread-safe, as we should NOT be trying to fetch a new token
            // from multiple threads at the same time. Enforce single thread access here, and
            // force everyone else to wait.
            lock.lock();

            AuthToken token;

            // First, build the request, per API v2 specs; the credentials go in the body, not the URL
            URL url = new URL(context.getString(R.string.ApiBaseUrl) + "Authentication/GetLogin");
            byte[] body = new JSONObject().put("username", creds.username).put("password", creds.password).toString().getBytes("UTF-8");

            HttpURLConnection connection = null;
            String responseContent = null;
            // Stays -1 when opening, configuring or writing fails before a status arrives, and -1
            // matches none of the status branches below.
            int statusCode = -1;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("HLIAMKey", iamKey);
                connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
                // The status is read first: for a refused login (401) reading the response throws
                statusCode = connection.getResponseCode();
                InputStream in = new BufferedInputStream(connection.getInputStream());
                responseContent = readStream(in, "UTF-8");
            } catch (Exception ex) {
                Log.e(TAG, "Exception caught while attempting to open connection to obtain new auth token");
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Interpret result
            NetworkResponse resp;
            // Checked before the null-content test because a 401 leaves responseContent null, and
            // only this branch carries the message that later clears stored credentials.
            if (statusCode == 401) {
                resp = new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
            } else if (responseContent == null) {
                resp = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            } else if (statusCode == 200 || statusCode == 202 || statusCode == 204 || statusCode == 201) {
                try {
                    // Deserialize the response
                    if (responseContent.length() > 0) {
                        resp = new NetworkResponse(true, null, responseContent);
                    } else {
                        resp = new NetworkResponse(true);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Request returned OK, but couldn't parse the response: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                    resp = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            } else {
                Log.e(TAG, "Received unknown status code (" + statusCode + "); request failed.");
                resp = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
            // Only a successful response with a payload is parsed for a token.
            if (resp.success && resp.data != null) {
                try {
                    // Attempt to obtain the auth token
                    String json = (String) resp.data;
                    JSONObject jToken = new JSONObject(json);
                    if (jToken.has("Token")) {
                        // Stamped with the current time, which ensureTokenFreshness later compares
                        // against its 22-hour limit.
                        token = new AuthToken(jToken.getString("Token"), iamKey, tenantCode, DateTime.now());

                        // Persist to storage before returning
                        PreferencesManager.setAuthToken(context, token.getTenantCode(), token);
                    } else {
                        token = null;
                        Log.e(TAG, "Token request succeeded, but response was invalid");
                    }
                } catch (Exception ex) {
                    token = null;
                    Log.e(TAG, "Token request succeeded, but failed to parse server response");
                    ex.printStackTrace();
                }
            } else {
                // The message is compared by text to tell a refused login from other failures;
                // only a refused login clears the tenant's saved credentials, while network or
                // server errors keep them.
                if (resp.message!= null && resp.message.equals(context.getString(R.string.LoginMessageInvalidCredentials))) {
                    token = null;
                    PreferencesManager.clearCredentials(context, tenantCode);
                } else {
                    token = null;
                }
            }
            return token;
        } catch (Exception ex) {
            Log.e(TAG, "Token acquisition failed:");
            ex.printStackTrace();
            return null;
        } finally {
            // Always, always, always unlock!
            lock.unlock();
        }
    }

    public AuthToken ensureTokenFreshness(Context context, AuthToken token) {
        // Attempt to refresh the token as needed and return the latest one available
        try {
            // This routine is NOT thread-safe, as we should NOT be trying to fetch a new token
            // from multiple threads at the same time. Enforce single thread access here, and
            // force everyone else to wait.
            lock.lock();
            // Tenant code and IAM key must be non-empty because both are needed to look up
            // credentials and to request the replacement; the thrown exception is caught below and
            // becomes a null return.
            if (token == null || token.getTenantCode() == null || token.getTenantCode().length() == 0 || token.getIamKey() == null || token.getIamKey().length() == 0) {
                throw new IllegalArgumentException("A valid token is required.");
            }
            DateTime dt = token.getCreatedOn();
            // For example, a token created at 10:00 is returned unchanged until 08:00 the next
            // day; after that, or when createdOn is null, a new one is requested.
            if (dt != null && !dt.plusHours(22).isBeforeNow()) {
                return token;
            }
            // If the stored credentials are null, reading creds.username inside getToken throws
            // and getToken returns null.
            return getToken(context, token.getIamKey(), PreferencesManager.getCredentials(context, token.getTenantCode()), token.getTenantCode());
        } catch (Exception e) {
            Log.e(TAG, "Token acquisition failed:");
            e.printStackTrace();
            return null;
        } finally {
            // Always, always, always unlock!
            lock.unlock();
        }
    }

    /**
     * Reads the stream to its end and decodes all bytes at once, so multibyte characters are never
     * split across buffer chunks.
     */
    private String readStream(InputStream inputStream, String encoding) throws IOException {
        byte[] bytes = readByteStream(inputStream);
        return new String(bytes, encoding);
    }

    private byte[] readByteStream(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 only at end of stream; each partial chunk is copied by its actual
        // length, so an empty body gives an empty array.
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toByteArray();
    }

}
