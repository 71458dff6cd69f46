/*
 * Tests AccountAccess on Robolectric against the stub server. The tests cover registration and
 * login, which device details go into registration, password reset, default and anonymous tokens,
 * re-authentication by login type, the configure ping and the paywall switches. Each test starts
 * from Student.login(), a signed-in student, or from configured(), which starts the stub,
 * configures the app and logs out. Registered emails carry a nanoTime suffix so each test makes a
 * fresh address; a repeated address would be refused.
 */
package com.galteren.android.core.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.server.OAuth;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.Switches;
import com.galteren.cambridgemobile.Student;
import com.galteren.cambridgemobile.util.AppConfig;
import com.galteren.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountAccessTest {

    @Test
    public void registeredAccountIsStoredAndLogsIn() {
        Application app = Student.login();
        // The nanoTime suffix keeps the address unused, so the first registration is not turned
        // away as a duplicate.
        String email = "learner" + System.nanoTime() + "@example.com";
        Models.Account account = register(app, email, false);
        assertEquals(email, account.getEmail());
        assertEquals(email, AccountAccess.getCurrentAccount(app).getEmail());

        // After a logout, logging in with the same password must return the id the registration
        // returned. This shows the server, not just local storage, kept the account.
        AccountAccess.logout(app, false);
        assertEquals(account.getId(), AccountAccess.login(app, email, "secret1").getId());
        try {
            register(app, email, false);
            fail();
        } catch (IllegalStateException e) {
            // the server refuses a second account with the same email
        }
    }

    @Test
    public void registerSendsTheTeacherFlagAndDeviceIdAndPhoneOnlyWhenTheDeviceHasThem() throws Exception {
        Application app = Student.login();
        // With no usable device id and no phone number on the device, the registration stored on
        // the server must hold neither field, and isTeacher must be 0.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        JSONObject bare = registeredOnServer(app, false);
        assertFalse(bare.has("deviceID"));
        assertFalse(bare.has("phone"));
        assertEquals(0, bare.getInt("isTeacher"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The Robolectric shadow supplies the line number that registration reads from
        // TelephonyManager.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+819012345678");
        JSONObject full = registeredOnServer(app, true);
        assertEquals(1, full.getInt("isTeacher"));
        assertEquals("a1b2c3", full.getString("deviceID"));
        assertEquals("+819012345678", full.getString("phone"));
    }

    @Test
    public void resetPasswordDropsTheStoredAccountOnlyWhenTheServerAccepts() {
        Application app = Student.login();
        // An email the server does not know returns false and leaves the signed-in account in
        // place.
        assertFalse(AccountAccess.resetPassword(app, "nobody@example.com", null, null, "2"));
        assertNotNull(AccountAccess.getCurrentAccount(app));

        // An accepted reset returns true and drops the stored account.
        assertTrue(AccountAccess.resetPassword(app, "student@example.com", null, null, "2"));
        assertNull(AccountAccess.getCurrentAccount(app));
    }

    @Test
    public void defaultAndAnonymousAccountsHaveATokenAndNoEmail() {
        // The test starts signed out, so the default account comes from an anonymous token
        // exchange.
        Application app = configured();
        Models.Account anonymous = AccountAccess.getDefaultAccount(app);
        assertNull(anonymous.getEmail());
        assertTrue(AccountAccess.isAccessTokenExists(app));
        assertEquals(Constants.LoginType.ANONYMOUS, new Preferences(app).getLoginType());
        assertNull(AccountAccess.getCurrentAccount(app).getEmail());

        AccountAccess.logout(app, false);
        // After a logout, a fresh anonymous account is fetched, and it too has a token and no
        // email.
        assertNull(AccountAccess.getAnonymousAccountForAccessToken(app).getEmail());
        assertTrue(AccountAccess.isAccessTokenExists(app));
    }

    @Test
    public void facebookAndAnonymousSessionsReAuthenticateTheirOwnWay() {
        Application app = Student.login();
        Preferences prefs = new Preferences(app);
        // With the login type set to FACEBOOK, re-authentication uses the stored Facebook token
        // and user id instead of an email and password.
        prefs.setLoginType(Constants.LoginType.FACEBOOK);
        prefs.setFbAccessToken("fb-token");
        prefs.setFbUserId("fb-102");
        assertEquals(102, AccountAccess.reAuthenticateAccount(app).getId());
        // the Facebook account replaces the stored one
        assertEquals(102, AccountAccess.getCurrentAccount(app).getId());
        // the band of student2@example.com, read with the token of the Facebook login
        assertEquals(1, AccountAccess.getAssessmentBand(app));
        // A Facebook user the server does not know makes re-authentication return null.
        prefs.setFbUserId("fb-unknown");
        assertNull(AccountAccess.reAuthenticateAccount(app));

        prefs.setLoginType(Constants.LoginType.ANONYMOUS);
        // With the token cleared, an anonymous re-authentication must fetch a new one.
        OAuth.clearToken(app);
        assertNotNull(AccountAccess.reAuthenticateAccount(app));
        assertTrue(AccountAccess.isAccessTokenExists(app));
    }

    @Test
    public void configurePingsTheServerWhichGivesTheIdentity() {
        final Application app = configured();
        // configure pings in the background, so the test polls until the reply's identityId is
        // written to OAUTH_PREFS.
        Student.waitFor(() -> app.getSharedPreferences("OAUTH_PREFS", Context.MODE_PRIVATE).getString("identityId", null) != null);
        // a ping exchanges no token
        assertNull(OAuth.getArrivalID(app));
        assertFalse(AccountAccess.isAccessTokenExists(app));
    }

    @Test
    public void paywallIsNotHitWhenDisabledOrTheAccountIsActivated() {
        Application app = Student.login();
        try {
            // Switches is static state, so finally restores it even when the assertion fails,
            // keeping later tests unaffected.
            Switches.disablePayWall(true);
            assertFalse(AccountAccess.isPayWallHit(app, 3001));
        } finally {
            Switches.disablePayWall(false);
        }
        // With the switch back on, an activated account still does not hit the paywall for dialog
        // 3001.
        AccountAccess.setIsAccountActivated(app, true);
        assertFalse(AccountAccess.isPayWallHit(app, 3001));
    }

    /**
     * StubServer.start() must come before AppConfig.configure, because configure pings the server.
     */
    private static Application configured() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.configure(app);
        AccountAccess.logout(app, false);
        return app;
    }

    /**
     * The consumer key and secret come from Config for the given context, the same ones the app
     * uses.
     */
    private static Models.Account register(Context c, String email, boolean teacher) {
        return AccountAccess.registerNewAccount(c, "New Learner", email, "secret1", teacher,
                Config.getConsumerKey(c), Config.getConsumerSecret(c), "2");
    }

    /** Registers a new account; returns it as the server keeps it. */
    private static JSONObject registeredOnServer(Context c, boolean teacher) throws Exception {
        String email = "device" + System.nanoTime() + "@example.com";
        register(c, email, teacher);
        // Logging in as the new account returns the server's JSON for it, which the test reads for
        // the fields sent at registration.
        return OAuth.authenticateAccount(c, email, "secret1", false);
    }
}
