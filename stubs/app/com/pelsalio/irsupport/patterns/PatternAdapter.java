// Stand-in for the maker's IR support library com.pelsalio.irsupport (not served by any
// registry): a small working replacement with only the members the app calls.
package com.pelsalio.irsupport.patterns;

import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;

/**
 * Turns a pattern into what the given transmitter takes. ConsumerIrManager (and so every type
 * here) takes the frequency in Hz and durations in microseconds.
 */
public class PatternAdapter {
    public PatternAdapter(TransmitterType transmitterType) {
    }

    public TransmitInfo createTransmitInfo(PatternConverter converter) {
        return new TransmitInfo(converter.getFrequency(), converter.toMicroseconds());
    }
}
