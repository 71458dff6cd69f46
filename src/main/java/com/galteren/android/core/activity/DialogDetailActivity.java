package com.galteren.android.core.activity;

import android.support.v4.app.FragmentActivity;

/**
 * The detail screen of one dialog, with its watch, learn and speak buttons.
 */
public class DialogDetailActivity extends FragmentActivity implements IDialogContainer {

    @Override
    public int getDialogId() {
        throw new UnsupportedOperationException("dialog detail: issue 6");
    }

    public void setResultAndFinish(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
