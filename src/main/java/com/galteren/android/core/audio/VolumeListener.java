/*
 * Callback through which a recorder reports each rms volume reading.
 */
package com.galteren.android.core.audio;

public interface VolumeListener
{
	public void volumeChanged(int rms);
}
