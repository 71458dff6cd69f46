/*
 * A fresh launch opens the terms screen. Continue without the tick only shows a toast and stores
 * nothing. Each tick toggles the Continue text between black and light grey. Continue with the
 * tick set stores the acceptance and opens the landing screen.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;

import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.preferences.Preferences;
import com.galteren.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CambridgeEulaTest {

	@Test
	public void continueNeedsTheTickWhichRecoloursTheButtonThenStoresAcceptanceAndOpensLanding() {
		Context ctx = RuntimeEnvironment.getApplication();
		Host host = Host.launch();
		host.click("continue_tc");
		assertEquals(ctx.getString(R.string.notification_tc), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof CambridgeEula_);
		assertFalse(new Preferences(ctx).isTermsCondition());

		Button next = (Button) host.view("continue_tc");
		host.check("tc_checkbox");
		assertEquals(ctx.getResources().getColor(R.color.black), next.getCurrentTextColor());
		// Unticking turns the text light grey again, so the colour follows the box state rather
		// than the first tick.
		host.check("tc_checkbox");
		assertEquals(ctx.getResources().getColor(R.color.light_gray), next.getCurrentTextColor());

		// A third check leaves the box ticked again before Continue.
		host.check("tc_checkbox");
		host.click("continue_tc");
		assertTrue(new Preferences(ctx).isTermsCondition());
		assertTrue(host.current() instanceof CambridgeLandingActivity_);
	}
}
