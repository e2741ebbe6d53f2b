package com.lantarel.livefiretrainer;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** Host configuration: the device's audio output sample rate, which Robolectric lacks. */
@Implements(AudioManager.class)
public class ShadowAudioManagerSampleRate extends ShadowAudioManager
{
    @Implementation
    protected String getProperty(String key)
    {
        return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : null;
    }
}
