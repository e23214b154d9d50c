/*
 * Checks QRCodeActivity, reached from the People screen, both for showing one's own code and for
 * reading scanned codes. openQr gives the device a camera and a scanner app that resolves the
 * ZXing SCAN intent, logs in, opens People, taps its QR item and starts the screen from the intent
 * the main screen started. scan() taps Scan, checks the SCAN intent, then pauses the screen,
 * delivers the scanner's result and resumes it. The assertions cover own code, a friend request,
 * an existing contact, a web link, invalid and own codes, and a profile URL carrying a member key.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.integration.android.IntentIntegrator;

import net.rd.android.membercentric.PeopleTestCase;
import net.rd.android.membercentric.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The QR screen opened from People: one's own code, and a code scanned by the scanner app that
 * IntentIntegrator starts (its result comes back through onActivityResult).
 */
public class PeopleQrJobsTest extends PeopleTestCase {
    /**
     * Set by openQr, which each test calls before scan or helpText use it.
     */
    private QRCodeActivity qr;

    /** A device with a camera and a scanner app; People's QR item opens the screen. */
    private void openQr(String user, String password) throws Exception {
        PackageManager pm = app().getPackageManager();
        // The camera feature and a resolver entry for the SCAN intent in the default category let
        // the scan button show and the scanner intent resolve.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(pm).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN")
                .addCategory(Intent.CATEGORY_DEFAULT), scanner);
        logIn("kasa", user, password);
        openDrawerItem("people");
        tapMenu(main, R.id.qrAdd);
        // The QR screen is started from the intent the main screen started when its QR item was
        // tapped.
        qr = start(QRCodeActivity.class, started(main));
    }

    /** Taps Scan; the scanner app reads the text and the screen comes back with it. */
    private void scan(String contents) {
        qr.findViewById(R.id.btnScan).performClick();
        ShadowActivity.IntentForResult scanIntent = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.intent.getAction());
        // Pause, result, resume follows the order an activity sees when another activity returns
        // to it.
        controller(qr).pause();
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras IntentIntegrator reads the scanned
        // text and its format from.
        shadowOf(qr).receiveResult(scanIntent.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        controller(qr).resume();
        idle();
    }

    private String helpText() {
        return text(qr, R.id.scanButtonHelpText);
    }

    @Test
    public void qrScreenShowsOwnCode() throws Exception {
        openQr("ann.lee@example.org", "ann-pass-1");

        assertEquals(ANN, decode((ImageView) qr.findViewById(R.id.myQrCode)));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.btnScan).getVisibility());
    }

    @Test
    public void scannedMemberCodeSendsThemAFriendRequest() throws Exception {
        openQr("cho.tanaka@example.org", "cho-pass-1");

        scan(BOB);

        assertToast(R.string.QRCodeToastRequestSent);
        assertEquals("A contact request was sent to Bob Martin.", helpText());
        // Cho and Bob are not contacts yet, so the scan leaves a pending request from Cho to Bob.
        assertTrue(pendingRequest(CHO, BOB));
    }

    @Test
    public void scannedCodeOfAContactOffersTheirProfile() throws Exception {
        openQr("ann.lee@example.org", "ann-pass-1");

        // The spaces and newline around the key must be trimmed for Bob to be found.
        scan(" " + BOB + "\n");

        assertEquals("Bob Martin is already one of your contacts. View the profile?", answer(qr, true));
        Intent profile = started(qr);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(BOB, profile.getStringExtra("ContactKey"));
        // Ann and Bob are already contacts, so no request is sent.
        assertFalse(pendingRequest(ANN, BOB));
    }

    @Test
    public void scannedUrlIsOfferedToOpen() throws Exception {
        openQr("ann.lee@example.org", "ann-pass-1");

        scan("https://www.example.org/events");

        assertEquals("This code holds a web link. Open it?", answer(qr, true));
        Intent view = started(qr);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/events", view.getDataString());
    }

    @Test
    public void invalidCodeAndOwnCodeAreSaidSo() throws Exception {
        openQr("ann.lee@example.org", "ann-pass-1");

        // "hello" is neither a member key nor a link, so it is reported as invalid.
        scan("hello");
        assertToast(R.string.QRCodeInvalid);

        scan(ANN);
        assertToast(R.string.QRCodeIsSelfMessage);
    }

    // Rules and error paths

    @Test
    public void urlHoldingAContactKeyIsLookedUpAsThatMember() throws Exception {
        openQr("cho.tanaka@example.org", "cho-pass-1");

        // The member key is taken from the UserKey parameter, so this link is handled as Bob's
        // code and not offered as a web link.
        scan("https://community.example.org/profile/?UserKey=" + BOB);

        assertEquals("A contact request was sent to Bob Martin.", helpText());
        assertTrue(pendingRequest(CHO, BOB));
    }
}
