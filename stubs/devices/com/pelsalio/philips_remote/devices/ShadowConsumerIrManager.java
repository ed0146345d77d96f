// Stand-in for the phone's IR emitter: a Robolectric shadow of android.hardware.ConsumerIrManager.
// Robolectric publishes no "consumer_ir" service, so the framework constructor fails and
// getSystemService(CONSUMER_IR_SERVICE) gives null; this shadow's constructor skips that lookup, so
// the app gets a manager. Tests set whether there is an emitter; each transmit is recorded.
package com.pelsalio.philips_remote.devices;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {
    /** One transmit call: carrier frequency in Hz, on/off durations in microseconds. */
    public static class Transmission {
        public final int frequency;
        public final int[] pattern;

        Transmission(int frequency, int[] pattern) {
            this.frequency = frequency;
            this.pattern = pattern;
        }
    }

    private static volatile boolean hasEmitter = true;
    private static final List<Transmission> transmissions = new CopyOnWriteArrayList<>();

    /** Whether the phone has an emitter (default true); the app reads it when it starts. */
    public static void setHasIrEmitter(boolean value) {
        hasEmitter = value;
    }

    public static List<Transmission> getTransmissions() {
        return new ArrayList<>(transmissions);
    }

    /** Back to an emitter and no transmissions; tests call it first (static state outlives a test). */
    @Resetter
    public static void reset() {
        hasEmitter = true;
        transmissions.clear();
    }

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return hasEmitter;
    }

    /** Checks what the IR service checks (an emitter, positive durations), then records. */
    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        if (!hasEmitter) {
            throw new UnsupportedOperationException("IR emitter not available");
        }
        for (int duration : pattern) {
            if (duration <= 0) {
                throw new IllegalArgumentException("Non-positive IR slice");
            }
        }
        transmissions.add(new Transmission(carrierFrequency, pattern.clone()));
    }
}
