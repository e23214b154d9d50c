/*
 * Shows one blog entry, found by its position in the application manager's list, as a page inside
 * BlogEntryDetailActivity, and lets the user recommend it, copy its permalink, edit it or delete
 * it. onCreateView inflates the layout and wires up link handling and navigation. setUpView fills
 * the views from the entry; it runs on each resume and after a recommendation succeeds. setUpMenu
 * changes the shared options menu only while setUserVisibleHint has marked this page visible, and
 * the title update waits until the entry is loaded. DeleteTask and RecommendTask make their
 * network calls off the main thread and report back through the host activity, the entry and the
 * menu.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryCommentsActivity;
import net.rd.android.membercentric.activity.BlogEntryDetailActivity;
import net.rd.android.membercentric.activity.BlogEntryRelatedLinksActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Organization;

import org.joda.time.DateTimeZone;

public class BlogEntryDetailFragment extends BaseFragment {
	
	private static final String TAG = "BlogEntryDetailFragment";
	
	private RoundedImageView photo;
	private TextView authorName;
	private TextView date;
	private LinearLayout headerContainer;
	private LinearLayout buttonsContainer;
	private TextView descriptionTitle;
	private TextView descriptionRecommendations;
	private WebView content;
	private Button commentsButton;
	private Button relatedLinksButton;
	/**
	 * Entry loaded by setUpView; null before the first load or when the lookup fails, and
	 * onOptionsItemSelected ignores menu actions while it is null.
	 */
	private BlogEntry blog = null;
	/**
	 * Position of the entry in the application manager's blog entry list. It comes from the
	 * arguments and is also passed to the comments and related-links screens and to the host's
	 * deleteItemAt.
	 */
	private int idx = 0;
	/**
	 * Set by setUserVisibleHint; setUpMenu acts only when it is true, so only the page being shown
	 * changes the menu.
	 */
	private boolean fragmentIsVisible = false;
	/**
	 * Set when the page becomes visible before the action bar or the entry is available; setUpView
	 * then sets the title, and updateTitle() clears the flag.
	 */
	private boolean updateTitle = false;
	/**
	 * Menu received in onCreateOptionsMenu; RecommendTask reads it when it finishes.
	 */
	private Menu menu;
	
	/**
	 * The index is stored in the arguments bundle so a recreated fragment gets it back; onCreate
	 * reads it with a default of 0.
	 */
	static BlogEntryDetailFragment newInstance(int idx) {
		final BlogEntryDetailFragment f = new BlogEntryDetailFragment();
		
		Bundle args = new Bundle();
		args.putInt("idx", idx);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		idx = getArguments().getInt("idx", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = null;
		
		Organization org = getApplicationManager().getSelectedOrg();
		
		// Without an activity, a selected organization or a container, an empty View is returned
		// and no view fields are set, so setUpView leaves the page empty.
		if ((getActivity() == null) || (org == null) || (container == null)) {
			fragmentView = new View(getActivity());
		} else {
			// attachToRoot is false because the container attaches the returned view itself.
			fragmentView = inflater.inflate(R.layout.blog_entry_detail_activity, container, false);
			
			photo = (RoundedImageView) fragmentView.findViewById(R.id.photo);
			authorName = (TextView) fragmentView.findViewById(R.id.authorName);
			date = (TextView) fragmentView.findViewById(R.id.date);
			headerContainer = (LinearLayout) fragmentView.findViewById(R.id.headerContainer);
			buttonsContainer = (LinearLayout) fragmentView.findViewById(R.id.buttonsContainer);
			descriptionTitle = (TextView) fragmentView.findViewById(R.id.descriptionTitle);
			descriptionRecommendations = (TextView) fragmentView.findViewById(R.id.descriptionRecommendations);
			content = (WebView) fragmentView.findViewById(R.id.content);
			commentsButton = (Button) fragmentView.findViewById(R.id.commentsButton);
			relatedLinksButton = (Button) fragmentView.findViewById(R.id.relatedLinksButton);
			
			content.setWebViewClient(new WebViewClient() {
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        boolean result = false;
			        
			        if ((url != null) && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto"))) {
			            try {
			                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			            } catch (ActivityNotFoundException e) {
			                // No app on the device handles the link (e.g. no phone or mail app)
			                Toast.makeText(view.getContext(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
			            }
			            result = true;
			        }
					
			        return result;
			    }
			});
	        // A transparent background lets the layout behind the WebView show through.
	        content.setBackgroundColor(0x00000000);
	        // Pinch zoom is turned on, but the on-screen zoom buttons are hidden.
	        content.getSettings().setBuiltInZoomControls(true);
	        content.getSettings().setDisplayZoomControls(false);
			
			// The tag holds the author's contact key, which setUpView sets, and the tap sends it
			// to the profile screen.
			headerContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() != null) {
						Intent intent = new Intent(getActivity(), UserProfileActivity.class);
						intent.putExtra("ContactKey", v.getTag().toString());
						startActivity(intent);
					}
				}
			});
			
			// Tints both buttons with the organization's highlight color; setUpView applies the
			// tint again each time it runs.
			commentsButton.getBackground().setColorFilter(org.getHlColor(), Mode.SRC_ATOP);
			commentsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), BlogEntryCommentsActivity.class);
					intent.putExtra("idx", idx);
					startActivity(intent);
				}
			});
			
			relatedLinksButton.getBackground().setColorFilter(org.getHlColor(), Mode.SRC_ATOP);
			relatedLinksButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), BlogEntryRelatedLinksActivity.class);
					intent.putExtra("idx", idx);
					startActivity(intent);
				}
			});
			
		}
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpView();
	}

	@Override
	public void onDestroy() {
		// Loading a blank page replaces the entry's content before the reference is dropped.
		if (content != null) {
			content.loadUrl("about:blank");
			content = null;
		}
		super.onDestroy();
	}

	@Override
	public void setUpView() {
		// photo is set only when onCreateView inflated the full layout, so this skips the empty
		// placeholder view.
		if ((getActivity() != null) && (photo != null)) {
			
			// The entry is looked up again on every call, so changes to the list show up on
			// resume.
			blog = getApplicationManager().getBlogEntry(idx);
			
			if (blog == null) {
				Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
			} else {
				
				String photoUrl = blog.getAuthorPictureUrl();
				
				// The literal text "null" is handled the same as a missing URL, and the
				// placeholder image is shown.
				if ((photoUrl != null) && !photoUrl.equals("null")) {
					// Company authors are shown uncropped in a rectangle, and people are cropped
					// into an oval.
					if (blog.isAuthorCompany()) {
						photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						photo.setOval(false);
					} else {
						photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
						photo.setOval(true);
					}
					
					Picasso.with(getActivity())
						.load(photoUrl)
						.placeholder(R.drawable.nophoto)
						.into(photo);
				} else {
					photo.setImageResource(R.drawable.nophoto);
				}
				
				authorName.setText(blog.getAuthorDisplayName());
				
				if (blog.getCreatedOn() != null) {
					// The time is converted to the device's default zone and shown as the full
					// month name, day and year, then the hour and minute with AM/PM.
					date.setText(blog.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
					date.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the header layout the same size.
					date.setVisibility(View.INVISIBLE);
				}
				
				headerContainer.setTag(blog.getAuthorContactKey());
				
				descriptionTitle.setText(blog.getBlogTitle());
				descriptionTitle.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
				
				// A count of 1 uses the singular string. Any other count, 0 included, fills the
				// "[n]" placeholder of the plural string; for example, 3 replaces "[n]" with "3".
				if (blog.getRecommendationCount() == 1) {
					descriptionRecommendations.setText(getString(R.string.BlogRecommendationsCountLabelOne));
				} else {
					descriptionRecommendations.setText(getString(R.string.BlogRecommendationsCountLabel).replace("[n]", String.valueOf(blog.getRecommendationCount())));
				}
				
				String blogText = blog.getBlogText();
				
				if ((blogText != null) && (blogText.length() > 0) && !blogText.equals("null")) {
					// Newlines become <br> so that line breaks in plain text show in HTML. The
					// asset base URL makes relative references resolve against the app's assets.
					// An empty document is loaded otherwise, which clears earlier content.
					content.loadDataWithBaseURL("file:///android_asset/", blogText.replace("\n", "<br>"), "text/html", "utf-8", null);
				} else {
					content.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
				}
				
				Organization selectedOrg = getApplicationManager().getSelectedOrg();
				
				if (selectedOrg != null) {
					commentsButton.getBackground().setColorFilter(selectedOrg.getHlColor(), Mode.SRC_ATOP);
					if (blog.getCommentCount() == 1) {
						commentsButton.setText(getString(R.string.BlogCommentsCountLabelOne));
					} else {
						commentsButton.setText(getString(R.string.BlogCommentsCountLabel).replace("[n]", String.valueOf(blog.getCommentCount())));
					}
					
					relatedLinksButton.getBackground().setColorFilter(selectedOrg.getHlColor(), Mode.SRC_ATOP);
					// A null link list counts as zero links.
					int relatedLinkCount = 0;
					if (blog.getRelatedLinks() != null) {
						relatedLinkCount = blog.getRelatedLinks().size();
					}
					if (relatedLinkCount == 1) {
						relatedLinksButton.setText(getString(R.string.BlogRelatedLinksCountLabelOne));
					} else {
						relatedLinksButton.setText(getString(R.string.BlogRelatedLinksCountLabel).replace("[n]", String.valueOf(relatedLinkCount)));
					}
					
					// The button row is hidden only when comments are turned off under either
					// permission string and there are no comments or links to list. Otherwise it
					// stays visible so that existing items can still be reached.
					if ((blog.getCommentPermission() != null) &&
						(blog.getCommentPermission().equals("No Comments") || blog.getCommentPermission().equals("No Comments Allowed")) &&
						(blog.getCommentCount() == 0) && (relatedLinkCount == 0)) {
						
						// Nothing to show
						buttonsContainer.setVisibility(View.GONE);
					} else {
						buttonsContainer.setVisibility(View.VISIBLE);
					}
					
					// Carries out a title update that setUserVisibleHint postponed.
					if (updateTitle) {
						updateTitle();
					}
				}
				
			}
			
		}
	}
	
	/**
	 * Deletes the entry off the main thread. When it is the only entry, a loading dialog is shown
	 * and the page is removed only after the server reports success. With more entries, the
	 * confirmation handler removes the page at once.
	 */
	public class DeleteTask extends AsyncTask<DeleteTask.Args, Void, NetworkResponse> {
		
		private Context context;
		
		public DeleteTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is tagged "LoadingDialog" so that onPostExecute can find and remove it.
			if ((getApplicationManager().getBlogEntries().size() == 1) && (getActivity() != null)) {
				LoadingDialog.newInstance(getString(R.string.DialogMessageDeletingBlogEntry)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
			}
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			// Only the first Args is used.
			Args args = params[0];
			
			return NetworkManager.getInstance().deleteBlogEntry(context, args.tenantCode, args.blogKey);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse result) {
			super.onPostExecute(result);
			
			if (getActivity() != null) {
				// The removal uses commitAllowingStateLoss so that it still goes through if the
				// activity has already saved its state.
				LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
				if ((d != null) && (d.getActivity() != null)) {
					getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
				}
				
				// The size is checked again because the list may have changed while the request
				// was running. A delete the server refused leaves the entry in place.
				if (result.success && (getApplicationManager().getBlogEntries().size() == 1)) {
					((BlogEntryDetailActivity) getActivity()).deleteItemAt(idx);
				}
			}
		}
		
		/**
		 * Request parameters; being an inner class, it is built with task.new Args.
		 */
		protected class Args {
			public String tenantCode;
			public String blogKey;
			
			public Args(String tenantCode, String blogKey) {
				this.tenantCode = tenantCode;
				this.blogKey = blogKey;
			}
		}
	}
	
	/**
	 * Shows a confirmation dialog tagged "YesNoDialog"; both listener methods look it up by that
	 * tag to dismiss it.
	 */
	private void displayDeleteConfirmation() {
		if (getActivity() != null) {
			YesNoDialog dialog = YesNoDialog.newInstance(getActivity(), 0, getString(R.string.DialogMessageBlogDeleteConfirmationTitle), getString(R.string.DialogMessageBlogDeleteConfirmation), getString(R.string.DialogMessageBlogDeleteConfirmationOK), getString(android.R.string.cancel));
			dialog.setYesNoDialogListener(new YesNoDialogListener() {
				
				@Override
				public void onPositiveActionSelected() {
					
					try {
						// A failure to dismiss is only logged, so the choice still takes effect.
						YesNoDialog f = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						if (f != null) {
							f.dismiss();
						}
					} catch (Exception e) {
						Log.w(TAG, "Could not close dialog fragment");
					}
					
					// Place the call asynchronously
					try {
						DeleteTask task = new DeleteTask(getActivity());
						// Takes the tenant code of the selected organization and the key of the
						// entry shown on this page.
						DeleteTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey());
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
						
						// With more than one entry, the page is removed right away and the server
						// result is not waited for.
						if (getApplicationManager().getBlogEntries().size() > 1) {
							// With a single entry left, the item is removed once the task completes
							((BlogEntryDetailActivity) getActivity()).deleteItemAt(idx);
						}
						
					} catch (Exception e) {
						Log.e(TAG, "Could not delete item");
					}
							
				}
				
				@Override
				public void onNegativeActionSelected() {
					
					try {
						YesNoDialog f = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						if (f != null) {
							f.dismiss();
						}
					} catch (Exception e) {
						Log.w(TAG, "Could not close dialog fragment");
					}
					
				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
		}
	}

	/**
	 * Edit and delete are shown only for an unpublished entry whose author contact key matches the
	 * signed-in user's key for the selected tenant. The recommend item's icon and title follow the
	 * entry's recommended state, and onOptionsItemSelected reads that title to decide which call
	 * to make.
	 */
	private void setUpMenu() {
		if ((menu != null) && fragmentIsVisible) {
			MenuItem edit = menu.findItem(R.id.edit);
			if (edit != null) {
				if ((blog != null) && !blog.isPublished() && blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
					edit.setVisible(true);
					edit.setEnabled(true);
				} else {
					edit.setVisible(false);
					edit.setEnabled(false);
				}
			}
			
			MenuItem delete = menu.findItem(R.id.delete);
			if ((blog != null) && (delete != null)) {
				if (!blog.isPublished() && blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
					delete.setVisible(true);
					delete.setEnabled(true);
				} else {
					delete.setVisible(false);
					delete.setEnabled(false);
				}
			}
			
			MenuItem rec = menu.findItem(R.id.recommend);
			if (rec != null) {
				if ((blog != null) && blog.isRecommended()) {
					rec.setIcon(R.drawable.ic_action_recommend_up);
					rec.setTitle(getString(R.string.MenuItemUnrecommend));
				} else {
					rec.setIcon(R.drawable.ic_action_recommend_up_off);
					rec.setTitle(getString(R.string.MenuItemRecommend));
				}
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.blog_entry_detail, menu);
		// The menu is kept so that RecommendTask can re-enable the recommend item later.
		this.menu = menu;
		setUpMenu();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// Without a loaded entry the items have nothing to act on
		if ((getActivity() == null) || (blog == null)) {
			result = super.onOptionsItemSelected(item);
		} else {
			// The item's title holds the current state. "Recommend" sends an add (isUnrecommend
			// false), and "Unrecommend" sends a remove. The title and icon flip before the server
			// answers; the count changes only when RecommendTask sees success.
			if (item.getItemId() == R.id.recommend) {
				
				if (item.getTitle().equals(getString(R.string.MenuItemRecommend))) {
					
					// Place the call asynchronously
					RecommendTask task = new RecommendTask(getActivity());
					RecommendTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), false);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
					
					// Update the UI optimistically
					blog.setRecommended(true);
					item.setTitle(getString(R.string.MenuItemUnrecommend));
					item.setIcon(R.drawable.ic_action_recommend_up);
					
					result = true;
				} else if (item.getTitle().equals(getString(R.string.MenuItemUnrecommend))) {
					
					// Place the call asynchronously
					RecommendTask task = new RecommendTask(getActivity());
					RecommendTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), true);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
					
					// Update the UI optimistically
					blog.setRecommended(false);
					item.setTitle(getString(R.string.MenuItemRecommend));
					item.setIcon(R.drawable.ic_action_recommend_up_off);
					
					result = true;
				} else {
					// An unrecognized title is logged and the event is consumed without making a
					// request.
					Log.e(TAG, "Menu item was in an unknown state, aborting");
					
					result = true;
				}
				
			} else {
				if (item.getItemId() == R.id.permalink) {
					
					// The permalink is copied as plain text under the header label, and any
					// exception shows a failure toast instead.
					try {
						ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(getString(R.string.BlogsPermalinkHeader), blog.getPermalink());
						clipboard.setPrimaryClip(clip);
						Toast.makeText(getActivity(), R.string.BlogToastCopiedPermalink, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Log.e(TAG, "Unable to copy permalink to clipboard: " + e.getMessage());
						Toast.makeText(getActivity(), R.string.ErrorFailedToCopyPermalink, Toast.LENGTH_SHORT).show();
					}
					
				} else if (item.getItemId() == R.id.edit) {
					
					((BlogEntryDetailActivity) getActivity()).launchEditActivity(idx, blog.getBlogKey(), blog.getBlogTitle(), blog.getBlogText(), blog.getCommunityKey(), blog.getViewPermission(), blog.getCommentPermission());
					result = true;
					
				} else if (item.getItemId() == R.id.delete) {
					
					displayDeleteConfirmation();
					result = true;
					
				}
				
			}
			
			// Items this fragment did not handle go to the superclass.
			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// When the page becomes visible and the activity is attached, the title is set now if the
		// action bar and the entry exist; otherwise updateTitle is flagged so that setUpView sets
		// it later.
		super.setUserVisibleHint(isVisibleToUser);
		// Also kept before the page is attached (the first page shown), so its menu is adjusted
		fragmentIsVisible = isVisibleToUser;
		
		if (getActivity() != null) {
			
			if (fragmentIsVisible) {
				android.support.v7.app.ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
				if ((ab != null) && (blog != null)) {
					updateTitle();
				} else {
					updateTitle = true;
				}
			}
		}
	}
	
	/**
	 * Any exception, such as a missing action bar or entry, is logged, and the flag is cleared
	 * either way.
	 */
	private void updateTitle() {
		try {
			android.support.v7.app.ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
			ab.setTitle(blog.getBlogTitle());
		} catch (Exception e) {
			Log.e(TAG, "Unable to update action bar title: " + e.getMessage());
		}
		updateTitle = false;
	}
	
	
			/**
			 * Adds or removes a recommendation off the main thread. On success it changes the
			 * local count and redraws through setUpView. If the failure message matches the
			 * invalid-credentials string, it asks the user to log in; any other failure is logged.
			 */
			public class RecommendTask extends AsyncTask<RecommendTask.Args, Void, NetworkResponse> {
				
				private Context context;
				private boolean isUnrecommend = false;
				
				public RecommendTask(Context context) {
					this.context = context;
				}
				
				@Override
				protected NetworkResponse doInBackground(Args... params) {
					NetworkResponse result;
					
					Args args = params[0];
					
					// Stored so that onPostExecute knows which way to change the count.
					isUnrecommend = args.isUnrecommend;
					
					if (args.isUnrecommend) {
						result = NetworkManager.getInstance().removeBlogEntryRecommendation(context, args.tenantCode, args.blogKey);
					} else {
						result = NetworkManager.getInstance().addBlogEntryRecommendation(context, args.tenantCode, args.blogKey);
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(NetworkResponse response) {
					super.onPostExecute(response);
					
					if (getActivity() != null) {
						// Makes the recommend item usable again whatever the result.
						MenuItem item = menu.findItem(R.id.recommend);
						if (item != null) {
							item.setEnabled(true);
						}
						
						if (response.success) {
							// The count never goes below zero. For example, removing at 0 leaves
							// 0, and adding at 2 gives 3.
							if (isUnrecommend && (blog.getRecommendationCount() > 0)) {
								blog.setRecommendationCount(blog.getRecommendationCount() - 1);
							} else if (!isUnrecommend) {
								blog.setRecommendationCount(blog.getRecommendationCount() + 1);
							}
							
							setUpView();
						} else {
							// The server message is compared with the localized
							// invalid-credentials string to decide whether to prompt for login.
							if (!response.success && (response.message != null) && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && (getActivity() != null)) {
								((BaseActivity) getActivity()).promptForLogin(getActivity());
							} else {
								Log.e(TAG, "RecommendTask failed: " + response.message);
							}
						}
					}
				}
				
				/**
				 * Request parameters; isUnrecommend picks the remove call over the add call.
				 */
				protected class Args {
					public String tenantCode;
					public String blogKey;
					public boolean isUnrecommend;
					
					public Args(String tenantCode, String blogKey, boolean isUnrecommend) {
						this.tenantCode = tenantCode;
						this.blogKey = blogKey;
						this.isUnrecommend = isUnrecommend;
					}
				}
			}
			
}
