/*
 * Plays a media source from startPos and, when endPos is below Integer.MAX_VALUE, stops it endPos
 * minus startPos milliseconds later. start creates the player and seeks; playback begins only in
 * the seek-complete callback, which also schedules the one-shot stop task. Natural completion and
 * the timed stop both go through the shared complete listener, which calls the caller's listener
 * and then releases the player. A manual stop() cancels the task and releases without notifying.
 * isMediaValid probes a source by preparing a separate static player.
 */
package com.galteren.android.core.audio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;

import java.util.Timer;
import java.util.TimerTask;

public class ECMediaPlayer
{
	private MediaPlayer mediaPlayer;
	private OnCompletionListener inputComplete = null;
	/**
	 * Set once the player is released, so the completion and stop paths never release it twice.
	 */
	private boolean released = false;
	
	private static MediaPlayer mediaPlayerCheck;

	Timer stopTimer =new Timer();
	TimerTask stopTask=new TimerTask()
	{
		@Override
		public void run()
		{
			stop(true);
		}
	};

	private final OnCompletionListener complete = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			if (inputComplete != null) {
				inputComplete.onCompletion(mp);
			}
			
			if (!released) {
				mp.release();
				released = true;
			}
		}
	};

	public void start(Context c, String sourceUrl, final OnCompletionListener onComplete, int startPos, final int endPos) {
		
		inputComplete = onComplete;
		// startPos 2000 and endPos 5000 stop playback 3000 ms after the seek completes.
		final int sleepTime= endPos-startPos;
		
		mediaPlayer = MediaPlayer.create(c.getApplicationContext(), Uri.parse(sourceUrl));
		// A source that cannot be opened plays nothing.
		if (mediaPlayer == null) {
			released = true;
			return;
		}
		mediaPlayer.setOnCompletionListener(complete);

		mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			
			@Override
			public void onSeekComplete(MediaPlayer mp)
			{
				mp.start();
				
				// Nulling the timer makes any later seek completion schedule nothing, because a
				// TimerTask can be scheduled only once.
				if(endPos<Integer.MAX_VALUE && stopTimer!=null)
				{
					stopTimer.schedule(stopTask, sleepTime);
					stopTimer=null;
				}

			}
		});
		mediaPlayer.seekTo(startPos);
	}
	
	public void stop(){
		
		stop(false);
	}

	private void stop(boolean andSendComplete){
		
		// Cancelling keeps a manual stop from firing the timed stop later.
		stopTask.cancel();
		
		if (!released) {
			mediaPlayer.stop();
			mediaPlayer.release();
			released = true;
		}

		if (andSendComplete) {
			complete.onCompletion(mediaPlayer);
		}

		inputComplete = null;
	}
	
	
	public static boolean isMediaValid(Context c, String sourceUrl){
		boolean isValid = true;
		
		try
		{
			mediaPlayerCheck = new MediaPlayer();
			mediaPlayerCheck.setDataSource(c,Uri.parse(sourceUrl));
			// prepare runs synchronously, so an unreadable source throws here and the result is
			// false.
			mediaPlayerCheck.prepare();		
		}
		catch(Exception e)
		{
			isValid = false;
		}
		finally
		{
			mediaPlayerCheck.reset();
			mediaPlayerCheck.release();
			mediaPlayerCheck = null;
		}
		
		return isValid;
	}

}
