/*
 * Part of the stand-in for the member-centric REST API (see StubServer): the tenant catalog,
 * login, profiles, contacts, communities, code of conduct and device registration, plus the
 * placeholder images the seed points to. Seed: stubs/data/core.json.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoreApi {

    private CoreApi() {}

    static JSONObject core() {
        return StubServer.data("core");
    }

    /** The tenant (catalog entry plus server-side settings) with the code; 404 if none. */
    public static JSONObject tenant(String tenantCode) throws StubServer.Status {
        return StubServer.require(core().optJSONArray("Tenants"), "TenantCode", tenantCode);
    }

    /** The member with the contact key, or null. */
    public static JSONObject member(String contactKey) {
        return StubServer.find(core().optJSONArray("Members"), "ContactKey", contactKey);
    }

    /** The caller's member record. */
    public static JSONObject me(StubServer.Call call) {
        return member(call.session.contactKey);
    }

    /** Whether the contact key is a member of the tenant. */
    public static boolean inTenant(String contactKey, String tenantCode) {
        JSONObject m = member(contactKey);
        return m != null && StubServer.contains(m.optJSONArray("Tenants"), tenantCode);
    }

    /** The short person form of a member (contacts, directory, community members, authors). */
    public static JSONObject person(JSONObject member) throws Exception {
        JSONObject p = member.getJSONObject("Profile");
        return new JSONObject()
                .put("ContactKey", member.getString("ContactKey"))
                .put("FirstName", p.optString("FirstName"))
                .put("LastName", p.optString("LastName"))
                .put("DisplayName", p.optString("DisplayName"))
                .put("PictureUrl", p.optString("PictureUrl"))
                .put("CompanyName", p.optString("CompanyName"))
                .put("IsCompany", p.optBoolean("IsCompany"));
    }

    static void register() {
        StubServer.open("GET", "Tenants/GetCatalog", call -> {
            JSONArray catalog = new JSONArray();
            JSONArray tenants = core().getJSONArray("Tenants");
            for (int i = 0; i < tenants.length(); i++) {
                JSONObject t = new JSONObject(tenants.getJSONObject(i).toString());
                if (t.optBoolean("Listed", true) || t.getString("TenantCode").equalsIgnoreCase(call.q("alternateTenantCode"))) {
                    t.remove("Listed");
                    t.remove("RequiresCodeOfConduct");
                    t.remove("CodeOfConduct");
                    catalog.put(t);
                }
            }
            return catalog;
        });

        StubServer.open("POST", "Authentication/GetLogin", call -> {
            JSONObject tenant = StubServer.find(core().getJSONArray("Tenants"), "HLIAMKey", call.header("HLIAMKey"));
            JSONObject m = StubServer.find(core().getJSONArray("Members"), "Username", call.body.optString("username"));
            if (tenant == null || m == null || !m.getString("Password").equals(call.body.optString("password"))
                    || !StubServer.contains(m.getJSONArray("Tenants"), tenant.getString("TenantCode"))) {
                throw new StubServer.Status(401, "Invalid username or password");
            }
            return new JSONObject().put("Token", StubServer.login(tenant.getString("TenantCode"), m.getString("ContactKey")));
        });

        // contactKey empty: the caller's own profile
        StubServer.get("Contacts/GetProfile", call -> {
            String key = call.q("contactKey").length() == 0 ? call.session.contactKey : call.q("contactKey");
            if (!inTenant(key, call.session.tenantCode)) {
                throw new StubServer.Status(404, "No such contact");
            }
            JSONObject m = member(key);
            JSONObject profile = new JSONObject(m.getJSONObject("Profile").toString());
            profile.put("ContactKey", key);
            String agreed = m.optJSONObject("AgreedToTerms") == null ? "" : m.getJSONObject("AgreedToTerms").optString(call.session.tenantCode);
            profile.put("AgreedToTermsDateTime", agreed.length() == 0 ? "0001-01-01T00:00:00Z" : agreed);
            if (key.equals(call.session.contactKey)) {
                profile.put("UnreadMessageCount", StubServer.count("UnreadMessageCount", call.session.tenantCode, key));
            }
            return profile;
        });

        StubServer.get("Contacts/GetMyContacts", call -> {
            JSONArray contacts = new JSONArray();
            JSONArray keys = me(call).optJSONArray("Contacts");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                if (inTenant(keys.getString(i), call.session.tenantCode)) {
                    contacts.put(person(member(keys.getString(i))));
                }
            }
            return contacts;
        });

        StubServer.get("Communities/GetMyCommunities", call -> {
            JSONArray mine = new JSONArray();
            JSONArray communities = core().getJSONArray("Communities");
            String tc = call.session.tenantCode;
            for (int i = 0; i < communities.length(); i++) {
                JSONObject c = communities.getJSONObject(i);
                if (c.getString("TenantCode").equalsIgnoreCase(tc) && StubServer.contains(c.getJSONArray("Members"), call.session.contactKey)) {
                    mine.put(community(c, call.session));
                }
            }
            return mine;
        });

        StubServer.get("CodeOfConduct/IsRequired", call -> {
            JSONObject agreed = me(call).optJSONObject("AgreedToTerms");
            boolean required = tenant(call.session.tenantCode).optBoolean("RequiresCodeOfConduct")
                    && (agreed == null || agreed.optString(call.session.tenantCode).length() == 0);
            return new JSONObject().put("IsRequired", required);
        });

        StubServer.get("CodeOfConduct/Get", call ->
                new JSONObject().put("Html", tenant(call.session.tenantCode).optString("CodeOfConduct")));

        StubServer.post("CodeOfConduct/Accept", call -> {
            JSONObject m = me(call);
            if (m.optJSONObject("AgreedToTerms") == null) {
                m.put("AgreedToTerms", new JSONObject());
            }
            m.getJSONObject("AgreedToTerms").put(call.session.tenantCode, StubServer.now());
            return null;
        });

        StubServer.post("Devices/Register", call -> {
            String registrationId = call.body.optString("RegistrationId");
            if (registrationId.length() == 0) {
                throw new StubServer.Status(400, "RegistrationId is required");
            }
            JSONArray devices = devices();
            StubServer.remove(devices, "RegistrationId", registrationId);
            devices.put(new JSONObject(call.body.toString())
                    .put("TenantCode", call.session.tenantCode)
                    .put("ContactKey", call.session.contactKey));
            return null;
        });

        StubServer.post("Devices/Unregister", call -> {
            JSONArray devices = devices();
            for (int i = devices.length() - 1; i >= 0; i--) {
                JSONObject d = devices.getJSONObject(i);
                if (d.getString("RegistrationId").equals(call.body.optString("RegistrationId"))
                        && d.getString("TenantCode").equals(call.session.tenantCode)) {
                    devices.remove(i);
                }
            }
            return null;
        });

        // A solid square in a colour taken from the file name
        StubServer.page("images", call -> {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            float hue = (call.path.hashCode() & 0xffff) / 65536f;
            java.awt.Graphics g = image.getGraphics();
            g.setColor(Color.getHSBColor(hue, 0.55f, 0.8f));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new StubServer.Raw("image/png", out.toByteArray());
        });
    }

    /** The registered devices (core store "Devices"). */
    public static JSONArray devices() throws Exception {
        return StubServer.array(core(), "Devices");
    }

    /** A community as the app reads it; the counts come from the areas that hold the items. */
    static JSONObject community(JSONObject c, StubServer.Session session) throws Exception {
        String key = c.getString("CommunityKey");
        return new JSONObject()
                .put("CommunityKey", key)
                .put("CommunityName", c.getString("CommunityName"))
                .put("Description", c.optString("Description"))
                .put("DiscussionKey", c.optString("DiscussionKey"))
                .put("DiscussionName", c.optString("DiscussionName"))
                .put("LibraryKey", c.optString("LibraryKey"))
                .put("LibraryName", c.optString("LibraryName"))
                .put("MemberCount", c.getJSONArray("Members").length())
                .put("DiscussionCount", StubServer.count("DiscussionCount", session.tenantCode, key))
                .put("DocumentCount", StubServer.count("DocumentCount", session.tenantCode, key))
                .put("BlogCount", StubServer.count("BlogCount", session.tenantCode, key))
                .put("IsSubscribedToDiscussion", StubServer.contains(c.optJSONArray("Subscribers"), session.contactKey));
    }
}
