/*
 * Shows one volunteer opportunity, picked by its index in the application manager's opportunity
 * list, and lets the user volunteer for it or withdraw from it. onCreate reads the index from the
 * arguments, and onCreateView binds the widget fields only when an organization is selected and a
 * container exists. onResume calls setUpView, which fills every widget from the stored
 * opportunity. A click on the action button runs VolunteerTask on the thread pool; if it succeeds
 * and returns an opportunity with a key, the task stores that opportunity at the same index and
 * calls setUpView again, so the screen shows the new state.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;

public class VolunteerOpportunityDetailFragment extends BaseFragment {

    /**
     * Chooses which network call doInBackground makes: WITHDRAW calls the withdraw request, and
     * any other value calls the volunteer request.
     */
    private enum VOLUNTEER_ACTION_TYPE {
        VOLUNTEER, WITHDRAW
    }

    private static final String TAG = "VolunteerDetailFragment";

    /**
     * Position in the application manager's opportunity list. It is set once from the arguments
     * and also used by VolunteerTask to write the updated opportunity back to the same slot.
     */
    private int selectedIdx = 0;
    /**
     * Recomputed on each setUpView pass. When true, the labels change to "Persons", "Points" and
     * the sign-up button text.
     */
    private boolean useAlternateLabels = false;

    private ScrollView scrollView;
    private LinearLayout header;
    private TextView title, dates, oppStatus, appStatus, volunteersNeeded, spacesAvailable, description;
    private TextView community, estimatedHours, points, deadline, requirements, location;
    private ImageView image;
    private Button action;
    private Button link;

    /**
     * Stores the index under "idx", which onCreate reads back with 0 as default. The pager adapter
     * passes the page position here.
     */
    static VolunteerOpportunityDetailFragment newInstance(int idx) {
        VolunteerOpportunityDetailFragment f = new VolunteerOpportunityDetailFragment();
        Bundle args = new Bundle();
        args.putInt("idx", idx);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        // Without a selected organization or a container, a bare View is returned and none of the
        // widget fields are assigned.
        if (selectedOrg != null && container != null) {
            v = inflater.inflate(R.layout.volunteer_opportunity_detail_content, container, false);
            scrollView = (ScrollView) v.findViewById(R.id.volunteerDetailScrollView);
            header = (LinearLayout) v.findViewById(R.id.volunteerDetailHeaderContainer);
            title = (TextView) v.findViewById(R.id.volunteerDetailTitle);
            dates = (TextView) v.findViewById(R.id.volunteerDetailDates);
            oppStatus = (TextView) v.findViewById(R.id.volunteerDetailOppStatus);
            appStatus = (TextView) v.findViewById(R.id.volunteerDetailAppStatus);
            volunteersNeeded = (TextView) v.findViewById(R.id.volunteerDetailVolunteersNeeded);
            spacesAvailable = (TextView) v.findViewById(R.id.volunteerDetailSpacesAvailable);
            location = (TextView) v.findViewById(R.id.volunteerDetailLocation);
            action = (Button) v.findViewById(R.id.volunteerDetailAction);
            image = (ImageView) v.findViewById(R.id.volunteerDetailImage);
            description = (TextView) v.findViewById(R.id.volunteerDetailDescription);
            community = (TextView) v.findViewById(R.id.volunteerDetailCommunity);
            estimatedHours = (TextView) v.findViewById(R.id.volunteerDetailEstimatedHours);
            points = (TextView) v.findViewById(R.id.volunteerDetailPoints);
            deadline = (TextView) v.findViewById(R.id.volunteerDetailDeadline);
            requirements = (TextView) v.findViewById(R.id.volunteerDetailRequirements);
            link = (Button) v.findViewById(R.id.volunteerDetailLink);
        } else {
            v = new View(getActivity());
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume means a return to this page re-reads the opportunity from the
        // application manager and shows its current values.
        setUpView();
    }

    @Override
    public void setUpView() {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        if (selectedOrg != null && getActivity() != null) {
            // Any non-null alternate label for "volunteer" switches the labels; its actual text is
            // not used here.
            useAlternateLabels = selectedOrg.alternateLabelForItem("volunteer") != null;

            location.setAutoLinkMask(getAutoLinkMask(getActivity()));
            description.setAutoLinkMask(getAutoLinkMask(getActivity()));

            // MULTIPLY tints the button's existing background drawable with the organization's
            // highlight colour, and the text is set to white over that tint.
            action.getBackground().setColorFilter(selectedOrg.getHlColor(), PorterDuff.Mode.MULTIPLY);
            action.setTextColor(Color.WHITE);
            link.getBackground().setColorFilter(selectedOrg.getHlColor(), PorterDuff.Mode.MULTIPLY);
            link.setTextColor(Color.WHITE);

            VolunteerOpportunity opp = getApplicationManager().getVolunteerOpportunity(selectedIdx);
            if (opp != null) {
                title.setText(opp.getTitle());

                // Set dates
                String datesText = opp.getStartDate().toString("M/d/yyyy");
                // The end date is appended only when it is present and its year is above 1. A
                // year-1 or year-0 value counts as no end date, so only the start date shows, with
                // no dash.
                if (opp.getEndDate() != null && opp.getEndDate().getYear() > 1) {
                    datesText += " - " + opp.getEndDate().toString("M/d/yyyy");
                }
                dates.setText(datesText);

                // Set opportunity status, current application status
                oppStatus.setText(opp.getOpportunityStatus());
                // The application status line is shown only for a non-empty status and is hidden
                // when the status is null or empty.
                if (opp.getUserApplicationStatus() != null && opp.getUserApplicationStatus().length() > 0) {
                    appStatus.setText(String.format("My application status: %s", opp.getUserApplicationStatus()));
                    appStatus.setVisibility(View.VISIBLE);
                } else {
                    appStatus.setVisibility(View.GONE);
                }

                // Set # of volunteers needed and # of spaces available
                String subject = useAlternateLabels ? "Persons" : "Volunteers";
                // For example, with alternate labels and 5 needed, this shows "Persons needed: 5";
                // otherwise it shows "Volunteers needed: 5".
                volunteersNeeded.setText(String.format("%s needed: %d", subject, opp.getVolunteersNeeded()));
                spacesAvailable.setText(String.format("Slots available: %d", opp.getSpacesAvailable()));

                // Set location if present
                if (opp.getLocation() != null && opp.getLocation().length() > 0) {
                    location.setText(opp.getLocation());
                    location.setVisibility(View.VISIBLE);
                } else {
                    location.setVisibility(View.GONE);
                }

                // Set up volunteer action
                action.setTag(opp.getOpportunityKey());
                // The opportunity key is kept in the button's tag and read by the click handlers,
                // so a click uses the key of the opportunity bound last. Volunteering wins when
                // both actions are allowed, and the button is hidden when neither is.
                if (opp.userCanVolunteer()) {
                    // Set up volunteer action
                    if (useAlternateLabels) {
                        action.setText(R.string.VolunteerDetailActionTitleSignUp);
                    } else {
                        action.setText(R.string.VolunteerDetailActionTitleVolunteer);
                    }
                    action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VolunteerTask volunteerTask = new VolunteerTask(getActivity());
                            // Args is an inner class of VolunteerTask, so it must be built through
                            // the task instance. The tenant code is read from the organization
                            // selected at click time, not at bind time.
                            VolunteerTask.Args args = volunteerTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                                    action.getTag().toString(), VolunteerOpportunityDetailFragment.VOLUNTEER_ACTION_TYPE.VOLUNTEER);
                            // THREAD_POOL_EXECUTOR lets this request run alongside other
                            // AsyncTasks instead of waiting in the default serial queue.
                            volunteerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                        }
                    });
                    action.setVisibility(View.VISIBLE);
                } else if (opp.userCanWithdraw()) {
                    // Set up withdraw action
                    action.setText(R.string.VolunteerDetailActionTitleWithdraw);
                    action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VolunteerTask volunteerTask = new VolunteerTask(getActivity());
                            VolunteerTask.Args args = volunteerTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                                    action.getTag().toString(), VOLUNTEER_ACTION_TYPE.WITHDRAW);
                            // Same flow as the volunteer handler; only the action type differs,
                            // which sends doInBackground to the withdraw request.
                            volunteerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                        }
                    });
                    action.setVisibility(View.VISIBLE);
                } else {
                    action.setVisibility(View.GONE);
                }

                // Set up image if present
                if (opp.getImageUrl() != null && opp.getImageUrl().length() > 0) {
                    // Picasso loads the image asynchronously, so the view is made visible before
                    // the bitmap arrives.
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    Picasso.with(getActivity())
                            .load(opp.getImageUrl())
                            .into(image);
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }

                // Set description if present
                String descriptionText = opp.getDescription();
                if (descriptionText != null && descriptionText.length() > 0) {
                    description.setText(descriptionText);
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setVisibility(View.GONE);
                }

                // Set up community if present
                if (opp.getCommunityName() != null && opp.getCommunityName().length() > 0) {
                    community.setText(opp.getCommunityName());
                    community.setVisibility(View.VISIBLE);
                } else {
                    community.setVisibility(View.GONE);
                }

                // Set up estimated hours
                estimatedHours.setText(String.format("Estimated hours: %d", opp.getEstimatedHours()));

                // Set up points
                String pointsSubject = useAlternateLabels ? "Points" : "Volunteer points";
                // For example, 10 points shows as "Volunteer points: 10", or as "Points: 10" with
                // alternate labels.
                points.setText(String.format("%s: %d", pointsSubject, opp.getPoints()));

                // Set up deadline
                if (opp.getDeadline() != null) {
                    // The deadline is only date-formatted, like the dates line; a null deadline
                    // hides the row.
                    deadline.setText(opp.getDeadline().toString("M/d/yyyy"));
                    deadline.setVisibility(View.VISIBLE);
                } else {
                    deadline.setVisibility(View.GONE);
                }

                // Set up requirements if present
                if (opp.getRequirements() != null && opp.getRequirements().length() > 0) {
                    requirements.setText(opp.getRequirements());
                    requirements.setVisibility(View.VISIBLE);
                } else {
                    requirements.setVisibility(View.GONE);
                }

                // Set up link button if present
                if (opp.getLinkToOpportunity() != null && opp.getLinkToOpportunity().length() > 0) {
                    // The URL is kept in the tag so the click handler reads the value from the
                    // latest bind.
                    link.setTag(opp.getLinkToOpportunity());
                    link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Any exception from parsing the URL or starting the activity,
                                // such as no app handling the intent, is caught and shown as a
                                // toast instead of crashing.
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getTag().toString()));
                                startActivity(linkIntent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    link.setVisibility(View.VISIBLE);
                } else {
                    link.setVisibility(View.GONE);
                }
            } else {
                // With no opportunity at this index, only an error dialog is shown. The widgets
                // keep whatever they showed before.
                Log.e(TAG, "Unable to load volunteer opportunity");
                if (getActivity() != null) {
                    ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad)).show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                }
            }
        }
    }

    /**
     * An inner, non-static class, because it relies on the fragment's getActivity, selectedIdx and
     * setUpView to apply its result.
     */
    public class VolunteerTask extends AsyncTask<VolunteerTask.Args, Void, NetworkResponse> {
        private Context context;

        public VolunteerTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... argsArray) {
            // Only the first Args is used; any extras passed to execute are ignored.
            Args args = argsArray[0];
            return (args.actionType == VOLUNTEER_ACTION_TYPE.WITHDRAW) ?
                    NetworkManager.getInstance().withdrawFromOpportunity(context, args.tenantCode, args.opportunityKey, "") :
                    NetworkManager.getInstance().volunteerForOpportunity(context, args.tenantCode, args.opportunityKey, "");
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // If the fragment has been detached by the time the request finishes, the result is
            // dropped.
            if (getActivity() != null) {
                // A success whose data is not an opportunity, or whose opportunity has an empty
                // key, leaves the view unchanged. A failure whose message equals the
                // invalid-credentials string asks BaseActivity to prompt for login.
                if (response.success) {
                    if (response.data instanceof VolunteerOpportunity) {
                        VolunteerOpportunity opp = (VolunteerOpportunity) response.data;
                        if (opp.getOpportunityKey() != null && opp.getOpportunityKey().length() > 0) {
                            getApplicationManager().setVolunteerOpportunity(selectedIdx, opp);
                            setUpView();
                        }
                    }
                } else if (!response.success && (response.message != null) &&
                        response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) &&
                        getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    // Any other failure is only logged, with no message to the user.
                    Log.e(TAG, "Volunteer task failed: " + response.message);
                }
            }
        }

        /**
         * Carries the request inputs from the click handler to doInBackground through public
         * fields.
         */
        protected class Args {
            public String tenantCode, opportunityKey;
            public VOLUNTEER_ACTION_TYPE actionType;

            public Args(String tenantCode, String opportunityKey, VOLUNTEER_ACTION_TYPE actionType) {
                this.tenantCode = tenantCode;
                this.opportunityKey = opportunityKey;
                this.actionType = actionType;
            }
        }
    }
}
