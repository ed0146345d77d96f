// Stand-in for the maker's IR support library com.pelsalio.irsupport (not served by any
// registry): a small working replacement with only the members the app calls.
package com.pelsalio.irsupport.patterns;

/**
 * The unit of a timing pattern (alternating on/off durations, starting with on).
 * Cycles: each entry counts carrier periods (at 36 kHz, 16 cycles = 444.4 us).
 */
public enum PatternType {
    Cycles
}
