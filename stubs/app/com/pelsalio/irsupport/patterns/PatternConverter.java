// Stand-in for the maker's IR support library com.pelsalio.irsupport (not served by any
// registry): a small working replacement with only the members the app calls.
package com.pelsalio.irsupport.patterns;

/**
 * A timing pattern with its unit and carrier frequency, convertible to microseconds.
 */
public class PatternConverter {
    private final int frequency;
    private final int[] timings;

    /**
     * @param type      unit of the timings
     * @param frequency carrier frequency in Hz (must be positive)
     * @param timings   alternating on/off durations, starting with on
     */
    public PatternConverter(PatternType type, int frequency, int... timings) {
        if (type == null) {
            throw new IllegalArgumentException("pattern type is null");
        }
        if (frequency <= 0) {
            throw new IllegalArgumentException("carrier frequency must be positive: " + frequency);
        }
        if (timings == null) {
            throw new IllegalArgumentException("timings are null");
        }
        this.frequency = frequency;
        this.timings = timings.clone();
    }

    public int getFrequency() {
        return frequency;
    }

    /** The durations in microseconds; carrier cycles become round(cycles * 1e6 / frequency). */
    public int[] toMicroseconds() {
        int[] result = new int[timings.length];
        for (int i = 0; i < timings.length; i++) {
            result[i] = (int) Math.round(timings[i] * 1_000_000.0 / frequency);
        }
        return result;
    }
}
