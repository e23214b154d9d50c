package net.rd.android.membercentric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.model.MainMenuItem;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * People, profiles and QR codes as the user reaches them: after the login, MainActivity's drawer
 * items "people" and "user-profile", and the screens they start.
 */
public abstract class PeopleTestCase extends ServerTestCase {
    protected static final String ANN = "10000000-0000-4000-8000-000000000001";
    protected static final String BOB = "10000000-0000-4000-8000-000000000002";
    protected static final String CHO = "10000000-0000-4000-8000-000000000003";

    protected MainActivity main;

    /** Opens the main screen and taps the drawer item; returns the fragment it shows. */
    protected Fragment openDrawerItem(String id) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
        }
        ListView drawer = (ListView) main.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (id.equals(((MainMenuItem) drawer.getAdapter().getItem(i)).getId())) {
                drawer.performItemClick(null, i, 0);
                idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    /** Opens the profile of the member as the app's screens do (extra ContactKey). */
    protected static UserProfileActivity openProfile(String contactKey) {
        Intent intent = new Intent(app(), UserProfileActivity.class).putExtra("ContactKey", contactKey);
        return start(UserProfileActivity.class, intent);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next;
    }

    protected static MenuItem menuItem(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected static void clickMenu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Answers yes to the open YesNoDialog; returns its message. */
    protected static String yes(AppCompatActivity activity) {
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoDialog")).getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    protected static void pullToRefresh(View root) throws Exception {
        SwipeRefreshLayout ptr = (SwipeRefreshLayout) root.findViewById(R.id.ptr_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(ptr)).onRefresh();
        idle();
    }

    protected static void assertToast(int stringId) {
        assertEquals(app().getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for work of other threads (list filters) to reach the main thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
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
