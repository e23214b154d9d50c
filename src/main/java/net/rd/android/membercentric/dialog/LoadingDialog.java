/*
 * Builds a progress dialog with an indeterminate spinner beside a message. newInstance puts the
 * message into the arguments bundle, and onCreateDialog lays out the spinner and text in a
 * horizontal row inside an AlertDialog.
 */
package net.rd.android.membercentric.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress spinner with a message, shown while a task runs. Callers remove it by its tag when
 * the task ends.
 */
public class LoadingDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static LoadingDialog newInstance(String message) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Converts 20 dp to pixels for the current screen density, so at density 2.0 this gives 40
        // px. The value serves as the outer padding and as the gap between spinner and text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progress = new ProgressBar(getActivity());
        progress.setIndeterminate(true);
        layout.addView(progress);

        TextView message = new TextView(getActivity());
        message.setText(getArguments().getString(ARG_MESSAGE));
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
        // Taps outside the dialog do not close it, so it stays up until the caller removes it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
