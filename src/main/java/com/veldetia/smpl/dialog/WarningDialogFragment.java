/*
 * Base for queued warning dialogs that report their tag once when dismissed or cancelled, so
 * DialogManager can advance its queue.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public abstract class WarningDialogFragment extends DialogFragment {
    /**
     * Set by DialogManager before showing. It is cleared after its first call, so a cancel
     * followed by a dismiss notifies only once.
     */
    TagDismissListener listener;


    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        dismissAndNotify();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        dismissAndNotify();
    }

    /**
     * Lets the dialog close only through its buttons; neither back nor touches outside close it.
     */
    protected final Dialog configureDialog(final AlertDialog dialog) {
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;
    }

    private void dismissAndNotify() {
        final FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager != null) {
            // Applies the pending fragment removal before notifying, so the listener's tag lookups
            // no longer see this fragment.
            fragmentManager.executePendingTransactions();
        }

        if (listener != null) { // notify here
            listener.onDismissed(getDialogTag());
            listener = null;
        }
    }

    public abstract String getDialogTag();

    public interface TagDismissListener {
        void onDismissed(String tag);
    }
}
