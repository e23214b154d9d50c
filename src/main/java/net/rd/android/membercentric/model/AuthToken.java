/*
 * Immutable record of one issued token: the constructor stores the token, its iam key, tenant code
 * and issue time, and the getters return them unchanged.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * Token returned by the authentication service for one tenant, with the time it was issued.
 */
public class AuthToken {

    private String token = "";
    private String iamKey = "";
    private String tenantCode = "";
    private DateTime createdOn = null;

    /**
     * Arguments are stored as passed, including null, replacing the "" defaults.
     */
    public AuthToken(String token, String iamKey, String tenantCode, DateTime createdOn) {
        this.token = token;
        this.iamKey = iamKey;
        this.tenantCode = tenantCode;
        this.createdOn = createdOn;
    }

    public String getToken() {
        return token;
    }

    public String getIamKey() {
        return iamKey;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }
}
