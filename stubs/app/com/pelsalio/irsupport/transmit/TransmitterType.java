// Stand-in for the maker's IR support library com.pelsalio.irsupport (not served by any
// registry): a small working replacement with only the members the app calls.
package com.pelsalio.irsupport.transmit;

/**
 * How IR can be sent on this device. Actual: android.hardware.ConsumerIrManager with an emitter
 * (pattern in microseconds). Undefined: no emitter, nothing is sent.
 */
public enum TransmitterType {
    Actual,
    Undefined
}
