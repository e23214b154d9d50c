/*
 * Shows the comments of one blog entry, chosen by an index into the application manager's entries,
 * and lets the user add, edit and delete their own comments. onCreate reads the index and the host
 * activity's contacts. Each onResume calls setUpView, which binds an adapter over the blog's own
 * comment list, switches the empty-state text, and runs updatePermissions to show or hide the
 * compose button. Compose and edit go through showCommentEditDialog and createOrUpdateComment to
 * AddCommentTask, whose success path changes the shared list in place and refreshes. Delete asks
 * for confirmation, starts DeleteCommentTask and removes the comment locally without waiting for
 * the reply.
 */
package net.rd.android.membercentric.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryCommentsActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class BlogEntryCommentsFragment extends BaseFragment {

    /**
     * Marker put on comments this fragment has just created, so their rows show edit and delete
     * without matching the stored self key.
     */
    private static final String CONTACT_KEY_SELF = "__SELF";
    private static final String TAG = "BlogEntryCommentsFragment";

    private ListView listView;
    private TextView noItems;
    private FloatingActionButton fabCompose;

    /**
     * Read only by the "Only My Contacts" permission check; getContacts returns null when no
     * activity is attached.
     */
    private ArrayList<Person> contacts = new ArrayList<Person>();

    /**
     * Created once in setUpView and backed by the blog's comment list, so in-place changes to that
     * list show after notifyDataSetChanged.
     */
    private CommentsAdapter adapter = null;

    /**
     * Index of the blog entry in the application manager, taken from the "idx" argument with a
     * default of 0.
     */
    private int idx = 0;
    private BlogEntry blog = null;

    /**
     * Decides the compose button's visibility; updatePermissions recomputes it on each setUpView,
     * and AddCommentTask clears it when a reply has no comment key.
     */
    private boolean commentsAndRelatedLinksAllowed = true;

    /**
     * The index is stored in the arguments so it survives recreation of the fragment; onCreate
     * reads it back.
     */
    static BlogEntryCommentsFragment newInstance(int idx) {

        BlogEntryCommentsFragment f = new BlogEntryCommentsFragment();

        Bundle args = new Bundle();
        args.putInt("idx", idx);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        idx = getArguments().getInt("idx", 0);
        // getContacts casts the activity to BlogEntryCommentsActivity, so the host must be that
        // activity.
        contacts = getContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Organization org = getApplicationManager().getSelectedOrg();

        View view = null;
        // Without a selected org, activity or container, a bare View is returned and listView,
        // noItems and fabCompose stay unset.
        if (getActivity() != null && org != null && container != null) {
            view = inflater.inflate(R.layout.blog_entry_comments_list, container, false);

            listView = (ListView) view.findViewById(R.id.listView);
            noItems = (TextView) view.findViewById(R.id.noItems);

            fabCompose = (FloatingActionButton) view.findViewById(R.id.fabCompose);
            fabCompose.setColorNormal(org.getHlColor());
            // Pressed colour is a darkened form of the org's highlight colour.
            fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));

            fabCompose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A null key opens an empty editor, and AddCommentTask then creates a comment
                    // rather than editing one.
                    showCommentEditDialog(null);
                }
            });
        } else {
            // nothing to display :(
            view = new View(getActivity());
        }

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Rebinding on every resume picks up changes made to the blog entry while the fragment was
        // paused.
        setUpView();
    }

    @Override
    public void setUpView() {

        Organization org = getApplicationManager().getSelectedOrg();

        if (org != null && getActivity() != null) {
            // The blog is fetched again on each call, but the adapter built on the first pass
            // keeps the list returned then.
            blog = getApplicationManager().getBlogEntry(idx);
            if (blog != null) {
                if (adapter == null) {
                    // The cast requires getComments to return an ArrayList; the adapter works on
                    // that list itself.
                    adapter = new CommentsAdapter(getActivity(), R.layout.blog_entry_comment, (ArrayList<BlogComment>) blog.getComments());
                    listView.setAdapter(adapter);
                }

                // The empty state follows the stored comment count, not the list size; the add and
                // delete paths keep both in step.
                if (blog.getCommentCount() == 0) {
                    noItems.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    noItems.setVisibility(View.GONE);
                }

                // Runs only after the blog loads, since the rules read its permission and author.
                updatePermissions();
            } else {
                Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A null commentKey makes AddCommentTask create the comment on this blog; otherwise it edits
     * the comment with that key.
     */
    private void createOrUpdateComment(String commentBody, String commentKey) {

        if (getActivity() != null) {
            AddCommentTask addCommentTask = new AddCommentTask(getActivity());

            // Args is an inner class of the task, so it is built through the task instance.
            AddCommentTask.Args args = addCommentTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), commentBody, commentKey);

            // The thread pool executor lets this run alongside other AsyncTasks instead of queuing
            // on the serial default.
            addCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    private void showCommentEditDialog(final String commentKey) {

        // Stays null for a new comment, or when the key is not found locally, so the editor then
        // opens empty.
        String commentBody = null;

        // if editing, find comment
        if (commentKey != null) {
            List<BlogComment> comments = blog.getComments();
            for (BlogComment comment : comments) {
                // Comments without a key are skipped rather than compared.
                if (comment.getCommentKey() != null && comment.getCommentKey().equals(commentKey)) {

                    commentBody = comment.getCommentBody();
                    break;
                }
            }
        }

        // display dialog for inputs
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        if (commentBody != null) {
            input.setText(commentBody);
            // Puts the cursor after the prefilled text so the user can keep typing.
            input.setSelection(input.getText().length());
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DialogMessageCommentAddTitle)
                .setMessage(R.string.DialogMessageCommentAdd)
                .setView(input)
                .setPositiveButton(R.string.DialogMessageCommentAddOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The text is sent as typed, even when empty; nothing here checks it.
                        createOrUpdateComment(input.getText().toString(), commentKey);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled; do nothing.
            }
        }).show();
    }

    /**
     * v is the row's delete button; it is disabled once the user confirms, so it can't be tapped
     * again while the row is still shown.
     */
    private void displayCommentDeleteConfirmation(final String commentKey, final View v) {

        YesNoDialog dialog = YesNoDialog.newInstance(getActivity(), 0, getString(R.string.DialogMessageCommentDeleteTitle), getString(R.string.DialogMessageCommentDelete), getString(android.R.string.yes), getString(android.R.string.no));
        dialog.setYesNoDialogListener(new YesNoDialogListener() {

            @Override
            public void onPositiveActionSelected() {

                // dismiss
                YesNoDialog d = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (d != null) {
                    if (d.getActivity() != null) {
                        d.getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                    }
                }
                getApplicationManager().getSelectedOrg();

                v.setEnabled(false);

                // The server delete runs asynchronously while the local list is updated at once;
                // if the delete fails, DeleteCommentTask only logs or prompts for login, so the
                // comment stays gone locally.
                DeleteCommentTask dcTask = new DeleteCommentTask(getActivity());
                DeleteCommentTask.Args args = dcTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), commentKey);
                dcTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                // update local data
                List<BlogComment> comments = blog.getComments();
                BlogComment match = null;
                for (BlogComment c : comments) {
                    // Matching is by comment key; the first match ends the scan.
                    if (c.getCommentKey().equals(commentKey)) {
                        match = c;
                        break;
                    }
                }

                if (match != null) {
                    blog.getComments().remove(match);
                    // The count drops only when a local match was removed, which keeps setUpView's
                    // empty check in line with the list.
                    blog.setCommentCount(blog.getCommentCount() - 1);
                }

                adapter.notifyDataSetChanged();
                // With one comment left, deleting it takes the count from 1 to 0, so setUpView
                // hides the list and shows the no-items text.
                setUpView();
            }

            @Override
            public void onNegativeActionSelected() {

                // dismiss
                YesNoDialog d = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (d != null) {
                    if (d.getActivity() != null) {
                        d.getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                    }
                }
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }
    /**
     * Permission values are compared as literal strings; the outcome sets
     * commentsAndRelatedLinksAllowed and then updates the button.
     */
    private void updatePermissions() {

        // The blog's own author may comment unless permission is one of the two "no comments"
        // values; on their own entry "Members Only" is then allowed even without membership.
        if (!blog.getCommentPermission().equals("No Comments")
                && !blog.getCommentPermission().equals("No Comments Allowed")
                && blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {

            commentsAndRelatedLinksAllowed = true;
        } else if (blog.getCommentPermission().equals("Public")
                || blog.getCommentPermission().equals("Anyone")
                || blog.getCommentPermission().equals("Authenticated Users Only")
                || (blog.getCommentPermission().equals("Members Only") && isMember())
                || (blog.getCommentPermission().equals("Only My Contacts") && isInContacts(blog.getAuthorContactKey()))) {

            // Reached for the open settings, for "Members Only" with the stored member flag, or
            // for "Only My Contacts" when the author is in the contacts; any other value, unknown
            // ones included, gives false.
            commentsAndRelatedLinksAllowed = true;
        } else {

            commentsAndRelatedLinksAllowed = false;
        }

        setUpFab();
    }

    private void setUpFab() {

        if (commentsAndRelatedLinksAllowed) {
            fabCompose.setVisibility(View.VISIBLE);
        } else {
            fabCompose.setVisibility(View.GONE);
        }
    }

    private boolean isMember() {

        // Returns false while detached, without reading preferences.
        return getActivity() == null ? false : PreferencesManager.getUserIsMember(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());
    }

    /**
     * Linear scan by Person id; a null key never matches, since equals(null) is false.
     */
    private boolean isInContacts(String contactKey) {

        for (Person p : contacts) {
            if (p.getId().equals(contactKey)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when no activity is attached.
     */
    private ArrayList<Person> getContacts() {

        ArrayList<Person> contacts = null;
        if (getActivity() != null) {
            BlogEntryCommentsActivity owner = (BlogEntryCommentsActivity) getActivity();
            if (owner != null) {
                contacts = owner.getContacts();
            }
        }

        return contacts;
    }

    /**
     * Row adapter whose rows take no taps; all interaction goes through each row's edit and delete
     * buttons.
     */
    private class CommentsAdapter extends ArrayAdapter<BlogComment> {

        private int resource;

        public CommentsAdapter(Context context, int resource, ArrayList<BlogComment> items) {
            super(context, resource, items);

            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BlogComment comment = getItem(position);

            FrameLayout itemView;
            // New rows wrap the inflated layout in a FrameLayout, so a recycled convertView can be
            // cast back to FrameLayout.
            if (convertView == null) {
                itemView = new FrameLayout(getContext());
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, itemView, true);
            } else {
                itemView = (FrameLayout) convertView;
            }

            TextView authorName = (TextView) itemView.findViewById(R.id.authorName);
            TextView date = (TextView) itemView.findViewById(R.id.date);
            RoundedImageView icon = (RoundedImageView) itemView.findViewById(R.id.icon);

            final ImageButton edit = (ImageButton) itemView.findViewById(R.id.edit);
            final ImageButton delete = (ImageButton) itemView.findViewById(R.id.delete);

            TextView body = (TextView) itemView.findViewById(R.id.body);

            authorName.setText(comment.getAuthorDisplayName());
            // Creation time in the device's zone, formatted as month name, day, year, then 12-hour
            // time with AM or PM.
            date.setText(comment.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));

            // Bodies hold HTML; they are shown as plain text with surrounding whitespace trimmed.
            String cleanedBody = Html.fromHtml(comment.getCommentBody()).toString().trim();

            body.setText(cleanedBody);

            String url = comment.getAuthorPictureUrl();
            // The literal string "null" is treated as no picture, like null or empty.
            if (url != null && url.length() > 0 && !url.equals("null")) {

                // Company pictures are shown whole in a square; person pictures are cropped into a
                // circle.
                if (comment.isAuthorCompany()) {
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    icon.setOval(false);
                } else {
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    icon.setOval(true);
                }

                Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(icon);
            } else {

                icon.setImageResource(R.drawable.nophoto);
            }

            // Edit and delete appear for the user's comments: those just created here, marked with
            // CONTACT_KEY_SELF, or those whose author key equals the stored self key for the
            // tenant.
            if (comment.getAuthorContactKey().equals(CONTACT_KEY_SELF)
                || comment.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
                edit.setVisibility(View.VISIBLE);
                // The key rides on the button's tag so the listener knows which comment to open.
                edit.setTag(comment.getCommentKey());
                edit.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showCommentEditDialog(v.getTag().toString());
                    }
                });

                delete.setVisibility(View.VISIBLE);
                // Enabled again, since a recycled row may come from a deleted comment
                delete.setEnabled(true);
                delete.setTag(comment.getCommentKey());
                delete.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        displayCommentDeleteConfirmation(v.getTag().toString(), v);
                    }
                });
            } else {

                // Setting GONE here also clears buttons left visible on a recycled row from the
                // user's own comment.
                edit.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }

            // The row's tag holds the comment key.
            itemView.setTag(comment.getCommentKey());

            return itemView;
        }

        @Override
        public boolean isEnabled(int position) {

            // Every row is disabled, so tapping or selecting a row does nothing.
            return false;
        }
    }

    /**
     * Sends a new or edited comment and, on success, merges the server's comment into the
     * fragment's blog list.
     */
    public class AddCommentTask extends AsyncTask<AddCommentTask.Args, Void, NetworkResponse> {

        private Context context;
        /**
         * Set in doInBackground and read in onPostExecute to choose the merge path.
         */
        private boolean isEdit = false;

        public AddCommentTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {

            // Only the first Args is used.
            AddCommentTask.Args args = params[0];
            NetworkResponse response = null;

            if (args.commentKey == null) {
                response = NetworkManager.getInstance().createBlogComment(context,
                        args.tenantCode, args.blogKey, args.commentBody);
            } else {

                isEdit = true;
                response = NetworkManager.getInstance().editBlogComment(context,
                        args.tenantCode, args.commentKey, args.commentBody);
            }

            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // If the fragment was detached meanwhile, the result is dropped.
            if (getActivity() != null) {
                if (response.success) {
                    try {
                        if (isEdit) {
                            BlogComment comment = (BlogComment) response.data;
                            // A success without a comment key counts as failure: the compose
                            // button is hidden and an error toast shown.
                            if (comment.getCommentKey() == null || comment.getCommentKey().length() == 0) {
                                commentsAndRelatedLinksAllowed = false;
                                Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
                                setUpFab();
                            } else {

                                List<BlogComment> comments = blog.getComments();
                                // Only the body of the matching local comment is replaced; its
                                // other fields stay.
                                for (BlogComment c : comments) {
                                    if (c.getCommentKey().equals(comment.getCommentKey())) {
                                        c.setCommentBody(comment.getCommentBody());
                                    }
                                }

                                adapter.notifyDataSetChanged();
                                setUpView();
                            }
                        } else {
                            BlogComment comment = (BlogComment) response.data;
                            // For a new comment, a missing key hides the compose button but shows
                            // no toast.
                            if (comment.getCommentKey() == null || comment.getCommentKey().length() == 0) {
                                commentsAndRelatedLinksAllowed = false;
                                setUpFab();
                            } else {

                                // Marks the comment as the user's own so its row gets edit and
                                // delete.
                                comment.setAuthorContactKey(CONTACT_KEY_SELF);

                                // The new comment goes to the front: three comments become four
                                // with it at position 0, and the count goes 3 to 4.
                                blog.getComments().add(0, comment);
                                blog.setCommentCount(blog.getCommentCount() + 1);

                                adapter.notifyDataSetChanged();
                                setUpView();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while merging, such as data that isn't a BlogComment, ends
                        // in a log entry and an error toast.
                        Log.e(TAG, "Unable to parse server response: " + e.getMessage());
                        Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
                    }

                } else {

                    // Expired credentials are recognised by matching the message to the localized
                    // invalid-credentials text, and lead to a login prompt instead of an error.
                    if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                        ((BaseActivity) getActivity()).promptForLogin(getActivity());
                    } else {
                        // saving the comment failed
                        Log.e(TAG, "AddRelatedLinkTask failed: " + response.message);
                        Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Carries the request; a null commentKey selects create, and blogKey is used only for
         * create.
         */
        protected class Args {
            public String tenantCode;
            public String blogKey;
            public String commentBody;
            public String commentKey;

            public Args(String tenantCode, String blogKey, String commentBody, String commentKey) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
                this.commentBody = commentBody;
                this.commentKey = commentKey;
            }
        }
    }

    public class DeleteCommentTask extends AsyncTask<DeleteCommentTask.Args, Void, NetworkResponse> {

        private Context context;
        private String commentKey = "";

        public DeleteCommentTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(DeleteCommentTask.Args... params) {

            DeleteCommentTask.Args args = params[0];
            commentKey = args.commentKey;

            // The network response goes straight to onPostExecute.
            return NetworkManager.getInstance().deleteBlogComment(context, args.tenantCode, args.commentKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() != null) {
                // Only failures are handled; on success the fragment has already removed the
                // comment locally.
                if (!response.success) {
                    if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                        ((BaseActivity) getActivity()).promptForLogin(getActivity());
                    } else {
                        // delete failed
                        Log.e(TAG, "DeleteCommentTask failed: " + response.message);
                    }
                }
            }
        }

        /**
         * Carries the tenant and the key of the comment to delete.
         */
        protected class Args {
            public String tenantCode;
            public String commentKey;

            public Args(String tenantCode, String commentKey) {
                this.tenantCode = tenantCode;
                this.commentKey = commentKey;
            }
        }
    }

}
