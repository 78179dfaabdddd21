/*
 * Stand-in for the light sensor, the device that plugs into the headset jack. It turns readings
 * into the FSK audio the app hears on its microphone: 44100 samples a second, 36 samples a bit, a
 * 7350 Hz tone for 1 and 4900 Hz for 0, each byte framed as start bit 0, eight data bits least
 * significant first, stop bit 1. Tests hand its read() to the recorder in place of a microphone.
 */
package sensor;

import java.util.ArrayDeque;

public class LightSensor {

    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_BIT = 36;
    private static final int FREQ_HIGH = 7350;
    private static final int FREQ_LOW = 4900;
    private static final int AMPLITUDE = 16000;
    private static final int IDLE_BITS = 4;
    private static final int STREAM_PERIOD = SAMPLE_RATE / 10;

    private final ArrayDeque<Boolean> mBits = new ArrayDeque<Boolean>();
    private Double mLux;
    private int mStreamCountdown;
    // Audio state, used only by the reading thread.
    private boolean mBit;
    private int mBitSamplesLeft;
    private double mPhase;
    private long mDeadline;

    /**
     * Queues a reading frame: header 0xF0 | p0 << 1, then p1, p2, p3, for
     * value = p0 * 10000 + p1 * 100 + p2 + p3 / 100.
     */
    public void sendReading(double value) {
        long v = Math.round(value * 100);
        sendBytes(withParity(0xF0 | (int) (v / 1000000) << 1), payload((int) (v / 10000 % 100)),
                payload((int) (v / 100 % 100)), payload((int) (v % 100)));
    }

    public void sendVersion(int hw, int fw) {
        sendBytes(0xFF, payload(hw), payload(fw), payload(0));
    }

    /**
     * Queues a harvest voltage frame, volts.hundredths. It has three bytes, so the receiver takes
     * the next frame's first byte as a header.
     */
    public void sendHarvest(int volts, int hundredths) {
        sendBytes(0x0F, payload(volts), payload(hundredths));
    }

    /**
     * Queues the bytes as given, after a few idle 1 bits.
     */
    public synchronized void sendBytes(int... raw) {
        for (int i = 0; i < IDLE_BITS; i++) mBits.add(true);
        for (int b : raw) {
            mBits.add(false);
            for (int i = 0; i < 8; i++) mBits.add(((b >> i) & 1) == 1);
            mBits.add(true);
        }
    }

    /**
     * While set, a reading frame goes out about every 100 ms; null stops it.
     */
    public synchronized void setLux(Double lux) {
        mLux = lux;
        mStreamCountdown = 0;
    }

    /**
     * Fills the buffer with the audio of what is queued, or zeros when nothing is, and returns
     * when that much audio would have been played in real time.
     */
    public int read(short[] buffer, int offset, int size) {
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                if (mLux != null && --mStreamCountdown <= 0) {
                    sendReading(mLux);
                    mStreamCountdown = STREAM_PERIOD;
                }
                if (mBitSamplesLeft == 0 && !mBits.isEmpty()) {
                    mBit = mBits.poll();
                    mBitSamplesLeft = SAMPLES_PER_BIT;
                }
                if (mBitSamplesLeft > 0) {
                    mBitSamplesLeft--;
                    buffer[offset + i] = (short) (AMPLITUDE * Math.sin(mPhase));
                    mPhase += 2 * Math.PI * (mBit ? FREQ_HIGH : FREQ_LOW) / SAMPLE_RATE;
                    mPhase %= 2 * Math.PI;
                } else {
                    buffer[offset + i] = 0;
                    mPhase = 0;
                }
            }
        }
        long now = System.nanoTime();
        mDeadline = Math.max(mDeadline, now) + size * 1000000000L / SAMPLE_RATE;
        try {
            Thread.sleep((mDeadline - now) / 1000000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    private static int payload(int value) {
        return withParity(value << 1 & 0xFF);
    }

    /**
     * Sets bit 0 so that the byte has an odd number of 1 bits.
     */
    private static int withParity(int b) {
        return Integer.bitCount(b) % 2 == 0 ? b | 1 : b;
    }
}
