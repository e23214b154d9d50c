/*
 * Shows one member's profile for the selected organization. An AsyncTask fetches the profile JSON,
 * and setUpView parses it into the name, email and phone rows, address, website, bio, education,
 * job history, demographics and avatar, plus a QR code of the viewer's contact key on their own
 * profile. onCreateView decides whether the profile is the viewer's own, which picks the menu file
 * and whether the contacts list is fetched to label the add/remove contact item. jsonData, the
 * str* values and menu are shared by the task callbacks, the view setup and the menu handlers, so
 * menu actions use whatever the last setUpView stored. onPause cancels pending loads and clears
 * their progress UI, and onResume restarts a profile load that never delivered.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.activity.LoginActivity;
import net.rd.android.membercentric.activity.OrgListActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing a single user profile
 */
public class UserProfileFragment extends BaseFragment {
    private static final String TAG = "UserProfileFragment";
    /**
     * Width and height in pixels of the generated QR bitmap. The same value goes to the encoder
     * and to Bitmap.createBitmap, and the pixel copy loop walks 0 to 299 on both axes with it, so
     * all three stay in step.
     */
    private static final int QR_CODE_SIZE = 300;

    /**
     * Action bar menu captured in onCreateOptionsMenu and null until the host builds it. That is
     * why updateFriendStatus and updateSendEmailMenuItem check it, and why onCreateOptionsMenu
     * reapplies their state when the menu arrives after the data.
     */
    private Menu menu = null;
    /**
     * Key of the profile to show, read from the "ContactKey" argument. Null or empty means the
     * viewer's own profile. The same value goes to the profile request, the friend request tasks
     * and the compose screen.
     */
    private String contactKey;
    /**
     * Ids of the people in cachedContacts, rebuilt on each updateFriendStatus call and searched
     * for contactKey to choose the contact menu title.
     */
    private ArrayList<String> friendContactKeys = new ArrayList<String>();
    /**
     * Last contacts list delivered by GetContactsTask. It is empty until then, so the contact menu
     * title is only updated once a response has arrived.
     */
    private ArrayList<Person> cachedContacts = new ArrayList<Person>();

    /**
     * Set in onCreateView. It selects the self menu, skips the contacts fetch, keeps the
     * send-email item visible and enables QR code generation.
     */
    private boolean isOwnProfile = false;
    /**
     * Set by setUpView when no email row is shown. updateSendEmailMenuItem then hides the
     * send-email item, either at once or when the menu is created later.
     */
    private boolean hideSendEmail = false;
    /**
     * False while a profile request is in flight and true once setUpView has filled the views.
     * onCreateOptionsMenu uses it to know that hideSendEmail reflects loaded data.
     */
    private boolean finishedLoading = false;
    /**
     * Taken from the profile's IsCompany value. It picks a square, uncropped avatar instead of an
     * oval, center-cropped one.
     */
    private boolean isCompany = false;

    /**
     * Display values built by setUpView and reset to empty at the start of each run. Click
     * listeners and menu actions read them later. For example, strPhone feeds the device-contacts
     * insert and strName feeds the compose screen and the action bar title.
     */
    private String avatarUrl, strJobHistory, strEducation, strBio, strWebsite, strAddress,
            strEmail, strPhone, strCompanyName, strJobTitle, strName;
    private TextView name, jobTitle, companyName, bio, education, jobHistory, bioLabel,
            educationLabel, jobHistoryLabel;
    private RoundedImageView avatar;
    /**
     * Pull-to-refresh container. It is null when onCreateView produced the blank fallback view,
     * which is how onResume and onPause tell a real layout from the fallback.
     */
    private SwipeRefreshLayout ptrLayout;
    /**
     * Containers filled or shown by setUpView. The email, phone and demographics containers are
     * emptied with removeAllViews and rebuilt on each run. The address and website layouts are
     * reused, and only made visible when there is text.
     */
    private LinearLayout emailLayout, phoneLayout, addressLayout, websiteLayout,
            demographicsLayout, qrCodeContainer;
    private ImageView myQrCode;
    /**
     * QR bitmap of the viewer's own contact key. It is generated on the first own-profile
     * setUpView and then kept, so later refreshes reuse it instead of encoding again.
     */
    private Bitmap qrCode = null;
    /**
     * Raw profile JSON from the last successful GetProfileTask. Null means no profile has been
     * delivered yet, which makes setUpView return early and lets onResume start a new load.
     */
    private String jsonData;

    // Async tasks
    private GetCommunitiesTask getCommunitiesTask;
    /**
     * Handle to the current profile load, kept so cancelTasks can stop it. cancelTasks sets it
     * back to null, and onResume reads null as "no load pending".
     */
    private GetProfileTask getProfileTask;
    /**
     * Handle to the latest contacts fetch started by getContacts.
     */
    private GetContactsTask getContactsTask;

    /**
     * Reads the contact key before any view exists. getArguments() is dereferenced directly, so
     * the fragment has to be created with an arguments bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declare this fragment has an action bar menu
        setHasOptionsMenu(true);

        // Pull contact key from passed arguments
        contactKey = getArguments().getString("ContactKey");
    }

    /**
     * Builds the profile layout only when an organization is selected and a container is supplied.
     * Otherwise it returns an empty View and leaves every view field null. On the real path it
     * wires pull-to-refresh and decides isOwnProfile. It then starts the modal profile load and,
     * for someone else's profile, the contacts fetch whose result labels the contact menu item.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retrieve the selected org.
        Organization org = getApplicationManager().getSelectedOrg();

        View fragmentView;

        if(org != null && container != null) {
            // Inflate the layout for this fragment
            fragmentView = inflater.inflate(R.layout.user_profile_activity, container, false);

            ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);

            emailLayout = (LinearLayout) fragmentView.findViewById(R.id.profileEmail);
            phoneLayout = (LinearLayout) fragmentView.findViewById(R.id.profilePhone);
            addressLayout = (LinearLayout) fragmentView.findViewById(R.id.profileAddress);
            websiteLayout = (LinearLayout) fragmentView.findViewById(R.id.profileWebsite);
            demographicsLayout = (LinearLayout) fragmentView.findViewById(R.id.profileDemographics);
            avatar = (RoundedImageView) fragmentView.findViewById(R.id.profileIcon);
            name = (TextView) fragmentView.findViewById(R.id.profileName);
            jobTitle = (TextView) fragmentView.findViewById(R.id.profileJobTitle);
            companyName = (TextView) fragmentView.findViewById(R.id.profileCompanyName);
            bioLabel = (TextView) fragmentView.findViewById(R.id.profileBioLabel);
            bio = (TextView) fragmentView.findViewById(R.id.profileBio);
            educationLabel = (TextView) fragmentView.findViewById(R.id.profileEducationLabel);
            education = (TextView) fragmentView.findViewById(R.id.profileEducation);
            jobHistoryLabel = (TextView) fragmentView.findViewById(R.id.profileJobHistoryLabel);
            jobHistory = (TextView) fragmentView.findViewById(R.id.profileJobHistory);
            qrCodeContainer = (LinearLayout) fragmentView.findViewById(R.id.QRCodeContainer);
            myQrCode = (ImageView) fragmentView.findViewById(R.id.myQrCode);

            // Pull to refresh listener
            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull forces a network refresh without the modal dialog, since the swipe
                    // spinner already shows progress. GetProfileTask.onPostExecute stops the
                    // spinner when the response is handled.
                    getProfile(false, true);
                }
            });

            // Pull to refresh colors
            ptrLayout.setColorSchemeColors(org.getMainColor());

            // Check if we dealing with our own profile
            String ourContactKey = PreferencesManager.getSelfContactKey(getActivity(), org.getTenantCode());
            // The profile is the viewer's own when no key was passed, or when the key equals the
            // signed-in user's key for this tenant. If no self key is stored, only a null or empty
            // contactKey counts as own.
            if (contactKey == null || contactKey.length() == 0 || (ourContactKey != null && contactKey.equals(ourContactKey))) {
                isOwnProfile = true;
            }

            // Start async task to get all profile data
            getProfile(true, false);

            // Start async task to get all contacts data
            if (!isOwnProfile) {
                // Only needed for other people. Its result decides whether the menu offers adding
                // or removing this person as a contact.
                getContacts(false);
            }

        } else {
            // There was no view for this fragment?
            fragmentView = new View(getActivity());
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A profile load cancelled by onPause never delivered: start it again. At first creation
        // the load onCreateView started is still held in getProfileTask.
        if (ptrLayout != null && getProfileTask == null && jsonData == null) {
            getProfile(true, false);
        }
    }

    @Override
    public void onPause() {
        // cancelTasks also nulls getProfileTask. That null is what lets onResume restart the load
        // when jsonData is still null.
        cancelTasks();

        // The cancelled tasks' onPostExecute would have closed the loading dialog and spinner.
        LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
        // The tag matches the one GetProfileTask.onPreExecute uses to show the dialog.
        // commitAllowingStateLoss lets the removal go through even if the activity's state has
        // already been saved while pausing.
        if (d != null && d.getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
        }
        // Null when onCreateView returned the blank fallback view.
        if (ptrLayout != null) {
            ptrLayout.setRefreshing(false);
        }

        super.onPause();
    }


    /* Asynchronous Helper Methods */

    private void getProfile(boolean asModal, boolean forceRefresh) {
        // Validate the fragment is attached to an activity
        if (getActivity() != null) {
            // Cleared so that a menu rebuilt while this request runs does not apply hideSendEmail
            // as though data had loaded. setUpView sets it back to true when it finishes.
            finishedLoading = false;
            // Retrieve the selected org.
            Organization org = getApplicationManager().getSelectedOrg();

            // Retrieve the user profile
            getProfileTask = new GetProfileTask(getActivity(), asModal, false);
            // Args is an inner class of the task, hence the getProfileTask.new syntax. asModal
            // decides whether a LoadingDialog appears, and forceRefresh is passed on to
            // NetworkManager.getUserProfileJson.
            GetProfileTask.Args args = getProfileTask.new Args(org.getTenantCode(), contactKey, forceRefresh);
            // THREAD_POOL_EXECUTOR lets this request run alongside the contacts fetch instead of
            // queuing behind it on AsyncTask's default serial executor.
            getProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * Starts a contacts fetch only while attached. forceRefresh true is used after an unfriend so
     * the new list reflects the removal. The result lands in cachedContacts through
     * GetContactsTask.onPostExecute, which then calls updateFriendStatus.
     */
    private void getContacts(boolean forceRefresh) {
        // Validate the fragment is attached to an activity
        if (getActivity() != null) {
            // Retrieve the selected org.
            Organization org = getApplicationManager().getSelectedOrg();

            // Retrieve list of user's contacts
            getContactsTask = new GetContactsTask(getActivity());
            GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), forceRefresh);
            getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    // After data from the server is received, call this method to
    // store the JSON string and then set up the view with it.
    private void setUpView(String json) {
        // Stored before rendering because the no-argument setUpView reads jsonData, and because
        // onResume checks it to decide whether a reload is needed.
        jsonData = json;
        setUpView();
    }

    /**
     * Renders the profile from jsonData, or from fixed sample values when the application manager
     * asks for fake data. It resets every display string, parses the JSON into them, and then
     * fills each section in turn. While jsonData is null and fake data is off, it returns early
     * and leaves the views as they are. As the BaseFragment override, it can also be called again
     * to redraw from the stored JSON.
     */
    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        // Needs both an org, for its colors, and an attached activity, for inflating rows and
        // reaching the action bar.
        if (org != null && getActivity() != null) {
            // Every display value starts empty, so a field missing from this response does not
            // keep text from an earlier one.
            avatarUrl = "";
            strEmail = "";
            strJobHistory = "";
            strEducation = "";
            strBio = "";
            strWebsite = "";
            strAddress = "";
            strCompanyName = "";
            strJobTitle = "";
            strName = "";
            strPhone = "";
            ArrayList<String> nonPrimaryEmailAddresses = new ArrayList<String>();
            ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
            // Demographic titles and their combined values, paired by index when the rows are
            // built.
            ArrayList<String> demoHeaders = new ArrayList<String>();
            ArrayList<String> demoValues = new ArrayList<String>();

            // Refresh the header
            ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();

            // Configure data for viewing
            if (getApplicationManager().getUseFakeData()) {
                // Configure fake data
                strName = "Jane Sample";
                strJobTitle = "Marketing Manager";
                strCompanyName = "Example Corp";
                strEmail = "jane.sample@examplecorp.example";
                strAddress += "100 Main Street\n";
                strAddress += "Suite 100\n";
                strAddress += "Springfield, ST 00000";
                strAddress += "\nUnited States";
                strWebsite = "www.examplecorp.example";
                strBio += "My passion is helping you learn how to connect, communicate, and collaborate " +
                        "more productively so you can accomplish your goals.";
                strEducation += "Example State University\n";
                strEducation += "Bachelor of Arts\n";
                strEducation += "Communications\n";
                strJobHistory += "Example Corp\n";
                strJobHistory += "Marketing Manager\n";
                strJobHistory += "February 2013 - Present\n\n";
                strJobHistory += "Sample Engineering Society\n";
                strJobHistory += "Digital Community Specialist\n";
                strJobHistory += "Arpil 2002 - January 2013\n";
                avatarUrl = "https://gateway.example/Content/FakeProfilePhotos/janesample.jpg";
            } else {
                // Confirm fresh data exists to load
                if (jsonData == null) {
                    // Reached when setUpView runs before GetProfileTask delivers. The view keeps
                    // its current contents and finishedLoading stays as it was.
                    Log.d(TAG, "Profile data not loaded yet; aborting view setup");
                    return;
                }

                JSONObject jsonObj = null;

                if (jsonData != null) {
                    try {
                        // A parse failure leaves jsonObj null. That leads to the error dialog
                        // below, and every field stays empty.
                        jsonObj = new JSONObject(jsonData);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error trying to parse JSON data: " + e.getMessage());
                    }

                    if (jsonObj != null) {
                        strName = jsonObj.optString("DisplayName");
                        // Falls back to first and last name when DisplayName is missing. optString
                        // gives "" for a missing key, so a profile with only FirstName "Ann"
                        // yields "Ann " with a trailing space.
                        if (strName.length() == 0) {
                            strName = jsonObj.optString("FirstName") + " " + jsonObj.optString("LastName");
                        }

                        strJobTitle = jsonObj.optString("CompanyTitle");
                        strCompanyName = jsonObj.optString("CompanyName");
                        // Only a non-empty EmailAddress replaces the "" default. An empty one
                        // leaves the email section hidden and triggers hiding the send-email menu
                        // item.
                        if (jsonObj.optString("EmailAddress") != null && jsonObj.optString("EmailAddress").length() > 0) {
                            strEmail = jsonObj.optString("EmailAddress");
                        }

                        // Support phones
                        if (jsonObj.optString("Phone1") != null && jsonObj.optString("Phone1").length() > 0) {
                            String phone1 = jsonObj.optString("Phone1");
                            String phone1Type = jsonObj.optString("Phone1Type");
                            phoneNumbers.add(new PhoneNumber(phone1, phone1Type));
                        }
                        if (jsonObj.optString("Phone2") != null && jsonObj.optString("Phone2").length() > 0) {
                            String phone2 = jsonObj.optString("Phone2");
                            String phone2Type = jsonObj.optString("Phone2Type");
                            phoneNumbers.add(new PhoneNumber(phone2, phone2Type));
                        }
                        if (jsonObj.optString("Phone3") != null && jsonObj.optString("Phone3").length() > 0) {
                            String phone3 = jsonObj.optString("Phone3");
                            String phone3Type = jsonObj.optString("Phone3Type");
                            phoneNumbers.add(new PhoneNumber(phone3, phone3Type));
                        }
                        if (jsonObj.optString("Phone4") != null && jsonObj.optString("Phone4").length() > 0) {
                            String phone4 = jsonObj.optString("Phone4");
                            String phone4Type = jsonObj.optString("Phone4Type");
                            phoneNumbers.add(new PhoneNumber(phone4, phone4Type));
                        }

                        // Support addresses
                        try {
                            // Only the first address is shown. A missing or empty Addresses array
                            // throws JSONException, which leaves strAddress empty and the address
                            // row hidden.
                            JSONObject o = jsonObj.getJSONArray("Addresses").getJSONObject(0);
                            String address1 = o.optString("Address1");
                            String address2 = o.optString("Address2");
                            String address3 = o.optString("Address3");
                            String city = o.optString("City");
                            String state = o.optString("StateProvinceCode");
                            String zip = o.optString("PostalCode");
                            String country = o.optString("CountryName");

                            // Lines are joined with newlines and empty parts are dropped. Example:
                            // Address1 "A1", City "C", StateProvinceCode "S", PostalCode "Z" and
                            // CountryName "N" give "A1\nC, S Z\nN".
                            if (address1.length() > 0) {
                                strAddress += address1 + "\n";
                            }
                            if (address2.length() > 0) {
                                strAddress += address2 + "\n";
                            }
                            if (address3.length() > 0) {
                                strAddress += address3 + "\n";
                            }
                            // State and postal code are appended only when a city is present. A
                            // state with no city is not shown.
                            if (city.length() > 0) {
                                strAddress += city;
                                if (state.length() > 0) {
                                    strAddress += ", " + state;
                                }
                                if (zip.length() > 0) {
                                    strAddress += " " + zip;
                                }
                            }
                            if (country.length() > 0) {
                                strAddress += "\n" + country;
                            }
                        } catch (JSONException e) {
                        }

                        // Support website URL
                        try {
                            // getString throws when the key is absent, which leaves strWebsite
                            // empty so the website row stays hidden.
                            strWebsite = jsonObj.getString("WebsiteUrl");
                        } catch (JSONException e) {
                        }

                        // Support for bio
                        try {
                            // Description is nested under Profile, and a missing value at either
                            // level leaves strBio empty. The text is HTML-converted when
                            // displayed.
                            strBio = jsonObj.getJSONObject("Profile").getString("Description");
                        } catch (JSONException e) {
                        }

                        // Support for education history
                        try {
                            // Each school becomes a block, with a blank line between blocks. The
                            // inner catch skips a malformed entry while later entries still
                            // render, and the outer catch covers a missing EducationEntries array.
                            JSONArray schools = jsonObj.getJSONArray("EducationEntries");
                            for (int i = 0; i < schools.length(); i++) {
                                try {
                                    JSONObject school = schools.getJSONObject(i);
                                    String schoolName = school.optString("SchoolName");
                                    String city = school.optString("City");
                                    String state = school.optString("StateCode");
                                    String startYr = school.optString("FromYear");
                                    String endYr = school.optString("ToYear");
                                    String degree = school.optString("Degree");
                                    String major = school.optString("FieldOfStudy");

                                    if (i > 0) {
                                        strEducation += "\n\n";
                                    }

                                    if (schoolName.length() > 0) {
                                        strEducation += schoolName;
                                    }
                                    if (city.length() > 0) {
                                        strEducation += "\n" + city;
                                        if (state.length() > 0) {
                                            strEducation += ", " + state;
                                        }
                                    }
                                    // A year of "0" counts as absent. Example: FromYear "2001" and
                                    // ToYear "2005" add "\n2001 - 2005", while FromYear "2001"
                                    // with ToYear "0" adds just "\n2001".
                                    if ((startYr.length() > 0 && !startYr.equals("0")) || (endYr.length() > 0 && !endYr.equals("0"))) {
                                        strEducation += "\n";
                                    }
                                    if (startYr.length() > 0 && !startYr.equals("0")) {
                                        strEducation += startYr;
                                        if (endYr.length() > 0 && !endYr.equals("0")) {
                                            strEducation += " - ";
                                        }
                                    }
                                    if (endYr.length() > 0 && !endYr.equals("0")) {
                                        strEducation += endYr;
                                    }
                                    // Degree and field of study share one line and are joined by
                                    // ", " only when both exist. Example: Degree "BA" and
                                    // FieldOfStudy "History" give "BA, History".
                                    if (degree.length() > 0 || major.length() > 0) {
                                        strEducation += "\n";
                                        if (degree.length() > 0) {
                                            strEducation += degree;
                                            if (major.length() > 0) {
                                                strEducation += ", ";
                                            }
                                        }
                                        if (major.length() > 0) {
                                            strEducation += major;
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        } catch (JSONException e) {
                        }

                        // Support for job history
                        try {
                            // Each job's FromDate and ToDate are read as strings expected to start
                            // with "YYYY-MM". The year is taken from characters 0 to 4 and the
                            // month from characters 5 to 7.
                            JSONArray jobRecords = jsonObj.getJSONArray("WorkHistory");
                            for (int i = 0; i < jobRecords.length(); i++) {
                                try {
                                    JSONObject jobRecord = jobRecords.getJSONObject(i);
                                    String title = jobRecord.optString("Title");
                                    String company = jobRecord.optString("OrganizationName");

                                    String startDate = jobRecord.optString("FromDate");
                                    String endDate = jobRecord.optString("ToDate");
                                    // Example: a FromDate of "2013-02-01T00:00:00" gives startYear
                                    // "2013" here and, below, startMonth 2. A date shorter than
                                    // seven characters throws, and the entry is skipped by the
                                    // catch.
                                    String startYear = startDate.substring(0, 4);
                                    String endYear = endDate.substring(0, 4);
                                    // Trace for a current job starting February 2013 (ToDate year
                                    // 1753): endYear becomes "present". The rendering below then
                                    // clears the end month name, so the line reads "February 2013
                                    // -" followed by " present".
                                    if (endYear.equals("1753")) { // special value to indicate current employment
                                        if (startYear.equals("1753")) { // handle empty dates
                                            startYear = "";
                                            endYear = "";
                                        } else {
                                            endYear = "present";
                                        }
                                    }

                                    int startMonth = Integer.parseInt(startDate.substring(5, 7));
                                    int endMonth = Integer.parseInt(endDate.substring(5, 7));
                                    // Month names come from the default locale, and month 1 maps
                                    // to index 0. A month of "00" gives index -1, whose
                                    // ArrayIndexOutOfBoundsException is an
                                    // IndexOutOfBoundsException and so skips the entry.
                                    String startMonthStr = new DateFormatSymbols().getMonths()[startMonth-1];
                                    String endMonthStr = new DateFormatSymbols().getMonths()[endMonth-1];

                                    if (i > 0) {
                                        strJobHistory += "\n\n";
                                    }

                                    // A job is only printed when it has an organization name. The
                                    // title and the date range follow on their own lines.
                                    if (company.length() > 0) {
                                        strJobHistory += company;
                                        if (title.length() > 0) {
                                            strJobHistory += "\n" + title;
                                        }
                                        if (startMonthStr.length() > 0 && startYear.length() > 0) {
                                            strJobHistory += "\n" + startMonthStr;
                                            strJobHistory += " " + startYear;
                                        } else if (startYear.length() > 0) {
                                            strJobHistory += "\n" + startYear;
                                        }
                                        if (endMonthStr.length() > 0 && endYear.length() > 0) {
                                            // When the end is "present", the month text is emptied
                                            // so that no month name appears before the word
                                            // present.
                                            if (endYear.equals("present")) { // special value to indicate current employment
                                                endMonthStr = "";
                                            }
                                            strJobHistory += " - " + endMonthStr;
                                            strJobHistory += " " + endYear;
                                        } else if (endYear.length() > 0) {
                                            strJobHistory += " - " + endYear;
                                        }
                                    }
                                } catch (JSONException | IndexOutOfBoundsException | NumberFormatException e) {
                                    // An entry whose dates are missing or not "YYYY-MM..." is
                                    // skipped, like a malformed one.
                                }
                            }
                        } catch (JSONException e) {
                        }

                        // Attempt to set the avatar URL
                        if (jsonObj.has("LargePictureUrl") && jsonObj.opt("LargePictureUrl") != null && jsonObj.optString("LargePictureUrl").length() > 0) {
                            // The large picture is used when it is present and non-empty.
                            // Otherwise PictureUrl is used, which may itself be empty and then
                            // leads to the placeholder image.
                            avatarUrl = jsonObj.optString("LargePictureUrl");
                        } else {
                            avatarUrl = jsonObj.optString("PictureUrl");
                        }
                        // A value starting with "//" has no scheme, so "http:" is prepended before
                        // Picasso loads it.
                        if (avatarUrl.startsWith("//")) {
                            avatarUrl = "http:" + avatarUrl;
                        }

                        // Attempt to set the "IsCompany" flag
                        if (jsonObj.has("IsCompany") && jsonObj.opt("IsCompany") != null && jsonObj.optString("IsCompany").length() > 0) {
                            // isCompany is only overwritten when the key has a value. Otherwise it
                            // keeps whatever an earlier load set.
                            isCompany = jsonObj.optBoolean("IsCompany");
                        }
                    } else {
                        // Alert of error
                        ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoadProfile)).show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                    }
                } else {
                    // Alert of error
                    ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoadProfile)).show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                }
            }

            // Refresh the header
            ab.setTitle(strName);
            // The action bar title and the header both show strName, which stays empty if the JSON
            // could not be parsed.
            name.setText(strName);
            jobTitle.setText(strJobTitle);
            companyName.setText(strCompanyName);

            // Configure the email
            emailLayout.removeAllViews();
            // Each email address becomes a button row inflated from user_profile_button. In that
            // row, child 0 is the text, child 1 the label and child 2 the icon, and setUpIcon and
            // the color tint rely on that order.
            if (strEmail.length() > 0 || (nonPrimaryEmailAddresses != null && nonPrimaryEmailAddresses.size() > 0)) {
                emailLayout.setVisibility(View.VISIBLE);
                if (strEmail.length() > 0) {
                    LinearLayout row = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.user_profile_button, null);
                    // Rounded background with a 7 dp corner; see configureButtonDrawable for the
                    // pixel conversion.
                    GradientDrawable drawable = configureButtonDrawable(7, org);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        row.setBackground(drawable);
                    } else {
                        //noinspection deprecation
                        row.setBackgroundDrawable(drawable);
                    }
                    ((TextView) row.getChildAt(0)).setText(strEmail);
                    setUpIcon(row, R.drawable.ic_profile_email);
                    ((ImageView) row.getChildAt(2)).setColorFilter(org.getHlColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A 12 dp bottom margin converted to pixels, for example 24 px at density 2.0.
                    params.setMargins(0, 0, 0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())));
                    row.setLayoutParams(params);
                    row.setVisibility(View.VISIBLE);
                    // The address travels in the view tag, so the listener reads it from the
                    // clicked view.
                    row.setTag(strEmail);
                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // "plain/text" together with EXTRA_EMAIL prefills the recipient.
                                // If no app handles the intent, startActivity throws and the toast
                                // reports the missing feature.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("plain/text");
                                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{(String)v.getTag()});
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    emailLayout.addView(row);
                    emailLayout.invalidate();
                }

                // Add any non-primary email addresses
                for (String addr : nonPrimaryEmailAddresses) {
                    LinearLayout row = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.user_profile_button, null);
                    GradientDrawable drawable = configureButtonDrawable(7, org);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        row.setBackground(drawable);
                    } else {
                        //noinspection deprecation
                        row.setBackgroundDrawable(drawable);
                    }
                    ((TextView) row.getChildAt(0)).setText(addr);
                    setUpIcon(row, R.drawable.ic_profile_email);
                    ((ImageView) row.getChildAt(2)).setColorFilter(org.getHlColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())));
                    row.setLayoutParams(params);
                    row.setVisibility(View.VISIBLE);
                    row.setTag(addr);
                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("plain/text");
                                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{(String)v.getTag()});
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    emailLayout.addView(row);
                    emailLayout.invalidate();
                }
            } else {
                // Hide the menu option
                hideSendEmail = true;
                // Hides the item now if the menu exists. If it does not, onCreateOptionsMenu
                // applies hideSendEmail once finishedLoading is true.
                updateSendEmailMenuItem();
            }

            // Configure the phone
            phoneLayout.removeAllViews();
            if (!phoneNumbers.isEmpty()) {
                phoneLayout.setVisibility(View.VISIBLE);
                // The first number is the one the add-to-device-contacts action passes as the
                // phone extra.
                strPhone = phoneNumbers.get(0).number;
                for (PhoneNumber phoneNumber : phoneNumbers) {
                    LinearLayout row = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.user_profile_button, null);
                    ((TextView) row.getChildAt(0)).setText(phoneNumber.number);
                    TextView label = (TextView) row.getChildAt(1);
                    String labelStr = phoneNumber.label;
                    if (labelStr.length() > 0) {
                        // The label is title-cased, so "MOBILE" or "mobile" both become "Mobile".
                        label.setText(labelStr.substring(0, 1).toUpperCase(Locale.getDefault()) + labelStr.substring(1).toLowerCase(Locale.getDefault()));
                    } else {
                        label.setText("");
                    }
                    label.setTextColor(org.getHlColor());
                    label.setVisibility(View.VISIBLE);
                    String cleanNumber = phoneNumber.number;
                    // Builds the dial string by dropping everything from the first "x" (an
                    // extension) and then keeping digits only. Example: "(555) 010-2000 x12"
                    // becomes "5550102000".
                    int extIndex = cleanNumber.indexOf("x");
                    if (extIndex > -1) {
                        cleanNumber = cleanNumber.substring(0, extIndex);
                    }
                    cleanNumber = cleanNumber.replaceAll("[^\\d]", "");
                    row.setTag(cleanNumber);
                    GradientDrawable drawable = configureButtonDrawable(7, org);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        row.setBackground(drawable);
                    } else {
                        //noinspection deprecation
                        row.setBackgroundDrawable(drawable);
                    }
                    setUpIcon(row, R.drawable.ic_profile_phone);
                    ((ImageView) row.getChildAt(2)).setColorFilter(org.getHlColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())));
                    row.setLayoutParams(params);
                    row.setVisibility(View.VISIBLE);
                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Uri uri = null;
                            try {
                                String num = (String)v.getTag();
                                uri = Uri.parse("tel:" + num);
                            } catch (Exception e) {
                            }
                            try {
                                if (uri != null) {
                                    // ACTION_DIAL opens the dialer with the number filled in
                                    // rather than placing the call. A device without a dialer
                                    // makes startActivity throw, which the outer catch reports
                                    // with a toast.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(), R.string.ErrorUnableToDialNumber, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    phoneLayout.addView(row);
                    phoneLayout.invalidate();
                }
            }

            // Configure the address
            if (strAddress.length() > 0) {
                ((TextView) addressLayout.getChildAt(0)).setText(strAddress);
                ((TextView) addressLayout.getChildAt(0)).setMaxLines(6);
                // The address layout is reused across runs rather than rebuilt. Its text is
                // limited to six lines, and it gets the same rounded background and tinted icon as
                // the other rows.
                GradientDrawable drawable = configureButtonDrawable(7, org);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    addressLayout.setBackground(drawable);
                } else {
                    //noinspection deprecation
                    addressLayout.setBackgroundDrawable(drawable);
                }
                setUpIcon(addressLayout, R.drawable.ic_profile_location);
                ((ImageView) addressLayout.getChildAt(2)).setColorFilter(org.getHlColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                addressLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Every non-word character, including newlines, commas and spaces,
                            // becomes "+". For example, "A1\nC, S" becomes "A1+C++S" in the maps
                            // query.
                            String addr = strAddress.replaceAll("[\\W]", "+");
                            String url = "http://maps.google.com/maps?q=" + addr;
                            Uri uri = null;
                            try {
                                uri = Uri.parse(url);
                            } catch (Exception e) {
                            }
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToParseAddress), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                addressLayout.setVisibility(View.VISIBLE);
            }

            // Configure the website
            if (strWebsite.length() > 0) {
                ((TextView) websiteLayout.getChildAt(0)).setText(strWebsite);
                GradientDrawable drawable = configureButtonDrawable(7, org);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    websiteLayout.setBackground(drawable);
                } else {
                    //noinspection deprecation
                    websiteLayout.setBackgroundDrawable(drawable);
                }
                setUpIcon(websiteLayout, R.drawable.ic_profile_link);
                ((ImageView) websiteLayout.getChildAt(2)).setColorFilter(org.getHlColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                websiteLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            String url = strWebsite;
                            Uri uri = null;
                            try {
                                if (!strWebsite.startsWith("http")) {
                                    url = "http://" + strWebsite;
                                }
                                uri = Uri.parse(url);
                            } catch (Exception e) {
                            }
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                websiteLayout.setVisibility(View.VISIBLE);
            }

            // Configure the bio
            if (strBio.length() > 0) {
                // The bio is passed through Tools.convertHtml before display, while education and
                // job history below are shown as plain text.
                bio.setText(Tools.convertHtml(strBio));
                bio.setVisibility(View.VISIBLE);
                bioLabel.setTextColor(org.getMainColor());
                bioLabel.setVisibility(View.VISIBLE);
            }

            // Configure the education
            if (strEducation.length() > 0) {
                education.setText(strEducation);
                education.setVisibility(View.VISIBLE);
                educationLabel.setTextColor(org.getMainColor());
                educationLabel.setVisibility(View.VISIBLE);
            }

            // Configure the job history
            if (strJobHistory.length() > 0) {
                jobHistory.setText(strJobHistory);
                jobHistory.setVisibility(View.VISIBLE);
                jobHistoryLabel.setTextColor(org.getMainColor());
                jobHistoryLabel.setVisibility(View.VISIBLE);
            }

            // Demographics come from a second parse of jsonData after the other sections are
            // filled. With fake data and no stored JSON, this block is skipped and no demographics
            // appear.
            JSONObject jsonObj = null;

            // Load the user profile JSON and set up the view
            if (jsonData != null) {
                try {
                    jsonObj = new JSONObject(jsonData);
                } catch (JSONException e) {
                    Log.e(TAG, "Error trying to parse JSON data: " + e.getMessage());
                }

                if (jsonObj != null) {
                    // Set up the demographics fields

                    // Support for demographics
                    try {
                        JSONArray allDemographics = jsonObj.getJSONArray("Demographics");
                        for (int i = 0; i < allDemographics.length(); i++) {
                            try {
                                JSONObject demographics = allDemographics.getJSONObject(i);
                                String type = demographics.optString("DemographicType");
                                // The header is added before Values is read. An entry whose Values
                                // array is missing therefore leaves one more header than values.
                                demoHeaders.add(type);
                                String value = "";
                                JSONArray jValues = demographics.getJSONArray("Values");
                                for (int j = 0; j < jValues.length(); j++) {
                                    // Each value string is folded into one HTML fragment. A table
                                    // cell such as "<td>A</td>" becomes "A<br />".
                                    if(jValues.getString(j).contains("</td>")){
                                        String clean = jValues.getString(j).replace("<td>", "");
                                        clean = clean.replace("</td>", "<br />");
                                        value += clean;
                                    } else if(jValues.getString(j).contains("<li>") || jValues.getString(j).contains("</li>")){
                                        // List items become bullet lines, so "<li>X</li>" becomes
                                        // "&#8226;X<br />". Plain values end with "\n" instead.
                                        String clean = jValues.getString(j).replace("<li>", "&#8226;");
                                        clean = clean.replace("</li>", "<br />");
                                        value += clean;
                                    } else {
                                        value += jValues.getString(j) + "\n";
                                    }
                                }
                                demoValues.add(value);
                            } catch (JSONException e) {
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            // Configure the demographics
            demographicsLayout.removeAllViews();
            // Rows are built only when every header has a value at the same index. Unequal list
            // sizes leave the section without rows.
            if (!demoHeaders.isEmpty() && demoHeaders.size() == demoValues.size()) {
                demographicsLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < demoHeaders.size(); i++) {
                    LinearLayout row = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.user_profile_demographics, null);
                    TextView label = ((TextView) row.getChildAt(0));
                    label.setText(demoHeaders.get(i));
                    label.setTextColor(org.getMainColor());
                    label.setVisibility(View.VISIBLE);
                    TextView values = ((TextView) row.getChildAt(1));
                    String value = Tools.convertHtml(demoValues.get(i));
                    values.setText(value);
                    // A type whose values convert to empty text hides both its label and its
                    // value, though the row itself is still added.
                    if(value.length()==0){
                        label.setVisibility(View.GONE);
                        values.setVisibility(View.GONE);
                    } else {
                        values.setVisibility(View.VISIBLE);
                    }
                    row.setTag(label);
                    row.setVisibility(View.VISIBLE);
                    demographicsLayout.addView(row);
                    demographicsLayout.invalidate();
                }
            }

            // Configure the profile photo icon
            if (avatarUrl != null && avatarUrl.length() > 0 && !avatarUrl.equals("null")) {
                // Use the Picasso library
                if (isCompany) {
                    // Company logos keep their full shape in a rectangle, while people get a
                    // circular, center-cropped photo.
                    avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    avatar.setOval(false);
                } else {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.setOval(true);
                }
                // Picasso loads asynchronously and shows the nophoto drawable until the image
                // arrives. An avatarUrl of the text "null" is treated the same as no URL.
                Picasso.with(getActivity())
                        .load(avatarUrl)
                        .placeholder(R.drawable.nophoto)
                        .into(avatar);
            } else {
                avatar.setImageResource(R.drawable.nophoto);
            }

            // Generate the QR code for this user
            if (isOwnProfile && qrCode == null) {
                // Encodes the signed-in user's own key from preferences rather than contactKey,
                // which may be null or empty on the own profile.
                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                try {
                    BitMatrix matrix = qrCodeWriter.encode(
                            PreferencesManager.getSelfContactKey(getActivity(), org.getTenantCode()),
                            BarcodeFormat.QR_CODE,
                            QR_CODE_SIZE,
                            QR_CODE_SIZE
                    );
                    // qrCode stays null if encode throws. In that case the container stays hidden
                    // and the next own-profile setUpView tries again.
                    qrCode = Bitmap.createBitmap(QR_CODE_SIZE, QR_CODE_SIZE, Bitmap.Config.ARGB_8888);
                    // Copies the BitMatrix into the bitmap one pixel at a time, with i as x and j
                    // as y. Set modules become black and the rest white.
                    for (int i = 0; i < QR_CODE_SIZE; ++i) {
                        for (int j = 0; j < QR_CODE_SIZE; ++j) {
                            qrCode.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error attempting to generate user's QR code: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }

                if (qrCode != null) {
                    myQrCode.setImageBitmap(qrCode);
                    qrCodeContainer.setVisibility(View.VISIBLE);
                }
            }

            // Mark the data as finished loading
            finishedLoading = true;
        }
    }


    /* Private Helper Methods */

    private GradientDrawable configureButtonDrawable(int dp, Organization org) {
        // The corner radius in pixels is dp times the display density, rounded up. For example, 7
        // dp at density 1.5 gives ceil(10.5) = 11 px. Each call returns a new drawable.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float logicalDensity = dm.density;
        int px = (int) Math.ceil(dp * logicalDensity);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A 1 px border in the organization's highlight color around a light grey fill.
        drawable.setStroke(1, org.getHlColor());
        drawable.setCornerRadius(px);
        drawable.setColor(android.graphics.Color.parseColor("#f0f0f0"));

        return drawable;
    }

    /**
     * Called both from onCreateOptionsMenu and from GetContactsTask.onPostExecute, and acts only
     * once the menu exists. The title it sets is what onOptionsItemSelected compares against to
     * choose between adding and removing the contact.
     */
    private void updateFriendStatus() {
        if (menu != null && cachedContacts != null && !isOwnProfile) {
            MenuItem item = menu.findItem(R.id.addToHigherLogicContacts);
            if (item != null) {
                friendContactKeys.clear();
                for (Person p : cachedContacts) {
                    friendContactKeys.add(p.getId());
                }
                if (friendContactKeys.contains(contactKey)) {
                    item.setTitle(getString(R.string.MenuItemRemoveFromHigherLogicContacts));
                } else {
                    item.setTitle(getString(R.string.MenuItemAddToHigherLogicContacts));
                }
            }
        }
    }

    /**
     * Hides and disables send-email only on other people's profiles, and only after setUpView has
     * found no address.
     */
    private void updateSendEmailMenuItem() {
        if (hideSendEmail && !isOwnProfile) {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.sendEmail);
                if (item != null) {
                    item.setVisible(false).setEnabled(false);
                }
            }
        }
    }

    /**
     * Sets the icon in child 2 of a button row with centered scaling. A resource id of 0 leaves
     * the existing icon.
     */
    private void setUpIcon(LinearLayout v, int resid) {
        if (resid != 0) {
            Resources r = getResources();
            ImageView icon = (ImageView) v.getChildAt(2);
            icon.setImageDrawable(r.getDrawable(resid));
            icon.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    /**
     * Asks before unfriending. Only the positive choice starts SendFriendRequestTask with
     * isUnfriend true, and that task's success triggers a forced contacts refresh.
     */
    private void displayRemoveContactConfirmation() {
        // Ask the user to confirm removing the contact
        YesNoDialog dialog = YesNoDialog.newInstance(getActivity(), 0,
                getString(R.string.DialogRemoveContactConfirmTitle),
                getString(R.string.DialogRemoveContactConfirmMessage),
                getString(android.R.string.yes), getString(android.R.string.no));

        // Set the listener for the dialog selection
        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                try {
                    // Close this dialog
                    YesNoDialog f = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                    if (f != null) {
                        f.dismiss();
                    }

                    // Send request to unfriend
                    SendFriendRequestTask task = new SendFriendRequestTask(getActivity());
                    SendFriendRequestTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey, true);
                    task.execute(args);
                } catch (Exception e) {
                    // Any exception here, including a null activity after the fragment detaches,
                    // is logged, and the unfriend request is then not sent.
                    Log.w(TAG, "Could not close dialog fragment");
                }
            }

            @Override
            public void onNegativeActionSelected() {
                try {
                    // Close this dialog
                    YesNoDialog f = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                    if (f != null) {
                        f.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not close dialog fragment");
                }
            }
        });

        // Show the dialog
        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }


    /* Action Bar Menu Actions */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        if(isOwnProfile){
            // The menu file depends on isOwnProfile, which onCreateView set.
            inflater.inflate(R.menu.user_profile_self, menu);
        } else {
            inflater.inflate(R.menu.user_profile, menu);
        }
        // Stored so the async callbacks can update item titles and visibility later.
        this.menu = menu;

        // Update the menu based on receiving a response from the server
        if (!isOwnProfile && cachedContacts != null && cachedContacts.size() > 0) {
            // Covers contacts that arrived before the menu was built.
            updateFriendStatus();
        }

        // Hide the email menu item if necessary
        if (finishedLoading) {
            // Covers a profile that finished loading before the menu existed.
            updateSendEmailMenuItem();
        }

        // Call the superclass
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Dispatches on the item id, and each handled case returns true. With no activity attached,
     * the superclass handles every item, since each branch needs the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.resync) {
            // Prompt the user to confirm
            YesNoDialog dialog = YesNoDialog.newInstance(getActivity(), 0,
                    getString(R.string.DialogMessageResyncWarningTitle),
                    getString(R.string.DialogMessageResyncWarning),
                    getString(android.R.string.yes), getString(android.R.string.no));

            // Set the listener for the dialog selection
            dialog.setYesNoDialogListener(new YesNoDialogListener() {
                @Override
                public void onPositiveActionSelected() {
                    // Close the dialog
                    YesNoDialog d = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                    if (d != null && d.getActivity() != null) {
                        d.getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                    }

                    // The tenant catalog refresh is started before the forced profile reload.
                    getApplicationManager().fetchTenantCatalog();

                    // Retrieve the selected org.
                    Organization org = getApplicationManager().getSelectedOrg();

                    // Retrieve the user profile
                    getProfileTask = new GetProfileTask(getActivity(), true, true);
                    // fullResync true makes the task show the syncing dialog and leave it open
                    // when the profile arrives, then chain GetCommunitiesTask, whose completion
                    // removes the dialog. forceRefresh true is passed on to getUserProfileJson.
                    GetProfileTask.Args args = getProfileTask.new Args(org.getTenantCode(), contactKey, true);
                    // execute uses AsyncTask's default serial executor, unlike the thread pool
                    // used by getProfile.
                    getProfileTask.execute(args);
                }

                @Override
                public void onNegativeActionSelected() {
                    // Close the dialog
                    YesNoDialog d = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                    if (d != null && d.getActivity() != null) {
                        d.getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                    }
                }
            });

            // Show the dialog
            dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");

            return true;
        } else if (item.getItemId() == R.id.logout) {
            // Retrieve the selected org.
            Organization org = getApplicationManager().getSelectedOrg();

            // Unregister this device from push notifications
            UnregisterDeviceTask task = new UnregisterDeviceTask(getActivity());
            // The args capture the tenant code and the self key now, before the caches below are
            // cleared, so the running task does not read them again later.
            UnregisterDeviceTask.Args args = task.new Args(org.getTenantCode(),
                    PreferencesManager.getSelfContactKey(getActivity(), org.getTenantCode()));
            task.execute(args);

            // Log the user out and exit
            PreferencesManager.clearCachedData(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());
            getApplicationManager().setRefreshOrgList(true);
            NetworkManager.getInstance().clearAllCachedData(getApplicationManager().getSelectedOrg().getTenantCode());
            getApplicationManager().destroyAllCachedTenantData();
            // Non-branded builds go back to the organization list with NoAutoLogin set, while
            // branded builds go straight to login. NEW_TASK together with CLEAR_TASK drops the
            // existing back stack, so Back does not return to this profile.
            if (!getApplicationManager().isBrandedVersion()) {
                // Return to Org List screen
                Intent intent = new Intent(getActivity(), OrgListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("NoAutoLogin", true);
                startActivity(intent);
            } else {
                // Return to Login screen
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            return true;
        } else if (item.getItemId() == R.id.sendDirectMessage) {
            // Launch compose screen
            Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
            // The compose screen receives the key of this profile and the display name shown here.
            intent.putExtra("ContactKey", contactKey);
            intent.putExtra("RecipientName", strName);
            startActivity(intent);

            return true;
        } else if (item.getItemId() == R.id.addToHigherLogicContacts) {
            // The action is chosen from the item's current title as set by updateFriendStatus.
            // Choosing remove also clears the network manager's cached contact list at once,
            // before the user confirms.
            if (item.getTitle().equals(getString(R.string.MenuItemAddToHigherLogicContacts))) {
                // Current contact is NOT currently a HL contact
                // Send request to add
                SendFriendRequestTask task = new SendFriendRequestTask(getActivity());
                SendFriendRequestTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey, false);
                task.execute(args);
            } else {
                // Current contact IS currently a HL contact
                // Prompt for confirmation before unfriending
                displayRemoveContactConfirmation();

                // Clear cached contact list for refresh next time it is needed
                NetworkManager.getInstance().clearCachedContactList(
                        getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());
            }

            return true;
        } else if (item.getItemId() == R.id.addToDeviceContacts) {
            // Use device intent to add contact
            try {
                // ACTION_INSERT_OR_EDIT lets the user create a new device contact or update an
                // existing one, prefilled with the values setUpView stored. strPhone is the first
                // profile phone number.
                Intent cIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                cIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                cIntent.putExtra(ContactsContract.Intents.Insert.NAME, strName);
                cIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, strJobTitle);
                cIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, strCompanyName);
                cIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, strEmail);
                cIntent.putExtra(ContactsContract.Intents.Insert.PHONE, strPhone);

                startActivity(cIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
            }

            return true;
        } else if (item.getItemId() == R.id.sendEmail) {
            // Launch email client to create new message to this contact
            if (strEmail.length() > 0) {
                // Does nothing when the profile has no email, apart from consuming the click.
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{strEmail});
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /* Helper Methods for Setting Things Up */

    protected void cancelTasks() {
        // Cancel all active tasks
        if (getProfileTask != null) {
            // cancel(true) may interrupt the running request. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so no view update follows the pause; onPause
            // closes the dialog itself and onResume loads again.
            getProfileTask.cancel(true);
            getProfileTask = null;
        }
        // Communities are only fetched during a full resync, after the profile has arrived.
        if (getCommunitiesTask != null) {
            getCommunitiesTask.cancel(true);
            getCommunitiesTask = null;
        }
    }


    /**
     * An AsyncTask used to retrieve the contents of the user's contacts list
     */
    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {
        private Context context;

        public GetContactsTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // Passes false as the third argument and the caller's forceRefresh as the fourth. The
            // call runs off the main thread, and its result is handled in onPostExecute.
            return NetworkManager.getInstance().
                    getContacts(context, args.tenantCode, false, args.forceRefresh);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Confirm the fragment is still attached
            if (getActivity() != null) {
                // Parse the results
                if (response.success) {
                    try {
                        // response.data is cast without a type check. A payload of another type
                        // throws, the catch below reports it, and cachedContacts keeps its
                        // previous list.
                        ArrayList<Person> contacts = (ArrayList<Person>)response.data;
                        cachedContacts = contacts;

                        // Update the action bar if necessary
                        updateFriendStatus();
                    } catch (Exception e) {
                        // Report parsing error
                        Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                    }
                } else if (!response.success && response.message != null &&
                        response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    // Bad credentials found.  Clear them and have the user log in again.
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    // Other failures are only logged, and the contact menu keeps its previous
                    // title.
                    Log.e(TAG, "GetContactsTask failed: " + response.message);
                }
            }
        }

        /**
         * Created with getContactsTask.new Args(...), since it is an inner class of the task.
         */
        protected class Args {
            public String tenantCode;
            public boolean forceRefresh;

            public Args(String tenantCode, boolean forceRefresh) {
                this.tenantCode = tenantCode;
                this.forceRefresh = forceRefresh;
            }
        }
    }


    /**
     * An AsyncTask used to retrieve my communities
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
        private Context context;

        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // Fetches the user's communities for the tenant. It is started only by GetProfileTask
            // after a full resync.
            return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Confirm the fragment is still attached
            if (getActivity() != null) {
                // Remove the progress dialog
                LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                // Removes the syncing dialog left open by a full-resync GetProfileTask, which ends
                // the resync's progress display.
                if (d != null && d.getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                }

                // Parse the results
                if (response.success) {
                    try {
                        ArrayList<Community> communities = (ArrayList<Community>)response.data;
                        // Hands the list to the application manager; this fragment does not read
                        // it back.
                        getApplicationManager().setMyCommunities(communities);
                    } catch (Exception e) {
                        // Report parsing error
                        Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                    }
                } else if (!response.success && response.message != null &&
                        response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    // Bad credentials found.  Clear them and have the user log in again.
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
                }
            }
        }

        /**
         * Class encapsulating the arguments to be passed to execute()
         */
        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }


    /**
     * An AsyncTask used to remove the device from receiving notifications
     */
    public class UnregisterDeviceTask extends AsyncTask<UnregisterDeviceTask.Args, Void, NetworkResponse> {
        private Context context;

        public UnregisterDeviceTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            UnregisterDeviceTask.Args args = params[0];
            // Sends the tenant and contact key captured when logout began. The outcome is only
            // logged.
            return NetworkManager.getInstance().unregisterForNotifications(context, args.tenantCode, args.contactKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Confirm the fragment is still attached
            if (getActivity() != null) {
                // onPostExecute only logs while the fragment is still attached. After logout has
                // started a new task, the fragment may already be detached, and then nothing is
                // logged.
                if (response.success) {
                    // Update system to know device is no longer set up for notifications
                    Log.d(TAG, "UnregisterDeviceTask succeeded");
                } else {
                    Log.e(TAG, "UnregisterDeviceTask failed: " + response.message);
                }
            }
        }

        /**
         * Class encapsulating the arguments to be passed to execute()
         */
        public class Args {
            public String tenantCode;
            public String contactKey;

            public Args(String tenantCode, String contactKey) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
            }
        }
    }


    /**
     * An AsyncTask which sends a friend request or removes an existing contact
     */
    public class SendFriendRequestTask extends AsyncTask<SendFriendRequestTask.Args, Void, NetworkResponse> {
        private Context context;
        /**
         * Copied from the args in doInBackground so onPostExecute knows which message to show.
         * AsyncTask makes fields written in doInBackground visible to onPostExecute.
         */
        private boolean isUnfriend;

        public SendFriendRequestTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before the request starts.
            Toast.makeText(context, R.string.DialogMessagePleaseWait, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            isUnfriend = args.isUnfriend;

            // One task serves both directions: isUnfriend picks NetworkManager.unfriend or
            // sendFriendRequest.
            return args.isUnfriend ?
                    NetworkManager.getInstance().unfriend(context, args.tenantCode, args.contactKey) :
                    NetworkManager.getInstance().sendFriendRequest(context, args.tenantCode, args.contactKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Confirm the fragment is still attached
            if (getActivity() != null) {
                if (response.success) {
                    if (isUnfriend) {
                        // After an unfriend, the contacts list is re-fetched with forceRefresh so
                        // updateFriendStatus can reflect the removal. A sent friend request
                        // changes nothing locally beyond the toast.
                        Toast.makeText(context, R.string.UserProfileUnfriendRequestSent, Toast.LENGTH_SHORT).show();

                        // Refresh the contact list
                        getContacts(true);
                    } else {
                        Toast.makeText(context, R.string.UserProfileFriendRequestSent, Toast.LENGTH_SHORT).show();
                    }
                } else if (!response.success && response.message != null &&
                        response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    // Bad credentials found.  Clear them and have the user log in again.
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "SendFriendRequestTask failed: " + response.message);
                }
            }
        }

        protected class Args {
            public String tenantCode;
            public String contactKey;
            public boolean isUnfriend;

            public Args(String tenantCode, String contactKey, boolean isUnfriend) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.isUnfriend = isUnfriend;
            }
        }
    }


    /**
     * An AsyncTask used to retrieve the contents of the user profile
     */
    public class GetProfileTask extends AsyncTask<GetProfileTask.Args, Void, NetworkResponse> {
        private Context context;
        /**
         * Whether a LoadingDialog is shown while the request runs.
         */
        private boolean asModal;
        /**
         * A full resync shows the syncing message, keeps the dialog open after the profile
         * arrives, and chains GetCommunitiesTask.
         */
        private boolean fullResync;
        /**
         * Recorded in doInBackground for the communities task chained in onPostExecute.
         */
        private String tenantCode;

        public GetProfileTask(Context context, boolean asModal, boolean fullResync) {
            this.context = context;
            this.asModal = asModal;
            this.fullResync = fullResync;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Raise the progress dialog
            if (getActivity() != null && asModal) {
                // The "LoadingDialog" tag is what onPause, this task's onPostExecute and
                // GetCommunitiesTask look up to remove the dialog.
                if (fullResync) {
                    LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageSyncingData));
                    dialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
                } else {
                    LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                    dialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
                }
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            tenantCode = args.tenantCode;
            // Passes false as the fourth argument and the caller's forceRefresh as the fifth. On
            // success, response.data is expected to be the profile JSON string.
            return NetworkManager.getInstance()
                    .getUserProfileJson(context, args.tenantCode, args.contactKey, false, args.forceRefresh);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Confirm the fragment is still attached
            if (getActivity() != null) {
                // Remove the progress dialog
                if (asModal && !fullResync) {
                    // Only the plain loading dialog is removed here. A resync's dialog stays open
                    // until GetCommunitiesTask finishes.
                    LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                    if (d != null && d.getActivity() != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                    }
                }

                if (response.success) {
                    String json = (String)response.data;
                    // Stores and renders the JSON. jsonData becomes non-null on this path, so
                    // onResume will not start another load.
                    setUpView(json);
                } else if (!response.success && response.message != null &&
                        response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    // Bad credentials found.  Clear them and have the user log in again.
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetProfileTask failed: " + response.message);
                    // Any failure other than bad credentials shows an error dialog. jsonData keeps
                    // any earlier successful JSON.
                    ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad)).show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                }

                // Stop the wait indicator on the P2R handler
                ptrLayout.setRefreshing(false);

                // Update the communities items so they appear in the menu as needed
                if (fullResync) {
                    // Chained here so it runs only after the resynced profile has arrived. It uses
                    // the context this task was created with.
                    getCommunitiesTask = new GetCommunitiesTask(context);
                    GetCommunitiesTask.Args args = getCommunitiesTask.new Args(tenantCode);
                    getCommunitiesTask.execute(args);
                }
            }
        }

        /**
         * Created with getProfileTask.new Args(...), since it is an inner class of the task.
         */
        protected class Args {
            public String tenantCode;
            public String contactKey;
            public boolean forceRefresh;

            public Args(String tenantCode, String contactKey, boolean forceRefresh) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.forceRefresh = forceRefresh;
            }
        }
    }


    /**
     * A class encapsulating data about a phone number
     */
    private class PhoneNumber {
        /**
         * number is the text as received and label is the matching PhoneNType value, which may be
         * empty.
         */
        public String number;
        public String label;

        public PhoneNumber(String phoneNumber, String label) {
            number = phoneNumber;
            this.label = label;
        }
    }
}
