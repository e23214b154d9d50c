/*
 * Shows one inbox entry, picked by index from the application manager's inbox list, which may be a
 * plain message, a friend request or a community invitation; each kind fills the same header,
 * subject, body and avatar views in its own way. newInstance stores the sent flag and index as
 * arguments, onCreate reads them back, and onCreateView binds the views before setUpView loads the
 * item and fills them. Accept and reject buttons start RespondToRequestTask, which writes the
 * updated item back at the same index and finishes the activity. For an unread received message,
 * markAsRead runs on resume or when the fragment becomes visible. On success, MarkAsReadTask
 * lowers the stored unread count and RegisterDeviceTask sends the new count to the server.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class InboxMessageDetailFragment extends BaseFragment {
    private static final String TAG = "InboxDetFrag";
    /**
     * setUpView assigns at most one of these three from the loaded item, and every later branch
     * tests them in the order msg, fr, ci.
     */
    private InboxMessage msg = null;
    private FriendRequest fr = null;
    private CommunityInvitation ci = null;
    /**
     * True when the user sent this item: recipient fields replace sender fields, the author line
     * gets a "Sent to" prefix, friend request buttons stay hidden and markAsRead does nothing.
     */
    private boolean isSent = false;
    /**
     * Kept in step by setUserVisibleHint; markAsRead requires it, so a message is only marked read
     * while the fragment is shown to the user.
     */
    private boolean fragmentIsVisible = false;
    private LinearLayout header;
    private ScrollView scrollView;
    private RoundedImageView avatar;
    private TextView authorName;
    private TextView postedDate;
    private TextView subject;
    private TextView body;
    private Button confirm;
    private Button reject;
    private LinearLayout buttonsContainer;
    private ProgressBar spinner;
    /**
     * Position of the item in the application manager's inbox list; it is used both to read the
     * item and to write the changed item back.
     */
    private int idx = 0;

    /**
     * The values travel in the arguments bundle rather than in fields, so they are still there
     * when the system recreates the fragment and onCreate reads them again.
     */
    static InboxMessageDetailFragment newInstance(boolean isSent, int idx) {
        InboxMessageDetailFragment f = new InboxMessageDetailFragment();

        Bundle args = new Bundle();
        args.putBoolean("isSent", isSent);
        args.putInt("idx", idx);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // A missing argument falls back to a received item at index 0.
        this.isSent = getArguments().getBoolean("isSent", false);
        idx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;

        final Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization or a parent container, nothing is inflated and setUpView
        // is never called from here, so all the view fields stay null.
        if (org != null && container != null) {
            
            fragmentView = inflater.inflate(R.layout.inbox_message_detail_content, container, false);


            header = (LinearLayout)fragmentView.findViewById(R.id.inboxMessageDetailHeaderContainer);

            scrollView = (ScrollView)fragmentView.findViewById(R.id.inboxMessageDetailScrollView);

            // Set up the header
            avatar = (RoundedImageView)fragmentView.findViewById(R.id.inboxMessageDetailIcon);
            authorName = (TextView)fragmentView.findViewById(R.id.inboxMessageDetailAuthorName);
            postedDate = (TextView)fragmentView.findViewById(R.id.inboxMessageDetailDate);

            // Set up the subject and body
            subject = (TextView)fragmentView.findViewById(R.id.inboxMessageDetailSubject);
            body = (TextView)fragmentView.findViewById(R.id.inboxMessageDetailBody);

            // Set up the action buttons
            confirm = (Button)fragmentView.findViewById(R.id.inboxMessageDetailButtonConfirm);
            reject = (Button)fragmentView.findViewById(R.id.inboxMessageDetailButtonReject);
            buttonsContainer = (LinearLayout)fragmentView.findViewById(R.id.inboxMessageDetailButtonsContainer);

            spinner = (ProgressBar)fragmentView.findViewById(R.id.inboxMessageDetailSpinner);

            // Must come after every findViewById above, because setUpView writes straight into
            // these fields.
            setUpView();

        } else {
            // org or container is null, just return an empty view
            fragmentView = new View(getActivity());
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreateView has already run setUpView by this point, so msg is set if the item is a
        // message; markAsRead still returns early unless the fragment is also visible.
        markAsRead();
    }

    @Override
    public void setUpView() {

        final Organization org = getApplicationManager().getSelectedOrg();
        // Both the organization and an attached activity are required, because the branches below
        // read the org's highlight color and load images and strings through the activity.
        if (org != null && getActivity() != null) {

            // Any exception from the lookup, such as an index outside the list, is only logged. In
            // that case all three fields stay null and the final else shows the error dialog. An
            // InboxItem of any other subtype also ends up there.
            try {
                InboxItem item = getApplicationManager().getInboxItem(idx);
                if (item instanceof InboxMessage) {
                    msg = (InboxMessage)item;
                } else if (item instanceof FriendRequest) {
                    fr = (FriendRequest)item;
                } else if (item instanceof CommunityInvitation) {
                    ci = (CommunityInvitation)item;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                // A null message would make the log line end in "null", so the stack trace is
                // printed in that case to keep some detail.
                if (e.getMessage() == null)
                    e.printStackTrace();
            }


            // Plain message: the author line, the date, the subject, an HTML body and the avatar
            // are filled, and there are never action buttons.
            if (msg != null) {

                // Set the author
                if (isSent) {
                    // For a sent message the header shows the recipient, with a literal prefix,
                    // instead of the sender.
                    authorName.setText("Sent to " + msg.getToDisplayName());
                } else {
                    authorName.setText(msg.getFromDisplayName());
                }

                // Set the posted date
                postedDate.setText(
                    msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a")
                );

                // Set the subject
                subject.setText(msg.getSubject());


                // Set the body
                String bodyStr = msg.getMessage().replace("\r\n", "<br />").replace("\n\n", "<br />");

                body.setText(
                    Tools.convertHtml(
                        bodyStr
                    )
		);

                // Links in the body take the organization's highlight color.
                body.setLinkTextColor(org.getHlColor());

                // Set the author's avatar
                String url;
                // The large image is preferred only if it is non-null, non-empty and not the
                // literal text "null". Otherwise the small image is taken without checking, and
                // the test below decides whether it can be used.
                if (isSent) {
                    if (
                        msg.getLinkToRecipientLargeImage() != null &&
                        msg.getLinkToRecipientLargeImage().length() > 0 &&
                        !msg.getLinkToRecipientLargeImage().equals("null")
                    ) {
                        url = msg.getLinkToRecipientLargeImage();
                    } else {
                        url = msg.getLinkToRecipientSmallImage();
                    }
                } else {
                    if (
                        msg.getLinkToSenderLargeImage() != null &&
                        msg.getLinkToSenderLargeImage().length() > 0 &&
                        !msg.getLinkToSenderLargeImage().equals("null")
                    ) {
                        url = msg.getLinkToSenderLargeImage();
                    } else {
                        url = msg.getLinkToSenderSmallImage();
                    }
                }
                // The same three-part test rejects a small image that is also missing, empty or
                // the text "null", so Picasso is never given such a value.
                if (
                    url != null &&
                    url.length() > 0 &&
                    !url.equals("null")
                ) {
                    if (msg.isAuthorCompany()) {
                        // fit the image and don't make it round
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    } else {
                        // crop the image and make it round
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }

                    // Picasso loads the image off the main thread and shows the nophoto drawable
                    // until it arrives.
                    Picasso.with(getActivity())
                           .load(url)
                           .placeholder(R.drawable.nophoto)
                           .into(avatar);

                } else {
                    // With no usable URL the placeholder is set directly, so no request is made.
                    avatar.setImageResource(R.drawable.nophoto);
                }


                // Remove the buttons
                buttonsContainer.setVisibility(View.GONE);

                // Set the click listener on the header container
                header.setOnClickListener(new View.OnClickListener() {

                    // The listener reads isSent and msg when it is clicked, not when it is
                    // created, and opens the profile of whoever is on the other side of the
                    // message.
                    public void onClick(View view) {
                        // Open a new activity for the contact
                        Intent intent = new Intent(getActivity(), UserProfileActivity.class);

                        String contactKey;
                        if (isSent) {
                            contactKey = msg.getToContactKey();
                        } else {
                            contactKey = msg.getFromContactKey();
                        }
                        // The contact key must pass the same non-null, non-empty, not-"null" test
                        // as the image URLs. Otherwise a short toast is shown and no activity is
                        // started.
                        if (
                            contactKey != null &&
                            contactKey.length() > 0 &&
                            !contactKey.equals("null")
                        ) {
                            // The key is passed under the extra name "ContactKey".
                            intent.putExtra("ContactKey", contactKey);
                            startActivity(intent);

                        } else {
                            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });


            } else if (fr != null) {

                // Friend request: the subject and body come from string resources in which
                // "[Name]" is replaced, with the display name in the subject and the first name in
                // the body. Outgoing and incoming requests use different resource pairs.
                if (isSent) {
                    authorName.setText("Sent to " + fr.getDisplayName());
                    subject.setText(getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()));
                } else {
                    authorName.setText(fr.getDisplayName());
                    subject.setText(getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()));
                }

                // Set the posted date
                postedDate.setText(
                    fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a")
                );

                // Same large-then-small image choice as in the message branch, using the request's
                // image links.
                String url;
                if (
                    fr.getLinkToLargeImage() != null &&
                    fr.getLinkToLargeImage().length() > 0 &&
                    !fr.getLinkToLargeImage().equals("null")
                ) {
                    url = fr.getLinkToLargeImage();
                } else {
                    url = fr.getLinkToSmallImage();
                }
                if (
                    url != null &&
                    url.length() > 0 &&
                    !url.equals("null")
                ) {
                    // A company sender gets a fitted square image and a person gets a cropped
                    // round one; both properties are set each time, so neither keeps a value from
                    // an earlier call.
                    if (fr.isSenderCompany()) {
                        // fit the image and don't make it round
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    } else {
                        // crop the image and make it round
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }

                    Picasso.with(getActivity())
                           .load(url)
                           .placeholder(R.drawable.nophoto)
                           .into(avatar);

                } else {
                    avatar.setImageResource(R.drawable.nophoto);
                }

                // Buttons appear only for a received request that is not yet active. Once
                // accepted, a request is marked active, so opening it again shows no buttons.
                if (isSent || fr.isActive()) {
                    // Remove the buttons
                    buttonsContainer.setVisibility(View.GONE);
                } else {
                    // Add appropriate buttons
                    buttonsContainer.setVisibility(View.VISIBLE);

                    // SRC_ATOP tints the existing button background with the accept color and
                    // keeps its shape; the reject button below gets the reject color the same way.
                    confirm.getBackground().setColorFilter(getResources().getColor(R.color.AcceptButton), PorterDuff.Mode.SRC_ATOP);
                    confirm.setOnClickListener(new View.OnClickListener() {

                        // Args is an inner class of the task, so it has to be created through this
                        // task instance with task.new.
                        public void onClick(View view) {
                            // Send Accept and close detail
                            RespondToRequestTask task = new RespondToRequestTask(getActivity(), "FriendRequest");
                            RespondToRequestTask.Args args = task.new Args(
                                getApplicationManager().getSelectedOrg().getTenantCode(),
                                true,
                                fr.getFriendRequestRecordKey()
                            );
                            // execute runs the task on AsyncTask's default executor. onPreExecute
                            // hides the buttons straight away, so a second tap cannot start
                            // another request.
                            task.execute(args);
                        }
                    });

                    reject.getBackground().setColorFilter(getResources().getColor(R.color.RejectButton), PorterDuff.Mode.SRC_ATOP);
                    reject.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            // Send Reject and close detail
                            RespondToRequestTask task = new RespondToRequestTask(getActivity(), "FriendRequest");
                            // Same request as confirm, but with isAccept false so the background
                            // step calls the reject endpoint.
                            RespondToRequestTask.Args args = task.new Args(
                                getApplicationManager().getSelectedOrg().getTenantCode(),
                                false,
                                fr.getFriendRequestRecordKey()
                            );
                            task.execute(args);
                        }
                    });

                }

                // Set the click listener on the header container
                header.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // Open a new activity for the contact
                        Intent intent = new Intent(getActivity(), UserProfileActivity.class);

                        String contactKey;
                        // Sent requests open the requestee's profile and received ones open the
                        // requester's profile.
                        if (isSent) {
                            contactKey = fr.getRequesteeContactKey();
                        } else {
                            contactKey = fr.getRequestedByContactKey();
                        }

                        if (
                            contactKey != null &&
                            contactKey.length() > 0 &&
                            !contactKey.equals("null")
                        ) {
                            intent.putExtra("ContactKey", contactKey);
                            startActivity(intent);

                        } else {
                            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });


            } else if (ci != null) {

                // Community invitation: the header always shows the inviter, whatever isSent says.
                authorName.setText(ci.getInvitedByDisplayName());

                // Set the posted date
                postedDate.setText(
                    ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a")
                );

                // The subject is a fixed label, and the invitation text is converted as HTML
                // without the newline replacement used for messages.
                subject.setText(getString(R.string.CommunityInvitationSubjectLabel));
                body.setText(
                    Tools.convertHtml(
                        ci.getInvitationText()
		    )
		);

                String url;
                // Same large-then-small choice as the other branches, using the inviter's image
                // links.
                if (
                    ci.getLinkToInvitedByLargeImage() != null &&
                    ci.getLinkToInvitedByLargeImage().length() > 0 &&
                    !ci.getLinkToInvitedByLargeImage().equals("null")
                ) {
                    url = ci.getLinkToInvitedByLargeImage();
                } else {
                    url = ci.getLinkToInvitedBySmallImage();
                }
                if (
                    url != null &&
                    url.length() > 0 &&
                    !url.equals("null")
                ) {
                    if (ci.isSenderCompany()) {
                        // fit the image and don't make it round
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    } else {
                        // crop the image and make it round
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }

                    Picasso.with(getActivity())
                           .load(url)
                           .placeholder(R.drawable.nophoto)
                           .into(avatar);

                } else {
                    avatar.setImageResource(R.drawable.nophoto);
                }

                // Set the posted date
                postedDate.setText(
                    ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a")
                );

                // Only the invitation's active flag decides whether buttons appear, and unlike
                // friend requests the buttons get no color filter here.
                if (ci.isActive()) {
                    // Remove the buttons
                    buttonsContainer.setVisibility(View.GONE);
                } else {
                    // Add appropriate click listeners
                    buttonsContainer.setVisibility(View.VISIBLE);

                    // The task is tagged "CommunityInvitation" and carries the invitation key,
                    // which sends it to the invitation endpoints.
                    confirm.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            // Send Accept and close detail
                            RespondToRequestTask task = new RespondToRequestTask(getActivity(), "CommunityInvitation");
                            RespondToRequestTask.Args args = task.new Args(
                                getApplicationManager().getSelectedOrg().getTenantCode(),
                                true,
                                ci.getCommunityInvitationKey()
                            );
                            task.execute(args);
                        }
                    });

                    reject.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            // Send Reject and close detail
                            RespondToRequestTask task = new RespondToRequestTask(getActivity(), "CommunityInvitation");
                            RespondToRequestTask.Args args = task.new Args(
                                getApplicationManager().getSelectedOrg().getTenantCode(),
                                false,
                                ci.getCommunityInvitationKey()
                            );
                            task.execute(args);
                        }
                    });

                }

                header.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // Open a new activity for the contact
                        Intent intent = new Intent(getActivity(), UserProfileActivity.class);

                        // The profile opened is always the inviter's. Both keys are logged at
                        // verbose level, but only the inviter key is used.
                        String contactKey = ci.getInvitedByContactKey();
                        Log.v(TAG, "ContactKey: " + ci.getContactKey());
                        Log.v(TAG, "InvitedByContactKey: " + ci.getInvitedByContactKey());
                        if (
                            contactKey != null &&
                            contactKey.length() > 0 &&
                            !contactKey.equals("null")
                        ) {
                            intent.putExtra("ContactKey", contactKey);
                            startActivity(intent);

                        } else {
                            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });


            } else {

               // Reached when the lookup failed or the item was of no known kind; the views keep
               // whatever the layout gave them.
               Log.e(TAG, "Unable to load message");
               if (getActivity() != null)
                   ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad))
                    .show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            }

            // Runs after every branch, including the error branch, so a long body is always shown
            // from its start.
            scrollView.scrollTo(0,0);
        }
    }

    /**
     * Fires only for a received, unread message while the fragment is visible and attached.
     * Because the conditions short-circuit, an early call from setUserVisibleHint with msg still
     * null never reaches the application manager.
     */
    public void markAsRead() {
        if (
            !isSent &&
            fragmentIsVisible &&
            msg != null &&
            !msg.isRead() &&
            getActivity() != null
        ) {
            MarkAsReadTask markAsReadTask = new MarkAsReadTask(getActivity());
            MarkAsReadTask.Args args = markAsReadTask.new Args(
                getApplicationManager().getSelectedOrg().getTenantCode(),
                msg.getMessageKey()
            );
            // The thread pool executor lets this request run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            markAsReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * A non-static inner class, so it works directly on the fragment's buttons, spinner, loaded
     * item and idx. itemType picks between the friend request and invitation endpoints.
     */
    public class RespondToRequestTask extends AsyncTask<RespondToRequestTask.Args, Void, NetworkResponse> {

        private Context context;
        private String itemType;
        /**
         * Copied from the arguments in the background step, so that onPostExecute knows which
         * toast to show and whether to mark the item active.
         */
        private boolean isAccept;


        public RespondToRequestTask(Context context, String itemType) {
            this.context = context;
            this.itemType = itemType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the request, replacing the buttons with the spinner
            // while the call is in flight.
            buttonsContainer.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            NetworkResponse networkResponse;
            Args args = params[0];
            isAccept = args.isAccept;

            // Each of the two known type strings maps to an accept or reject call. Any other
            // string gives a failed response and makes no network call.
            if (itemType.equals("FriendRequest")) {
                if (args.isAccept) {
                    networkResponse = NetworkManager.getInstance().acceptFriendRequest(
                        context,
                        args.tenantCode,
                        args.key
                    );
                } else {
                    networkResponse = NetworkManager.getInstance().rejectFriendRequest(
                        context,
                        args.tenantCode,
                        args.key
                    );
                }
            } else if (itemType.equals("CommunityInvitation")) {
                if (args.isAccept) {
                    networkResponse = NetworkManager.getInstance().acceptCommunityInvitation(
                        context,
                        args.tenantCode,
                        args.key
                    );
                } else {
                    networkResponse = NetworkManager.getInstance().rejectCommunityInvitation(
                        context,
                        args.tenantCode,
                        args.key
                    );
                }
            } else {
                networkResponse = new NetworkResponse(false);
            }

            return networkResponse;
        }

        @Override
        protected void onPostExecute(NetworkResponse updateResponse) {
            super.onPostExecute(updateResponse);

            // Once the fragment is detached, the result is dropped and no view is touched.
            if (getActivity() != null) {

                spinner.setVisibility(View.GONE);


                // On success an accepted item is marked active and written back at idx, so the
                // list shows it without buttons; a rejected item is written back unchanged. After
                // that the activity finishes.
                if (updateResponse.success) {

                    if (fr != null) {
                        if (isAccept) {
                            fr.setActive(true);
                            // Accepting a friend request also clears the selected tenant's cached
                            // contact list.
                            NetworkManager.getInstance().clearCachedContactList(
                                context,
                                getApplicationManager().getSelectedOrg().getTenantCode()
                            );
                            Toast.makeText(context, R.string.InboxDetailFriendRequestConfirmed, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(context, R.string.InboxDetailFriendRequestRejected, Toast.LENGTH_SHORT)
                                    .show();
                        }

                        // The friend request branch is checked before the invitation branch,
                        // matching the order used in setUpView.
                        getApplicationManager().setInboxItem(idx, fr);

                    } else if (ci != null) {

                        if (isAccept) {
                            ci.setActive(true);
                            Toast.makeText(context, R.string.InboxDetailCommunityInvitationConfirmed, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(context, R.string.InboxDetailCommunityInvitationRejected, Toast.LENGTH_SHORT)
                                    .show();
                        }

                        getApplicationManager().setInboxItem(idx, ci);
                    }

                    // Quit the activity
                    if (getActivity() != null)
                        getActivity().finish();

                } else if (
                    !updateResponse.success &&
                    updateResponse.message != null &&
                    updateResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) &&
                    getActivity() != null
                ) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    // For any other failure the buttons come back so the user can try again, and
                    // the server message is logged.
                    buttonsContainer.setVisibility(View.VISIBLE);

                    Log.e(TAG, "RespondToRequestTask failed: " + updateResponse.message);
                }
            }
        }

        /**
         * Plain holder for the organization's tenant code, the accept flag and the record key of
         * the request or invitation.
         */
        protected class Args {
            public String tenantCode;
            public boolean isAccept;
            public String key;

            public Args(String tenantCode, boolean isAccept, String key) {
                super();
                this.tenantCode = tenantCode;
                this.isAccept = isAccept;
                this.key = key;
            }
        }
    }

    /**
     * Sends the tenant, the user's contact key, the unread count, the branded flag and the device
     * id to the notification registration endpoint. The result is only logged. Here it is started
     * only after a message has been marked read.
     */
    public class RegisterDeviceTask extends AsyncTask<RegisterDeviceTask.Args, Void, NetworkResponse> {

        private Context context;

        public RegisterDeviceTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];

            return NetworkManager.getInstance().registerForNotifications(
                context,
                args.tenantCode,
                args.contactKey,
                args.unreadMessageCount,
                args.isBranded,
                args.androidId
            );
        }

        @Override
        protected void onPostExecute(NetworkResponse updateResponse) {
            super.onPostExecute(updateResponse);

            // The result is logged only while the fragment is still attached.
            if (getActivity() != null) {
                if (updateResponse.success) {
                    Log.d(TAG, "RegisterDeviceTask succeeded");
                } else {
                    Log.e(TAG, "RegisterDeviceTask failed: " + updateResponse.message);
                }
            }
        }

        public class Args {
            public String tenantCode;
            public String contactKey;
            public int unreadMessageCount;
            public boolean isBranded;
            public String androidId;

            public Args(String tenantCode, String contactKey, int unreadMessageCount, boolean isBranded, String androidId) {
                super();
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.unreadMessageCount = unreadMessageCount;
                this.isBranded = isBranded;
                this.androidId = androidId;
            }
        }
    }

    /**
     * Marks one message read on the server. On success it updates the local copy, the stored
     * unread count and the server's notification registration, in that order.
     */
    public class MarkAsReadTask extends AsyncTask<MarkAsReadTask.Args, Void, NetworkResponse> {

        private Context context;

        public MarkAsReadTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];

            return NetworkManager.getInstance().markInboxMessageAsRead(
                context,
                args.tenantCode,
                args.messageKey
            );
        }

        @Override
        protected void onPostExecute(NetworkResponse updateResponse) {
            super.onPostExecute(updateResponse);

            if (getActivity() != null) {
                if (updateResponse.success) {

                    // Update the stored number of unread messages
                    if (msg != null) {
                        // The local copy is marked read and written back at idx, so the inbox list
                        // and any later markAsRead call see it as read.
                        msg.setRead(true);

                        getApplicationManager().setInboxItem(idx, msg);

                        // The stored count for the tenant drops by one and never goes below zero.
                        // For example 3 becomes 2 and 0 stays 0; a negative stored value is reset
                        // to 0.
                        int unreadMessageCount = PreferencesManager.getUnreadMessageCount(
                            context,
                            getApplicationManager().getSelectedOrg().getTenantCode()
                        );
                        if (unreadMessageCount > 0) {
                           unreadMessageCount--;
                        } else {
                           unreadMessageCount = 0;
                        }

                        PreferencesManager.setUnreadMessageCount(
                            context,
                            getApplicationManager().getSelectedOrg().getTenantCode(),
                            unreadMessageCount
                        );

                        // Send the new number of unread messages to the server
                        RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(context);
                        RegisterDeviceTask.Args deviceArgs = registerDeviceTask.new Args(
                            getApplicationManager().getSelectedOrg().getTenantCode(),
                            PreferencesManager.getSelfContactKey(
                                context,
                                getApplicationManager().getSelectedOrg().getTenantCode()
                            ),
                            unreadMessageCount,
                            getApplicationManager().isBrandedVersion(),
                            getApplicationManager().getAndroidId()
                        );
                        registerDeviceTask.execute(deviceArgs);
                    }

                } else if (
                    !updateResponse.success &&
                    updateResponse.message != null &&
                    updateResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) &&
                    getActivity() != null
                ) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    // Any other failure is only logged; the message stays unread locally, so a
                    // later resume or visibility change will try again.
                    Log.e(TAG, "MarkAsReadTask failed: " + updateResponse.message);
                }
            }
        }

        /**
         * Holder for the organization's tenant code and the key of the message being marked read.
         */
        protected class Args {
            public String tenantCode;
            public String messageKey;

            public Args(String tenantCode, String messageKey) {
                super();
                this.tenantCode = tenantCode;
                this.messageKey = messageKey;
            }
        }
    }

   /**
    * The visibility hint can arrive before or after the view exists. Recording it here and calling
    * markAsRead means the message is marked read once it is actually shown, whichever of this and
    * onResume comes last.
    */
   @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
       super.setUserVisibleHint(isVisibleToUser);
       fragmentIsVisible = isVisibleToUser;
       if (fragmentIsVisible) {
           markAsRead();
       }
    }
}
