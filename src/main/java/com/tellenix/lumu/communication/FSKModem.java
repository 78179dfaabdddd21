package com.tellenix.lumu.communication;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio modem for the light sensor. The output plays a steady tone that powers the sensor; the
 * microphone input carries its bytes as binary FSK (FREQ_HIGH is a 1, FREQ_LOW a 0), framed as on
 * a serial line: start bit 0, eight data bits least significant first, stop bit 1, idle 1.
 */
public class FSKModem implements FSKDataInterface, FSKConfig {

    private final static int SAMPLES_PER_BIT = SAMPLE_RATE / BAUD;
    // A half period, from one zero crossing to the next, is 3 samples for the high tone and 4.5
    // for the low one. Outside 2 to 6 samples it is no tone: silence or noise.
    private final static double HALF_HIGH = SAMPLE_RATE / (2.0 * FREQ_HIGH);
    private final static double HALF_LOW = SAMPLE_RATE / (2.0 * FREQ_LOW);
    private final static double HALF_LIMIT = (HALF_HIGH + HALF_LOW) / 2;
    private final static double SHORTEST = HALF_HIGH * 2 / 3;
    private final static double LONGEST = HALF_LOW * 4 / 3;
    // Samples this close to zero keep the last sign, so noise on a silent input makes no crossings.
    private final static int NOISE = 256;

    private final List<FSKModemListener> mReceivers = new ArrayList<FSKModemListener>();
    private AudioRecord mRecorder;
    private AudioTrack mPlayer;
    private Thread mThread;
    private volatile boolean mRunning;

    // Receiver state, kept across buffers.
    private long mSample;            // index of the next sample
    private boolean mPositive;       // sign of the signal
    private short mPrevious;         // previous sample
    private double mLastCrossing;    // time of the last zero crossing, NaN after silence
    private int mLevel;              // 1 or 0 from the last half period, -1 after silence
    private int mBit;                // next bit to sample: 0 start, 1..8 data, 9 stop; -1 waiting
    private double mBitTime;         // time to sample that bit
    private int mByte;

    public FSKModem(Context ctx) {
        resetReceiver();
    }

    public static void debugPrint(FSKModem modem) {
        if (logFlag) {
            Log.println(logLevel, logTag, "sample rate " + SAMPLE_RATE + " Hz, " + BAUD + " baud, "
                    + SAMPLES_PER_BIT + " samples a bit, high " + FREQ_HIGH + " Hz, low " + FREQ_LOW + " Hz");
        }
    }

    public void addDataReceiver(FSKModemListener listener) {
        mReceivers.add(listener);
    }

    /**
     * Starts the power tone and a thread that records and demodulates the microphone.
     */
    public void start() {
        if (mRunning) return;
        resetReceiver();

        // One tenth of a second holds a whole number of tone cycles, so it loops without a seam.
        short[] tone = new short[SAMPLE_RATE / 10];
        feedPlayData(tone, tone.length);
        // Written as bytes in the platform's order; the Robolectric host loads a static track only
        // from bytes.
        ByteBuffer bytes = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(tone);
        mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, tone.length * 2, AudioTrack.MODE_STATIC);
        mPlayer.write(bytes.array(), 0, tone.length * 2);
        mPlayer.setLoopPoints(0, tone.length, -1);
        mPlayer.play();

        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size * 2);
        final short[] buffer = new short[size / 2];
        mRecorder.startRecording();
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    int n = mRecorder.read(buffer, 0, buffer.length);
                    if (n > 0) pullRecData(buffer, n);
                }
            }
        }, logTag);
        mThread.start();
    }

    /**
     * Ends the recording thread and releases the recorder and the player.
     */
    public void stop() {
        if (!mRunning) return;
        mRunning = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mRecorder.stop();
        mRecorder.release();
        mPlayer.stop();
        mPlayer.release();
    }

    /**
     * Demodulates recorded samples. Each zero crossing ends a half period, whose length tells the
     * tone; each bit is then read near its centre, timed from the start bit's first half period.
     */
    @Override
    public void pullRecData(short[] audioData, int nSample) {
        for (int i = 0; i < nSample; i++, mSample++) {
            short s = audioData[i];
            if (mPositive ? s < -NOISE : s > NOISE) {
                mPositive = !mPositive;
                double crossing = mSample - 1 + (double) mPrevious / (mPrevious - s);
                double halfPeriod = crossing - mLastCrossing;
                if (halfPeriod >= SHORTEST && halfPeriod <= LONGEST) {
                    int level = halfPeriod < HALF_LIMIT ? 1 : 0;
                    if (mBit < 0 && level == 0 && mLevel != 0) {
                        mBit = 0;
                        mByte = 0;
                        // A level is known only when its half period ends, so each bit is read
                        // a little after its centre.
                        mBitTime = mLastCrossing + SAMPLES_PER_BIT / 2.0 + HALF_HIGH;
                    }
                    mLevel = level;
                } else {
                    // The first crossing after silence, or noise.
                    resetReceiver();
                }
                mLastCrossing = crossing;
            } else if (mSample - mLastCrossing > LONGEST) {
                resetReceiver();
            }
            mPrevious = s;

            if (mBit >= 0 && mSample >= mBitTime) {
                mBitTime += SAMPLES_PER_BIT;
                if (mBit >= 1 && mBit <= 8) {
                    mByte |= mLevel << (mBit - 1);
                    mBit++;
                } else {
                    // A byte with a bad stop bit is dropped, and a start bit that is not 0 at its
                    // centre was noise. Once stopped, the rest of the last buffer is dropped too.
                    if (mBit == 9 && mLevel == 1 && mRunning) {
                        for (FSKModemListener receiver : mReceivers) {
                            receiver.dataReceivedFromFSKModem(new byte[] {(byte) mByte});
                        }
                    }
                    mBit = (mBit == 0 && mLevel == 0) ? 1 : -1;
                }
            }
        }
    }

    /**
     * Fills the buffer with the power tone, a sine at FREQ_HIGH.
     */
    @Override
    public void feedPlayData(short[] audioData, int nSample) {
        for (int i = 0; i < nSample; i++) {
            audioData[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * FREQ_HIGH * i / SAMPLE_RATE));
        }
    }

    private void resetReceiver() {
        mLastCrossing = Double.NaN;
        mLevel = -1;
        mBit = -1;
    }
}
