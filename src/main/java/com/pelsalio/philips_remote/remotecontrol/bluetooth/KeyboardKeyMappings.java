/*
 * Maps characters and navigation actions to the HID codes sent over Bluetooth: fixed two-byte
 * consumer control codes for arrows, Home, Back and OK, and two lookup tables from typed
 * characters to keyboard key codes. One table holds characters typed without Shift and the other
 * holds characters that need Shift; both share the same key codes. Callers can test a character
 * with the contains methods and read its code with getKey or getShiftKey, which return 0 when the
 * character is absent.
 */
package com.pelsalio.philips_remote.remotecontrol.bluetooth;

import android.os.Build;

import com.pelsalio.philips_remote.common.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class KeyboardKeyMappings {
    //Consumer control usage codes, little-endian
    public static byte[] BLE_LEFT = {(byte)0x44, (byte)0x00};
    public static byte[] BLE_RIGHT = {(byte)0x45, (byte)0x00};
    public static byte[] BLE_UP = {(byte)0x42, (byte)0x00};
    public static byte[] BLE_DOWN = {(byte)0x43, (byte)0x00};
    /**
     * Read low byte first, {0x23, 0x02} gives the 16-bit consumer code 0x0223; the arrow and OK
     * codes fit in the low byte, so their high byte is 0.
     */
    public static byte[] BLE_HOME = {(byte)0x23, (byte)0x02};
    public static byte[] BLE_BACK = {(byte)0x24, (byte)0x02};
    public static byte[] BLE_OK = {(byte)0x41, (byte)0x00};


    /**
     * Values for the HID modifier byte, where each modifier key is one bit.
     */
    public @interface Modifier {
        //HID Modifier
        int NONE = 0;
        /**
         * Value 2 sets bit 1 of the modifier byte.
         */
        int KEY_MOD_LSHIFT = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Key {
        /**
         * 42 is 0x2A, just above the 0x04 to 0x38 range used by the character tables.
         */
        int BACKSPACE = 42;
    }

    /**
     * Filled in the static block below, so it is complete before any static method can run.
     */
    private static final Map<Character, Integer> keyMappings = new HashMap<>();
    /**
     * Assigned only in the static block, which the blank final field requires to happen exactly
     * once.
     */
    private static final Map<Character, Integer> keyMappingsShift;


    /**
     * Lets callers choose a table before asking for a code, since 0 from the getters also means
     * "not found".
     */
    public static boolean isKeyMappingsContains(final char character) {
        return keyMappings.containsKey(character);
    }

    public static boolean isShiftKeyMappingsContains(final char character) {
        return keyMappingsShift.containsKey(character);
    }

    /**
     * Returns 0 for null and for any character not in the unshifted table. For example, 'A' gives
     * 0 here because only lowercase letters are in this table.
     */
    public static Integer getKey(final Character character) {
        if (character != null) {
            // Both branches give the same result. getOrDefault is used only when the check passes,
            // and the other path uses containsKey and get.
            if (Utils.verifyMinApiVersion(Build.VERSION_CODES.N))
                return keyMappings.getOrDefault(character, 0);
            else if (keyMappings.containsKey(character))
                return keyMappings.get(character);
        }
        // Also reached on the older path when the character is not mapped.
        return 0;
    }

    public static Integer getShiftKey(final Character character) {
        if (character != null) {
            if (Utils.verifyMinApiVersion(Build.VERSION_CODES.N))
                return keyMappingsShift.getOrDefault(character, 0);
            else if (keyMappingsShift.containsKey(character))
                return keyMappingsShift.get(character);
        }
        return 0;
    }

    static {
        // Letters run in order from 0x04 for 'a' to 0x1D for 'z', so 'c' is 0x04 + 2 = 0x06.
        keyMappings.put('a', 0x04);
        keyMappings.put('b', 0x05);
        keyMappings.put('c', 0x06);
        keyMappings.put('d', 0x07);
        keyMappings.put('e', 0x08);
        keyMappings.put('f', 0x09);
        keyMappings.put('g', 0x0A);
        keyMappings.put('h', 0x0B);
        keyMappings.put('i', 0x0C);
        keyMappings.put('j', 0x0D);
        keyMappings.put('k', 0x0E);
        keyMappings.put('l', 0x0F);
        keyMappings.put('m', 0x10);
        keyMappings.put('n', 0x11);
        keyMappings.put('o', 0x12);
        keyMappings.put('p', 0x13);
        keyMappings.put('q', 0x14);
        keyMappings.put('r', 0x15);
        keyMappings.put('s', 0x16);
        keyMappings.put('t', 0x17);
        keyMappings.put('u', 0x18);
        keyMappings.put('v', 0x19);
        keyMappings.put('w', 0x1A);
        keyMappings.put('x', 0x1B);
        keyMappings.put('y', 0x1C);
        keyMappings.put('z', 0x1D);
        // Digits start at 0x1E for '1' and end with '0' at 0x27, matching the top row of keys,
        // where 0 comes after 9.
        keyMappings.put('1', 0x1E);
        keyMappings.put('2', 0x1F);
        keyMappings.put('3', 0x20);
        keyMappings.put('4', 0x21);
        keyMappings.put('5', 0x22);
        keyMappings.put('6', 0x23);
        keyMappings.put('7', 0x24);
        keyMappings.put('8', 0x25);
        keyMappings.put('9', 0x26);
        keyMappings.put('0', 0x27);
        // Space is only in this table, so a space is typed without Shift.
        keyMappings.put(' ', 0x2C);
        keyMappings.put('-', 0x2D);
        keyMappings.put('=', 0x2E);
        keyMappings.put('[', 0x2F);
        keyMappings.put(']', 0x30);
        keyMappings.put('\\', 0x31); //Only backslash, Hash next to enter
        keyMappings.put(';', 0x33);
        keyMappings.put('\'', 0x34);
        keyMappings.put('`', 0x35);
        keyMappings.put(',', 0x36);
        keyMappings.put('.', 0x37);
        keyMappings.put('/', 0x38);

        // The values repeat the unshifted codes, so 'A' and 'a' are both 0x04. Only the Shift
        // modifier sent with the code makes the difference.
        keyMappingsShift = new HashMap<>();
        keyMappingsShift.put('A', 0x04);
        keyMappingsShift.put('B', 0x05);
        keyMappingsShift.put('C', 0x06);
        keyMappingsShift.put('D', 0x07);
        keyMappingsShift.put('E', 0x08);
        keyMappingsShift.put('F', 0x09);
        keyMappingsShift.put('G', 0x0A);
        keyMappingsShift.put('H', 0x0B);
        keyMappingsShift.put('I', 0x0C);
        keyMappingsShift.put('J', 0x0D);
        keyMappingsShift.put('K', 0x0E);
        keyMappingsShift.put('L', 0x0F);
        keyMappingsShift.put('M', 0x10);
        keyMappingsShift.put('N', 0x11);
        keyMappingsShift.put('O', 0x12);
        keyMappingsShift.put('P', 0x13);
        keyMappingsShift.put('Q', 0x14);
        keyMappingsShift.put('R', 0x15);
        keyMappingsShift.put('S', 0x16);
        keyMappingsShift.put('T', 0x17);
        keyMappingsShift.put('U', 0x18);
        keyMappingsShift.put('V', 0x19);
        keyMappingsShift.put('W', 0x1A);
        keyMappingsShift.put('X', 0x1B);
        keyMappingsShift.put('Y', 0x1C);
        keyMappingsShift.put('Z', 0x1D);
        // The shifted symbols take the codes of the digit keys that produce them: '!' is 0x1E, the
        // same as '1'.
        keyMappingsShift.put('!', 0x1E);
        keyMappingsShift.put('@', 0x1F);
        keyMappingsShift.put('#', 0x20);
        keyMappingsShift.put('$', 0x21);
        keyMappingsShift.put('%', 0x22);
        keyMappingsShift.put('^', 0x23);
        keyMappingsShift.put('&', 0x24);
        keyMappingsShift.put('*', 0x25);
        keyMappingsShift.put('(', 0x26);
        keyMappingsShift.put(')', 0x27);
        // The shifted punctuation reuses the codes of its unshifted partner, for example '_' uses
        // 0x2D like '-' and '?' uses 0x38 like '/'.
        keyMappingsShift.put('_', 0x2D);
        keyMappingsShift.put('+', 0x2E);
        keyMappingsShift.put('{', 0x2F);
        keyMappingsShift.put('}', 0x30);
        keyMappingsShift.put('|', 0x31);
        keyMappingsShift.put(':', 0x33);
        keyMappingsShift.put('"', 0x34);
        keyMappingsShift.put('~', 0x35);
        keyMappingsShift.put('<', 0x36);
        keyMappingsShift.put('>', 0x37);
        keyMappingsShift.put('?', 0x38);
    }
}
