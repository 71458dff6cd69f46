/*
 * Called from Recorder's recording thread, not the main thread, once the recording and its post
 * are done.
 */
package com.galteren.android.core.audio;

import com.galteren.android.core.audio.recognizer.SpeakResult;

/**
 * Receives how a recording ended: with the recognizer's result, an error, or a cancel.
 */
public interface StatusListener {
	void onError(String error);

	void onComplete(SpeakResult result);

	void onCancel();
}
