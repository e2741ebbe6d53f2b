/*
 * Plays a single ToneGenerator tone of fixed type and length on the music stream, releasing any
 * previous generator before creating a new one.
 */
package com.lantarel.livefiretrainer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class TonePlayer {
    ToneGenerator tgTone;
    double seconds;
    int toneID;

    public static final int toneStart = 4;
    public static final int toneStep = 8;
    public static final int toneStop = 6;
    public static final int toneFinished = 12;

    public TonePlayer(double seconds, int toneID) throws Exception {
        this.seconds = seconds;
        this.toneID = toneID;
        releaseTone();
        tgTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    public void releaseTone() throws Exception {
        try {
            if (tgTone != null) {
                tgTone.stopTone();
                tgTone.release();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Clears the field even when stopping or releasing throws, so the next play builds a
            // new generator.
            tgTone = null;
        }
    }

    public void playTone() throws Exception {
        releaseTone();
        tgTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        // Seconds become truncated milliseconds, e.g. 1.5 gives 1500 and 0.0009 gives 0.
        tgTone.startTone(toneID, (int) (seconds * 1000));
    }
}
