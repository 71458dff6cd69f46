/*
 * Starts signed out with the terms accepted, so launch lands on the landing screen. Each
 * action-bar menu item must open an AlertDialog whose title and rendered text match their string
 * resources, and the negative button must dismiss it. Up from the screen opened by Learn words
 * must then return to the landing activity.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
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
public class ActionBarActivityTest {

	@Test
	public void menuDialogsShowTheirTitleAndTextAndUpFinishes() {
		Context ctx = RuntimeEnvironment.getApplication();
		AccountAccess.logout(ctx, false);
		new Preferences(ctx).enableTermsCondition(true);
		Host host = Host.launch();
		assertMenuDialog(host, "actionbar_about", R.string.about_in_focus, R.string.about_infocus_text);
		assertMenuDialog(host, "actionbar_about_authors", R.string.about_authors, R.string.about_authors_text);
		assertMenuDialog(host, "actionbar_help", R.string.help, R.string.help_infocus);
		assertMenuDialog(host, "actionbar_tc", R.string.term_and_condition, R.string.terms_infocus);

		host.click("cambridge_learn_words");
		host.up();
		assertTrue(host.current() instanceof CambridgeLandingActivity_);
	}

	private static void assertMenuDialog(Host host, String item, int title, int text) {
		Context ctx = host.current();
		host.menu(item);
		assertEquals(ctx.getString(title), shadowOf((AlertDialog) host.dialog()).getTitle().toString());
		// The text resource holds HTML, so the expected value is its rendered plain text, not the
		// raw string.
		assertEquals(Html.fromHtml(ctx.getString(text)).toString(), ((TextView) host.view("text_content")).getText().toString());
		host.dialog("negative");
		// The dialog must be gone before the next item is opened, so each assertion sees only its
		// own dialog.
		assertNull(host.dialog());
	}
}
