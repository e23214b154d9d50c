/*
 * Shows the detail screen for one library document: an author header, the description and
 * recommendation count, attachments, comments and related links, plus favorite and recommend menu
 * items and two floating buttons that add a comment or a link. Each time the fragment resumes,
 * setUpView looks the document up in the application manager by the index passed in the arguments,
 * keeps it in the shared `document` field and rebuilds every section from it. User actions start
 * AsyncTasks on the thread pool that call NetworkManager. On success each task changes the
 * in-memory document and patches single rows into or out of the layout instead of rebuilding
 * everything. Deletions remove the row as soon as the user confirms, while additions wait for the
 * server reply. A failure whose message equals the invalid-credentials string asks the hosting
 * BaseActivity to prompt for login.
 */
package net.rd.android.membercentric.fragment;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.LibraryFile;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * The fragment relies on BaseFragment for getApplicationManager and for the setUpView hook it
 * overrides. The hosting activity must be a BaseActivity, because the task failure handlers cast
 * getActivity() to it. The nested task classes are inner (non-static) classes, so they read the
 * fragment's document, menu and views directly when their results arrive.
 */
public class LibraryEntryDetailFragment extends BaseFragment {

	/**
	 * The fragment's log tag
	 */
	private static final String TAG = "LibDetFrag";
	
	// Misc
	private Menu menu;
	/**
	 * Stays null until setUpView finds a document. onOptionsItemSelected and setUpMenu check it
	 * for null, while the task callbacks use it without a check.
	 */
	private LibraryDocument document = null;
	/**
	 * Read back from the "idx" argument in onCreate, defaulting to 0. It is the only key used to
	 * fetch the document from the application manager.
	 */
	private int idx = 0;
	
	// Layout
	private RoundedImageView photo;
	/**
	 * The header views are filled from the document's author fields in setUpView.
	 */
	private TextView authorName;
	private TextView date;
	private LinearLayout headerContainer;
	private LinearLayout descriptionContainer;
	/**
	 * Each section comes as a pair: the outer container is shown or hidden as a whole, and the
	 * inner items container holds only the generated rows, so it can be cleared and refilled
	 * without touching the section heading.
	 */
	private LinearLayout attachmentsContainer;
	private LinearLayout attachmentsItemsContainer;
	private LinearLayout commentsContainer;
	private LinearLayout commentsItemsContainer;
	private LinearLayout relatedLinksContainer;
	private LinearLayout relatedLinksItemsContainer;
	private TextView descriptionTitle;
	private TextView descriptionRecommendations;
	private TextView descriptionContent;
	/**
	 * The menu is collapsed after either button's action, so it does not stay expanded behind the
	 * dialog that opens.
	 */
	private FloatingActionsMenu fabMenu;
	private FloatingActionButton fabAddComment;
	private FloatingActionButton fabAddRelated;
	
	// Constants
	private static final String CONTACT_KEY_SELF = "__SELF";
	
	/**
	 * Create a new intance
	 * 
	 * @param idx the index of the model
	 * @return a new instance of this fragment
	 */
	static LibraryEntryDetailFragment newInstance(int idx) {
	    // The index goes into the arguments bundle rather than a field, so the framework can
	    // restore it when it recreates the fragment; onCreate reads it back under the same "idx"
	    // key.
	    LibraryEntryDetailFragment f = new LibraryEntryDetailFragment();

	    Bundle args = new Bundle();
	    args.putInt("idx", idx);
	    f.setArguments(args);

	    return f;
	}
	
	
	/**
	 * Required empty public constructor
	 */
	public LibraryEntryDetailFragment() {
		// Required empty public constructor
	}

	/**
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreateView and setUpView, so idx is ready before any lookup.
		super.onCreate(savedInstanceState);
		// Without this call the framework would not call onCreateOptionsMenu or
		// onOptionsItemSelected for this fragment.
		this.setHasOptionsMenu(true);
		// getArguments() must be non-null here, which holds when the fragment is built through
		// newInstance.
		this.idx = this.getArguments().getInt("idx", 0);
	}

	/**
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A blank placeholder View is returned when there is no activity, no selected
		// organization, or no container; in that case none of the view fields below are assigned.
		View fragmentView = null;
		Organization org = this.getApplicationManager().getSelectedOrg();
		
		// Sanity checks
		if (this.getActivity() == null || org == null || container == null) {
			fragmentView = new View(this.getActivity());
		}
		else {
			// Keep reference to layout
			fragmentView = inflater.inflate(R.layout.library_entry_detail_activity, container, false);
			// Every widget reference is kept in a field, because setUpView, the row helpers and
			// the task callbacks all update them after this method returns.
			this.photo = (RoundedImageView)fragmentView.findViewById(R.id.photo);
			this.authorName = (TextView)fragmentView.findViewById(R.id.authorName);
			this.date = (TextView)fragmentView.findViewById(R.id.date);
			this.headerContainer = (LinearLayout)fragmentView.findViewById(R.id.headerContainer);
			this.descriptionContainer = (LinearLayout)fragmentView.findViewById(R.id.descriptionContainer);
			this.descriptionTitle = (TextView)fragmentView.findViewById(R.id.descriptionTitle);
			this.descriptionRecommendations = (TextView)fragmentView.findViewById(R.id.descriptionRecommendations);
			this.descriptionContent = (TextView)fragmentView.findViewById(R.id.descriptionContent);
			this.attachmentsContainer = (LinearLayout)fragmentView.findViewById(R.id.attachmentsContainer);
			this.attachmentsItemsContainer = (LinearLayout)fragmentView.findViewById(R.id.attachmentsItemsContainer);
			this.commentsContainer = (LinearLayout)fragmentView.findViewById(R.id.commentsContainer);
			this.commentsItemsContainer = (LinearLayout)fragmentView.findViewById(R.id.commentsItemsContainer);
			this.relatedLinksContainer = (LinearLayout)fragmentView.findViewById(R.id.relatedLinksContainer);
			this.relatedLinksItemsContainer = (LinearLayout)fragmentView.findViewById(R.id.relatedLinksItemsContainer);
			this.fabMenu = (FloatingActionsMenu)fragmentView.findViewById(R.id.fab);
			this.fabAddComment = (FloatingActionButton)fragmentView.findViewById(R.id.fabAddComment);
			this.fabAddRelated = (FloatingActionButton)fragmentView.findViewById(R.id.fabAddRelated);
			
			// Color FABs
			int pressedColor = Tools.getDarkenedColor(org.getHlColor());
			// Both buttons share the organization's highlight color, with a darker shade of it for
			// the pressed state.
			fabAddComment.setColorNormal(org.getHlColor());
			fabAddComment.setColorPressed(pressedColor);
			fabAddComment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null comment key makes the dialog open empty and makes AddCommentTask
					// create a new comment instead of editing one.
					showCommentEditDialog(null);
					fabMenu.collapse();
				}
			});
			fabAddRelated.setColorNormal(org.getHlColor());
			fabAddRelated.setColorPressed(pressedColor);
			fabAddRelated.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the URL entry dialog; the link is only sent once the user confirms it.
					showRelatedLinkEditDialog();
					fabMenu.collapse();
				}
			});
		}

		// All done!
		return fragmentView;
	}
	
	@Override
	public void onResume() {
		// The view is rebuilt on every resume, so changes made to the shared document while this
		// screen was hidden show up when it returns.
		super.onResume();
		// setUpView clears each items container before refilling it, so repeated calls do not
		// duplicate rows.
		this.setUpView();
	}
	
	@Override
	public void setUpView() {
		// Nothing is touched without an activity, because the toast, Picasso and the inflater all
		// need one as a Context.
		if (this.getActivity() != null) {
			// The document is fetched again on every call, so a changed entry at this index in the
			// application manager replaces the one held here.
			document = this.getApplicationManager().getLibraryDocument(this.idx);
			if (document == null) {
				// When the lookup fails the views keep whatever they showed before; the sections
				// are neither filled nor hidden.
				Toast.makeText(this.getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
			}
			else {
				// Header
				String photoUrl = document.getAuthorPictureUrl();
				// An empty URL or the literal text "null" counts as no photo, as in the comment
				// rows.
				if (photoUrl != null && photoUrl.length() > 0 && !photoUrl.equals("null")) {
					// Use photo
					if (document.isAuthorCompany()) {
						// Don't crop
						this.photo.setScaleType(ScaleType.CENTER_INSIDE);
						// Company logos are shown whole in a rectangle, while photos of people are
						// cropped to fill a circle.
						this.photo.setOval(false);
					}
					else {
						// Crop
						this.photo.setScaleType(ScaleType.CENTER_CROP);
						this.photo.setOval(true);
					}
					// Picasso loads the image asynchronously and shows the placeholder drawable
					// until it arrives.
					Picasso.with(this.getActivity())
						.load(photoUrl)
						.placeholder(R.drawable.nophoto)
						.into(this.photo);
				}
				else {
					
					// No photo available
					this.photo.setImageResource(R.drawable.nophoto);
				}
				// The author's display name is shown as given; the date below is formatted from
				// the posting time.
				this.authorName.setText(document.getAuthorDisplayName());
				// The posting time is moved to the device's default time zone, then printed as the
				// full month name, day, four-digit year, the word "at" and a 12-hour time with
				// AM/PM.
				this.date.setText(document.getPostedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
				// The contact key is kept as the view's tag, and the click listener reads it back
				// from the clicked view to open that user's profile.
				this.headerContainer.setTag(document.getAuthorContactKey());
				this.headerContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() != null) {
							Intent intent = new Intent(getActivity(), UserProfileActivity.class);
							intent.putExtra("ContactKey", v.getTag().toString());
							startActivity(intent);
						}
					}
				});
				
				// Description
				this.descriptionContainer.setTag(document.getDocumentKey());
				this.descriptionContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The web address is built from the selected organization's tenant
							// code and the document key stored in the tag. Any exception, such as
							// no app being able to handle the view intent, is only logged.
							String url = "http://" + getApplicationManager().getSelectedOrg().getTenantCode() + ".connectedcommunity.org/browse/resources/viewdocument/?DocumentKey=" + v.getTag().toString();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
						catch (Exception ex) {
							Log.e(TAG, "Unable to open URL: " + ex.getMessage());
						}
					}
				});
				// The title is colored with the organization's main color, not with the highlight
				// color used for the buttons and icons.
				this.descriptionTitle.setText(document.getDocumentTitle());
				this.descriptionTitle.setTextColor(this.getApplicationManager().getSelectedOrg().getMainColor());
				// A count of exactly 1 uses the singular label. Any other count, including 0,
				// replaces the "[n]" token in the plural label; for example a count of 3 turns
				// "[n]" into "3".
				if (document.getRecommendationCount() == 1) {
					this.descriptionRecommendations.setText(getString(R.string.LibraryRecommendationsCountLabelOne));
				}
				else {
					this.descriptionRecommendations.setText(getString(R.string.LibraryRecommendationsCountLabel).replace("[n]", String.valueOf(document.getRecommendationCount())));
				}
				// The description is HTML, converted for display, and the view is hidden when it
				// is null or empty so it leaves no blank gap.
				if (document.getDescription() != null && document.getDescription().length() > 0) {
					this.descriptionContent.setText(Tools.convertHtml(document.getDescription()));
					this.descriptionContent.setVisibility(View.VISIBLE);
				}
				else {
					this.descriptionContent.setVisibility(View.GONE);
				}
				
				// A single inflater serves all attachment rows in this pass.
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// Attachments
				if (document.getAttachments() != null && document.getAttachments().size() > 0) {
					// The attachments section is shown only when the list is non-null and
					// non-empty; otherwise the whole section is hidden.
					this.attachmentsContainer.setVisibility(View.VISIBLE);
					// Old rows are cleared first, because this method runs again on each resume.
					this.attachmentsItemsContainer.removeAllViews();
					final List<LibraryFile> files = document.getAttachments();
					for (LibraryFile file : files) {
						// The row is inflated against the container for its layout params but not
						// attached (false), and is added explicitly at the end of the loop.
						LinearLayout row = (LinearLayout)inflater.inflate(R.layout.library_entry_attachment, this.attachmentsItemsContainer, false);
						TextView title = (TextView)row.findViewById(R.id.title);
						ImageView icon = (ImageView)row.findViewById(R.id.icon);
						View separator = row.findViewById(R.id.separator);
						title.setText(file.getFileName());
						// Unlike the author photos, the file icon is loaded with no placeholder,
						// so the icon stays empty until the image arrives.
						Picasso.with(getActivity())
							.load(file.getIconUrl())
							.into(icon);
						row.setFocusable(true);
						// The download URL travels in the row's tag; the click listener reads it
						// from the clicked view and hands it to ACTION_VIEW.
						row.setTag(file.getDownloadUrl());
						row.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
									startActivity(intent);
								}
								catch (Exception ex) {
									Log.e(TAG, "Unable to open attachment: " + ex.getMessage());
									if (ex.getMessage() == null) {
									}
								}
							}
						});
						// The separator is hidden on the row whose file equals the last list
						// element, so the list does not end with a dividing line.
						if (file.equals(files.get(files.size() - 1))) {
							separator.setVisibility(View.GONE);
						}
						this.attachmentsItemsContainer.addView(row);
					}
				}
				else {
					this.attachmentsContainer.setVisibility(View.GONE);
				}
				
				// Comments
				if (document.getComments() != null && document.getComments().size() > 0) {
					this.commentsContainer.setVisibility(View.VISIBLE);
					// The comment rows are cleared here rather than inside addCommentsToLayout,
					// because that helper also appends a single new comment and must not wipe the
					// others.
					this.commentsItemsContainer.removeAllViews();
					final List<LibraryComment> comments = document.getComments();
					this.addCommentsToLayout(comments);
				}
				else {
					this.commentsContainer.setVisibility(View.GONE);
				}
				
				// Related links
				if (document.getRelatedLinks() != null && document.getRelatedLinks().size() > 0) {
					this.relatedLinksContainer.setVisibility(View.VISIBLE);
					// As with comments, clearing happens here so addRelatedLinksToLayout can also
					// be used to append one new link.
					this.relatedLinksItemsContainer.removeAllViews();
					final List<LibraryRelatedLink> links = document.getRelatedLinks();
					this.addRelatedLinksToLayout(links);
				}
				else {
					this.relatedLinksContainer.setVisibility(View.GONE);
				}
			}
		}
	}
	
	// Comments
	
	/**
	 * Create or update a comment
	 * 
	 * @param comment the comment
	 * @param commentKey the comment key
	 */
	private void createOrUpdateComment(String comment, String commentKey) {
		// Sanity checks
		if (this.getActivity() == null) {
			// Without an activity there is no Context for the task, so the text the user entered
			// is dropped and only a verbose log line is written.
			Log.v(TAG, "getActivity() was null");
		}
		else {
			// Add task
			AddCommentTask task = new AddCommentTask(this.getActivity());
			// Args is an inner class of the task, so it has to be created through the task
			// instance. A null comment key means create, and a non-null key means edit that
			// comment.
			AddCommentTask.Args args = task.new Args(
					this.getApplicationManager().getSelectedOrg().getTenantCode(),
					document.getDocumentKey(),
					comment,
					commentKey);
			// The thread-pool executor lets this request run alongside other pending tasks instead
			// of queueing behind them on the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}
	
	/**
	 * Add a comments to the layout
	 * 
	 * @param comments the comments
	 */
	private void addCommentsToLayout(List<LibraryComment> comments) {
		// Sanity checks
		if (this.getActivity() != null && comments != null) {
			// Add comments
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Builds one row per comment from the comment layout; the caller decides whether the
			// container was cleared first.
			for (LibraryComment comment : comments) {
				LinearLayout row = (LinearLayout)inflater.inflate(R.layout.library_entry_comment, this.commentsItemsContainer, false);
				TextView authorName = (TextView)row.findViewById(R.id.authorName);
				TextView date = (TextView)row.findViewById(R.id.date);
				RoundedImageView icon = (RoundedImageView)row.findViewById(R.id.icon);
				ImageButton edit = (ImageButton)row.findViewById(R.id.edit);
				ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
				TextView body = (TextView)row.findViewById(R.id.body);
				View separator = row.findViewById(R.id.separator);
				authorName.setText(comment.getAuthorDisplayName());
				// Uses the same default-time-zone format as the document header.
				date.setText(comment.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
				body.setText(Tools.convertHtml(comment.getCommentBody()));
				String url = comment.getAuthorPictureUrl();
				// An empty URL or the literal text "null" counts as no photo, the same rule the
				// header uses.
				if (url != null && url.length() > 0 && !url.equals("null")) {
					// Use photo
					if (comment.isAuthorCompany()) {
						// Don't crop
						icon.setScaleType(ScaleType.CENTER_INSIDE);
						icon.setOval(false);
					}
					else {
						// Crop
						icon.setScaleType(ScaleType.CENTER_CROP);
						icon.setOval(true);
					}
					Picasso.with(this.getActivity())
						.load(url)
						.placeholder(R.drawable.nophoto)
						.into(icon);
				}
				else {
					
					// No photo available
					icon.setImageResource(R.drawable.nophoto);
				}
				
				// The row's tag holds the comment key; updateCommentInLayout and
				// removeCommentFromLayout find rows by comparing this tag.
				row.setTag(comment.getCommentKey());
				row.setFocusable(true);

				// Disable edit/delete for comments not owned by current user
				if (comment.getAuthorContactKey().equals(CONTACT_KEY_SELF) || comment.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), this.getApplicationManager().getSelectedOrg().getTenantCode()))) {

					// Edit and delete are shown only when the author key is the self marker, which
					// AddCommentTask puts on comments just created here, or equals the self
					// contact key stored for this tenant.
					edit.setVisibility(View.VISIBLE);
					// Storing the key on the button lets one listener shape serve every row; the
					// dialog uses the key to prefill the current body.
					edit.setTag(comment.getCommentKey());
					edit.setColorFilter(this.getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
					edit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showCommentEditDialog(v.getTag().toString());
						}
					});
					delete.setVisibility(View.VISIBLE);
					delete.setTag(comment.getCommentKey());
					delete.setColorFilter(this.getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
					delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The delete button itself is passed along so the confirmation handler
							// can disable it once deletion starts.
							displayCommentDeleteConfirmation(v.getTag().toString(), v);
						}
					});
				}
				else {
					edit.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}
				
				// Hides the trailing separator on the row whose comment equals the last element of
				// the list passed in.
				if (comment.equals(comments.get(comments.size() - 1))) {
					separator.setVisibility(View.GONE);
				}
				// Only a one-item list whose comment carries the self marker, the way
				// AddCommentTask passes a new comment, is inserted at the top with an animation.
				// Every other row is appended without one, so a full rebuild does not animate each
				// row.
				if (comments.size() == 1 && comments.get(0).getAuthorContactKey().equals(CONTACT_KEY_SELF)) {
					enableTransitions(this.commentsItemsContainer);
					this.commentsItemsContainer.addView(row, 0);
				}
				else {
					disableTransitions(this.commentsItemsContainer);
					this.commentsItemsContainer.addView(row);
				}
			}
			// Asks for a redraw once all rows are in place.
			this.commentsItemsContainer.invalidate();
		}
	}
	
	/**
	 * Update the specified comment in the layout
	 * 
	 * @param commentKey the comment key
	 * @param commentBody the comments
	 */
	private void updateCommentInLayout(String commentKey, String commentBody) {
		// Enable transitions
		enableTransitions(this.commentsItemsContainer);
		
		// Find the comment
		int commentsCount = this.commentsItemsContainer.getChildCount();
		// Scans the rows in order and updates only the first one whose tag matches; if none
		// matches, nothing changes.
		for (int i=0; i<commentsCount; i++) {
			View row = this.commentsItemsContainer.getChildAt(i);
			if (row.getTag().toString().equals(commentKey)) {
				
				// Found the comment, now update it
				TextView body = (TextView)row.findViewById(R.id.body);
				// Only the body text is replaced; the author, date and photo of the row stay as
				// they were.
				body.setText(Tools.convertHtml(commentBody));
				break;
			}
		}
	}

	/**
	 * Show a comment edit dialog
	 * 
	 * @param commentKey the comment key to edit, if applicable
	 */
	private void showCommentEditDialog(String commentKey) {
		
		// Find comment
		String commentBody = null;
		// When editing, the current body is looked up in the local document so the field can be
		// prefilled. A new comment, or a key not found locally, leaves the field empty.
		if (commentKey != null) {
			List<LibraryComment> comments = document.getComments();
			for (LibraryComment comment : comments) {
				if (comment.getCommentKey() != null && comment.getCommentKey().equals(commentKey)) {
					commentBody = comment.getCommentBody();
					break;
				}
			}
		}
		
		// Set up input
		final EditText input = new EditText(getActivity());
		// Multi-line text with sentence capitalization and autocorrect, suited to prose.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		if (commentBody != null) {
			input.setText(commentBody);
			// Moves the cursor to the end of the prefilled text so the user can continue typing.
			input.setSelection(input.getText().length());
		}
		
		// Display dialog
		final String dialogCommentKey = commentKey;
		// The key is copied into a final local so the positive-button listener can pass it on.
		new AlertDialog.Builder(this.getActivity())
		.setTitle(R.string.DialogMessageCommentAddTitle)
		.setMessage(R.string.DialogMessageCommentAdd)
		.setView(input)
		.setPositiveButton(R.string.DialogMessageCommentAddOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Whatever is in the field, empty text included, is sent as the new or edited
				// body.
				createOrUpdateComment(input.getText().toString(), dialogCommentKey);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Nothing to do here
			}
		}).show();
	}
	
	/**
	 * Display a confirmation prompt for comment deletion
	 * 
	 * @param commentKey the comment key
	 * @param v the view 
	 */
	private void displayCommentDeleteConfirmation(final String commentKey, final View v) {
		// The dialog is shown under the tag "YesNoDialog", and both handlers below look it up by
		// that same tag to remove it.
		YesNoDialog dialog = YesNoDialog.newInstance(
				this.getActivity(),
				0,
				this.getString(R.string.DialogMessageCommentDeleteTitle),
				this.getString(R.string.DialogMessageCommentDelete),
				this.getString(android.R.string.yes),
				this.getString(android.R.string.no));
		dialog.setYesNoDialogListener(new YesNoDialogListener() {

			@Override
			public void onPositiveActionSelected() {
				// The dialog is removed with commitAllowingStateLoss, so dismissing it does not
				// throw if the activity has already saved its state.
				YesNoDialog d = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (d != null && d.getActivity() != null) {
					d.getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
				}
				// The tenant code of the currently selected organization goes with the delete
				// request.
				Organization org = getApplicationManager().getSelectedOrg();

				// Prevent multiple submissions
				v.setEnabled(false);

				// Delete comment
				DeleteCommentTask task = new DeleteCommentTask(getActivity());
				DeleteCommentTask.Args args = task.new Args(org.getTenantCode(), commentKey);
				// The request starts and the row is removed from the layout immediately, without
				// waiting for the reply. The local document is only pruned when the task succeeds,
				// so after a failure the comment comes back on the next rebuild.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
				
				// Remove comment from layout
				removeCommentFromLayout(commentKey);
			}

			@Override
			public void onNegativeActionSelected() {
				YesNoDialog d = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (d != null && d.getActivity() != null) {
					d.getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
				}
			}

		});
		dialog.show(this.getActivity().getSupportFragmentManager(), "YesNoDialog");
	}
	
	/**
	 * Remove the specified comment from the layout
	 * 
	 * @param commentKey the comment key
	 */
	private void removeCommentFromLayout(String commentKey) {
		// Enable transitions
		enableTransitions(this.commentsItemsContainer);
		
		// Find the comment
		int commentsCount = this.commentsItemsContainer.getChildCount();
		// The child count is taken once before the loop; breaking right after the single removal
		// keeps the loop from reading past the shortened list.
		for (int i=0; i<commentsCount; i++) {
			View row = this.commentsItemsContainer.getChildAt(i);
			if (row.getTag().toString().equals(commentKey)) {
				
				// Found the comment - now remove it!
				this.commentsItemsContainer.removeViewAt(i);
				break;
			}
		}
	}
	
	// Related links
	
	/**
	 * Create a related link
	 * 
	 * @param linkUrl the link URL
	 */
	private void createRelatedLink(String linkUrl) {
		// Sanity checks
		if (this.getActivity() != null && linkUrl != null) {
			
			// Add protocol (http) if necessary
			if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
				linkUrl = "http://" + linkUrl;
			}
			
			// Add task
			AddRelatedLinkTask task = new AddRelatedLinkTask(this.getActivity());
			// The link is tied to the current document's key and the selected organization's
			// tenant code.
			AddRelatedLinkTask.Args args = task.new Args(
					this.getApplicationManager().getSelectedOrg().getTenantCode(),
					document.getDocumentKey(),
					linkUrl);
			// Runs on the thread pool like the other tasks; the row is added only when the server
			// answers successfully.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}
	
	/**
	 * Add a related links to the layout
	 * 
	 * @param links the relate links
	 */
	private void addRelatedLinksToLayout(List<LibraryRelatedLink> links) {
		// Sanity checks
		if (this.getActivity() != null && links != null) {

			// Add links
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Builds one row per link; rows are always appended, so a caller that wants a full
			// rebuild must clear the container first.
			for (LibraryRelatedLink link : links) {
				LinearLayout row = (LinearLayout)inflater.inflate(R.layout.library_entry_relatedlink, this.relatedLinksItemsContainer, false);
				TextView label = (TextView)row.findViewById(R.id.label);
				ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
				View separator = row.findViewById(R.id.separator);
				// The row shows the raw URL as its label.
				label.setText(link.getUrl());
				row.setFocusable(true);
				// Two keyed tags are kept: the link key, which removeRelatedLinkFromLayout
				// matches, and the URL, which the row's click listener opens.
				row.setTag(R.id.relatedLinkKey, link.getRelatedLinkKey());
				row.setTag(R.id.relatedLinkUrl, link.getUrl());
				// The tint is applied before the ownership check, so it is set even on rows whose
				// delete button ends up hidden.
				delete.setColorFilter(this.getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
				
				// Disable delete for related links not owned by the current user
				if (link.getCreatedByContactKey().equals(CONTACT_KEY_SELF) || link.getCreatedByContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), this.getApplicationManager().getSelectedOrg().getTenantCode()))) {
					// Delete is shown only when the creator key is the self marker, which
					// AddRelatedLinkTask sets, or equals the stored self contact key for this
					// tenant.
					delete.setVisibility(View.VISIBLE);
					// The button's own tag carries the link key, separate from the row's keyed
					// tags.
					delete.setTag(link.getRelatedLinkKey());
					delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							displayRelatedLinkDeleteConfirmation(v.getTag().toString(), v);
						}
					});
				}
				else {
					delete.setVisibility(View.GONE);
				}
				
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The URL is read from the keyed tag of the clicked row; any failure
							// to start the activity is logged, with a stack trace only when the
							// exception has no message.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag(R.id.relatedLinkUrl).toString()));
							startActivity(intent);
						}
						catch (Exception ex) {
							Log.e(TAG, "Unable to open related link: " + ex.getMessage());
							if (ex.getMessage() == null) {
								ex.printStackTrace();
							}
						}
					}
				});

				// Hides the separator on the row whose link equals the last element of the list
				// passed in.
				if (link.equals(links.get(links.size() - 1))) {
					separator.setVisibility(View.GONE);
				}
				
				// Enable transitions for last item entered
				if (links.size() == 1 && links.get(0).getCreatedByContactKey().equals(CONTACT_KEY_SELF)) {
					// A single self-marked link gets an animated insertion. Unlike comments, it is
					// appended at the bottom, even though AddRelatedLinkTask puts it first in the
					// local list, so it moves to the top on the next full rebuild.
					enableTransitions(this.relatedLinksItemsContainer);
				}
				else {
					disableTransitions(this.relatedLinksItemsContainer);
				}
				this.relatedLinksItemsContainer.addView(row);
			}
			// Asks for a redraw after the rows are added.
			this.relatedLinksItemsContainer.invalidate();
		}
	}
	
	/**
	 * Show a related link edit dialog
	 */
	private void showRelatedLinkEditDialog() {
		
		// Set up input
		final EditText input = new EditText(getActivity());
		// A URI keyboard with suggestions turned off, since autocorrect would alter URLs.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setText("http://");
		input.setSelection(input.getText().length());
		
		// Display dialog
		new AlertDialog.Builder(this.getActivity())
		.setTitle(R.string.DialogMessageRelatedLinkAddTitle)
		.setMessage(R.string.DialogMessageRelatedLinkAdd)
		.setView(input)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The text is sent as entered; if the user leaves only the prefilled scheme, that
				// string is what gets submitted.
				createRelatedLink(input.getText().toString());
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Nothing to do here
			}
		})
		.show();
	}
	
	/**
	 * Display a confirmation prompt for related link deletion
	 * 
	 * @param relatedLinkKey the related link key
	 */
	private void displayRelatedLinkDeleteConfirmation(final String relatedLinkKey, final View v) {
		// Follows the same dialog, tag and dismissal pattern as the comment delete confirmation.
		YesNoDialog dialog = YesNoDialog.newInstance(
				this.getActivity(),
				0,
				this.getString(R.string.DialogMessageRelatedLinkDeleteTitle),
				this.getString(R.string.DialogMessageRelatedLinkDelete),
				this.getString(android.R.string.yes),
				this.getString(android.R.string.no));
		dialog.setYesNoDialogListener(new YesNoDialogListener() {

			@Override
			public void onPositiveActionSelected() {
				YesNoDialog d = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (d != null && d.getActivity() != null) {
					d.getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
				}
				Organization org = getApplicationManager().getSelectedOrg();

				// Prevent multiple submissions
				v.setEnabled(false);

				// Delete related link
				DeleteRelatedLinkTask task = new DeleteRelatedLinkTask(getActivity());
				DeleteRelatedLinkTask.Args args = task.new Args(org.getTenantCode(), relatedLinkKey);
				// As with comments, the row is removed right after the request starts, and the
				// local list is pruned only when the server reports success.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
				
				// Remove related link from layout
				removeRelatedLinkFromLayout(relatedLinkKey);
			}

			@Override
			public void onNegativeActionSelected() {
				YesNoDialog d = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (d != null && d.getActivity() != null) {
					d.getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
				}
			}

		});
		dialog.show(this.getActivity().getSupportFragmentManager(), "YesNoDialog");
	}
	
	/**
	 * Remove the specified related link from the layout
	 * 
	 * @param relatedLinkKey the related link key
	 */
	private void removeRelatedLinkFromLayout(String relatedLinkKey) {
		// A null key skips the search entirely.
		if (relatedLinkKey != null) {
			// Enable transitions
			enableTransitions(this.relatedLinksItemsContainer);
			
			// Find the related link
			int relatedLinkCount = this.relatedLinksItemsContainer.getChildCount();
			for (int i=0; i<relatedLinkCount; i++) {
				View row = this.relatedLinksItemsContainer.getChildAt(i);
				// Checks each row and its keyed tag for null before comparing, then removes the
				// first match and stops.
				if (row != null && row.getTag(R.id.relatedLinkKey) != null && row.getTag(R.id.relatedLinkKey).toString().equals(relatedLinkKey)) {
					
					// Found the related link - now remove it!
					this.relatedLinksItemsContainer.removeViewAt(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Set up (or update) the menu
	 */
	@SuppressWarnings("deprecation")
	private void setUpMenu() {
		// The menu is null until onCreateOptionsMenu stores it, so calls made earlier do nothing.
		if (this.menu != null) {
			
			// Favorite
			MenuItem fav = this.menu.findItem(R.id.favorite);
			if (fav != null) {
				// The icon and title mirror the document's favorite flag. The title doubles as the
				// state that onOptionsItemSelected reads to decide between favoriting and
				// unfavoriting.
				if ((document != null) && document.isFavorite()) {
					fav.setIcon(R.drawable.ic_action_favorite_on);
					fav.setTitle(getString(R.string.MenuItemUnfavorite));
				}
				else {
					fav.setIcon(R.drawable.ic_action_favorite_off);
					fav.setTitle(getString(R.string.MenuItemFavorite));
				}
			}
			
			// Recommend
			MenuItem rec = this.menu.findItem(R.id.recommend);
			if (rec != null) {
				// Recommend follows the same pattern: the title shown tells the click handler
				// which request to send.
				if ((document != null) && document.isRecommended()) {
					rec.setIcon(R.drawable.ic_action_recommend_up);
					rec.setTitle(getString(R.string.MenuItemUnrecommend));
				}
				else {
					rec.setIcon(R.drawable.ic_action_recommend_up_off);
					rec.setTitle(getString(R.string.MenuItemRecommend));
				}
			}
		}
	}

	/**
	 * Enable layout transitions
	 * 
	 * @param vg the ViewGroup to enable transitions for
	 */
	private void enableTransitions(ViewGroup vg) {
		// A fresh LayoutTransition animates the next child additions and removals in this
		// container.
		vg.setLayoutTransition(new LayoutTransition());
	}

	/**
	 * Disable layout transitions
	 * 
	 * @param vg the ViewGroup to disable transitions for
	 */
	private void disableTransitions(ViewGroup vg) {
		// A null transition makes later additions and removals appear at once.
		vg.setLayoutTransition(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept so setUpMenu and the task callbacks can find items later. If the
		// document is still null at this point, both items show their off state.
		inflater.inflate(R.menu.library_entry_detail, menu);
		this.menu = menu;
		this.setUpMenu();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to handled; only the fallbacks below hand the item to the superclass.
		boolean handled = true;
		// Without an activity or a loaded document there is nothing to act on, so the superclass
		// decides.
		if (this.getActivity() == null || document == null) {
			handled = super.onOptionsItemSelected(item);
		}
		else {
			if (item.getItemId() == R.id.favorite) {
				// The current title gives the direction. A title of "favorite" means the document
				// is not a favorite yet, so an add request is sent (isUnfavorite false), and the
				// local flag and menu item flip at once without waiting for the reply.
				if (item.getTitle().equals(getString(R.string.MenuItemFavorite))) {
					FavoriteTask task = new FavoriteTask(this.getActivity());
					FavoriteTask.Args args = task.new Args(
							this.getApplicationManager().getSelectedOrg().getTenantCode(),
							document.getDocumentKey(),
							false);
					// Runs on the thread pool while the menu has already switched to the
					// unfavorite state.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
					document.setFavorite(true);
					item.setTitle(getString(R.string.MenuItemUnfavorite));
					item.setIcon(R.drawable.ic_action_favorite_on);
				}
				else if (item.getTitle().equals(getString(R.string.MenuItemUnfavorite))) {
					// The reverse case: the title shows "unfavorite", so a removal request is sent
					// with isUnfavorite true.
					FavoriteTask task = new FavoriteTask(this.getActivity());
					FavoriteTask.Args args = task.new Args(
							this.getApplicationManager().getSelectedOrg().getTenantCode(),
							document.getDocumentKey(),
							true);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
					document.setFavorite(false);
					item.setTitle(getString(R.string.MenuItemFavorite));
					item.setIcon(R.drawable.ic_action_favorite_off);
				}
				else {
					// A title matching neither string sends no request; the method still reports
					// the item as handled.
					Log.e(TAG, "Menu item was in an unknown state, aborting");
				}
			}
			else if (item.getItemId() == R.id.recommend) {
				// The same title-driven toggle as favorites, except that the displayed count
				// changes only after RecommendTask gets a successful reply.
				if (item.getTitle().equals(getString(R.string.MenuItemRecommend))) {
					RecommendTask task = new RecommendTask(this.getActivity());
					RecommendTask.Args args = task.new Args(
							this.getApplicationManager().getSelectedOrg().getTenantCode(),
							document.getDocumentKey(),
							false);
					// Sends the recommend request and switches the item to its unrecommend state
					// straight away.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
					document.setRecommended(true);
					item.setTitle(getString(R.string.MenuItemUnrecommend));
					item.setIcon(R.drawable.ic_action_recommend_up);
				}
				else if (item.getTitle().equals(getString(R.string.MenuItemUnrecommend))) {
					// The reverse case: an unrecommend request is sent with isUnrecommend true.
					RecommendTask task = new RecommendTask(this.getActivity());
					RecommendTask.Args args = task.new Args(
							this.getApplicationManager().getSelectedOrg().getTenantCode(),
							document.getDocumentKey(),
							true);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
					document.setRecommended(false);
					item.setTitle(getString(R.string.MenuItemRecommend));
					item.setIcon(R.drawable.ic_action_recommend_up_off);
				}
				else {
					Log.e(TAG, "Menu item was in an unknown state, aborting");
				}
			}
			else {
				// Items other than favorite and recommend go to the superclass.
				handled = super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}
	
	// Comment tasks
	
	/**
	 * Async task for comment deletion
	 */
	public class DeleteCommentTask extends AsyncTask<DeleteCommentTask.Args, Void, NetworkResponse> {

		/**
		 * The comment key
		 */
		private String commentKey = "";
		
		/**
		 * The context
		 */
		private Context context = null;
		
		/**
		 * Constructor
		 * 
		 * @param c the context
		 */
		public DeleteCommentTask(Context c) {
			// The context passed in is handed to each NetworkManager call in doInBackground.
			this.context = c;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			// Delete comment
			Args args = params[0];
			// The key is saved on the task because onPostExecute receives only the response and
			// needs the key to find the local comment.
			this.commentKey = args.commentKey;
			// Runs on a background thread; only the response object is handed back to the UI
			// thread.
			return NetworkManager.getInstance().deleteLibraryComment(this.context, args.tenantCode, args.commentKey);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			
			// Sanity checks
			if (getActivity() != null) {
				
				// On success the first local comment with the same key is removed; its row is
				// already gone from the layout. On failure, the invalid-credentials message
				// triggers a login prompt and any other message is only logged.
				if (response.success) {
					
					// Delete comment from local data
					List<LibraryComment> comments = document.getComments();
					LibraryComment match = null;
					for (LibraryComment comment : comments) {
						if (comment.getCommentKey().equals(commentKey)) {
							match = comment;
							break;
						}
					}
					if (match != null) {
						// The match is removed after the loop ends, not inside it, so the list is
						// not changed while it is being iterated.
						document.getComments().remove(match);
					}
				}
				else {
					// Invalid credentials
					if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
						((BaseActivity) getActivity()).promptForLogin(getActivity());
					}
					else {
						// The row removed at confirmation is not put back here; the comment
						// reappears only if setUpView rebuilds from a document that still holds
						// it.
						Log.e(TAG, "DeleteCommentTask failed: " + response.message);
					}
				}
			}
		}
		
		/**
		 * Holds the request parameters passed to doInBackground; created through a task instance
		 * because it is an inner class.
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
	
	/**
	 * Async task for comment add/edit
	 */
	public class AddCommentTask extends AsyncTask<AddCommentTask.Args, Void, NetworkResponse> {

		/**
		 * The context
		 */
		private Context context = null;
		
		/**
		 * Flag indicating whether or not this is an edit
		 */
		private boolean isEdit = false;
		
		/**
		 * Constructor
		 * 
		 * @param c the context
		 */
		public AddCommentTask(Context c) {
			this.context = c;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {

			// Create/edit comment
			Args args = params[0];
			NetworkResponse response = null;
			// A null comment key means create under the document key; otherwise that comment is
			// edited. isEdit is set here on the background thread and read in onPostExecute, which
			// AsyncTask runs after doInBackground has finished.
			if (args.commentKey == null) {

				// Add
				response = NetworkManager.getInstance().createLibraryComment(this.context, args.tenantCode, args.documentKey, args.commentBody);
			}
			else {

				// Edit
				isEdit = true;
				response = NetworkManager.getInstance().editLibraryComment(this.context, args.tenantCode, args.commentKey, args.commentBody);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			
			// Sanity checks
			if (getActivity() != null) {
				
				// Success is handled inside a try block, so a missing or unexpected response.data
				// is caught and reported with a toast instead of crashing.
				if (response.success) {
					
					// Success!
					try {
						if (isEdit) {
							// For an edit, the server's copy of the comment supplies both the key
							// and the new body.
							LibraryComment comment = (LibraryComment)response.data;

							// Update comment in local data
							List<LibraryComment> comments = document.getComments();
							// Every local comment with that key gets the new body; the loop does
							// not stop at the first match.
							for (LibraryComment c : comments) {
								if (c.getCommentKey().equals(comment.getCommentKey())) {
									c.setCommentBody(comment.getCommentBody());
								}
							}

							// Update comment in layout
							updateCommentInLayout(comment.getCommentKey(), comment.getCommentBody());
						}
						else {
							// A new comment is tagged with the self marker, which makes its edit
							// and delete buttons visible and lets addCommentsToLayout insert it at
							// the top with an animation.
							LibraryComment comment = (LibraryComment)response.data;
							comment.setAuthorContactKey(CONTACT_KEY_SELF);
							List<LibraryComment> list = new ArrayList<LibraryComment>();
							list.add(comment);

							// Add comment to local data
							document.getComments().add(0, comment);

							// Add comment to layout
							commentsContainer.setVisibility(View.VISIBLE);
							// The section is made visible first, because a document with no
							// earlier comments has it hidden. The one-item list makes the helper
							// insert just this row at index 0.
							addCommentsToLayout(list);
						}
					}
					catch (Exception ex) {
						
						// Unable to parse response
						Log.e(TAG, "Unable to parse server response: " + ex.getMessage());
						// A stack trace is printed only when the exception has no message, since
						// the log line alone would then say nothing useful.
						if (ex.getMessage() == null) {
							ex.printStackTrace();
						}
						Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					// Invalid credentials
					if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
						((BaseActivity) getActivity()).promptForLogin(getActivity());
					}
					else {
						// Any other failure is logged and the user is told the comment could not
						// be added.
						Log.e(TAG, "AddRelatedLinkTask failed: " + response.message);
						Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		/**
		 * Carries the tenant, document key, body and optional comment key; a null comment key
		 * selects the create call.
		 */
		protected class Args {
			
			public String tenantCode;
			public String documentKey;
			public String commentBody;
			public String commentKey;
			
			public Args(String tenantCode, String documentKey, String commentBody, String commentKey) {
				this.tenantCode = tenantCode;
				this.documentKey = documentKey;
				this.commentBody = commentBody;
				this.commentKey = commentKey;
			}
		}
	}
	
	// Related link tasks
	
	/**
	 * Async task for related link deletion
	 */
	public class DeleteRelatedLinkTask extends AsyncTask<DeleteRelatedLinkTask.Args, Void, NetworkResponse> {

		/**
		 * The related link key
		 */
		private String relatedLinkKey = "";
		
		/**
		 * The context
		 */
		private Context context = null;
		
		/**
		 * Constructor
		 * 
		 * @param c the context
		 */
		public DeleteRelatedLinkTask(Context c) {
			this.context = c;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			// Delete related link
			Args args = params[0];
			// Saved on the task so onPostExecute can find the matching local link after the call
			// returns.
			this.relatedLinkKey = args.relatedLinkKey;
			// Runs off the UI thread; the row was already removed when the user confirmed.
			return NetworkManager.getInstance().deleteLibraryRelatedLink(this.context, args.tenantCode, args.relatedLinkKey);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			
			// Sanity checks
			if (getActivity() != null) {
				
				// On success the first local link with the same key is removed from the document,
				// so the next rebuild does not bring it back.
				if (response.success) {
					
					// Delete link from local data
					List<LibraryRelatedLink> links = document.getRelatedLinks();
					LibraryRelatedLink match = null;
					for (LibraryRelatedLink link : links) {
						// Compares each link's key with the saved key and stops at the first
						// match.
						if (link.getRelatedLinkKey().equals(relatedLinkKey)) {
							match = link;
							break;
						}
					}
					if (match != null) {
						document.getRelatedLinks().remove(match);
					}
				}
				else {
					// Invalid credentials
					if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
						((BaseActivity) getActivity()).promptForLogin(getActivity());
					}
					else {
						// Failures other than invalid credentials are only logged; the row stays
						// removed until the next rebuild.
						Log.e(TAG, "DeleteRelatedLinkTask failed: " + response.message);
					}
				}
			}
		}
		
		/**
		 * Carries the tenant code and link key; created through a task instance.
		 */
		protected class Args {
			
			public String tenantCode;
			public String relatedLinkKey;
			
			public Args(String tenantCode, String relatedLinkKey) {
				this.tenantCode = tenantCode;
				this.relatedLinkKey = relatedLinkKey;
			}
		}
	}
	
	/**
	 * Async task for related link add
	 */
	public class AddRelatedLinkTask extends AsyncTask<AddRelatedLinkTask.Args, Void, NetworkResponse> {

		/**
		 * The context
		 */
		private Context context = null;
		
		/**
		 * Constructor
		 * 
		 * @param c the context
		 */
		public AddRelatedLinkTask(Context c) {
			this.context = c;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			
			// Create related link
			Args args = params[0];
			return NetworkManager.getInstance().createLibraryRelatedLink(this.context, args.tenantCode, args.documentKey, args.linkUrl);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			
			// Sanity checks
			if (getActivity() != null) {
				
				if (response.success) {
					
					// Success!
					try {
						// The server's copy of the new link is used, so it carries the key needed
						// for a later delete.
						LibraryRelatedLink link = (LibraryRelatedLink)response.data;
						// The self marker makes the delete button visible and lets
						// addRelatedLinksToLayout animate this one row in.
						link.setCreatedByContactKey(CONTACT_KEY_SELF);
						List<LibraryRelatedLink> list = new ArrayList<LibraryRelatedLink>();
						list.add(link);
						
						// Add link to local data
						document.getRelatedLinks().add(0, link);
						
						// Add link to layout
						relatedLinksContainer.setVisibility(View.VISIBLE);
						// The section is shown first in case the document had no links before; the
						// one-item list makes the helper append only this row.
						addRelatedLinksToLayout(list);
					}
					catch (Exception ex) {
						
						// Unable to parse response
						Log.e(TAG, "Unable to parse server response: " + ex.getMessage());
						if (ex.getMessage() == null) {
							ex.printStackTrace();
						}
						// Raised when response.data is missing or not a link; the user sees the
						// add-link error.
						Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					// Invalid credentials
					if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
						((BaseActivity) getActivity()).promptForLogin(getActivity());
					}
					else {
						Log.e(TAG, "AddRelatedLinkTask failed: " + response.message);
						// Non-credential failures are logged and the user is told the link was not
						// added.
						Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		/**
		 * Carries the tenant, document key and URL for the create call.
		 */
		protected class Args {
			
			public String tenantCode;
			public String documentKey;
			public String linkUrl;
			
			public Args(String tenantCode, String documentKey, String linkUrl) {
				this.tenantCode = tenantCode;
				this.documentKey = documentKey;
				this.linkUrl = linkUrl;
			}
		}
	}
	
	// Long-running ops tasks
	
	/**
	 * Async task for marking documents as favorites/unfavorites
	 */
	public class FavoriteTask extends AsyncTask<FavoriteTask.Args, Void, NetworkResponse> {

		/**
		 * The context
		 */
		private Context context = null;
		
		/**
		 * Constructor
		 * 
		 * @param c the context
		 */
		public FavoriteTask(Context c) {
			this.context = c;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			// isUnfavorite true removes the document from favorites; false adds it.
			return args.isUnfavorite ?
					NetworkManager.getInstance().removeLibraryDocumentFromFavorites(this.context, args.tenantCode, args.documentKey) :
					NetworkManager.getInstance().addLibraryDocumentToFavorites(this.context, args.tenantCode, args.documentKey);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			
			// Sanity checks
			if (getActivity() != null) {
				// Uses the stored menu; the favorite item is set enabled whenever the reply
				// arrives.
				MenuItem item = menu.findItem(R.id.favorite);
				if (item != null) {
					item.setEnabled(true);
				}
				
				// A successful reply needs no further work, because the local flag and menu item
				// were already flipped when the user tapped.
				if (response.success) {
					// Nothing to do
				}
				else {
					// Invalid credentials
					if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
						((BaseActivity) getActivity()).promptForLogin(getActivity());
					}
					// Failed
					else {
						// Other failures are only logged.
						Log.e(TAG, "FavoriteTask failed: " + response.message);
					}
				}
			}
		}
		
		/**
		 * isUnfavorite picks between the remove and add calls in doInBackground.
		 */
		protected class Args {
			
			public String tenantCode;
			public String documentKey;
			public boolean isUnfavorite;
			
			public Args(String tenantCode, String documentKey, boolean isUnfavorite) {
				this.tenantCode = tenantCode;
				this.documentKey = documentKey;
				this.isUnfavorite = isUnfavorite;
			}
		}
	}
	
	/**
	 * Async task for marking documents as recommended/unrecommended
	 */
	public class RecommendTask extends AsyncTask<RecommendTask.Args, Void, NetworkResponse> {

		/**
		 * The context
		 */
		private Context context = null;
		
		/**
		 * Flag indicating whether or not this is an unrecommendation
		 */
		private boolean isUnrecommend = false;
		
		/**
		 * Constructor
		 * 
		 * @param c the context
		 */
		public RecommendTask(Context c) {
			this.context = c;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			// The flag is copied to the task so onPostExecute knows which way to adjust the count.
			isUnrecommend = args.isUnrecommend;
			// isUnrecommend true removes the recommendation; false adds one.
			return args.isUnrecommend ?
					NetworkManager.getInstance().removeLibraryDocumentRecommendation(this.context, args.tenantCode, args.documentKey) :
					NetworkManager.getInstance().addLibraryDocumentRecommendation(this.context, args.tenantCode, args.documentKey);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			
			// Sanity checks
			if (getActivity() != null) {
				// The recommend item is set enabled whenever the reply arrives.
				MenuItem item = menu.findItem(R.id.recommend);
				if (item != null) {
					item.setEnabled(true);
				}
				
				// On success the local count moves by one. For example, a count of 4 becomes 5
				// after recommending, and 3 after unrecommending. A count already at 0 is left at
				// 0 when unrecommending.
				if (response.success) {
					// Update recommendation count
					if (isUnrecommend && document.getRecommendationCount() > 0) {
						// The greater-than-zero guard keeps the count from going negative.
						document.setRecommendationCount(document.getRecommendationCount() - 1);
					}
					else if (!isUnrecommend) {
						// Each successful recommend adds exactly one to the local count.
						document.setRecommendationCount(document.getRecommendationCount() + 1);
					}
					
					// Update recommendation count display
					setUpView();
				}
				else {
					// Invalid credentials
					if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
						((BaseActivity) getActivity()).promptForLogin(getActivity());
					}
					// Failed
					else {
						// A failed request leaves the count unchanged, though the menu item was
						// already switched when tapped.
						Log.e(TAG, "RecommendTask failed: " + response.message);
					}
				}
			}
		}
		
		/**
		 * isUnrecommend picks the call in doInBackground and is copied onto the task for
		 * onPostExecute.
		 */
		protected class Args {
			
			public String tenantCode;
			public String documentKey;
			public boolean isUnrecommend;
			
			public Args(String tenantCode, String documentKey, boolean isUnrecommend) {
				this.tenantCode = tenantCode;
				this.documentKey = documentKey;
				this.isUnrecommend = isUnrecommend;
			}
		}
	}

}
