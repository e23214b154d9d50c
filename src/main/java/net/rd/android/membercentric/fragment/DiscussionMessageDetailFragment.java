/*
 * Shows one discussion message, chosen by a discussion key and an index, as a single page: author
 * name, posting date in the device's zone, subject, an HTML body with any attachments appended,
 * and the author's picture. newInstance packs the key and index into the argument bundle, and
 * onCreate reads them back. onCreateView inflates the layout, sets how the WebView handles links
 * and fills the views through setUpView, which onResume runs again so the page reflects the
 * current data. Tapping the header opens the author's profile, and onDestroy blanks the WebView
 * before releasing it.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;

import org.joda.time.DateTimeZone;

public class DiscussionMessageDetailFragment extends BaseFragment {
    private static final String TAG = "DiscusDetFrag";

    private DiscussionMessage msg;

    private LinearLayout header;
    private RoundedImageView avatar;
    private TextView authorName;
    private TextView postedDate;
    private TextView subject;
    private WebView body;

    private String discussionKey = null;
    private int idx = 0;

    /**
     * Passing the key and index through the argument bundle lets the framework rebuild the
     * fragment with the same values; the keys "DiscussionKey" and "idx" must match the ones
     * onCreate reads.
     */
    static DiscussionMessageDetailFragment newInstance(String discussionKey, int idx) {
        DiscussionMessageDetailFragment f = new DiscussionMessageDetailFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putString("DiscussionKey", discussionKey);
        args.putInt("idx", idx);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);

        // getArguments() is used without a null check, so the fragment has to be created with
        // these arguments set; a missing index falls back to 0.
        discussionKey = getArguments().getString("DiscussionKey");
        idx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();

        // With no selected organization or no parent container, an empty placeholder View is
        // returned and none of the view fields are bound.
        if (org == null || container == null)
            return new View(getActivity());

        View fragmentView = inflater.inflate(R.layout.discussions_message_detail_content, container, false);
        header = (LinearLayout) fragmentView.findViewById(R.id.listMessageDetailHeaderContainer);
        avatar = (RoundedImageView) fragmentView.findViewById(R.id.listMessageDetailIcon);
        authorName = (TextView) fragmentView.findViewById(R.id.listMessageDetailAuthorName);
        postedDate = (TextView) fragmentView.findViewById(R.id.listMessageDetailDate);
        subject = (TextView) fragmentView.findViewById(R.id.listMessageDetailSubject);
        body = (WebView) fragmentView.findViewById(R.id.listMessageDetailBody);

        // Set up context-specific links
        body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView handle the load itself.
                if (url == null)
                    return false;

                // Hand web, phone and mail links to an external app
                if (url.startsWith("http://") || url.startsWith("https://") ||
                    url.startsWith("tel") || url.startsWith("mailto")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles the link (e.g. no phone or mail app)
                        Toast.makeText(view.getContext(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
                    }
                    // Returning true stops the WebView from loading the link itself, whether or
                    // not an outside app opened it.
                    return true;
                }

                // Any other scheme loads inside the WebView.
                return false;
            }
        });

        // Colour 0 is fully transparent, so the layout behind the WebView shows through.
        body.setBackgroundColor(0);

        setUpView();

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
            // Loading a blank page stops any content that is still loading before the reference is
            // dropped.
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

        // Load message element
        msg = getApplicationManager().getDiscussionMessage(discussionKey, idx);

        // A missing message is only logged, and the views keep whatever they showed before.
        if (msg != null) {
            // Load author name
            authorName.setText(msg.getAuthorName());

            // Load date
            postedDate.setText(msg.getDatePosted().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));

            // Load subject
            subject.setText(msg.getSubject());

            // Load body
            String cleanedBody = msg.getBody().replace("\n", "<br>");

            // Attachments are appended as raw HTML after a rule; for example, a body of "Hi\nBye"
            // with attachments A becomes "Hi<br>Bye<hr><strong>Attachments</strong><p>A</p>".
            if (msg.getAttachments() != null && msg.getAttachments().length() > 0) {
                cleanedBody = cleanedBody + "<hr><strong>Attachments</strong><p>" + msg.getAttachments() + "</p>";
            }

            // The asset folder is the base URL, so relative references in the HTML resolve against
            // the app's bundled assets.
            body.loadDataWithBaseURL("file:///android_asset/", cleanedBody, "text/html", "utf-8", null);

            // Load author image
            String url = msg.getAuthorPictureUrl();

            // The literal text "null" is treated like a missing or empty URL and shows the default
            // picture.
            if (url != null && url.length() > 0 && !url.equals("null")) {
                // A company author is shown whole in a square frame, while a person is cropped to
                // fill a circle.
                if (msg.isAuthorCompany()) {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    avatar.setOval(false);
                } else {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.setOval(true);
                }

                // Picasso shows the placeholder until the image arrives.
                Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(avatar);
            } else {
                avatar.setImageResource(R.drawable.nophoto);
            }

            // Reset scroll location
            body.scrollTo(0, 0);

            // The listener reads the msg field when it is tapped, so it opens the profile of
            // whichever message setUpView loaded last.
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        Intent myIntent = new Intent(getActivity(), UserProfileActivity.class);

                        myIntent.putExtra("ContactKey", msg.getAuthorContactKey());
                        startActivity(myIntent);
                    }
                }
            });
        } else {
            Log.e(TAG,"Unable to load message");
        }
    }
}
