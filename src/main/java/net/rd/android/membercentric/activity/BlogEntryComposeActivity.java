/*
 * Lets the user write a new blog entry or edit an existing one, then save it as a draft or publish
 * it. onCreate reads the entry's fields from the launching Intent, fills the text fields and
 * preselects the three spinners; a non-null "BlogKey" extra means edit mode. The Send item runs
 * validate, then a save confirmation, then a publish-or-draft choice, which starts PostEntryTask.
 * For an edited entry that the user chose to publish, PostEntryTask then starts PublishEntryTask,
 * whose success returns "WasPublished" and the list index to the caller. Cancel asks for
 * confirmation only when the text differs from what was loaded.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.SpinnerItem;

public class BlogEntryComposeActivity extends BaseActivity {
    private static final String TAG = "BlogCompAct";

    /**
     * Server key of the entry being edited, or null when composing a new entry; it decides which
     * network call PostEntryTask makes and what cancel compares the fields against.
     */
    private String blogKey;
    /**
     * The loaded title and body are kept so displayCancelConfirmation can tell whether an edited
     * entry's text has changed.
     */
    private String intentTitle;
    private String intentBody;

    /**
     * The loaded community and permission strings are used only once, to preselect the spinners in
     * populateSpinners.
     */
    private String intentCommunity;
    private String intentViewPermission;
    private String intentCommentPermission;
    private EditText title;
    private EditText body;
    private Spinner communitySpinner;
    private Spinner viewPermissionSpinner;
    private Spinner commentPermissionSpinner;
    /**
     * Backs the community spinner: a placeholder at index 0, then the user's communities in the
     * order getMyCommunities returns them.
     */
    private ArrayList<SpinnerItem> communitySpinnerItems;

    /**
     * Kept so cancelTasks can cancel a save that is still running.
     */
    private PostEntryTask postEntryTask;

    //used for edit mode
    private int idx = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_entry_compose_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Everything below needs a selected organization; without one the views stay unbound and
        // title stays null, which onOptionsItemSelected checks.
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
            blogKey = getIntent().getStringExtra("BlogKey");
            intentTitle = getIntent().getStringExtra("Title");
            intentBody = getIntent().getStringExtra("Body");
            intentCommunity = getIntent().getStringExtra("CommunityKey");
            intentViewPermission = getIntent().getStringExtra("ViewPermission");
            intentCommentPermission = getIntent().getStringExtra("CommentPermission");
            // Defaults to -1 when the extra is absent; it is only handed back in the publish
            // result so the caller can update that list position.
            idx = getIntent().getIntExtra("idx", -1);

            ActionBar ab = getSupportActionBar();
            setUpActionBar(ab, getTitle().toString(), org.getLongName(), org.getMainColor(), true);

            title = (EditText) findViewById(R.id.title);
            body = (EditText) findViewById(R.id.body);
            communitySpinner = (Spinner) findViewById(R.id.community);
            viewPermissionSpinner = (Spinner) findViewById(R.id.viewPermission);
            commentPermissionSpinner = (Spinner) findViewById(R.id.commentPermission);

            //make title not multiline
            title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            // The body keeps the multi-line flag that the title omits, and capitalizes sentences
            // rather than words.
            body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);


            if (intentTitle != null) {
                title.setText(intentTitle);
            }

            if (intentBody != null) {
                body.setText(intentBody);
            }

            // Must run after the spinner views are bound and the intent values are read, because
            // it uses both.
            populateSpinners();
        }
    }

    /**
     * Builds the three spinner adapters and preselects values taken from the intent. The community
     * is matched by key; each permission is matched against fixed strings in both a long and a
     * short form, e.g. "Authenticated Users Only" and "Authenticated" both select position 1. A
     * value that matches nothing leaves that spinner on its default selection.
     */
    private void populateSpinners() {
        communitySpinnerItems = new ArrayList<SpinnerItem>();
        List<Community> communities = getApplicationManager().getMyCommunities();

        // Adding the placeholder first shifts every community one place: the community at list
        // index 2 sits at spinner position 3.
        communitySpinnerItems.add(new SpinnerItem(getString(R.string.BlogComposeCommunitySpinnerItemPlaceholder), ""));
        for (Community community : communities) {
            communitySpinnerItems.add(new SpinnerItem(community.getCommunityName(), community.getCommunityKey()));
        }

        ArrayAdapter<SpinnerItem> communitySpinnerAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, communitySpinnerItems);
        communitySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        communitySpinner.setAdapter(communitySpinnerAdapter);
        if (intentCommunity != null) {
            // i counts communities in the same order the adapter was filled, so i + 1 lines up
            // with communitySpinnerItems.
            int i = 0;
            for (Community community : communities) {
                if (intentCommunity.equals(community.getCommunityKey())) {
                    //spinner position 0 is the placeholder item
                    communitySpinner.setSelection(i + 1);
                    break;
                }
                i++;
            }
        }


        // The setSelection positions used below are indices into this resource array and the
        // comment-permission array.
        ArrayAdapter<CharSequence> viewPermissionsSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.blogViewPermissions, android.R.layout.simple_spinner_item);
        viewPermissionsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewPermissionSpinner.setAdapter(viewPermissionsSpinnerAdapter);

        ArrayAdapter<CharSequence> commentPermissionsSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.blogCommentPermissions, android.R.layout.simple_spinner_item);
        commentPermissionsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commentPermissionSpinner.setAdapter(commentPermissionsSpinnerAdapter);

        if (intentViewPermission != null) {
            if (intentViewPermission.equals("Public")) {
                viewPermissionSpinner.setSelection(0);
            } else if (intentViewPermission.equals("Authenticated Users Only") || intentViewPermission.equals("Authenticated")) {
                viewPermissionSpinner.setSelection(1);
            } else if (intentViewPermission.equals("Members Only")) {
                viewPermissionSpinner.setSelection(2);
            } else if (intentViewPermission.equals("Only My Contacts") || intentViewPermission.equals("My Contacts")) {
                viewPermissionSpinner.setSelection(3);
            }
        }
        // The comment-permission list has a fifth choice at position 4 for disallowing comments,
        // which the view-permission list does not have.
        if (intentCommentPermission != null) {
            if (intentCommentPermission.equals("Public")) {
                commentPermissionSpinner.setSelection(0);
            } else if (intentCommentPermission.equals("Authenticated Users Only") || intentCommentPermission.equals("Authenticated")) {
                commentPermissionSpinner.setSelection(1);
            } else if (intentCommentPermission.equals("Members Only")) {
                commentPermissionSpinner.setSelection(2);
            } else if (intentCommentPermission.equals("Only My Contacts") || intentCommentPermission.equals("My Contacts")) {
                commentPermissionSpinner.setSelection(3);
            } else if (intentCommentPermission.equals("No Comments") || intentCommentPermission.equals("No Comments Allowed")) {
                commentPermissionSpinner.setSelection(4);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.blog_entry_compose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button does not finish at once; it goes through displayCancelConfirmation so
        // unsaved edits can be kept.
        boolean retValue = true;
        // Without a selected organization the fields were never bound and the screen is closing
        if (title == null) {
            retValue = super.onOptionsItemSelected(item);
        //Cancel
        } else if (item.getItemId() == android.R.id.home) {
            displayCancelConfirmation();
        //Send
        } else if (item.getItemId() == R.id.send) {
            validate();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * The body is checked before the title, so when both are empty only the message error is
     * shown. Nothing is sent until both fields have text.
     */
    private void validate() {
        String strTitle = title.getText().toString();
        String strBody = body.getText().toString();
        if (strBody == null || strBody.length() <= 0) {
            Toast.makeText(this, getString(R.string.ErrorEnterAMessage), Toast.LENGTH_SHORT).show();
        } else if (strTitle == null || strTitle.length() <= 0) {
            Toast.makeText(this, getString(R.string.ErrorEnterATitle), Toast.LENGTH_SHORT).show();
        } else {
            displayConfirmation();
        }
    }

    /**
     * First of two dialogs: "no" only closes it and leaves the edits in place, while "yes" moves
     * on to the publish choice.
     */
    private void displayConfirmation() {
        YesNoDialog dialog = YesNoDialog.newInstance(this
                , 0
                , getString(R.string.DialogMessageBlogSaveConfirmationTitle)
                , getString(R.string.DialogMessageBlogSaveConfirmation)
                , getString(android.R.string.yes)
                , getString(android.R.string.no));
        dialog.setYesNoDialogListener(new YesNoDialogListener() {

            @Override
            public void onPositiveActionSelected() {
                displayPublishConfirmation();
            }

            @Override
            public void onNegativeActionSelected() {
            }
        });
        dialog.show(getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * Second dialog: both answers save the entry; "yes" saves and publishes, "no" saves it as a
     * draft.
     */
    private void displayPublishConfirmation() {
        YesNoDialog dialog = YesNoDialog.newInstance(this
                , 0
                , getString(R.string.DialogMessageBlogPublishConfirmationTitle)
                , getString(R.string.DialogMessageBlogPublishConfirmation)
                , getString(R.string.yes)
                , getString(R.string.no));
        dialog.setYesNoDialogListener(new YesNoDialogListener() {

            @Override
            public void onPositiveActionSelected() {
                sendMessage(true);
            }

            @Override
            public void onNegativeActionSelected() {
                //Save draft only
                sendMessage(false);
            }
        });
        dialog.show(getSupportFragmentManager(), "YesNoDialog");
    }


    private void displayCancelConfirmation() {
        // A new entry counts as unchanged only when both fields are empty, and an edited one only
        // when both texts equal the loaded ones. Any difference shows the discard dialog instead
        // of closing.
        if ((blogKey == null && title.getText().length() == 0 && body.getText().length() == 0)
                || (blogKey != null && title.getText().toString().equals(intentTitle) && body.getText().toString().equals(intentBody))) {
            //No changes, just exit
            finish();
        } else {
            YesNoDialog dialog = YesNoDialog.newInstance(this
                    , 0
                    , getString(R.string.DialogCancelConfirmationTitle)
                    , getString(R.string.DialogCancelConfirmationMessage)
                    , getString(android.R.string.yes)
                    , getString(android.R.string.no));
            dialog.setYesNoDialogListener(new YesNoDialogListener() {

                @Override
                public void onPositiveActionSelected() {
                    try {
                        // Finds the dialog by the tag it was shown under and closes it before the
                        // activity finishes.
                        YesNoDialog yesNoDialog = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                        if (yesNoDialog != null) {
                            yesNoDialog.dismiss();
                        }
                    } catch (Exception e) {
                        //couldnt close dialog
                        Log.w(TAG, "Could not close dialog fragment");
                    }
                    finish();
                }

                @Override
                public void onNegativeActionSelected() {
                    // "No" only closes the dialog, leaving the editor open with its text.
                    try {
                        YesNoDialog yesNoDialog = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                        if (yesNoDialog != null) {
                            yesNoDialog.dismiss();
                        }
                    } catch (Exception e) {
                        //couldnt close dialog
                        Log.w(TAG, "Could not close dialog fragment");
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "YesNoDialog");
        }
    }


    /**
     * Reads the current fields, maps the two permission labels to API values and starts
     * PostEntryTask with the selected organization's tenant code. The blogKey field, null for a
     * new entry, is passed along and decides between create and edit.
     */
    private void sendMessage(boolean publishImmediately) {
        String strTitle = title.getText().toString();
        String strBody = body.getText().toString();
        // With the placeholder still selected this gives the placeholder's value, not a community
        // key.
        String communityKey = ((SpinnerItem)communitySpinner.getSelectedItem()).getValue();
        String viewPermission = translatePermissions(viewPermissionSpinner.getSelectedItem().toString());
        String commentPermission = translatePermissions(commentPermissionSpinner.getSelectedItem().toString());

        Organization org = getApplicationManager().getSelectedOrg();

        postEntryTask = new PostEntryTask(this);
        PostEntryTask.Args args = postEntryTask.new Args(org.getTenantCode(), blogKey, strTitle, strBody, communityKey, viewPermission, commentPermission, publishImmediately);
        postEntryTask.execute(args);
    }

    /**
     * Turns a spinner label into an API value by comparing it with the same string resources, e.g.
     * the label equal to BlogPermissionMembers becomes "members_only". A label that matches none
     * of them is logged and gives null, which sendMessage passes on unchanged.
     */
    private String translatePermissions(String permissionLabel) {
        String permissionValue;
        if (permissionLabel.equals(getString(R.string.BlogPermissionPublic))) {
            permissionValue = "public";
        } else if (permissionLabel.equals(getString(R.string.BlogPermissionAuthenticated))) {
            permissionValue = "authenticated";
        } else if (permissionLabel.equals(getString(R.string.BlogPermissionMembers))) {
            permissionValue = "members_only";
        } else if (permissionLabel.equals(getString(R.string.BlogPermissionContacts))) {
            permissionValue = "my_contacts";
        } else if (permissionLabel.equals(getString(R.string.BlogPermissionNoComments))) {
            permissionValue = "no_comments";
        } else {
            permissionValue = null;
            Log.e(TAG, "Unrecognized permission label: " + permissionLabel);
        }

        return permissionValue;
    }


    @Override
    protected void cancelTasks() {
        // Cancels the running save with interruption and drops the reference, then lets the base
        // class cancel its own tasks.
        if (postEntryTask != null) {
            postEntryTask.cancel(true);
            postEntryTask = null;
        }
        super.cancelTasks();
    }

    /**
     * Creates or updates the entry off the main thread while a loading dialog is shown. On success
     * it flags the blog list for refresh, then either starts PublishEntryTask for an edited entry
     * marked to publish or finishes. A failure whose message is the invalid-credentials string
     * prompts for login; any other failure shows a toast and keeps the editor open.
     */
    private class PostEntryTask extends AsyncTask<PostEntryTask.Args, Void, NetworkResponse> {
        private Context context;
        /**
         * Set in doInBackground and read in onPostExecute; it becomes true only for an edit with
         * publishImmediately, since a new entry passes that flag directly to postBlogEntry.
         */
        private boolean publishAfter = false;

        public PostEntryTask(Context context) {
            this.context = context;
        }

        public class Args {
            public String tenantCode;
            public String blogKey;
            public String title;
            public String body;
            public String communityKey;
            public String viewPermission;
            public String commentPermission;
            public boolean publishImmediately;

            public Args(String tenantCode, String blogKey, String title, String body, String communityKey, String viewPermission, String commentPermission, boolean publishImmediately) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
                this.title = title;
                this.body = body;
                this.communityKey = communityKey;
                this.viewPermission = viewPermission;
                this.commentPermission = commentPermission;
                this.publishImmediately = publishImmediately;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown under the tag "LoadingDialog" so onPostExecute can find and remove it.
            LoadingDialog.newInstance(getString(R.string.DialogMessageSavingBlogEntry)).show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            NetworkResponse response;
            // The edit call takes no publish flag, so publishing an edited entry needs the
            // separate request made in onPostExecute.
            if (args.blogKey != null) {
                if (args.publishImmediately) {
                    publishAfter = true;
                }
                response = NetworkManager.getInstance().editBlogEntry(context, args.tenantCode, args.blogKey, args.title, args.body, args.communityKey, args.viewPermission, args.commentPermission);
            } else {
                response = NetworkManager.getInstance().postBlogEntry(context, args.tenantCode, args.title, args.body, args.communityKey, args.viewPermission, args.commentPermission, args.publishImmediately);
            }

            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                // commitAllowingStateLoss lets the removal go ahead even after the activity's
                // state was saved; the getActivity check skips a dialog that is no longer
                // attached.
                getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }

            if (response.success) {
                getApplicationManager().setRefreshBlogList(true);

                if (publishAfter) {
                    PublishEntryTask publishEntryTask = new PublishEntryTask(context);
                    // Uses the activity's blogKey field, which is non-null here because
                    // publishAfter is set only in the edit branch.
                    PublishEntryTask.Args args = publishEntryTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blogKey);
                    publishEntryTask.execute(args);

                } else {
                    // A newly created entry, or an edit saved as a draft, closes the editor
                    // without setting a result.
                    finish();
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryComposeActivity.this);
            } else {
                Toast.makeText(BlogEntryComposeActivity.this, getString(R.string.ErrorFailedToPostBlog), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Publishes an existing entry by key with its own loading dialog. On success it returns
     * RESULT_OK with "WasPublished" set to true and the stored idx, then finishes; failures are
     * handled as in PostEntryTask.
     */
    private class PublishEntryTask extends AsyncTask<PublishEntryTask.Args, Void, NetworkResponse> {
        private Context context;

        public PublishEntryTask(Context context) {
            this.context = context;
        }
        public class Args {
            public String tenantCode;
            public String blogKey;

            public Args(String tenantCode, String blogKey) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialog.newInstance(getString(R.string.DialogMessagePublishingBlogEntry)).show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().publishBlogEntry(context, args.tenantCode, args.blogKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }

            if (response.success) {
                Intent intent = new Intent();
                intent.putExtra("WasPublished", true);
                // Still -1 if the launching Intent had no "idx" extra.
                intent.putExtra("idx", idx);
                setResult(RESULT_OK, intent);
                finish();
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryComposeActivity.this);
            } else {
                Toast.makeText(BlogEntryComposeActivity.this, getString(R.string.ErrorFailedToPublishBlog), Toast.LENGTH_LONG).show();
            }
        }
    }
}
