package net.rd.android.membercentric.util;

import java.util.ArrayList;

import android.graphics.Color;
import android.text.Html;

import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Person;

import org.joda.time.DateTime;

/**
 * Small shared helpers: colours, HTML to text, and the sample data shown when the app is set to
 * use fake data.
 */
public class Tools {

    private Tools() {}

    /**
     * Returns the colour with its brightness lowered by a fifth, for pressed states and the status
     * bar. The alpha channel is kept.
     */
    public static int getDarkenedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Turns HTML (or plain text) into display text: tags are dropped, entities decoded, and line
     * breaks of the source (br, p, newlines) kept. A null argument gives "".
     */
    public static String convertHtml(String html) {
        if (html == null) {
            return "";
        }
        // Plain-text newlines would otherwise collapse into spaces.
        String source = html.replace("\r\n", "\n").replace("\n", "<br />");
        return Html.fromHtml(source).toString().trim();
    }

    public static String getFakeUserName() {
        return "Alex Sample";
    }

    public static ArrayList<Person> createFakeContacts() {
        ArrayList<Person> contacts = new ArrayList<>();
        contacts.add(new Person("fake-contact-1", "Alex", "Sample", "Alex Sample", "", "", false));
        contacts.add(new Person("fake-contact-2", "Jordan", "Example", "Jordan Example", "", "", false));
        contacts.add(new Person("fake-contact-3", "Sample", "Company", "Sample Company", "", "Sample Company", true));
        return contacts;
    }

    public static ArrayList<DiscussionMessage> createFakeDiscussions() {
        ArrayList<DiscussionMessage> messages = new ArrayList<>();
        DateTime now = DateTime.now();
        messages.add(new DiscussionMessage("fake-post-1", "Welcome to the community", now.minusHours(2),
                "<p>Hello everyone, glad to be here.</p>", "Hello everyone, glad to be here.", "",
                "Alex Sample", "", "fake-contact-1", "Open Forum", "fake-discussion-1", "Approved", true, false));
        messages.add(new DiscussionMessage("fake-post-2", "Meeting next week", now.minusDays(1),
                "<p>Who is coming to the meeting next week?</p>", "Who is coming to the meeting next week?", "",
                "Jordan Example", "", "fake-contact-2", "Open Forum", "fake-discussion-1", "Approved", false, false));
        messages.add(new DiscussionMessage("fake-post-3", "New members guide", now.minusDays(3),
                "<p>The guide for new members is in the library.</p>", "The guide for new members is in the library.", "",
                "Sample Company", "", "fake-contact-3", "Announcements", "fake-discussion-2", "Approved", false, true));
        return messages;
    }
}
