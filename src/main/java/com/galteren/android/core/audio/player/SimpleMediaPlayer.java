/*
 * Plays a raw resource or a URL with no way to stop it: each call starts a max-priority thread
 * that creates a MediaPlayer and starts it. The shared static listener releases the player on
 * completion, and no reference to it is kept.
 */
package com.galteren.android.core.audio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;

public class SimpleMediaPlayer {

	private static final OnCompletionListener complete = new OnCompletionListener() {
		
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			};
			
			public static void play(Context c, int soundId)
			{
				final Context cx = c.getApplicationContext();
				final int sid = soundId;
		
				Thread t = new Thread() {
					
					@Override
					public void run() {
						MediaPlayer mp = MediaPlayer.create(cx, sid); 
						mp.setOnCompletionListener(complete);
						mp.start();
					}
				};
				
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}
			
			public static void play(Context c, final String url)
			{
				// A null URL plays nothing, and a source that cannot be opened is skipped without
				// notice.
				if (url != null) {
					final Context cx = c.getApplicationContext();
					
					Thread t = new Thread() {
			
						@Override
						public void run() {
							MediaPlayer mp = MediaPlayer.create(cx, Uri.parse(url));
							
							if (mp != null) {
								mp.setOnCompletionListener(complete);
								mp.start();
							}
						}
					};
					
					t.setPriority(Thread.MAX_PRIORITY);
					t.start();
				}
			}
			
}
