/*
 * Shows one dialog's screen. onCreate starts DialogLoader on a background thread, and its result
 * reaches loaded on the main thread. loaded then either adds VideoButtonsFragment to the buttons
 * container, or shows a toast and finishes. Fragments find the dialog through getDialogId, and
 * setResultAndFinish lets a caller end the screen with a result code.
 */
package com.galteren.android.core.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.galteren.android.core.R;
import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.fragments.VideoButtonsFragment;
import com.galteren.android.core.util.NetworkHelper;

/**
 * The detail screen of one dialog, with its watch, learn and speak buttons. It is opened with the
 * dialog's id in the DIALOG_ID extra, loads the dialog (cached, else from the server, signing in
 * anonymously when there is no token yet) and then shows the buttons; a dialog it cannot load
 * closes it with a toast.
 */
public class DialogDetailActivity extends FragmentActivity implements IDialogContainer {

    public static final String DIALOG_ID = "dialogId";

    private int dialogId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ec_dialog_detail);
        dialogId = getIntent().getIntExtra(DIALOG_ID, 0);
        // Only the first creation loads: after a rotation the fragment manager restores the
        // buttons fragment itself, and a second load would add another one.
        if (savedInstanceState == null) {
            new DialogLoader().execute(dialogId);
        }
    }

    @Override
    public int getDialogId() {
        return dialogId;
    }

    public void setResultAndFinish(int resultCode) {
        setResult(resultCode);
        finish();
    }

    private void loaded(Models.Dialog dialog, boolean online) {
        // The load can end after the user has left the screen; then there is nothing to show or
        // finish.
        if (isFinishing()) {
            return;
        }
        if (dialog == null) {
            // online tells a failed server load (dialog error) from being offline with no cached
            // copy (general error).
            Toast.makeText(this, online ? R.string.loading_error_dialog : R.string.loading_error_general, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // commitAllowingStateLoss is used because the result may arrive after the activity
            // saved its state, where commit would throw.
            getSupportFragmentManager().beginTransaction().add(R.id.mode_buttons_container, new VideoButtonsFragment())
                    .commitAllowingStateLoss();
        }
    }

    private class DialogLoader extends AsyncTask<Integer, Void, Models.Dialog> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the main thread.
         */
        private boolean online;

        @Override
        protected Models.Dialog doInBackground(Integer... id) {
            Context context = getApplicationContext();
            online = NetworkHelper.verifyConnection(context);
            // Offline, only a cached dialog can load, so a missing one fails at once without
            // trying the server.
            if (!online && !ModelHelper.isDialogCached(context, id[0])) {
                return null;
            }
            if (online && !AccountAccess.isAccessTokenExists(context)) {
                AccountAccess.getDefaultAccount(context);
            }
            return Content.getDialog(context, id[0]);
        }

        @Override
        protected void onPostExecute(Models.Dialog dialog) {
            loaded(dialog, online);
        }
    }
}
