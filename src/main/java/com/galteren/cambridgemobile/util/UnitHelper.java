/*
 * Wraps one Unit and finds its quiz activity, caching it on first success. Quiz lookups then go
 * through Content using that activity's id, with -1 when there is none.
 */
package com.galteren.cambridgemobile.util;

import android.content.Context;

import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;

public class UnitHelper {
	private Models.Unit unit;
	private Models.ECActivity quizActivity;

	public UnitHelper(Models.Unit u) {
		unit = u;
	}

	public Models.ECActivity getQuizActivity(Context ctx) {

		// Only a found activity is cached, so a unit with no quiz rescans its activities on every
		// call.
		if (quizActivity == null) {
			// The loop never breaks, so when several activities are quizzes the last one wins.
			for (AbstractModel am : unit.getActivities(ctx)) {
				// The cast assumes every activity is an ECActivity; any other type throws
				// ClassCastException.
				Models.ECActivity eca = (Models.ECActivity) am;
				if (eca != null && eca.isQuiz(ctx)) {
					quizActivity = eca;
				}
			}
		}

		return quizActivity;

	}

	public InternalModels.VocabQuiz getVocabQuiz(Context ctx) {
		// Passes -1 to Content when the unit has no quiz activity.
		return Content.getQuizOrNull(ctx, getQuizActivityId(ctx));
	}

	public boolean hasVocabQuiz(Context ctx) {

		Models.ECActivity eca = this.getQuizActivity(ctx);

		if (eca != null) {
			return Content.hasQuiz(ctx, eca.getId());
		}

		return false;
	}

	public int getQuizActivityId(Context ctx) {

		Models.ECActivity act = getQuizActivity(ctx);

		return act == null ? -1 : act.getId();

	}

}
