package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pkmmte.pkrss.Article;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Fragment used with Organization RSS Feeds or Messages
 */
public class RSSDetailFragment extends BaseFragment {
    /**
     * Index into the RSS item list held by the application manager. It comes from the "idx"
     * argument and defaults to 0 when the argument is missing.
     */
    private int selectedIdx = 0;

    // UI Items
    private ScrollView scrollView;
    private TextView date;
    private TextView title;
    private TextView body;
    private Button link;

    /**
     * The index goes into the arguments bundle rather than a field, so a fragment re-created by
     * the pager still knows which item it shows. It is a position in the list that RSSFeedFragment
     * publishes with setRSSItems.
     */
    static RSSDetailFragment newInstance(int num) {
        RSSDetailFragment fragmentInstance = new RSSDetailFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("idx", num);
        fragmentInstance.setArguments(args);

        return fragmentInstance;
    }

    /**
     * Called when the fragment is created. Reads the selected RSS item index from the arguments.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false); // We DO NOT have a custom options menu controlled by this fragment

        // Grab the selected index passed in as an argument
        selectedIdx = getArguments().getInt("idx", 0);
    }

    /**
     * Returns the layout's view.
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected org or no container, a bare placeholder view is returned and none of
        // the view fields are assigned, so setUpView is not run.
        if (org == null || container == null) {
            fragmentView = new View(getActivity());
        } else {
            // Setup view
            fragmentView = inflater.inflate(R.layout.rss_detail_content, container, false);
            scrollView = (ScrollView) fragmentView.findViewById(R.id.rssDetailScrollView);
            date = (TextView) fragmentView.findViewById(R.id.rssDetailDate);
            title = (TextView) fragmentView.findViewById(R.id.rssDetailTitle);
            body = (TextView) fragmentView.findViewById(R.id.rssDetailBody);
            link = (Button) fragmentView.findViewById(R.id.rssDetailLink);

            setUpView();
        }

        return fragmentView;
    }

    /**
     * Called when the fragment resumes. Re-applies the organization's highlight color to the link button.
     */
    @Override
    public void onResume() {
        super.onResume();
        Organization org = getApplicationManager().getSelectedOrg();

        // link stays null when onCreateView returned the placeholder (no org or container)
        if (org != null && link != null) {
            // The org's highlight color is re-applied to the button background on every resume,
            // using the same MULTIPLY tint as setUpView.
            link.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Configure the onscreen views with the selected RSS item
     */
    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {
            // Get the RSS item
            Article rssItem = getApplicationManager().getRSSItem(selectedIdx);
            if (rssItem != null) {
                // Set the date field
                if (rssItem.getDate() > 0) {
                    // The date is epoch milliseconds shown in the device's default time zone as
                    // abbreviated month, day, "at", and 12-hour time. A date of zero or less hides
                    // the field.
                    date.setText(new DateTime(rssItem.getDate(), DateTimeZone.getDefault()).toString("MMM d 'at' h:mm a"));
                } else {
                    date.setVisibility(View.GONE);
                }

                // Set the title
                title.setText(rssItem.getTitle());

                // Set the body text or description if empty
                String text = "";
                // Content is preferred over description. If both are null or empty, the text stays
                // "" and the body shows nothing.
                if (rssItem.getContent() != null && rssItem.getContent().length() > 0) {
                    text = rssItem.getContent();
                } else if (rssItem.getDescription() != null && rssItem.getDescription().length() > 0) {
                    text = rssItem.getDescription();
                }
                // The HTML is cleaned down to the basic whitelist before it is turned into styled
                // text, so only simple formatting and link tags reach the TextView.
                text = Jsoup.clean(text, Whitelist.basic());
                body.setText(Tools.convertHtml(text));
                // Without LinkMovementMethod, links in the body would be styled but could not be
                // tapped.
                body.setMovementMethod(LinkMovementMethod.getInstance());
                body.setLinkTextColor(org.getHlColor());

                // Set the link if available
                if (rssItem.getSource() != null) {
                    // The source is stored as the button's tag, and the click listener reads it
                    // back as a Uri to build the ACTION_VIEW intent.
                    link.setTag(rssItem.getSource());
                    link.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Create the URI and open in browser
                            Uri uri = (Uri) link.getTag();
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });

                    link.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.MULTIPLY);
                    link.setTextColor(Color.WHITE);
                } else {
                    // Items without a source get no button, so there is no listener that could
                    // fire with an empty tag.
                    link.setVisibility(View.GONE);
                }

                // Scroll to the top of the message
                scrollView.scrollTo(0, 0);
            } else if (getActivity() != null) {
                // Failed to locate RSS item
                ErrorDialog eDialog = ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad));
                // Shown only when the org and activity exist but the index has no item.
                eDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            }
        }
    }
}
