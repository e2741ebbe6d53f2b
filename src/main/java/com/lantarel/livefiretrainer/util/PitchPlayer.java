package com.lantarel.livefiretrainer.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.lantarel.livefiretrainer.LiveFireActivity;

public class PitchPlayer
{
    public int latency;
    boolean bStartMic = false;
    int sampleRate, bufferSize, delay;
    byte[] generatedSnd;
    double freqOfTone, duration;
    LiveFireActivity liveFireActivity;
    AudioTrack audioTrack = null;
    AudioManager audioManager;
    String rate;
    AudioAttributes audioAttributes;
    AudioFormat audioFormat;

    public PitchPlayer(LiveFireActivity liveFireActivity, double freqOfTone, double duration, int delay)
    {
        this.freqOfTone = freqOfTone;
        this.duration = duration;
        this.liveFireActivity = liveFireActivity;
        this.delay = delay;

        audioManager = (AudioManager)liveFireActivity.getSystemService(Context.AUDIO_SERVICE);

        // Get the device's sample rate and buffer size to enable
        // low-latency Android audio output, if available.
        rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        sampleRate = Integer.parseInt(rate);

        try
        {
            latency = (Integer)audioManager.getClass().getMethod("getOutputLatency", int.class).invoke(audioManager, AudioManager.STREAM_MUSIC);
        }
        catch (Exception e)
        {
            latency = 50;
        }

        int numSamples = (int)(Math.ceil((double)(duration * sampleRate))-40);
        final double sample[] = new double[numSamples];
        generatedSnd = new byte[numSamples * 2];    // two bytes per 16-bit sample

        for (int i = 0; i < numSamples; ++i)        // Fill the sample array
            sample[i] = Math.sin((2.0 * Math.PI * (double)i) * (double)freqOfTone / (double)sampleRate);

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalized.
        int idx = 0;
        int ramp = numSamples / 20;                                    // Amplitude ramp as a percent of sample count
        int val;

        for (int i = 0; i < ramp; ++i)                                 // Ramp amplitude up (to avoid clicks)
        {
            double dVal = (sample[i]);
            val = (short) ((dVal * 32767 * i / ramp));                 // Ramp up to maximum
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        for (int i = ramp; i < numSamples - ramp; ++i)                 // Max amplitude for most of the samples
        {
            double dVal = (sample[i]);
            // scale to maximum amplitude
            val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        for (int i = numSamples - ramp; i < numSamples; ++i)           // Ramp amplitude down
        {
            double dVal = (sample[i]);
            // Ramp down to zero
            val = (short) ((dVal * 32767 * (numSamples - i) / ramp));
            generatedSnd[idx++] =(byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        bufferSize = AudioTrack.getMinBufferSize(sampleRate,             // one of the settings we made earlier
                AudioFormat.CHANNEL_OUT_MONO,                   // channel in or out
                AudioFormat.ENCODING_PCM_16BIT);

        audioAttributes =
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        audioFormat =
            new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();

    }

    public void beep(boolean bStartMic)
    {
        this.bStartMic = bStartMic;

        try
        {
            if (delay == 0)
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(this::playTrack);
            }
            else
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(this::playTrack, delay);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void playTrack()
    {
        release();

        int mode = AudioTrack.MODE_STREAM;

        audioTrack = new AudioTrack(audioAttributes, audioFormat, bufferSize, mode, AudioManager.AUDIO_SESSION_ID_GENERATE);

        audioTrack.play();

        if (bStartMic)
            liveFireActivity.micInput.start();

        // write() must follow the play() command
        audioTrack.write(generatedSnd, 0, generatedSnd.length);
    }

    public void release()
    {
        if (audioTrack != null)
        {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
