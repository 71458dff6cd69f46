package com.galteren.android.core.video;

import android.support.v4.app.FragmentActivity;

import com.galteren.android.core.video.fragments.SwipeableTranscriptAreaFragment;

/**
 * Plays a dialog in watch, learn or speak mode, with the transcript pages under the video.
 */
public class VideoPlayerActivity extends FragmentActivity implements SwipeableTranscriptAreaFragment.ViewPagerOnPageChangeListener {

    public void stopRecord() {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void setRecordingEnabled(boolean enabled) {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void setSwipeTranscriptEnabled(boolean enabled) {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    public void updateVuMeter(int volume) {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    @Override
    public void onPageSelected(int position) {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        throw new UnsupportedOperationException("video player: issue 6");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        throw new UnsupportedOperationException("video player: issue 6");
    }
}
