/*
 * Receives byte arrays the modem decodes; ConnectionManager registers one through addDataReceiver.
 */
package com.tellenix.lumu.communication;

public interface FSKModemListener {
     void dataReceivedFromFSKModem(byte [] data);
};
