/*
 * Persists per-tenant session and cache data in Android SharedPreferences. Each kind of data lives
 * in its own private preference file, named by a prefix, an underscore and the tenant code (for
 * example "CONTACTS_T1"); the tenant catalog is the exception and lives in one shared file. Almost
 * every value kind has a static set/get/clear group of methods. Getters fall back to empty
 * strings, 0 or false when an entry is missing or a read fails, and most methods catch and log
 * exceptions rather than throw. The password and the tenant catalog go through SimpleCrypto with
 * one fixed seed on the way in and on the way out, and clearCachedData chains several per-tenant
 * clear methods.
 */
package net.rd.android.membercentric.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.util.SimpleCrypto;

import org.joda.time.DateTime;

/**
 * Provides access to the shared preferences.  All member-centric-specific preference-related
 * activities should use this class.
 */
public class PreferencesManager {

    private static final String TAG = "PreferencesManager";
    /**
     * Most of these names are used in two ways. As container prefixes they are joined with "_" and
     * a tenant code to name a preference file. Some are also reused as the entry name inside that
     * file: communities, contacts, unread count, membership and QR flag. unKey, pwKey, tokenKey,
     * iamKey, tenantCodeKey, timestampKey and the loggedInAs keys are only entry names.
     * tenantCatalogKey names a single file that is shared by all tenants.
     */
    private static final String credentialsKey = "CREDENTIALS";
    private static final String communitiesKey = "COMMUNITIES";
    private static final String contactsKey = "CONTACTS";
    private static final String unKey = "UN";
    private static final String pwKey = "PW";
    private static final String tokenKey = "TOKEN";
    private static final String iamKey = "IAMKEY";
    private static final String tenantCodeKey = "TENANTCODE";
    private static final String timestampKey = "TS";
    /**
     * Every SimpleCrypto.encrypt and decrypt call in this class passes this same seed. A decrypt
     * failure in getCredentials or getTenantCatalog is caught and turns into empty strings rather
     * than an exception.
     */
    private static final String encSeed = "ENC_SEED_PLACEHOLDER";
    private static final String tenantCatalogKey = "TENANTS";
    private static final String selfContactKey = "SELFCONTACTKEY";
    private static final String profileDataKeyV2 = "PROFILE_V2";
    /**
     * Appended to a contact key so that a legacy-format profile and a current one for the same key
     * are stored as separate entries, for example "42" and "42_LEGACY".
     */
    private static final String legacySuffix = "_LEGACY";
    private static final String authTokenKey = "AUTHTOKEN";
    private static final String unreadMessageCountKey = "UNREAD";
    private static final String userIsMemberKey = "ISMEMBER";
    private static final String hasSeenQrCodeHelpTextKey = "HASSEENQRCODEHELPTEXT";
    private static final String menuHeaderKey = "MENU";
    private static final String loggedInAsPhotoKey = "PHOTO";
    private static final String loggedInAsDisplayNameKey = "NAME";
    private static final String loggedInAsUsernameKey = "EMAIL";

    /**
     * Only static methods exist here, so instances are never created.
     */
    private PreferencesManager() {}

    /**
     * Clears the cached credentials, profiles, communities, contacts, unread count and menu header data
     */
    public static void clearCachedData(Context applicationContext, String tenantCode) {
        // Each call below catches its own exceptions, except clearMenuHeaderData, which runs last.
        // An exception it raises reaches the caller only after the other five clears have already
        // committed. The auth token, the membership flag, the QR help flag and the tenant catalog
        // are not touched here.
        clearCredentials(applicationContext, tenantCode);
        clearAllUserProfiles(applicationContext, tenantCode);
        clearSubscribedCommunities(applicationContext, tenantCode);
        clearContactList(applicationContext, tenantCode);
        clearUnreadMessageCount(applicationContext, tenantCode);
        clearMenuHeaderData(applicationContext, tenantCode);
    }

    /**
     * Sets the user credentials in the shared preferences
     */
    public static void setCredentials(Context applicationContext, String tenantCode, UserCredentials cred) {
        // A null cred throws NullPointerException here, outside any try, so it reaches the caller.
        // When isValid() is false the method returns without writing, and any previously stored
        // username and password stay as they were.
        if (!cred.isValid()) {
            return;
        }
        // A null value after the try means encryption failed. In that case nothing is written, so
        // the file never holds a new username paired with an old password.
        String encryptedPassword = null;

        try {
            encryptedPassword = SimpleCrypto.encrypt(encSeed, cred.password);
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setCredentials():" + ex.getMessage());
        }

        if (encryptedPassword != null) {
            try {
                // The username is stored as plain text under "UN" and the encrypted password under
                // "PW", in the file "CREDENTIALS_<tenant>". commit() writes synchronously, and its
                // boolean result is ignored.
                String containerKey = credentialsKey + "_" + tenantCode;
                SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(unKey, cred.username);
                editor.putString(pwKey, encryptedPassword);
                editor.commit();
            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setCredentials(): " + ex.getMessage());
            }
        }
    }

    /**
     * Gets the user credentials from the shared preferences
     */
    public static UserCredentials getCredentials(Context applicationContext, String tenantCode) {
        // There is no try around the file lookup, so an exception from getSharedPreferences
        // propagates to the caller instead of being logged.
        String containerKey = credentialsKey + "_" + tenantCode;
        SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
        String un = prefs.getString(unKey, "");
        String pw = "";
        String encryptedPw = prefs.getString(pwKey, "");
        // A username is returned only together with a password that decrypts. For example, UN="a"
        // with no PW entry yields ("", ""), and so does a PW entry that fails to decrypt. The
        // caller therefore always gets a non-null UserCredentials whose fields are either both set
        // or both empty.
        if (encryptedPw.length() > 0) {
            try {
                pw = SimpleCrypto.decrypt(encSeed, encryptedPw);
            } catch (Exception ex) {
                un = "";
                pw = "";
                Log.w(TAG, "Exception caught in PreferencesManager.getCredentials(): " + ex.getMessage());
            }
        } else {
            un = "";
        }

        return new UserCredentials(un, pw);
    }

    /**
     * Empties out the cached credentials
     */
    public static void clearCredentials(Context applicationContext, String tenantCode) {
        try {
            String containerKey = credentialsKey + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(unKey);
            editor.remove(pwKey);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearCredentials(): " + ex.getMessage());
        }
    }

    /**
     * Stores the auth token and associated data to the shared preferences
     */
    public static void setAuthToken(Context applicationContext, String tenantCode, AuthToken authToken) {

        if (authToken != null) {

            // A null or empty tenantCode falls back to the token's own tenant code. The container
            // name and the stored tenant code entry then come from the token, not from the
            // argument.
            String code = tenantCode;

            try {
                if (code == null || code.length() == 0) {
                    code = authToken.getTenantCode();
                }

                // Four entries go into "AUTHTOKEN_<code>": token, IAM key, tenant code and
                // creation time. getAuthToken rebuilds the AuthToken from these same four entries.
                String containerKey = authTokenKey + "_" + code;
                SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(tokenKey, authToken.getToken());
                editor.putString(iamKey, authToken.getIamKey());
                editor.putString(tenantCodeKey, code);
                // The creation time is stored as epoch milliseconds. If getCreatedOn() or any
                // getter above throws, the exception skips commit(), so none of the four pending
                // edits are saved.
                editor.putLong(timestampKey, authToken.getCreatedOn().toDate().getTime());
                editor.commit();

            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setAuthToken(): " + ex.getMessage());
            }
        }
    }

    /**
     * Retrieves the auth token and associated data from the shared preferences
     */
    public static AuthToken getAuthToken(Context applicationContext, String tenantCode) {
        AuthToken authToken = null;

        try {
            // Unlike setAuthToken, this getter has no fallback for an empty tenant code. The
            // caller must pass the code the token was saved under. A null code builds the name
            // "AUTHTOKEN_null".
            String containerKey = authTokenKey + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            // Missing entries default to "" and to 0 ms, which gives a DateTime at the Unix epoch.
            // A token object is therefore returned even when nothing was ever stored, so callers
            // have to inspect its fields. The method returns null only if something inside the try
            // throws.
            String token = prefs.getString(tokenKey, "");
            // This local variable shadows the iamKey field, which is why the entry name is written
            // as PreferencesManager.iamKey.
            String iamKey = prefs.getString(PreferencesManager.iamKey, "");
            String code = prefs.getString(tenantCodeKey, "");
            DateTime ts = new DateTime(prefs.getLong(timestampKey, 0));

            authToken = new AuthToken(token, iamKey, code, ts);
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getAuthToken(): " + ex.getMessage());
        }

        return authToken;
    }

    /**
     * Deletes the cached auth token and associated data from the shared preferences
     */
    public static void clearAuthToken(Context applicationContext, String tenantCode) {
        try {
            // All four entries written by setAuthToken are removed together. The file itself
            // remains but is left empty of token data.
            String containerKey = authTokenKey + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(tokenKey);
            editor.remove(iamKey);
            editor.remove(tenantCodeKey);
            editor.remove(timestampKey);
            editor.commit();

        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearAuthToken(): " + ex.getMessage());
        }
    }

    /**
     * Saves the tenant catalog to the shared preferences.
     */
    public static void setTenantCatalog(Context applicationContext, String tenantCatalogData) {

        // A null value after the try marks an encryption failure. The method then returns early,
        // and the previously stored catalog and timestamp are kept.
        String encryptedTenantCatalogData = null;

        try {
            encryptedTenantCatalogData = SimpleCrypto.encrypt(encSeed, tenantCatalogData);
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setCredentials():" + ex.getMessage());
        }

        if (encryptedTenantCatalogData == null) {
            return;
        }

        try {
            // The catalog is global rather than per tenant. The file name and the entry name are
            // both "TENANTS". The save time goes under "TENANTSTS", which is containerKey plus
            // timestampKey with no underscore, as the current epoch milliseconds.
            String containerKey = tenantCatalogKey;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(containerKey, encryptedTenantCatalogData);
            editor.putLong(containerKey + timestampKey, DateTime.now().getMillis());
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setTenantCatalog(): " + ex.getMessage());
        }
    }

    /**
     * Retrieves the tenant catalog from the shared preferences.
     */
    public static String getTenantCatalog(Context applicationContext) {
        String decryptedTenantCatalog = "";

        try {
            // The outer try covers the preference lookup and the inner try covers decryption. A
            // missing entry, a lookup failure and a decrypt failure all end with the initial ""
            // being returned.
            String tenantCatalogContainerKey = tenantCatalogKey;
            SharedPreferences prefs = applicationContext.getSharedPreferences(tenantCatalogContainerKey, Context.MODE_PRIVATE);
            String encryptedTenantCatalog = prefs.getString(tenantCatalogKey, "");

            if (encryptedTenantCatalog.length() > 0) {
                try {
                    decryptedTenantCatalog = SimpleCrypto.decrypt(encSeed, encryptedTenantCatalog);
                } catch (Exception ex) {
                    Log.w(TAG, "Exception caught in PreferencesManager.getTenantCatalog(): " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getTenantCatalog(): " + ex.getMessage());
        }

        return decryptedTenantCatalog;
    }

    /**
     * Deletes the tenant catalog from the shared preferences.
     */
    public static void clearTenantCatalog(Context applicationContext) {
        try {
            // Only the catalog string is removed. The "TENANTSTS" timestamp entry written beside
            // it by setTenantCatalog is left in place.
            String containerKey = tenantCatalogKey;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(containerKey);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearTenantCatalog(): " + ex.getMessage());
        }
    }

    /**
     * Saves the user's self contact key to the shared preferences.
     */
    public static void setSelfContactKey(Context applicationContext, String tenantCode, String contactKey) {
        try {
            // The self contact key shares the "PROFILE_V2_<tenant>" file with the cached profiles.
            // clearAllUserProfiles therefore erases it as well, while clearUserProfile leaves it
            // alone.
            String containerKey = profileDataKeyV2 + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(selfContactKey, contactKey);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setSelfContactKey(): " + ex.getMessage());
        }
    }

    /**
     * Gets the user's self contact key from the shared preferences.
     */
    public static String getSelfContactKey(Context applicationContext, String tenantCode) {
        String contactKey = "";

        try {
            String containerKey = profileDataKeyV2 + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            // Returns "" when no self contact key has been stored, or when the lookup throws.
            contactKey = prefs.getString(selfContactKey, "");
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getSelfContactKey: " + ex.getMessage());
        }

        return contactKey;
    }

    /**
     * Saves the profile data of the given contact to the shared preferences.
     */
    public static void setUserProfile(Context applicationContext, String tenantCode, String contactKey, boolean isLegacyContactKey, String userProfile) {

        try {
            // A null profile is ignored. It does not remove an existing entry, and
            // clearUserProfile is the way to delete one.
            if (userProfile != null) {
                String containerKey = profileDataKeyV2 + "_" + tenantCode;
                SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The legacy flag only chooses the entry name. For contact key "42", the entries
                // are "42" and "42_LEGACY", and both can exist at once. A contact key equal to
                // "SELFCONTACTKEY" would share the self contact key's entry.
                if (isLegacyContactKey) {
                    editor.putString(contactKey + legacySuffix, userProfile);
                } else {
                    editor.putString(contactKey, userProfile);
                }
                editor.commit();
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setUserProfile(): " + ex.getMessage());
        }
    }

    /**
     * Gets the profile data of the given contact from the shared preferences.
     */
    public static String getUserProfile(Context applicationContext, String tenantCode, String contactKey, boolean isLegacyContactKey) {
        String profile = "";

        try {
            String containerKey = profileDataKeyV2 + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            // The caller must pass the same legacy flag that was used when the profile was saved;
            // otherwise the lookup reads the other entry and usually gets "".
            if (isLegacyContactKey) {
                profile = prefs.getString(contactKey + legacySuffix, "");
            } else {
                profile = prefs.getString(contactKey, "");
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUserProfile(): " + ex.getMessage());
        }

        return profile;
    }

    /**
     * Deletes the profile data of the given contact from the shared preferences.
     */
    public static void clearUserProfile(Context applicationContext, String tenantCode, String contactKey, boolean isLegacyContactKey) {
        // This method has no try block, so any exception from the lookup or the editor reaches the
        // caller. Only the entry that matches the legacy flag is removed.
        String containerKey = profileDataKeyV2 + "_" + tenantCode;
        SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (isLegacyContactKey) {
            editor.remove(contactKey + legacySuffix);
        } else {
            editor.remove(contactKey);
        }

        editor.commit();
    }

    /**
     * Deletes all user profile data, including the self contact key, from the shared preferences.
     */
    public static void clearAllUserProfiles(Context applicationContext, String tenantCode) {
        try {
            // editor.clear() removes every entry in "PROFILE_V2_<tenant>". That includes profiles
            // stored under both legacy and current keys, and the self contact key.
            String containerKey = profileDataKeyV2 + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearAllUserProfiles(): " + ex.getMessage());
        }
    }

    /**
     * Saves the serialized list of subscribed communities to the shared preferences.
     */
    public static void setSubscribedCommunities(Context applicationContext, String tenantCode, String serializedCommunityList) {

        // A null list is not stored and does not clear the cached one. The string is saved exactly
        // as given, without being parsed.
        if (serializedCommunityList != null) {
            try {
                // The file is "COMMUNITIES_<tenant>", and the single entry inside it reuses the
                // name "COMMUNITIES".
                String containerKey = communitiesKey + "_" + tenantCode;
                SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(communitiesKey, serializedCommunityList);
                editor.commit();
            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setSubscribedCommunities(): " + ex.getMessage());
            }
        }
    }

    /**
     * Gets the serialized list of subscribed communities from the shared preferences.
     */
    public static String getSubscribedCommunities(Context applicationContext, String tenantCode) {
        // Returns "" when nothing is cached or the lookup throws. Callers cannot tell an empty
        // serialized list from a missing one unless the serialized form itself is non-empty.
        String subscribedCommunities = "";

        try {
            String containerKey = communitiesKey + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            subscribedCommunities = prefs.getString(communitiesKey, "");
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getSubscribedCommunities(): " + ex.getMessage());
        }

        return subscribedCommunities;
    }

    /**
     * Deletes the current cached serialized list of subscribed communities from the shared preferences.
     */
    public static void clearSubscribedCommunities(Context applicationContext, String tenantCode) {
        try {
            // Removes only the communities entry, so a later getSubscribedCommunities returns "".
            String containerKey = communitiesKey + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(communitiesKey);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearSubscribedCommunities(): " + ex.getMessage());
        }
    }

    /**
     * Saves the serialized list of user contact keys to the shared preferences.
     */
    public static void setContactList(Context applicationContext, String tenantCode, String serializedContactList) {

        // As with communities, a null list is ignored, and the serialized string is stored
        // unparsed under "CONTACTS" inside "CONTACTS_<tenant>".
        if (serializedContactList != null) {
            try {
                String containerKey = contactsKey + "_" + tenantCode;
                SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(contactsKey, serializedContactList);
                editor.commit();
            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setContactList(): " + ex.getMessage());
            }
        }
    }

    /**
     * Gets the serialized list of user contact keys from the shared preferences.
     */
    public static String getContactList(Context applicationContext, String tenantCode) {
        // Returns "" when nothing is cached or the lookup throws.
        String contactList = "";

        try {
            String containerKey = contactsKey + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            contactList = prefs.getString(contactsKey, "");
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getContactList(): " + ex.getMessage());
        }

        return contactList;
    }

    /**
     * Deletes the current cached serialized list of user contact keys from the shared preferences.
     */
    public static void clearContactList(Context applicationContext, String tenantCode) {
        try {
            // Removes only the contact list entry from "CONTACTS_<tenant>".
            String containerKey = contactsKey + "_" + tenantCode;
            SharedPreferences prefs = applicationContext.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(contactsKey);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearContactList(): " + ex.getMessage());
        }
    }

    /**
     * Saves the unread message count for the user.
     */
    public static void setUnreadMessageCount(Context context, String tenantCode, int unreadMessageCount) {
        try {
            // The count is stored as an int under "UNREAD" in "UNREAD_<tenant>". Negative values
            // are stored as given.
            String containerKey = unreadMessageCountKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(unreadMessageCountKey, unreadMessageCount);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setUnreadMessageCount(): " + ex.getMessage());
        }
    }

    /**
     * Gets the most recent unread message count for the user.
     */
    public static int getUnreadMessageCount(Context context, String tenantCode) {
        // The default is 0, so a count that was cleared or never saved reads the same as a stored
        // zero.
        int unreadMessageCount = 0;

        try {
            String containerKey = unreadMessageCountKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            unreadMessageCount = prefs.getInt(unreadMessageCountKey, 0);
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUnreadMessageCount(): " + ex.getMessage());
        }

        return unreadMessageCount;
    }

    /**
     * Deletes the cached unread message count.
     */
    public static void clearUnreadMessageCount(Context context, String tenantCode) {
        try {
            // After removal, getUnreadMessageCount returns 0.
            String containerKey = unreadMessageCountKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(unreadMessageCountKey);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearUnreadMessageCount(): " + ex.getMessage());
        }
    }

    /**
     * Persistently save if the current logged in user is a member of this tenant
     * @param isMember Value to persistently save
     */
    public static void setUserIsMember(Context context, String tenantCode, boolean isMember) {
        try {
            // The flag lives in "ISMEMBER_<tenant>". clearCachedData does not remove it; only
            // clearUserIsMember does.
            String containerKey = userIsMemberKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(userIsMemberKey, isMember);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setUserIsMember(): " + ex.getMessage());
        }
    }

    /**
     * Retrieve if the current logged in user is a member of this tenant
     */
    public static boolean getUserIsMember(Context context, String tenantCode) {
        // Returns false both when the flag was never set and when the lookup throws.
        boolean isMember = false;

        try {
            String containerKey = userIsMemberKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            isMember = prefs.getBoolean(userIsMemberKey, false);
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUserIsMember(): " + ex.getMessage());
        }

        return isMember;
    }

    /**
     * Deletes the stored membership flag
     */
    public static void clearUserIsMember(Context context, String tenantCode) {
        try {
            // After removal, getUserIsMember reads false again.
            String containerKey = userIsMemberKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(userIsMemberKey);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearUserIsMember(): " + ex.getMessage());
        }
    }

    /**
     * Set the flag for if the user has seen the QR code help text
     * @param hasSeen Value to set
     */
    public static void setHasSeenQrCodeHelpText(Context context, String tenantCode, boolean hasSeen) {
        try {
            // No clear method exists for this flag, and clearCachedData does not touch the
            // "HASSEENQRCODEHELPTEXT_<tenant>" file, so the flag survives cache clears.
            String containerKey = hasSeenQrCodeHelpTextKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(hasSeenQrCodeHelpTextKey, hasSeen);
            editor.commit();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setHasSeenQrCodeHelpText(): " + ex.getMessage());
        }
    }

    /**
     * Retrieve the flag for if the user has seen the QR code help text
     */
    public static boolean getHasSeenQrCodeHelpText(Context context, String tenantCode) {
        // The default of false means the help text counts as unseen until
        // setHasSeenQrCodeHelpText(true) is called for that tenant.
        boolean hasSeen = false;

        try {
            String containerKey = hasSeenQrCodeHelpTextKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            hasSeen = prefs.getBoolean(hasSeenQrCodeHelpTextKey, false);
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getHasSeenQrCodeHelpText(): " + ex.getMessage());
        }

        return hasSeen;
    }

    /**
     * Set the menu header "Logged in as" photo URL for the given tenant
     */
    public static void setLoggedInAsPhoto(Context context, String tenantCode, String photoUrl) {
        try {
            // All three "Logged in as" values share the file "MENU_<tenant>". These setters use
            // apply(), which updates the in-memory values at once and writes to disk in the
            // background, unlike the commit() used elsewhere. Passing null to putString removes
            // the entry, so the getter then returns "".
            String containerKey = menuHeaderKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            prefs.edit().putString(loggedInAsPhotoKey, photoUrl).apply();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLoggedInAsPhoto(): " + ex.getMessage());
        }
    }

    /**
     * Set the menu header "Logged in as" display name for the given tenant
     */
    public static void setLoggedInAsDisplayName(Context context, String tenantCode, String displayName) {
        try {
            // Stored under "NAME" beside the photo URL and the username, and removed by
            // clearMenuHeaderData.
            String containerKey = menuHeaderKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            prefs.edit().putString(loggedInAsDisplayNameKey, displayName).apply();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLoggedInAsDisplayName(): " + ex.getMessage());
        }
    }

    /**
     * Set the menu header "Logged in as" username for the given tenant
     */
    public static void setLoggedInAsUsername(Context context, String tenantCode, String username) {
        try {
            // Stored under "EMAIL". This is separate from the credentials username written by
            // setCredentials, and clearing one does not clear the other.
            String containerKey = menuHeaderKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            prefs.edit().putString(loggedInAsUsernameKey, username).apply();
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLoggedInAsUsername(): " + ex.getMessage());
        }
    }

    /**
     * Gets the menu header "Logged in as" photo URL for the given tenant
     */
    public static String getLoggedInAsPhoto(Context context, String tenantCode) {
        // Returns "" when no photo URL is stored or the lookup throws.
        String photoUrl = "";

        try {
            String containerKey = menuHeaderKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            photoUrl = prefs.getString(loggedInAsPhotoKey, "");
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLoggedInAsPhoto(): " + ex.getMessage());
        }

        return photoUrl;
    }

    /**
     * Gets the menu header "Logged in as" display name for the given tenant
     */
    public static String getLoggedInAsDisplayName(Context context, String tenantCode) {
        // Returns "" when no display name is stored or the lookup throws.
        String displayName = "";

        try {
            String containerKey = menuHeaderKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            displayName = prefs.getString(loggedInAsDisplayNameKey, "");
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLoggedInAsDisplayName(): " + ex.getMessage());
        }

        return displayName;
    }

    /**
     * Gets the menu header "Logged in as" username for the given tenant
     */
    public static String getLoggedInAsUsername(Context context, String tenantCode) {
        // Returns "" when no username is stored or the lookup throws.
        String username = "";

        try {
            String containerKey = menuHeaderKey + "_" + tenantCode;
            SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
            username = prefs.getString(loggedInAsUsernameKey, "");
        } catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLoggedInAsUsername(): " + ex.getMessage());
        }

        return username;
    }

    /**
     * Clears the stored menu header data.  This includes the photo, display name, and username.
     */
    public static void clearMenuHeaderData(Context context, String tenantCode) {
        // This method has no try block, so lookup or editor exceptions reach the caller, including
        // clearCachedData. The three entries are removed in one commit, so they disappear
        // together.
        String containerKey = menuHeaderKey + "_" + tenantCode;
        SharedPreferences prefs = context.getSharedPreferences(containerKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(loggedInAsPhotoKey);
        editor.remove(loggedInAsDisplayNameKey);
        editor.remove(loggedInAsUsernameKey);
        editor.commit();
    }
}
