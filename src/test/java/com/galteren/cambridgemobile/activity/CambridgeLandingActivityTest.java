package com.galteren.cambridgemobile.activity;

import static org.junit.Assert.assertEquals;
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

	@Test
	public void tilesShowIconsAndTextsAndLearnWordsOpensLoginWithoutAccount() {
		Context ctx = RuntimeEnvironment.getApplication();
		AccountAccess.logout(ctx, false);
		new Preferences(ctx).enableTermsCondition(true);
		Host host = Host.launch();
		assertTile(host.view("cambridge_check_level"), R.drawable.cambridge_check_level_icon, R.string.check_level, View.VISIBLE);
		assertTile(host.view("cambridge_learn_words"), R.drawable.cambridge_learn_words_icon, R.string.learn_words, View.GONE);

		host.click("cambridge_learn_words");
		assertTrue(host.current() instanceof LoginActivity_);
	}

	private static void assertTile(View tile, int icon, int text, int freeIcon) {
		ImageView mode = (ImageView) tile.findViewById(R.id.mode_icon);
		assertEquals(icon, shadowOf(mode.getDrawable()).getCreatedFromResId());
		assertEquals(tile.getContext().getString(text), ((TextView) tile.findViewById(R.id.mode_text)).getText().toString());
		assertEquals(freeIcon, tile.findViewById(R.id.free_icon).getVisibility());
	}
}
