/*
 * Shows one event chosen by index: its title, start and end times in the device's zone, an
 * optional place row, and an HTML description followed by detail and registration links. It also
 * has an options menu to add the event to the calendar or send it by email. newInstance stores the
 * index, onCreate reads it back and turns on the options menu, and onCreateView binds the views
 * and sets how the WebView handles links. The views are filled by setUpView on each onResume, with
 * labels tinted in the selected organization's main colour. The menu actions fetch the event again
 * by the same index.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Organization;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventDetailFragment extends BaseFragment {
    private static final String TAG = "EventDetailFragment";

    private LinearLayout header;
    private TextView title;
    private TextView startLabel;
    private TextView start;
    private TableRow endRow;
    private TextView endLabel;
    private TextView end;
    private TableRow placeRow;
    private TextView placeLabel;
    private TextView place;
    private WebView body;

    private int selectedIdx = 0;

    /**
     * The index is stored in the argument bundle under "idx", which onCreate reads back, so it
     * survives the framework rebuilding the fragment.
     */
    static EventDetailFragment newInstance(int idx) {
        EventDetailFragment f = new EventDetailFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("idx", idx);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning the options menu on makes the framework call onCreateOptionsMenu and show the
        // calendar and email items.
        this.setHasOptionsMenu(true);

        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();

        // With no selected organization or no parent container, an empty placeholder View is
        // returned and the view fields stay unbound.
        if (org == null || container == null)
            return new View(getActivity());

        View fragmentView = inflater.inflate(R.layout.event_detail_content, container, false);

        header = (LinearLayout)fragmentView.findViewById(R.id.eventDetailHeaderContainer);
        title = (TextView)fragmentView.findViewById(R.id.eventDetailTitle);
        startLabel = (TextView)fragmentView.findViewById(R.id.eventDetailStartLabel);
        start = (TextView)fragmentView.findViewById(R.id.eventDetailStart);
        endRow = (TableRow)fragmentView.findViewById(R.id.eventDetailEndRow);
        endLabel = (TextView)fragmentView.findViewById(R.id.eventDetailEndLabel);
        end = (TextView)fragmentView.findViewById(R.id.eventDetailEnd);
        placeRow = (TableRow)fragmentView.findViewById(R.id.eventDetailPlaceRow);
        placeLabel = (TextView)fragmentView.findViewById(R.id.eventDetailPlaceLabel);
        place = (TextView)fragmentView.findViewById(R.id.eventDetailPlace);
        body = (WebView)fragmentView.findViewById(R.id.eventDetailBody);

        // Set up context-specific links
        body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null)
                    return false;

                // Hand web, phone and mail links to an external app; with none on the device, say so
                if (url.startsWith("http://") || url.startsWith("https://") ||
                    url.startsWith("tel") || url.startsWith("mailto")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(view.getContext(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
                    }
                    // Returning true stops the WebView from loading the link itself, even when no
                    // app opened it.
                    return true;
                }

                // Links with any other scheme load inside the WebView.
                return false;
            }
        });

        // Colour 0 is fully transparent, so the layout background shows behind the description.
        body.setBackgroundColor(0);
        // Pinch zoom works, but the on-screen zoom buttons are hidden.
        body.getSettings().setBuiltInZoomControls(true);
        body.getSettings().setDisplayZoomControls(false);

        // The views are filled by setUpView in onResume, not here.
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setUpView();
    }

    @Override
    public void onDestroy() {
        if (body != null) {
            body.loadUrl("about:blank");
            body = null;
        }

        super.onDestroy();
    }

    @Override
    public void setUpView() {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        if (selectedOrg == null || getActivity() == null)
            return; // The fragment has detached

        // Load event element
        Event event = getApplicationManager().getEvent(selectedIdx);

        // The link mask from getAutoLinkMask is set before the place text, because a TextView
        // applies auto-linking when its text is set.
        place.setAutoLinkMask(getAutoLinkMask(getActivity()));

        if (event != null) {
            title.setText(event.getTitle());

            // Load start and end time.
            DateTime dtStart = event.getStart();
            DateTime dtEnd = event.getEnd();

            // Whether both times fall on the same day is judged by day of year and year on the
            // times as returned, before they are converted to the device's zone. If start and end
            // share a day, one row shows the date with both times, for example "…, 9:00 AM - 5:00
            // PM". Otherwise the start and end get separate rows.
            if (dtStart.getDayOfYear() == dtEnd.getDayOfYear() && dtStart.getYear() == dtEnd.getYear()) {// Single row
                startLabel.setText(R.string.EventDetailsSingleRowLabel);
                start.setText(dtStart.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy, h:mm a - ") +
                              dtEnd.withZone(DateTimeZone.getDefault()).toString("h:mm a"));

                // The end row is hidden here and shown again in the other branch, because
                // setUpView can refill the same views for a different event.
                endRow.setVisibility(View.GONE);
            } else // Two rows
            {
                startLabel.setText(R.string.EventDetailsStartLabel);
                endLabel.setText(R.string.EventDetailsEndLabel);
                start.setText(dtStart.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
                end.setText(dtEnd.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));

                endRow.setVisibility(View.VISIBLE);
            }

            startLabel.setTextColor(selectedOrg.getMainColor());
            endLabel.setTextColor(selectedOrg.getMainColor());

            // The place row appears only when the location is not null and not empty.
            if (event.getLocation() != null && event.getLocation().length() > 0) {
                placeLabel.setTextColor(selectedOrg.getMainColor());
                place.setText(event.getLocation());

                placeRow.setVisibility(View.VISIBLE);
            } else {
                placeRow.setVisibility(View.GONE);
            }

            String htmlBody = "";
            String colorHex = "#" + Integer.toHexString(selectedOrg.getMainColor() & 0x00ffffff); // Strip the alpha channel of the color

            // The literal text "null" is treated as having no description.
            if (event.getDescription() != null && !(event.getDescription().equals("null")))
                htmlBody = event.getDescription();

            // The detail and registration links are added as anchors, so tapping one goes through
            // the WebViewClient above, which hands http and https links to an outside app.
            if (event.getDetailUrl() != null && event.getDetailUrl().length() > 0)
                htmlBody += "<p><strong><a href=\"" + event.getDetailUrl() + "\">" + getActivity().getString(R.string.EventDetailsDetailUrlLabel) + "</a></strong></p>";

            if (event.getRegistrationUrl() != null && event.getRegistrationUrl().length() > 0)
                htmlBody += "<p><strong><a href=\"" + event.getRegistrationUrl() + "\">" + getActivity().getString(R.string.EventDetailsRegistrationUrlLabel) + "</a></strong></p>";

            // The asset folder is the base URL, so relative references in the description resolve
            // against the app's bundled assets.
            body.loadDataWithBaseURL("file:///android_asset/", htmlBody, "text/html", "utf-8", null);
        } else {
            Log.e(TAG, "Unable to load event");

            // A missing event is logged, and an error dialog is shown as long as the fragment is
            // still attached.
            if (getActivity() != null)
                ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad)).show(getActivity().getSupportFragmentManager(),"ErrorDialog");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu comes from the event_detail resource; onOptionsItemSelected handles its
        // addToCalendar and email items.
        inflater.inflate(R.menu.event_detail, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.addToCalendar) {
            // The calendar app is asked to edit a new event item, with start and end passed as
            // epoch milliseconds. Any exception, whether from a missing calendar app or a missing
            // event, shows the missing-feature toast.
            try {
                Event event = getApplicationManager().getEvent(selectedIdx);
                Intent intent = new Intent(Intent.ACTION_EDIT);

                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", event.getStart().getMillis());
                intent.putExtra("endTime", event.getEnd().getMillis());
                intent.putExtra("title", event.getTitle());
                intent.putExtra("eventLocation", event.getLocation());
                intent.putExtra("description", event.getDescription());

                startActivity(intent);
            } catch (Exception e) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
            }

            handled = true;
        } else if (item.getItemId() == R.id.email) {
            Event event = getApplicationManager().getEvent(selectedIdx);

            // If the event is null, it throws inside this try and ends in the same toast.
            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, event.getTitle());

                // The text reads: the title, a blank line, then Start, End and Place lines,
                // another blank line, and the description. Start and End always get their own
                // lines here, even for a one-day event.
                String plainTextMessage = event.getTitle() + "\n\n";

                plainTextMessage += "Start: " + event.getStart().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy, h:mm a") + "\n";
                plainTextMessage += "End: " + event.getEnd().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy, h:mm a") + "\n";
                plainTextMessage += "Place: " + event.getLocation() + "\n\n";
                plainTextMessage += event.getDescription();

                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, plainTextMessage);
                startActivity(emailIntent);
            } catch (Exception e) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
            }

            handled = true;
        } else {
            // Any other item goes to the superclass.
            handled = super.onOptionsItemSelected(item);
        }

        // Both of this fragment's items count as handled even when no app could be started.
        return handled;
    }
}
