/*
 * Tests Service's signed GET and POST against the stub bridge API, using the login from setUp. One
 * test makes the server forget the token, so a call must renew it with the stored password, and
 * then spoils the password so that renewal fails. The other checks that answers outside 2xx come
 * back as HttpResponseException carrying their status.
 */
package com.galteren.android.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.galteren.android.core.R;
import com.galteren.android.core.account.Preferences;
import com.galteren.android.core.util.Config;
import com.galteren.cambridgemobile.Student;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.scribe.model.Token;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private String api;

    @Before
    public void setUp() {
        Student.login();
        // The base URL from Config, to which each request path is appended.
        api = Config.getBridgeApiUrl(c);
    }

    @Test
    public void rejectedTokenIsRenewedOnceElseCannotReAuthenticate() throws Exception {
        String logout = api + c.getString(R.string.oauth_logout);
        // Kept to show that the token is replaced and not reused.
        Token first = Service.getStoredToken(c);
        // the server forgets the stored token: the call re-authenticates with the stored password
        assertTrue(OAuth.logoutUserRequest(c));
        // The call still ends in 200, because the rejected token is renewed with the stored
        // password and the request goes through.
        assertEquals(200, Service.post(c, Service.getService(c), logout, null).getCode());
        assertNotEquals(first.getToken(), Service.getStoredToken(c).getToken());

        // With a wrong stored password the renewal fails, and the call ends in an
        // AuthenticationException instead of trying again.
        new Preferences(c).setUserEncryptedPassword("not-the-password");
        try {
            Service.post(c, Service.getService(c), logout, null);
            fail();
        } catch (AuthenticationException e) {
            assertEquals("Cannot Re-authenticate", e.getMessage());
        }
    }

    @Test
    public void answersOutside2xxCarryTheirStatus() throws Exception {
        // a signed GET with query parameters passes the signature check and finds no route
        try {
            // The query value holds a space and an ampersand, which must be encoded alike for the
            // signature and the URL; a 404, rather than an authentication error, shows that both
            // agree.
            Service.get(c, Service.getService(c), api + "/no-such-path", "q", "a b&c");
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
        // a wrong password is refused and not retried
        try {
            OAuth.authenticateAccount(c, "student@example.com", "wrong", true);
            fail();
        } catch (Exception e) {
            // The 401 arrives as the cause of the thrown exception.
            assertEquals(401, ((HttpResponseException) e.getCause()).getStatusCode());
        }
    }
}
