package com.tellenix.lumu;

import org.robolectric.shadows.ShadowAudioRecord;

import sensor.LightSensor;

/**
 * Plugs the stand-in light sensor into the microphone: every AudioRecord the app makes reads its
 * samples from the sensor.
 */
public final class SensorHookup {

    private SensorHookup() {
    }

    public static LightSensor plugIn() {
        final LightSensor sensor = new LightSensor();
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                return sensor.read(audioData, offset, size);
            }
        });
        return sensor;
    }
}
