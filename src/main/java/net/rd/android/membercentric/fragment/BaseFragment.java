package net.rd.android.membercentric.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Sponsorship;

/**
 * Defines the standard behavior for fragments in this app
 */
public abstract class BaseFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Placeholder so subclasses that do not override this still return a non-null view.
    return new View(getActivity());
  }

  protected ApplicationManager getApplicationManager() {
    return ApplicationManager.getInstance();
  }

  /**
   * Retrieves an integer bitmask that can be passed to TextView.setAutoLinkMask(), indicating which
   * kinds of objects in a TextView should be automatically linked. The result is cached in the
   * ApplicationManager. The following kinds are supported:
   * 
   * 1 = Web URLs, only if an activity can view http links. 2 = E-mail addresses, only if an
   * activity can handle a send intent.
   * 
   * @param Context context
   * @return
   */
  protected int getAutoLinkMask(Context context) {
    // Null means the mask has not been computed yet; once stored, later calls skip the package
    // queries.
    Integer rv = getApplicationManager().getAutoLinkMask();
    if (rv == null) {
      // Start with both bits set and subtract each one no activity can handle, e.g. no e-mail
      // handler leaves 3 - 2 = 1.
      rv = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES;
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.setType("plain/text");
      if (!canHandleIntent(context, emailIntent)) {
        rv -= Linkify.EMAIL_ADDRESSES;
      }
      // This URI is only used to ask whether some activity views http links; it is never opened.
      Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
      if (!canHandleIntent(context, webIntent)) {
        rv -= Linkify.WEB_URLS;
      }
      getApplicationManager().setAutoLinkMask(rv);
    }
    return rv;
  }

  /**
   * Convenience method to check whether an intent can be successfully resolved
   * 
   * @param Context context
   * @param Intent intent
   * @return
   */
  protected boolean canHandleIntent(Context context, Intent intent) {
    List<ResolveInfo> resolveInfo =
        context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return (resolveInfo.size() > 0) ? true : false;
  }

  public abstract void setUpView();

  public void onSearchPressed() {

  }

  /**
   * Builds the sponsorship header for the given community, or returns null if the organization has
   * no matching sponsorship
   * 
   * @param LayoutInflater inflater
   * @param Organization org
   * @param String key
   */
  protected FrameLayout configureSponsorship(final LayoutInflater inflater, final Organization org, final String key) {
    ArrayList<Sponsorship> sponsorships = org.getSponsorships();
    // Inflated up front and dropped again if no sponsorship matches.
    FrameLayout sponsorshipHeader = (FrameLayout) inflater.inflate(R.layout.header_sponsorship, null);
    ImageView sponsorshipBanner = (ImageView) sponsorshipHeader.findViewById(R.id.listSponsorshipBanner);
    boolean hasSponsorship = false;
    for (Sponsorship sponsorship : sponsorships) {
      // Matches "community-" plus the key; with a null key, "community-all" also matches.
      if (!sponsorship.getId().equals("community-" + key)
          && !(key == null && sponsorship.getId().equals("community-all"))) {
        continue;
      }
      hasSponsorship = true;
      // This actually requires that a sponsor has exactly the right banner size, likely it will get cropped
      // too much...
      // TODO: Add instructions to web UI on proper size
      Picasso.with(getActivity()).load(sponsorship.getImageUrl()).into(sponsorshipBanner);
      // The click URL rides on the view's tag so the listener reads it at click time.
      sponsorshipHeader.setTag(sponsorship.getClickUrl());
      final String tenantCode = org.getTenantCode();
      sponsorshipHeader.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            String url = (String) v.getTag();
            Uri uri = null;
            try {
              if (!url.startsWith("http")) {
                url = "http://" + url;
              }
              uri = Uri.parse(url);
            } catch (Exception e) {
              // Url could not be loaded, likely listed wrong or blank. We are catching it here so that the app does
              // not crash
            }
            if (uri != null) {
              Map<String, String> eventParams = new HashMap<String, String>();
              eventParams.put("TenantCode", tenantCode);
              FlurryAgent.logEvent("Sponsorship ad was tapped", eventParams);
              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              // With no handling activity this throws ActivityNotFoundException, which the outer
              // catch absorbs.
              startActivity(intent);
            } else {
              Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
            }
          } catch (Exception e) {
            // No clue what happened, we don't want to crash the app so just eat it
          }
        }
      });
      // Only the first matching sponsorship is used.
      break;
    }
    if (!hasSponsorship) {
      // Null tells the caller there is no header to add.
      sponsorshipHeader = null;
    }
    return sponsorshipHeader;
  }

  /**
   * Cancels the given notification, if it's in the status bar, based on its ID
   * 
   * @param Context ctx
   * @param int notifyId
   */
  public static void cancelNotification(Context ctx, int notifyId) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
    nMgr.cancel(notifyId);
  }
}
