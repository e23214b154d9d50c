package net.rd.android.membercentric;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.rd.android.membercentric.activity.UserProfileActivity;

import org.json.JSONObject;

import stubserver.StubServer;

/**
 * People, profiles and QR codes as the user reaches them: after the login, MainActivity's drawer
 * items "people" and "user-profile", and the screens they start.
 */
public abstract class PeopleTestCase extends ServerTestCase {

    /** Opens the profile of the member as the app's screens do (extra ContactKey). */
    protected static UserProfileActivity openProfile(String contactKey) {
        Intent intent = new Intent(app(), UserProfileActivity.class).putExtra("ContactKey", contactKey);
        return start(UserProfileActivity.class, intent);
    }

    /** What the QR image encodes. */
    protected static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** The member's record in the API stand-in's store. */
    protected static JSONObject member(String contactKey) throws Exception {
        return StubServer.find(StubServer.data("core").getJSONArray("Members"), "ContactKey", contactKey);
    }

    /** Whether the stand-in holds a pending friend request between the two. */
    protected static boolean pendingRequest(String from, String to) throws Exception {
        org.json.JSONArray requests = StubServer.data("inbox").getJSONArray("FriendRequests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject fr = requests.getJSONObject(i);
            if ((fr.getString("RequestorContactKey") + fr.getString("RequesteeContactKey") + fr.getString("Status")).equals(from + to + "Pending")) {
                return true;
            }
        }
        return false;
    }
}
