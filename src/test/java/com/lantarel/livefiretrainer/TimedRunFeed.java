package com.lantarel.livefiretrainer;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the device microphone (8 kHz): frames paced in real time, quiet (rms 20) but for
 * loud bursts (rms 32000) of burstLen frames starting at the given frame numbers.
 */
public final class TimedRunFeed implements ShadowAudioRecord.AudioRecordSource
{
    private final Set<Integer> loud = new HashSet<>();
    private final int frames;
    private volatile int read;
    private long t0;

    private TimedRunFeed(int frames, int burstLen, int... bursts)
    {
        this.frames = frames;
        for (int b : bursts)
            for (int i = 0; i < burstLen; i++)
                loud.add(b + i);
    }

    /** Feeds the microphone with frames (20 ms each, quiet after the last) and bursts. */
    public static TimedRunFeed install(int frames, int burstLen, int... bursts)
    {
        TimedRunFeed feed = new TimedRunFeed(frames, burstLen, bursts);
        ShadowAudioRecord.setSource(feed);
        return feed;
    }

    @Override
    public int readInShortArray(short[] buf, int offset, int size, boolean blocking)
    {
        if (t0 == 0)
            t0 = System.currentTimeMillis();
        long wait = t0 + (read + 1L) * size / 8 - System.currentTimeMillis();
        try
        {
            if (wait > 0)
                Thread.sleep(wait);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        int level = loud.contains(read) ? 32000 : 20;
        for (int i = 0; i < size; i++)
            buf[offset + i] = (short) (i % 2 == 0 ? level : -level);
        read++;
        return size;
    }

    /** Waits in real time until the scripted frames have been read. */
    public void await() throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; read < frames && System.currentTimeMillis() < end; )
            Thread.sleep(5);
    }
}
