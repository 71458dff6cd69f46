/*
 * Checks the landing screen for a signed-out user who has accepted the terms. It verifies each
 * tile's icon resource, text and free-icon visibility, and that Learn words opens login when there
 * is no account. It also checks that the sign-out button appears after a login and hides again
 * after a successful sign-out. launchSignedOut gives both tests the same starting state.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteren.android.core.account.AccountAccess;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CambridgeLandingActivityTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void tilesShowIconsAndTextsAndLearnWordsOpensLoginWithoutAccount() {
		Host host = launchSignedOut();
		assertTile(host.view("cambridge_check_level"), R.drawable.cambridge_check_level_icon, R.string.check_level, View.VISIBLE);
		// Only the level-check tile shows the free icon; on the learn-words tile it stays GONE.
		assertTile(host.view("cambridge_learn_words"), R.drawable.cambridge_learn_words_icon, R.string.learn_words, View.GONE);

		host.click("cambridge_learn_words");
		assertTrue(host.current() instanceof LoginActivity_);
	}

	@Test
	public void signOutLogsOutOnServerAndDeviceAndHidesTheButton() {
		Host host = launchSignedOut();
		View signOut = host.current().findViewById(R.id.sign_out_button);
		assertEquals(View.GONE, signOut.getVisibility());
		host.click("cambridge_learn_words");
		host.type("username", "student@example.com");
		host.type("password", "student1");
		host.click("login_button");
		// Back from the course list returns to this same landing activity, so the view fetched
		// before login can still be checked.
		host.back();
		assertEquals(View.VISIBLE, signOut.getVisibility());

		host.click("sign_out_button");
		// the local token is only cleared once the server has accepted the logout
		assertFalse(AccountAccess.isAccessTokenExists(ctx));
		// The success message is shown in the warning view.
		assertEquals(ctx.getString(R.string.sign_out_success), ((TextView) host.view("warning_message_text")).getText().toString());
		assertEquals(View.GONE, signOut.getVisibility());
	}

	private Host launchSignedOut() {
		AccountAccess.logout(ctx, false);
		new Preferences(ctx).enableTermsCondition(true);
		return Host.launch();
	}

	private static void assertTile(View tile, int icon, int text, int freeIcon) {
		ImageView mode = (ImageView) tile.findViewById(R.id.mode_icon);
		// getCreatedFromResId compares the drawable's source resource id, not its pixels.
		assertEquals(icon, shadowOf(mode.getDrawable()).getCreatedFromResId());
		assertEquals(tile.getContext().getString(text), ((TextView) tile.findViewById(R.id.mode_text)).getText().toString());
		assertEquals(freeIcon, tile.findViewById(R.id.free_icon).getVisibility());
	}
}
