/*
 * Listens for headset plug events and drives the music stream volume from them. Plugging in a
 * headset with a microphone raises music to its maximum and saves the earlier level under
 * "volume_key". Any other plug state mutes music and posts a task that restores the saved level 5
 * seconds later. mHandler and mRestoreVolume are shared between the two branches, so plugging back
 * in within those 5 seconds cancels the pending restore.
 */
package com.tellenix.lumu.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;

public class HeadsetBroadcastReceiver extends BroadcastReceiver {

    private AudioManager mAudioManager;
    private SharedPreferences mPreferences;
    private HeadsetListener mListener;
    /**
     * Created on each unplug with the receiving thread's looper. It is set whenever mRestoreVolume
     * is non-null, which the plug branch relies on.
     */
    private Handler mHandler;
    /**
     * The volume restore that an unplug posted, until it runs.
     */
    private Runnable mRestoreVolume;

    public HeadsetBroadcastReceiver(AudioManager audioManager, Context ctx, HeadsetListener listener) {
        mAudioManager = audioManager;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0)
        {
            // "state" 1 means the headset is plugged in, and "microphone" 1 means it has a
            // microphone; every other combination takes the mute branch.
            int headSetState = intent.getIntExtra("state", 0);
            int hasMicrophone = intent.getIntExtra("microphone", 0);
            if(headSetState == 1 && hasMicrophone == 1) {
                int value = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int oldValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if(oldValue < value) {
                    // Flag 0 changes the volume without showing UI or playing a sound.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                }
                // Plugged back in while muted: the restore is dropped, and the level saved before
                // the unplug stays saved.
                if(mRestoreVolume != null) {
                    mHandler.removeCallbacks(mRestoreVolume);
                    mRestoreVolume = null;
                    oldValue = mPreferences.getInt("volume_key", oldValue);
                }
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putInt("volume_key", oldValue);
                // commit writes synchronously, so the saved level is stored before the listener
                // runs.
                editor.commit();
                mListener.onHeadsetConnected();
            } else {
                mHandler = new Handler();
                // Captured before the mute below, so it is the pre-mute level that run falls back
                // to.
                final int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mRestoreVolume = new Runnable() {
                    @Override
                    public void run() {
                        mRestoreVolume = null;
                        // Falls back to the level from before muting when no volume was saved.
                        int value = mPreferences.getInt("volume_key", volume);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                    }
                };
                mHandler.postDelayed(mRestoreVolume, 5000);
                // Mutes only after the restore is posted, so the restore always sees a muted
                // stream.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                mListener.onHeadsetDisconnected();
            }
        }
    }

    public interface HeadsetListener {
        public void onHeadsetConnected();
        public void onHeadsetDisconnected();
    }
}
