package app.ui;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/**
 * Audio delay of the VOD player on 16-bit PCM: raising the delay inserts that much silence,
 * lowering it drops that much audio, so the sound moves against the picture.
 */
public final class profileEffectProcessor extends BaseAudioProcessor {
    private long delayMs;
    /** Milliseconds still to insert (positive) or to drop (negative). */
    private long pendingShiftMs;

    public synchronized void setDelay(long ms) {
        pendingShiftMs += ms - delayMs;
        delayMs = ms;
    }

    public void setDelayMs(long ms) {
        setDelay(ms);
    }

    public synchronized long getDelayMs() {
        return delayMs;
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat)
            throws AudioProcessor.UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new AudioProcessor.UnhandledAudioFormatException(inputAudioFormat);
        }
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        // The pipeline may queue an empty buffer: it is passed on without a copy into itself.
        if (!input.hasRemaining()) return;
        int frameBytes = inputAudioFormat.bytesPerFrame;
        long shiftBytes;
        synchronized (this) {
            shiftBytes = pendingShiftMs * inputAudioFormat.sampleRate / 1000L * frameBytes;
            pendingShiftMs = 0;
        }
        int remaining = input.remaining();
        if (shiftBytes < 0) {
            int drop = (int) Math.min(-shiftBytes, remaining);
            drop -= drop % frameBytes;
            input.position(input.position() + drop);
            remaining -= drop;
            if (drop < -shiftBytes) {
                synchronized (this) {
                    pendingShiftMs -= (-shiftBytes - drop) / frameBytes * 1000L / inputAudioFormat.sampleRate;
                }
            }
        }
        int silence = shiftBytes > 0 ? (int) (shiftBytes - shiftBytes % frameBytes) : 0;
        ByteBuffer out = replaceOutputBuffer(silence + remaining);
        for (int i = 0; i < silence; i++) out.put((byte) 0);
        out.put(input);
        out.flip();
    }
}
