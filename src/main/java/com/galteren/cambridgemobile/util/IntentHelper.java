/*
 * Builds explicit Intents to a target class, tags each with the sender's class name, and adds id,
 * title, type, course and unit extras under shared keys. The getters read those extras back, with
 * 0 for missing ints and null for missing strings.
 */
package com.galteren.cambridgemobile.util;

import android.content.Context;
import android.content.Intent;

public class IntentHelper
{
	private static final String SOURCE_CLASSNAME_KEY = "SourceClassName";
	public static final String ID_KEY = "id";
	public static final String TITLE_KEY = "title";
	public static final String TYPE_ID_KEY = "type_id";
	public static final String COURSE_ID_KEY = "course_id";
	public static final String UNIT_TITLE_KEY = "unit_title";
	
	public static Intent getIntentForClass(final Context fromContext, final Class<?> toClass)
	{
		Intent intent = new Intent(fromContext, toClass);
		// Stores the runtime class of fromContext, such as a concrete Activity subclass, not the
		// declared parameter type.
		intent.putExtra(SOURCE_CLASSNAME_KEY, fromContext.getClass().getName());
		return intent;
	}
	
	public static Intent getIntentForClassWithId(final Context fromContext, final Class<?> toClass, final int id)
	{
		Intent intent = getIntentForClass(fromContext, toClass);
		intent.putExtra(ID_KEY, id);
		return intent;
	}
	
	public static Intent getIntentForClassWithIdTitle(final Context fromContext, final Class<?> toClass, final int id, final String title)
	{
		Intent intent = getIntentForClass(fromContext, toClass);
		intent.putExtra(ID_KEY, id);
		intent.putExtra(TITLE_KEY, title);
		return intent;
	}

	/**
	 * Unlike the title variant, this one sets no TITLE_KEY, so getTitleFromIntent returns null for
	 * these intents.
	 */
	public static Intent getIntentForClassWithCourseId(final Context fromContext, final Class<?> toClass, final int id, final int typeId, final int courseId, final String unitTitle)
	{
		Intent intent = getIntentForClass(fromContext, toClass);
		intent.putExtra(ID_KEY, id);
		intent.putExtra(TYPE_ID_KEY, typeId);
		intent.putExtra(COURSE_ID_KEY, courseId);
		intent.putExtra(UNIT_TITLE_KEY, unitTitle);
		return intent;
	}

	public static int getIdFromIntent(final Intent intent)
	{
		// Returns 0 when the extra is absent, so a missing id cannot be told apart from id 0.
		return intent.getIntExtra(ID_KEY, 0);
	}
	
	public static int getTypeIdFromIntent(final Intent intent)
	{
		return intent.getIntExtra(TYPE_ID_KEY, 0);
	}

	public static String getTitleFromIntent(final Intent intent)
	{
		// Returns null when no title extra was put.
		return intent.getStringExtra(TITLE_KEY);
	}
	
	public static String getUnitTitleFromIntent(final Intent intent)
	{
		return intent.getStringExtra(UNIT_TITLE_KEY);
	}
}
