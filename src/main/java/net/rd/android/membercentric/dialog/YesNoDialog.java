/*
 * Builds a two-button alert whose icon, title, message and button labels all travel in the
 * arguments bundle, so onCreateDialog can rebuild it from them alone. The callback target is set
 * separately through setYesNoDialogListener, and each button's click handler forwards to it. It
 * must therefore be set before the user can press a button.
 */
package net.rd.android.membercentric.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks a question with a positive and a negative button and tells the listener which was
 * pressed. The dialog closes itself after either button.
 */
public class YesNoDialog extends DialogFragment {

    private static final String ARG_ICON = "icon";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Kept only in this field, not in the bundle, so a fragment the framework recreates starts
     * with null here. Button presses then reach no one until the listener is set again.
     */
    private YesNoDialogListener listener = null;

    /**
     * iconResource is a drawable shown beside the title, or 0 for none.
     */
    public static YesNoDialog newInstance(Context context, int iconResource, String title, String message,
                                          String positiveLabel, String negativeLabel) {
        YesNoDialog dialog = new YesNoDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ICON, iconResource);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveLabel);
        args.putString(ARG_NEGATIVE, negativeLabel);
        dialog.setArguments(args);
        return dialog;
    }

    public void setYesNoDialogListener(YesNoDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and used for every builder call below. The bundle is filled by newInstance, so
        // a fragment created any other way has no arguments here.
        Bundle args = getArguments();

        return new AlertDialog.Builder(getActivity())
                .setIcon(args.getInt(ARG_ICON))
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check covers a dialog shown before any listener was set or
                        // after recreation.
                        if (listener != null) {
                            listener.onPositiveActionSelected();
                        }
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNegativeActionSelected();
                        }
                    }
                })
                .create();
    }
}
