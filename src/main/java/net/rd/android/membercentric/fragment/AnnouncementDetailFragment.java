/*
 * Shows one announcement in detail. newInstance stores a list position in the arguments, onCreate
 * reads it back, and onCreateView inflates the layout and caches its views. setUpView, run on each
 * resume, fetches the announcement at that position from the application manager's shared list and
 * fills the subject, body, posted date and an optional link button. The position indexes whatever
 * list the application manager holds when setUpView runs, so it only matches while that list is
 * unchanged.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;

public class AnnouncementDetailFragment extends BaseFragment {

	private LinearLayout header;
	private ScrollView scrollView;
	private TextView startDate;
	private TextView subject;
	private TextView body;
	private Button link;
	/**
	 * Position in the application manager's announcement list; 0 when the argument is missing.
	 */
	private int selectedIdx = 0;
	
	/**
	 * The index travels in the arguments Bundle, so it is restored when the system recreates the
	 * fragment.
	 */
	static AnnouncementDetailFragment newInstance(int idx) {
		AnnouncementDetailFragment f = new AnnouncementDetailFragment();
        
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
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();
        // Without an organization or a parent container an empty View is returned, and the text
        // and button fields stay null.
        if (org == null || container == null) {
            fragmentView = new View(getActivity());
        }
        else {
			fragmentView = inflater.inflate(R.layout.announcement_detail_content, container, false);
			header = (LinearLayout) fragmentView.findViewById(R.id.announcementDetailHeaderContainer);
			scrollView = (ScrollView) fragmentView.findViewById(R.id.announcementDetailScrollView);
			startDate = (TextView) fragmentView.findViewById(R.id.announcementDetailDate);
			subject = (TextView) fragmentView.findViewById(R.id.announcementDetailSubject);
			body = (TextView) fragmentView.findViewById(R.id.announcementDetailBody);
			link = (Button) fragmentView.findViewById(R.id.announcementDetailLink);
        }
        return fragmentView;
    }
	

    @Override
    public void onResume() {
        super.onResume();
        setUpView();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {

			Announcement annc = getApplicationManager().getAnnouncement(selectedIdx);
            // The mask has to be in place before setText, because TextView applies auto-linking
            // when text is set.
            body.setAutoLinkMask(getAutoLinkMask(getActivity()));

			// When no announcement comes back for the index, an error dialog replaces the content.
			if (annc != null) {
				subject.setText(annc.getSubject());
				body.setText(annc.getBody());
				DateTimeUtils dtu = DateTimeUtils.getInstance(getActivity());
				String friendlyDate = "";
				// Any failure building the relative age leaves friendlyDate empty. The date line
				// then drops the age part, giving "Posted <date>" instead of "Posted <date> (<age>
				// ago)".
				try { friendlyDate = dtu.getTimeDiffString(annc.getCreatedOn().getMillis(), true); }
				catch (Exception e) { /* do nothing */ }
				if (friendlyDate.length() > 0) {
                    startDate.setText("Posted " + annc.getCreatedOn().toString("MMM d, yyyy") + " (" + friendlyDate + " ago)");
                } else {
					startDate.setText("Posted " + annc.getCreatedOn().toString("MMM d, yyyy"));
                }
				// Without link text the button keeps whatever text the layout gives it.
				if (annc.getLinkText().length() > 0) {
					link.setText(annc.getLinkText());
				}
				// The URL is kept in the button's tag and read back on click. A bad URL or no
				// matching app shows a toast instead of failing.
				if (annc.getHyperlink().length() > 0) {
                	link.setTag(annc.getHyperlink());
                	link.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getTag().toString()));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                            }
						}
					});
					// MULTIPLY blends the organization's highlight colour over the button's
					// existing background.
					link.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.MULTIPLY);
					link.setTextColor(Color.WHITE);
					link.setVisibility(View.VISIBLE);
				} else {
					link.setVisibility(View.GONE);
				}
				// Each setup starts the content at the top.
				scrollView.scrollTo(0, 0);
			} else {
				ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad)).show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            }
        }
    }

}
