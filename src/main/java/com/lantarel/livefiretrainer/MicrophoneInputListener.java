/*
 * Callback that receives each captured frame of 16-bit audio samples.
 */
package com.lantarel.livefiretrainer;

public interface MicrophoneInputListener
{
	void processAudioFrame(short[] audioFrame);

}
