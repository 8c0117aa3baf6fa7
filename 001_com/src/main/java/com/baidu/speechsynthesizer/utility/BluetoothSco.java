/*
 * Turns Bluetooth SCO on and off through AudioManager. When a listener is given, startSco
 * registers a receiver for SCO audio state broadcasts once, then starts SCO and routes audio to
 * it. stopSco undoes both steps in reverse order and unregisters the receiver, so calls should
 * come in start/stop pairs on the same object.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.baidu.speechsynthesizer.BluetoothAudioListener;
import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

/**
 * Routes audio to a Bluetooth headset over SCO.
 */
public class BluetoothSco {
    private Context context;
    private AudioManager audioManager;
    private BluetoothAudioListener listener;
    private BroadcastReceiver receiver;

    public BluetoothSco(Context context, BluetoothAudioListener listener) {
        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @return 0 when SCO was started, 2010 when SCO is not available off call
     */
    public int startSco() {
        // When SCO can't be used outside a call, nothing is registered or started.
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            SpeechLogger.logE("bluetooth sco is not available off call");
            return SpeechSynthesizer.SYNTHESIZER_ERROR_BLUETOOTH_SCO_UNAVAILABLE;
        }
        // The listener, if any, hears of each change of the SCO link.
        if (listener != null && receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra reads as an error state. Like the connecting state, it is
                    // not passed on to the listener.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                            AudioManager.SCO_AUDIO_STATE_ERROR);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        listener.onBluetoothAudioStateChanged(true);
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        listener.onBluetoothAudioStateChanged(false);
                    }
                }
            };
            context.registerReceiver(receiver,
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        }
        // SCO is started before routing is switched to it.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        return 0;
    }

    public void stopSco() {
        // Routing is switched off before SCO itself is stopped, the reverse of startSco.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        if (receiver != null) {
            // Set back to null so the next startSco registers a receiver again.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
