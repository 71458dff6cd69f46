/*
 * Runs the empty init_ hook before the parent's onCreate and adds nothing else, so the activity
 * behaves exactly as UnitListActivity.
 */
package com.galteren.cambridgemobile.activity;

import android.os.Bundle;

/**
 * The AndroidAnnotations subclass of UnitListActivity, written out by hand; the activity has no
 * annotated members, so it only adds the generated onCreate hook.
 */
public final class UnitListActivity_
    extends UnitListActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

}
