package net.rd.android.membercentric.dialog;

/**
 * Receives the answer of a YesNoDialog.
 */
public interface YesNoDialogListener {

    public void onPositiveActionSelected();

    public void onNegativeActionSelected();
}
