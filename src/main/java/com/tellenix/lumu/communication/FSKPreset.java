/*
 * Named sets of a baud rate with its high and low tone frequencies; Baud1225 repeats the values in
 * FSKConfig.
 */
package com.tellenix.lumu.communication;

interface FSKPreset {

    interface Baud1225 {
        final static int BAUD = 1225;
        final static int FREQ_HIGH = 7350;
        final static int FREQ_LOW = 4900;
    }

    interface Baud630 {
        final static int BAUD = 630;
        final static int FREQ_HIGH = 6300;
        final static int FREQ_LOW = 3150;
    }

    /**
     * Unlike the other presets, 4000 and 2666 are not whole multiples of 600 baud, giving about
     * 6.67 and 4.44 cycles per bit.
     */
    interface Baud600 {
        final static int BAUD = 600;
        final static int FREQ_HIGH = 4000;
        final static int FREQ_LOW = 2666;
    }

    interface Baud315 {
        final static int BAUD = 315;
        final static int FREQ_HIGH = 3150;
        final static int FREQ_LOW = 1575;
    }

    interface Baud100 {
        final static int BAUD = 100;
        final static int FREQ_HIGH = 1600;
        final static int FREQ_LOW = 800;
    }

    interface Baud126r2 {
        final static int BAUD = 126;
        final static int FREQ_HIGH = 1260;
        final static int FREQ_LOW = 630;
    }

    /**
     * Same baud as Baud126r2 but with tones of 14 and 7 cycles per bit instead of 10 and 5.
     */
    interface Baud126r1 {
        final static int BAUD = 126;
        final static int FREQ_HIGH = 1764;
        final static int FREQ_LOW = 882;
    }
}
