package com.galteren.android.core.video.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.video.PlayerPM;

import java.util.List;

/**
 * One transcript page per line of the dialog.
 */
public class LineFragmentAdapter extends FragmentStatePagerAdapter {

    public LineFragmentAdapter(FragmentManager fm, Activity activity, PlayerPM playerPM, List<InternalModels.Line> lines) {
        super(fm);
        throw new UnsupportedOperationException("transcript: issue 6");
    }

    @Override
    public Fragment getItem(int position) {
        throw new UnsupportedOperationException("transcript: issue 6");
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException("transcript: issue 6");
    }

    public void invalidateLine(int lineId) {
        throw new UnsupportedOperationException("transcript: issue 6");
    }
}
