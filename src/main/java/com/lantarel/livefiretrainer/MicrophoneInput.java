/*
 * Captures mono 16-bit PCM audio on a background thread and hands it in 1/50-second frames to the
 * activity's processAudioFrame. start() sets a volatile running flag and launches run() on a new
 * thread, and stop() clears the flag and joins that thread. run() reads the sample rate and audio
 * source when it begins, so setSampleRate, setMicMode and setAudioSource only take effect on the
 * next start(). mTotalSamples counts every sample delivered and can be read or reset by callers
 * between runs.
 */
package com.lantarel.livefiretrainer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class MicrophoneInput implements Runnable {

    AudioRecord recorder;

    final int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The default of 8000 Hz gives frames of 160 samples.
     */
    int mSampleRate = 8000;
    int audioSource = MediaRecorder.AudioSource.UNPROCESSED;
    private static final String TAG = "MicrophoneInput";

    int mTotalSamples = 0;
    private final LiveFireActivity liveFireActivity;
    private Thread mThread;
    /**
     * The flag is volatile so that the capture thread sees stop()'s write and leaves its read
     * loop.
     */
    private volatile boolean mRunning;

    public MicrophoneInput(LiveFireActivity currentLiveFireActivity) {
        liveFireActivity = currentLiveFireActivity;
    }


    public int getAudioSource() {
        return audioSource;
    }

    /**
     * Modes 0 to 3 choose unprocessed, default, voice-communication or voice-recognition input;
     * any other value falls back to the default source.
     */
    public void setMicMode(int mode) {
        // maps the mode selected in the settings to an audio source
        switch (mode) {
            case 0:
                audioSource = MediaRecorder.AudioSource.UNPROCESSED;
                break;
            case 1:
                audioSource = MediaRecorder.AudioSource.DEFAULT;
                break;
            case 2:
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                break;
            case 3:
                audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                break;
            default:
                audioSource = MediaRecorder.AudioSource.DEFAULT;
                break;
        }
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setAudioSource(int source) {
        audioSource = source;
    }

    public void start() {
        // A call made while already running is ignored, so only one capture thread exists at a
        // time.
        if (!mRunning) {
            mRunning = true;
            mThread = new Thread(this);
            mThread.start();
        }
    }

    public void stop() {
        try {
            if (mRunning) {
                mRunning = false;
                // The flag is only checked between reads, so join() can wait up to one frame (20
                // ms) for the loop to end and the recorder to be released.
                mThread.join();
            }
        } catch (InterruptedException e) {
            Log.v(TAG, "InterruptedException.", e);
        }
    }

    public void run() {
        // analyze the audio in frames of 1/50 second
        int nAnalysisSamples = mSampleRate / 50;
        short[] samples = new short[nAnalysisSamples];
        int bufferSize = bufferSize(mSampleRate);

        try {
            // Without the record-audio permission the thread returns at once and no frames are
            // delivered.
            if (ActivityCompat.checkSelfPermission(liveFireActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            recorder = new AudioRecord(audioSource, mSampleRate, mChannelConfig, mAudioFormat, bufferSize);
            recorder.startRecording();
            while (mRunning) {
                // The blocking read waits until the whole frame is filled or an error code comes
                // back.
                int numberRead = recorder.read(samples, 0, nAnalysisSamples);
                // a short read or an error code ends the capture, so no stale frame is processed
                if (numberRead < nAnalysisSamples)
                    break;
                mTotalSamples += numberRead;
                // The same samples array is reused for every frame, so a listener that keeps data
                // past this call has to copy it.
                liveFireActivity.processAudioFrame(samples);
            }
            recorder.stop();
        } catch (Throwable x) {
            Log.v(TAG, "Error reading audio", x);
        } finally {
            // each run makes its own recorder, so it is released here and a later start() records again
            if (recorder != null)
                recorder.release();
        }
    }

    public int totalSamples() {
        return mTotalSamples;
    }

    public void setTotalSamples(int samples) {
        mTotalSamples = samples;
    }

    // buffer holds at least one second of audio
    private int bufferSize(final int sampleRate) {
        // The minimum size is in bytes; a negative error code, or any size below sampleRate, is
        // raised to sampleRate bytes, for example 8000 bytes at 8000 Hz.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, mChannelConfig, mAudioFormat);
        if (bufferSize < sampleRate)
            bufferSize = sampleRate;
        return bufferSize;
    }


}
