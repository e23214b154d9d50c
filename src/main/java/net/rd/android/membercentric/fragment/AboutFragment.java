/*
 * Builds the About screen. onCreateView inflates a layout holding a WebView whose client hands
 * web, phone and mail links to outside apps. Each onResume then calls setUpView, which reads an
 * HTML template from a raw resource, fills its {…} placeholders from the selected organization and
 * the app's branded flag, and loads the result into that WebView. setUpView writes into wv, so it
 * depends on onCreateView having taken the inflating branch.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Calendar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;

public class AboutFragment extends BaseFragment {

    private final String FEEDBACK_EMAIL_EXPRESS = "app-express@feedback.example";
    /**
     * The branded address is only a suffix; setUpView puts the lowercased tenant code in front of
     * it.
     */
    private final String FEEDBACK_EMAIL_BRANDED = "-app@feedback.example";

    /**
     * Set only in the inflating branch of onCreateView; setUpView loads new content into it on
     * every resume.
     */
    private WebView wv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected organization or no parent container there is nothing to lay out, so an
        // empty placeholder View is returned and no WebView is kept.
        if (org == null || container == null) {
            fragmentView = new View(getActivity());
        }
        else {
            fragmentView = inflater.inflate(R.layout.about_activity, container, false);
            wv = (WebView) fragmentView.findViewById(R.id.aboutContent);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled = false;
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto"))) {
                        try {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            // No app on the device handles the link (e.g. no phone or mail app)
                            Toast.makeText(view.getContext(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
                        }
                        // Marked handled even when no app took the link, so the WebView never
                        // tries to open it either.
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume so that changes to the selected organization or its settings
        // show when the screen returns.
        setUpView();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {

            // If the raw resource can't be read, the exception is swallowed and about stays empty,
            // so every replace below is a no-op and an empty page loads.
            String about = "";
            try {
                InputStream in_s = getResources().openRawResource(R.raw.about_this_app);
                // The buffer is sized by available(), and new String(b) decodes with the platform
                // default charset.
                byte[] b = new byte[in_s.available()];
                in_s.read(b);
                about = new String(b);
            } catch (Exception e) {
            }

            // A null or empty support URL sets the support block's visibility value to none
            // instead of block. Otherwise the URL fills the href, and the same URL with any
            // mailto: prefix removed fills the visible text.
            if (org.getSupportUrl() != null && org.getSupportUrl().length() > 0) {
                String supportUrl = org.getSupportUrl();
                about = about.replace("{SupportVisibility}", "block").replace("{SupportUrlHref}", supportUrl);
                about = about.replace("{SupportUrlText}", supportUrl.replace("mailto:", ""));
            } else {
                about = about.replace("{SupportVisibility}", "none");
            }

            // The short name is used only in branded builds and only when non-empty; otherwise
            // generic wording fills in.
            if (getApplicationManager().isBrandedVersion() && org.getShortName().length() > 0) {
                about = about.replace("{OrganizationName}", org.getShortName());
            } else {
                about = about.replace("{OrganizationName}", "your organization");
            }

            if (getApplicationManager().isBrandedVersion()) {
                about = about.replace("{AppName}", getString(R.string.app_name));
            } else {
                about = about.replace("{AppName}", "MemberCentric");
            }

            // For branded apps, the lowercased tenant code (if available) is prepended to the branded feedback address
            if (getApplicationManager().isBrandedVersion()) {
                String tenant = "";
                if (org.getTenantCode() != null && org.getTenantCode().isEmpty() == false) {
                    tenant = org.getTenantCode().toLowerCase();
                }
                // For example, tenant code ABC gives abc joined to the branded suffix; with no
                // tenant code the suffix alone is used.
                about = about.replace("{FeedbackEmail}", tenant + FEEDBACK_EMAIL_BRANDED);
            } else {
                about = about.replace("{FeedbackEmail}", FEEDBACK_EMAIL_EXPRESS);
            }

            // Read from the device clock at each load, so the page always shows the current
            // calendar year.
            about = about.replace("{Year}", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

            wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // The asset base URL lets relative paths in the template resolve against the app's
            // assets folder.
            wv.loadDataWithBaseURL("file:///android_asset/", about, "text/html", "utf-8", null);
        }
    }

}
