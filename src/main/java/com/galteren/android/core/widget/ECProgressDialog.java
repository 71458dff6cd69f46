/*
 * Shows a string resource's message in a ProgressDialog the user cannot cancel, displayed as soon
 * as it is constructed; the static hide later closes it.
 */
package com.galteren.android.core.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class ECProgressDialog {

    private ProgressDialog mDialog;

    public ECProgressDialog(Context context, int resourceId) {
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(resourceId));
        mDialog.setCancelable(false);
        mDialog.show();
    }

    public static void hide(final ECProgressDialog theDialog) {
        if (theDialog != null && theDialog.mDialog != null) {
            // Dismissal is posted to the dialog's decor view. A null argument, or a dialog already
            // hidden, does nothing.
            theDialog.mDialog.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // Two hides posted before either runs both pass the outer check, so the second
                    // finds mDialog null here and skips dismissing again.
                    if (theDialog.mDialog != null) {
                        theDialog.mDialog.dismiss();
                    }
                    theDialog.mDialog = null;
                }
            });

        }
    }
}
