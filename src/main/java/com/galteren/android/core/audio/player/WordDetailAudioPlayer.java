/*
 * Plays one sound at a time through a single static MediaPlayer, ignoring play calls while an
 * earlier one is still going. isMediaPlayerThreadRunning is set before the worker thread starts.
 * It is cleared by completion, error, stop, or a URL that fails to open, so each way playback ends
 * reopens the gate. released keeps the listeners and stop from releasing the same player twice.
 */
package com.galteren.android.core.audio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;

public class WordDetailAudioPlayer {

	private static MediaPlayer mediaPlayer;
	private static boolean isMediaPlayerThreadRunning = false;
	private static boolean released = false;
	
	private static final OnCompletionListener complete = new OnCompletionListener() {
		
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (!released) {
						mp.release();
						released = true;
					}
					isMediaPlayerThreadRunning = false;
				}
			};
			
			private static final OnErrorListener error = new OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.release();
					released = true;
					isMediaPlayerThreadRunning = false;
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			};
			
			public static void play(Context c, int soundId)
			{
				if (!isMediaPlayerThreadRunning) {
					isMediaPlayerThreadRunning = true;
					// Resetting released lets stop release the new player the worker thread is
					// about to create.
					released = false;
					final Context cx = c.getApplicationContext();
					final int sid = soundId;
			
					Thread t = new Thread() {
						
						@Override
						public void run() {
							mediaPlayer = MediaPlayer.create(cx, sid);
							mediaPlayer.start();
							mediaPlayer.setOnCompletionListener(complete);
						}
					};
					
					t.setPriority(Thread.MAX_PRIORITY);
					t.start();
				}
			}
			
			public static void play(Context c, final String url)
			{
				if (!isMediaPlayerThreadRunning) {
					isMediaPlayerThreadRunning = true;
					released = false;
					final Context cx = c.getApplicationContext();
					
					Thread t = new Thread() {
			
						@Override
						public void run() {
							
							mediaPlayer = MediaPlayer.create(cx, Uri.parse(url));
							
							if (mediaPlayer != null) {
								mediaPlayer.start();
								mediaPlayer.setOnCompletionListener(complete);
								mediaPlayer.setOnErrorListener(error);
							} else {
								// No listener will run for a source that failed to open, so the
								// gate is reopened here.
								isMediaPlayerThreadRunning = false;
							}
						}
					};
					
					t.setPriority(Thread.MAX_PRIORITY);
					t.start();
				}
			}
			
			public static void stop(){
						
				if (!released && mediaPlayer != null) {
					// stop throws IllegalStateException in some player states; release still runs
					// afterwards.
					try {
						mediaPlayer.stop();
					}
					catch( IllegalStateException ignore ){}
					
					mediaPlayer.release();
					released = true;
				}

				// Cleared even when nothing was released, so the next play call is always
				// accepted.
				isMediaPlayerThreadRunning = false;
			}
			
}
