/*
 * Callbacks passing an audio sample buffer and its count for recording and playback.
 */
package com.tellenix.lumu.communication;

interface FSKDataInterface {
	void pullRecData(short[] audioData, int nSample);
	void feedPlayData(short[] audioData, int nSample);
}
