/*
 * Modem constants: log switches and the 1225-baud setting, where 44100/1225 gives 36 samples per
 * bit, holding six high or four low tone cycles.
 */
package com.tellenix.lumu.communication;

import android.util.Log;

interface FSKConfig {
	// Control for LOG
	final static boolean   logFlag = false;
	final static int       logLevel = Log.VERBOSE;
	final static String    logTag   = "FSKModem";
	
	final static int       SAMPLE_RATE = 44100;
	final static int       BAUD        = 1225;
	final static int       FREQ_HIGH   = 7350;
	final static int       FREQ_LOW    = 4900;

}
