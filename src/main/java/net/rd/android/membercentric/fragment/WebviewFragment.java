package net.rd.android.membercentric.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at url (a custom navigation item of the organization) in a WebView. Links open
 * inside the same view.
 */
public class WebviewFragment extends Fragment {

    private static final String STATE_URL = "url";

    public String url = null;

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // url is set by the caller before the fragment is added; after a re-creation it comes back
        // from the saved state.
        if (url == null && savedInstanceState != null) {
            url = savedInstanceState.getString(STATE_URL);
        }

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        if (url != null) {
            webView.loadUrl(url);
        }

        return webView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_URL, url);
    }
}
