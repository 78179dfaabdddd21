package com.tellenix.lumu.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * 
 * DialogFragment used as a wrapper for a Dialog.
 *
 */
public class LumuDialogFragment extends DialogFragment {

    /**
     * The dialog to show.
     */
    private Dialog mDialog;

    /**
     * Default constructor necessary for retaining the fragment on configuration changes.
     */
    public LumuDialogFragment(){}

    /**
     * Constructor.
     * @param dialog The dialog instance to display.
     */
    public LumuDialogFragment(Dialog dialog) {
        // Holds the given instance; a fragment made with the empty constructor has none.
        this.mDialog = dialog;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the wrapped instance. One rebuilt by the system with the empty constructor has
        // no dialog to show, so it shows none and removes itself.
        if (this.mDialog == null) {
            setShowsDialog(false);
            dismiss();
        }
        return this.mDialog;
    }
}
