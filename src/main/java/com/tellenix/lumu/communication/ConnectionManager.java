/*
 * One shared manager links the FSK audio modem to a single listener. Bytes from the modem pass
 * through ReceivedBytesManager, and each non-null result either goes to the listener as a reading
 * or updates error counts, harvest voltage or version info in MetaData. startLumu and stopLumu
 * switch the modem and the running and attached flags, and a one-second watchdog stops the modem
 * unless it is attached by then.
 */
package com.tellenix.lumu.communication;

import android.content.Context;
import android.os.Handler;

public class ConnectionManager {

    private static ConnectionManager sSingleton = null;
    private FSKModem mFSKModem;
    private ReceivedBytesManager mReceivedBytesManager;
    private MetaData mMetaData;
    private Handler mHandler;
    private boolean mIsLumuRunning, mIsLumuAttached;

    private ConnectionListener mListener;

    /**
     * Synchronized so only one instance is built; the Context matters only on the first call, and
     * later calls get the same object whatever they pass.
     */
    public static synchronized ConnectionManager getInstance(Context ctx) {
        if (sSingleton == null) {
            sSingleton = new ConnectionManager(ctx);
        }
        return sSingleton;
    }

    private ConnectionManager(Context ctx) {
        mFSKModem = new FSKModem(ctx);

        FSKModem.debugPrint(mFSKModem);

        mReceivedBytesManager = new ReceivedBytesManager();
        mMetaData = new MetaData();
        mIsLumuRunning = false;
        mIsLumuAttached = false;
        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // the first getInstance call must come from a thread that has one; the watchdog runs on
        // that thread.
        mHandler = new Handler();

        mFSKModem.addDataReceiver(new FSKModemListener() {

            @Override
            public void dataReceivedFromFSKModem(byte[] receivedByte) {
                ReceivedData receivedData = mReceivedBytesManager.receivedByte(receivedByte);
                if (receivedData != null) {
                    switch (receivedData.dataType) {
                        case DATA:
                            // The good-bytes count is zero for the first reading after startLumu
                            // resets MetaData, so recognition fires then, before that reading is
                            // delivered; with no listener registered the attached flag is not set.
                            if ((mListener != null) && (mMetaData.getGoodBytesCount() == 0)) {
                                mIsLumuAttached = true;
                                mListener.onLumuRecognized();
                            }
                            mMetaData.incrementGoodBytesCount();
                            if (mListener != null)
                                mListener.onLumuDataReceived(receivedData.value,mMetaData.getDebugInfoHtmlString());
                            break;
                        case WRONG_DATA:
                            mMetaData.incrementWrongDataCount();
                            break;
                        case WRONG_HEADER:
                            mMetaData.incrementWrongHeadersCount();
                            break;
                        case WRONG_PARITY:
                            mMetaData.incrementWrongParityCount();
                            break;
                        case V_HARVEST:
                            mMetaData.setHarvestVoltage(receivedData.value);
                            break;
                        case HW_FW_VERSION:
                            // Later version packets are ignored once one has been stored.
                            if (!mMetaData.isDidReceiveHwFwVersion()) {
                                mMetaData.setHwVersion(((ReceivedVersionData) receivedData).hwVersion);
                                mMetaData.setFwVersion(((ReceivedVersionData) receivedData).fwVersion);
                                mMetaData.setDidReceiveHwFwVersion();
                            }
                            break;
                    }
                }
            }
        });
    }

    public void startLumu() {
        mFSKModem.start();
        mIsLumuRunning = true;
        mMetaData.resetMetaData();

        // This will watchdog the LUMU.
        mHandler.removeCallbacksAndMessages(null);
        // Example: started at t=0 with no reading by t=1000 ms, attached stays false and stopLumu
        // runs, firing onLumuStopped; clearing pending callbacks first keeps an earlier watchdog
        // from firing early.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (!mIsLumuAttached || !mIsLumuRunning)
                   ConnectionManager.this.stopLumu();
            }
        }, 1000);
        if (mListener != null)
            mListener.onLumuStarted();
    }

    public void stopLumu() {
        mFSKModem.stop();
        mIsLumuRunning = false;
        mIsLumuAttached = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mListener != null)
            mListener.onLumuStopped();
    }

    public boolean isLumuRunning() {
        return mIsLumuRunning;
    }

    public boolean isLumuAttached() { return mIsLumuAttached; }
    public void setIsLumuAttached(boolean v) {
        mIsLumuAttached = v;
    }

    public static String int2BinString(int b) {
        // Formats the low byte of the int as an 8-digit binary string.
        String res=Integer.toBinaryString(b&0xFF);
        // Example: 5 gives "101", and taking from index 3 of "00000000101" leaves "00000101"; -1
        // masks to 255 and gives "11111111".
        return ("00000000" + res).substring(res.length());
    }

    public void registerListener(ConnectionListener listener) {
        this.mListener = listener;
    }

    public void unregisterListener(ConnectionListener listener) {
        if (mListener != null) {
            if (mListener.equals(listener)) {
                mListener = null;
            }
        }
    }

    public interface ConnectionListener {
        public void onLumuDataReceived(double value,String debugInfo);

        public void onLumuStarted();

        public void onLumuStopped();

        public void onLumuRecognized();
    }
}
