// Stand-in for the maker's IR support library com.pelsalio.irsupport (not served by any
// registry): a small working replacement with only the members the app calls.
package com.pelsalio.irsupport.transmit;

/**
 * What ConsumerIrManager.transmit takes: the carrier frequency in Hz and the alternating on/off
 * durations in microseconds, starting with on.
 */
public class TransmitInfo {
    public final int frequency;
    public final int[] pattern;

    public TransmitInfo(int frequency, int[] pattern) {
        this.frequency = frequency;
        this.pattern = pattern;
    }
}
