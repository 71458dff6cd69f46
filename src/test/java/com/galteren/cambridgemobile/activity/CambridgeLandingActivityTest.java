package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.cambridgemobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CambridgeLandingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signOutLogsOutOnServerAndDeviceAndHidesTheButton() {
        LoginActivityTest.startSignedOut(app);
        ActivityController<CambridgeLandingActivity_> page = Robolectric.buildActivity(CambridgeLandingActivity_.class).setup();
        CambridgeLandingActivity_ a = page.get();
        assertEquals(View.GONE, a.sign_out_button.getVisibility());

        assertNotNull(AccountAccess.login(app, "student@example.com", "student1"));
        page.pause().resume();
        assertEquals(View.VISIBLE, a.sign_out_button.getVisibility());

        a.sign_out_button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the local token is only cleared once the server has accepted the logout
        assertFalse(AccountAccess.isAccesstTokenExists(app));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sign_out_success), ((TextView) d.findViewById(R.id.warning_message_text)).getText().toString());
        assertEquals(View.GONE, a.sign_out_button.getVisibility());
    }
}
