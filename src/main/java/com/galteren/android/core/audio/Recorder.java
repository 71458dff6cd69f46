/*
 * Captures 16 kHz microphone audio through AudioRecord. The constructor sizes the buffer and opens
 * the source, start begins capture and runs record on a new thread, and stop, called from another
 * thread, ends it. The thread then writes the WAV header, releases the microphone, posts the file
 * unless cancelled, and reports to the StatusListener. recording and cancelled are volatile flags
 * shared between the caller's thread and the recording thread; a Recorder records once, since its
 * AudioRecord is released after the first run.
 */
package com.galteren.android.core.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galteren.android.core.audio.recognizer.SpeakResult;
import com.galteren.android.core.audio.request.LinePoster;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records one spoken line from the microphone and has LinePoster send it to the recognizer. The
 * recording is written as 16-bit mono PCM in a WAV file; the level of each buffer read goes to the
 * volume listener in dB (0 to about 90).
 */
public class Recorder {

	private static final int RATE = 16000;
	/**
	 * Size of the header wavHeader writes; the samples start after it.
	 */
	private static final int HEADER = 44;

	private final int dialogId;
	private final int lineId;
	private final long sessionTime;
	private final int accountId;
	private final String nativeLanguage;
	private final String recognizerUrl;
	private final AudioRecord audioRecord;
	private final int bufferSize;
	private VolumeListener volumeListener;
	private volatile boolean recording;
	private volatile boolean cancelled;

	public Recorder(int dialogId, int lineId, long sessionTime, int accountId, String nativeLanguage, String recognizerUrl) {
		this.dialogId = dialogId;
		this.lineId = lineId;
		this.sessionTime = sessionTime;
		this.accountId = accountId;
		this.nativeLanguage = nativeLanguage;
		this.recognizerUrl = recognizerUrl;
		// At least a tenth of a second per read.
		bufferSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 10 * 2);
		// At 16000 samples/s of 2 bytes, a tenth of a second is 1600 samples or 3200 bytes; the
		// larger of that and the platform minimum is used.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	/**
	 * Checks whether the AudioRecord was opened; a failed one reports a state other than
	 * STATE_INITIALIZED.
	 */
	public boolean isInitialized() {
		return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
	}

	public void setVolumeListener(VolumeListener listener) {
		volumeListener = listener;
	}

	/**
	 * Records into the file on a thread of its own until stop; then, unless cancelled, posts the
	 * recording there and reports the result.
	 */
	public void start(final File wavFile, final StatusListener listener) {
		// Set before the thread starts, so the read loop keeps going while the first reads return
		// nothing.
		recording = true;
		audioRecord.startRecording();
		new Thread("Recorder") {
			@Override
			public void run() {
				try {
					record(wavFile);
				} catch (IOException e) {
					listener.onError(e.getMessage());
					return;
				} finally {
					// Synchronized with stop, so stop sees recording false and never stops a
					// released AudioRecord.
					synchronized (Recorder.this) {
						recording = false;
						audioRecord.release();
					}
				}
				// cancelled is read twice: a cancel during the post still leads to onCancel, and
				// the result is dropped.
				SpeakResult result = cancelled ? null : new LinePoster(wavFile, recognizerUrl, sessionTime, accountId, nativeLanguage).post(dialogId, lineId);
				if (cancelled) {
					listener.onCancel();
				} else if (result == null) {
					listener.onError("no result from the recognizer");
				} else {
					listener.onComplete(result);
				}
			}
		}.start();
	}

	/**
	 * Ends the recording; a cancelled one is not posted (a result still on its way is dropped).
	 * A recording that already ended (stopped, or failed) is left as it is.
	 */
	public synchronized void stop(boolean cancel) {
		// Set before stopping, so the recording thread, once its loop ends, sees whether to post.
		cancelled = cancel;
		// Only a recording still running is stopped; after the thread released the AudioRecord
		// this is false.
		if (recording) {
			recording = false;
			audioRecord.stop();
		}
	}

	private void record(File file) throws IOException {
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		try {
			// Truncates any old file at that path, then reserves the header space, filled in at
			// the end.
			out.setLength(0);
			out.write(new byte[HEADER]);
			// One short per 16-bit sample; bytes holds the same samples little-endian for the
			// file.
			short[] buffer = new short[bufferSize / 2];
			byte[] bytes = new byte[bufferSize];
			int samples = 0;
			// After stop, what the microphone still holds is read too.
			for (int n; (n = audioRecord.read(buffer, 0, buffer.length)) > 0 || recording; ) {
				// A negative read is an error code: it fails the recording while running, but
				// after stop it just ends the loop.
				if (n < 0) {
					throw new IOException("microphone read failed: " + n);
				}
				double sum = 0;
				for (int i = 0; i < n; i++) {
					// Low byte first, as WAV PCM data is little-endian.
					bytes[2 * i] = (byte) buffer[i];
					bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
					// Sum of squares, for the buffer's RMS level.
					sum += (double) buffer[i] * buffer[i];
				}
				out.write(bytes, 0, 2 * n);
				samples += n;
				if (n > 0) {
					double rms = Math.sqrt(sum / n);
					// A full-scale RMS of 32767 gives about 90 dB; below 1 is reported as 0, so
					// silence gives no negative or infinite log.
					volumeListener.volumeChanged(rms < 1 ? 0 : (int) (20 * Math.log10(rms)));
				}
			}
			out.seek(0);
			// The header goes in last, once the sample count is known.
			out.write(wavHeader(samples));
		} finally {
			out.close();
		}
	}

	private static byte[] wavHeader(int samples) {
		ByteBuffer b = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte PCM WAV header: RIFF size 36 + data bytes, a 16-byte fmt chunk, format 1, one
		// channel, 16000 Hz, 32000 bytes/s, block 2, 16 bits, then the data size; e.g. 16000
		// samples give data 32000 and RIFF 32036.
		b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(2 * samples);
		return b.array();
	}
}
