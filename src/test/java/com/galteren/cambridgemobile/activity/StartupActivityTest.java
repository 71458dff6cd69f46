/*
 * Checks startup. The first launch shows a splash toast, sets the bridge API URL and schedules an
 * alarm for ECService with QuizDownloaderService recorded among its runnables. It then routes to
 * the terms screen until the terms are accepted. A second test removes the ShowPlayerBackButton
 * metadata entry and checks that configure then reports the player back button as shown.
 */
package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.ImageView;

import com.galteren.android.core.service.ECService;
import com.galteren.android.core.util.Config;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.service.QuizDownloaderService;
import com.galteren.cambridgemobile.util.AppConfig;
import com.galteren.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Test
	public void startConfiguresSchedulesAndRoutesToTermsUntilAcceptedThenToLanding() {
		Context ctx = RuntimeEnvironment.getApplication();
		Host host = Host.launch();
		assertTrue(host.current() instanceof CambridgeEula_);
		assertEquals(R.drawable.splash, shadowOf(((ImageView) ShadowToast.getLatestToast().getView())
				.getDrawable()).getCreatedFromResId());
		// The expected URL is built from the stub.port system property.
		assertEquals("https://localhost:" + System.getProperty("stub.port") + "/api", Config.getBridgeApiUrl(ctx));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(ECService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The ec_service preferences list the class names to run. With a null default, contains
		// would throw if the set were missing.
		assertTrue(ctx.getSharedPreferences("ec_service", 0).getStringSet("runnables", null)
				.contains(QuizDownloaderService.class.getName()));

		// A restart without acceptance still opens the terms screen. Only after the tick and
		// Continue does a restart reach the landing screen.
		host.restart();
		assertTrue(host.current() instanceof CambridgeEula_);
		host.check("tc_checkbox");
		host.click("continue_tc");
		host.restart();
		assertTrue(host.current() instanceof CambridgeLandingActivity_);
	}

	@Test
	public void anAbsentPlayerBackButtonEntryShowsTheButton() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Edits the package's metadata in place so that configure finds no entry.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData
				.remove("com.galteren.ShowPlayerBackButton");
		AppConfig.configure(ctx);
		assertTrue(Config.getShowPlayerBackButton(ctx));
	}
}
