/*
 * Shows the message from the arguments bundle above two input fields, one for the username and one
 * for the password. On OK it passes their text to the hosting activity's retryLogin, and Cancel
 * only dismisses. The fields are final locals captured by the click listener, so the text used is
 * whatever they hold when OK is pressed.
 */
package net.rd.android.membercentric.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;

/**
 * Asks for the username and password again after a login was refused, and hands them to the
 * activity's retryLogin.
 */
public class LoginPromptDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static LoginPromptDialog newInstance(String message) {
        LoginPromptDialog dialog = new LoginPromptDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 20 dp in pixels for this screen, for example 60 px at density 3.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, 0, padding, 0);

        final EditText username = new EditText(getActivity());
        username.setHint(R.string.LoginPromptUsernameHint);
        username.setSingleLine(true);
        // The email-address variation picks a keyboard suited to addresses but does not check the
        // format, so any single-line text is accepted.
        username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(username);

        final EditText password = new EditText(getActivity());
        password.setHint(R.string.LoginPromptPasswordHint);
        password.setSingleLine(true);
        // The password variation hides the typed characters. Both values go to retryLogin as plain
        // strings, possibly empty.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(password);

        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment may already be detached when the button is pressed, and the
                        // call is then skipped. The cast requires the host to be a BaseActivity.
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).retryLogin(username.getText().toString(), password.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
