/*
 * Runs one timed voice recording for a dialog line and feeds its volume to the activity's VU
 * meter. start builds a fresh RecordAudio for the given activity, creates a Recorder and hooks its
 * volume readings into a smoothed meter. It also schedules an automatic stop after the recording
 * interval. Meter updates and the timed stop go through the handler, and stopRecording clears that
 * handler before stopping the recorder. Every call back into the activity casts it to
 * VideoPlayerActivity, so the activity must be one.
 */
package com.galteren.android.core.audio;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.galteren.android.core.audio.recognizer.SpeakResult;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.video.VideoPlayerActivity;

import java.io.File;

public class RecordAudio
{
	private Recorder recorder;
	/**
	 * Running sum of the posted differences, sent to the VU meter; it follows lastVolume because
	 * both start at 0 and get the same diffs, but it changes only when the posted runnable runs.
	 */
	private int volumeValue;
	private FragmentActivity fragmentActivity;
	/**
	 * Smoothed level kept on the listener's thread and updated at once, before the matching meter
	 * update is posted.
	 */
	private int lastVolume = 0;

	private VolumeListener volumeListener = new VolumeListener() {

		@Override
		public void volumeChanged(int rms)
		{
			// An unchanged reading posts nothing.
			if (lastVolume == rms)
				return;

			int diff = rms - lastVolume;
			// Rises apply in full but falls at most 5 at a time, so the meter decays. For example,
			// last 20 and reading 3 give -5, leaving last at 15; last 7 and reading 5 give -2.
			final int finalDiff = Math.max(diff, -5);

			lastVolume = lastVolume + finalDiff;

			handler.post(new Runnable() {
				@Override
				public void run()
				{
					updateVolume(finalDiff);
				}
			});

		}
	};
	/**
	 * Bound to the looper of the thread that builds this object, so meter updates and the timed
	 * stop run there.
	 */
	private Handler handler = new Handler();
	private Runnable stopRecordRunnable = new Runnable() {

		@Override
		public void run()
		{
			((VideoPlayerActivity) fragmentActivity).stopRecord();
		}
	};

	public RecordAudio(FragmentActivity fragmentActivity)
	{
		this.fragmentActivity = fragmentActivity;
	}

	public Recorder getRecorder()
	{
		return recorder;
	}

	/**
	 * Returns a new instance rather than this, or null when the recorder could not be set up.
	 * Callers must keep the returned object to stop it later.
	 */
	public RecordAudio start(FragmentActivity fragmentActivity, File oggFile, final StatusListener listener, int dialogId, InternalModels.Line line, long sessionTime, int accountId, String nativeLanguage, int recordingInterval)
	{
		RecordAudio recordAudio = new RecordAudio(fragmentActivity);
		Recorder tmpRecorder = null;

		// Any constructor failure leaves tmpRecorder null and falls into the branch below.
		try {
			tmpRecorder = new Recorder(dialogId, line.getId(), sessionTime, accountId, nativeLanguage, Config.getRecognizerUrl(fragmentActivity));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Controls are re-enabled through this instance's activity, and null is returned.
		if (tmpRecorder == null || !tmpRecorder.isInitialized()) {
			enableRecording(true);
			enableSwipeTranscript(true);
			recordAudio = null;
		}
		else {
			recordAudio.recorder = tmpRecorder;
			recordAudio.getRecorder().setVolumeListener(recordAudio.volumeListener);
			// Each outcome goes to the caller's listener first, then recording and transcript
			// swiping are re-enabled.
			tmpRecorder.start(oggFile, new StatusListener() {

				@Override
				public void onError(String error)
				{
					listener.onError(error);
					enableRecording(true);
					enableSwipeTranscript(true);
				}

				@Override
				public void onComplete(SpeakResult spres)
				{
					listener.onComplete(spres);
					enableRecording(true);
					enableSwipeTranscript(true);
				}

				@Override
				public void onCancel()
				{
					listener.onCancel();
					enableRecording(true);
					enableSwipeTranscript(true);
				}
			});

			// The interval is in milliseconds, as postDelayed takes it; 10000 stops after ten
			// seconds unless stopRecording runs first.
			recordAudio.startTimer(recordingInterval);
		}

		return recordAudio;
	}

	private void enableRecording(boolean status)
	{
		((VideoPlayerActivity) fragmentActivity).setRecordingEnabled(status);
	}

	private void enableSwipeTranscript(boolean status)
	{
		((VideoPlayerActivity) fragmentActivity).setSwipeTranscriptEnabled(status);
	}

	public void stopRecording(boolean cancel)
	{
		// Drops the pending timed stop and any queued meter updates; getRecorder is non-null only
		// on an instance returned by a successful start.
		handler.removeCallbacksAndMessages(null);
		this.getRecorder().stop(cancel);
	}

	private void startTimer(int recordingInterval)
	{
		handler.postDelayed(stopRecordRunnable, recordingInterval);
	}

	private void updateVolume(int finalDiff)
	{
		volumeValue += finalDiff;
		((VideoPlayerActivity) fragmentActivity).updateVuMeter(volumeValue);
	}
}
