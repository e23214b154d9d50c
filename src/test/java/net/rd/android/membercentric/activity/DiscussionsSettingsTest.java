/*
 * Robolectric tests for a community's discussion notification settings, opened from the community
 * screen's menu. The helper shown reads which check marks are visible, and saved reads the option
 * the stub server holds for Ann. The test checks each choice after clicking it, on the server, and
 * again on a newly opened settings screen.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionsTestCase;

import org.json.JSONArray;
import org.junit.Test;

import stubserver.StubServer;

/**
 * A community's notification settings, from the community screen's menu.
 */
public class DiscussionsSettingsTest extends DiscussionsTestCase {

    /** The option whose check mark shows: all, mine or none ("" for none shown). */
    private static String shown(Activity settings) {
        // Names of all visible marks are concatenated, so two visible marks would give "allmine".
        // Asserting a single name therefore also checks that only one mark shows.
        String shown = "";
        int[] toggles = {R.id.allToggle, R.id.mineToggle, R.id.noneToggle};
        String[] options = {"all", "mine", "none"};
        for (int i = 0; i < 3; i++) {
            if (settings.findViewById(toggles[i]).getVisibility() == View.VISIBLE) {
                shown += options[i];
            }
        }
        return shown;
    }

    /** Ann's choice for the discussion, as the server holds it. */
    private static String saved() throws Exception {
        JSONArray settings = StubServer.data("discussions").getJSONArray("NotificationSettings");
        return StubServer.find(settings, "DiscussionKey", SCIENCE_DISCUSSION).getString("SubscriptionOption");
    }

    @Test
    public void choiceIsShownSavedAndShownAgain() throws Exception {
        logInAnn();
        MainActivity main = openCommunity(SCIENCE);
        tapMenu(main, R.id.settings);
        Activity settings = start(next());
        assertEquals("mine", shown(settings));

        // The rows are clicked in the order all, none, mine. Starting from "mine", every click
        // changes the saved choice, so no step passes just because it matches the previous state.
        int[] rows = {R.id.allRow, R.id.noneRow, R.id.mineRow};
        String[] options = {"all", "none", "mine"};
        for (int i = 0; i < 3; i++) {
            settings.findViewById(rows[i]).performClick();
            // The save goes to the server in the background; idle lets it finish before the marks
            // and the stored value are read.
            idle();
            assertEquals(options[i], shown(settings));
            assertEquals(options[i], saved());

            // opened again
            tapMenu(main, R.id.settings);
            // A fresh screen has to read the choice back rather than keep it from the last click.
            settings = start(next());
            assertEquals(options[i], shown(settings));
        }
    }
}
