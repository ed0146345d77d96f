// Stand-in for the maker's IR support library com.pelsalio.irsupport (not served by any
// registry): a small working replacement with only the members the app calls.
package com.pelsalio.irsupport;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.util.Log;

import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;

/**
 * Entry point: detect() which transmitter the device has, createTransmitter(type), then
 * transmit(info). Sends through android.hardware.ConsumerIrManager; with the Undefined type
 * nothing is sent.
 */
public class InfraRed {
    private static final String TAG = "InfraRed";

    private final Context context;
    private TransmitterType transmitterType = TransmitterType.Undefined;
    private ConsumerIrManager irManager;

    public InfraRed(Context context) {
        this.context = context;
    }

    /** Actual when ConsumerIrManager exists and reports an emitter, else Undefined. */
    public TransmitterType detect() {
        ConsumerIrManager manager = lookUpManager();
        try {
            if (manager != null && manager.hasIrEmitter()) {
                return TransmitterType.Actual;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "IR emitter check failed: " + e.getMessage());
        }
        return TransmitterType.Undefined;
    }

    /** Selects the transmitter used by transmit. */
    public void createTransmitter(TransmitterType type) {
        transmitterType = type == null ? TransmitterType.Undefined : type;
        irManager = transmitterType == TransmitterType.Undefined ? null : lookUpManager();
    }

    /** Sends the pattern (frequency in Hz, durations in us); does nothing for Undefined. */
    public void transmit(TransmitInfo info) {
        if (info == null || info.pattern == null || transmitterType == TransmitterType.Undefined) {
            Log.w(TAG, "Nothing transmitted (" + transmitterType + ")");
            return;
        }
        if (irManager == null) {
            irManager = lookUpManager();
        }
        if (irManager == null) {
            Log.w(TAG, "No ConsumerIrManager, nothing transmitted");
            return;
        }
        irManager.transmit(info.frequency, info.pattern);
    }

    /** Takes hold of the IR service for the created transmitter. */
    public void start() {
        if (transmitterType != TransmitterType.Undefined && irManager == null) {
            irManager = lookUpManager();
        }
    }

    /** Lets go of the IR service; a later transmit takes it again. */
    public void stop() {
        irManager = null;
    }

    private ConsumerIrManager lookUpManager() {
        if (context == null) {
            return null;
        }
        try {
            return (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
        } catch (RuntimeException e) {
            Log.w(TAG, "No IR service: " + e.getMessage());
            return null;
        }
    }
}
