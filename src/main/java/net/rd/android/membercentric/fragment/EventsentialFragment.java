/*
 * Promotes a companion app configured on the selected organization. It shows a promo text filled
 * with the organization and app names, loads the app's logo with Picasso, and offers either a
 * launch button or a Play Store badge, depending on whether the app's package is installed.
 * onCreateView only finds the views, and setUpView, run from each onResume, fills them and checks
 * the installation again, so the layout changes after the user installs or removes the app. A
 * click on the logo does the same thing as whichever of the two buttons is visible.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;

public class EventsentialFragment extends BaseFragment {
    private static final String TAG = "EventsentialFragment";
    
    // View elements
    private TextView promoText;
    private ImageView eventsentialLogo;
    private ImageButton googlePlayBadge;
    private Button launchIt;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        
        // Get model objects
        Organization org = getApplicationManager().getSelectedOrg();
        
        if (org != null && container != null) {
            fragmentView = inflater.inflate(R.layout.eventsential_activity, container, false);
            
            // Get view elements
            promoText = (TextView) fragmentView.findViewById(R.id.promoText);
            eventsentialLogo = (ImageView) fragmentView.findViewById(R.id.eventsentialLogo);
            googlePlayBadge = (ImageButton) fragmentView.findViewById(R.id.googlePlayBadge);
            launchIt = (Button) fragmentView.findViewById(R.id.launchIt);
            
            // Load data in onResume() so the installed check is repeated each time the fragment returns
        } else {
            // In this branch the view fields stay null, which is why setUpView checks promoText.
            fragmentView = new View(getActivity());
        }
        return fragmentView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Because setUpView runs here, the text, logo and listeners are rebuilt every time the
        // fragment resumes.
        setUpView();
    }
    
    @Override
    public void setUpView() {
        // Get model objects
        Organization org = getApplicationManager().getSelectedOrg();
        
        // promoText stays null when onCreateView returned the placeholder (no org or container)
        if (org != null && getActivity() != null && promoText != null) {
            // Set promo text
            String strPromoText = getString(R.string.EventsentialPromoText);
            // String.replace swaps every occurrence, so each placeholder may appear more than once
            // in the resource text.
            strPromoText = strPromoText.replace("[TenantName]", org.getLongName());
            strPromoText = strPromoText.replace("[AppName]", org.getEsAppName());
            promoText.setText(strPromoText);
            
            // Set logo
            Picasso.with(getActivity()).load(org.getEsAppLogoUrl()).into(eventsentialLogo);
            
            // Configure for user action
            final String appName = org.getEsAppName();
            // The package id is used both to open the store page and to launch the installed app.
            final String packageId = org.getEsPackageId();
            // A market: URI is handled by a store app on the device. If no activity accepts it,
            // startActivity throws and the click handler logs the error.
            final String marketUrl = "market://details?id=" + packageId;
            
            // Listeners are set again on each resume, and each new one replaces the previous one.
            googlePlayBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to open Play Store page: " + e.getMessage());
                        // The stack trace is printed only when the message is null, so that the
                        // log still holds something useful.
                        if (e.getMessage() == null) { 
                            e.printStackTrace();
                        }
                    }
                }
            });
            
            launchIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        PackageManager manager = getActivity().getPackageManager();
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity, so the addCategory call that follows throws
                        // NullPointerException, and the catch then shows the toast.
                        intent = manager.getLaunchIntentForPackage(packageId);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
                        if (e.getMessage() == null) { 
                            e.printStackTrace();
                        }
                        // The error text uses the same [AppName] placeholder as the promo text.
                        String msg = getResources().getString(R.string.ErrorUnableToLaunchEventsential);
                        msg = msg.replace("[AppName]", appName);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show(); 
                    }
                }
            });
            
            // Check if the app is installed on the device
            boolean appIsInstalled = false;
            // Installation is found by scanning every installed package for an exact match on the
            // package id.
            try {
                List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(0);
                for(PackageInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(org.getEsPackageId())) {
                        appIsInstalled = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // If the scan fails, appIsInstalled stays false and the store badge is shown.
                Log.e(TAG, "Exception caught while attempting to search for Eventsential on the device: " + e.getMessage());
            }
            // Configure layout for user
            if (appIsInstalled) {
                // Only one of the two buttons is shown at a time, and the logo listener below
                // matches it.
                launchIt.setVisibility(View.VISIBLE);
                googlePlayBadge.setVisibility(View.GONE);
                // When the app is installed, tapping the logo launches it in the same way as the
                // launch button.
                eventsentialLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            PackageManager manager = getActivity().getPackageManager();
                            intent = manager.getLaunchIntentForPackage(packageId);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
                            if (e.getMessage() == null) { 
                                e.printStackTrace();
                            }
                            String msg = getResources().getString(R.string.ErrorUnableToLaunchEventsential);
                            msg = msg.replace("[AppName]", appName);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show(); 
                        }
                    }
                });
            } else {
                launchIt.setVisibility(View.GONE);
                googlePlayBadge.setVisibility(View.VISIBLE);
                // When the app is missing, tapping the logo opens the store page in the same way
                // as the badge.
                eventsentialLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to open Play Store page: " + e.getMessage());
                            if (e.getMessage() == null) { 
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }
}
