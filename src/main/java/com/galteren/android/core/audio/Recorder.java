package com.galteren.android.core.audio;

import java.io.File;

/**
 * Records one spoken line from the microphone and has LinePoster send it to the recognizer.
 */
public class Recorder {

    public Recorder(int dialogId, int lineId, long sessionTime, int accountId, String nativeLanguage, String recognizerUrl) {
        throw new UnsupportedOperationException("recording: issue 6");
    }

    public boolean isInitialized() {
        throw new UnsupportedOperationException("recording: issue 6");
    }

    public void setVolumeListener(VolumeListener listener) {
        throw new UnsupportedOperationException("recording: issue 6");
    }

    public void start(File oggFile, StatusListener listener) {
        throw new UnsupportedOperationException("recording: issue 6");
    }

    public void stop(boolean cancel) {
        throw new UnsupportedOperationException("recording: issue 6");
    }
}
