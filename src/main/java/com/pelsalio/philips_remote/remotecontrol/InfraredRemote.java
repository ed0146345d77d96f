/*
 * Wraps the IR support library. The constructor detects a transmitter type once and creates a
 * transmitter for it. sendIrCode converts a pattern type, code and timings into transmit info for
 * that type and sends it. A null detection marks the device as unsupported, and start and stop
 * pass straight through to the library.
 */
package com.pelsalio.philips_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.irsupport.InfraRed;
import com.pelsalio.irsupport.patterns.PatternAdapter;
import com.pelsalio.irsupport.patterns.PatternConverter;
import com.pelsalio.irsupport.patterns.PatternType;
import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.philips_remote.common.Log;

public class InfraredRemote {
    private final static String TAG = InfraredRemote.class.getSimpleName();

    private final InfraRed infraRed;
    /**
     * Fixed at construction; null means no transmitter was found. A detected Undefined type still
     * counts as supported.
     */
    private final TransmitterType transmitterType;

    public InfraredRemote(Context context) {
        infraRed = new InfraRed(context);
        transmitterType = infraRed.detect();
        if (transmitterType != null) {
            infraRed.createTransmitter(transmitterType);
        }
    }

    public boolean isSupported() {
        return transmitterType != null;
    }

    public TransmitterType getTransmitterType() {
        return transmitterType;
    }

    /**
     * Returns silently if any argument is null. Transmit failures are logged, not thrown, so
     * callers cannot tell that a send failed.
     */
    public void sendIrCode(int[] irTimings, PatternType irPatternType, Integer irCode) {
        if (irTimings == null || irCode == null || irPatternType == null) {
            return;
        }
        PatternConverter converter = new PatternConverter(irPatternType, irCode, irTimings);
        PatternAdapter adapter = new PatternAdapter(transmitterType);
        TransmitInfo transmitInfo = adapter.createTransmitInfo (converter);
        try {
            infraRed.transmit(transmitInfo);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void start() {
        if (infraRed != null) {
            infraRed.start();
        }
    }

    public void stop() {
        if (infraRed != null) {
            infraRed.stop();
        }
    }
}
