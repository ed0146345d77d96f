/*
 * Translates a common button key string into the VizioButtonData for that button, using one static
 * table filled when the class is first loaded. getKey is the only way to read the table, and it
 * returns null rather than throwing for keys with no entry. Most buttons map to a pair of integers
 * grouped by their first value, and the digits all share a first value of 0. Three streaming-app
 * buttons use a second constructor that takes an integer, a string id, a string or null, and a
 * flag.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.vizio;

import com.pelsalio.philips_remote.common.ButtonKeyCode;

import java.util.HashMap;
import java.util.Map;

public class VizioKeyMappings {
    /**
     * Keyed by ButtonKeyCode.getValue() strings; it is written only in the static block below and
     * read only through getKey, so callers never touch the map itself.
     */
    private static final Map<String, VizioButtonData> keyMappings = new HashMap<>();

    /**
     * Returns null for a null or empty key and for any key without an entry; otherwise it returns
     * the instance stored in the table itself, so every caller asking for the same key gets the
     * same object.
     */
    public static VizioButtonData getKey(String key) {
        if (key == null || key.length() <= 0 || !keyMappings.containsKey(key))
            return null;

        return keyMappings.get(key);
    }

    static {
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), new VizioButtonData(2, 0));
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), new VizioButtonData(2, 1));
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), new VizioButtonData(2, 2));
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), new VizioButtonData(2, 3));

        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), new VizioButtonData(3, 0));
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), new VizioButtonData(3, 1));
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), new VizioButtonData(3, 2));
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), new VizioButtonData(3, 8));
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), new VizioButtonData(3, 7));

        keyMappings.put(ButtonKeyCode.BACK.getValue(), new VizioButtonData(4, 0));
        keyMappings.put(ButtonKeyCode.SMARTCAST.getValue(), new VizioButtonData(4, 3));
        keyMappings.put(ButtonKeyCode.CC.getValue(), new VizioButtonData(4, 4));
        keyMappings.put(ButtonKeyCode.INFO.getValue(), new VizioButtonData(4, 6));
        keyMappings.put(ButtonKeyCode.MENU.getValue(), new VizioButtonData(4, 8));
        keyMappings.put(ButtonKeyCode.HOME.getValue(), new VizioButtonData(4, 15));
        // HOME and SHOW_ALL_APPS get separate objects holding the same pair (4, 15), so the two
        // buttons resolve to equal data.
        keyMappings.put(ButtonKeyCode.SHOW_ALL_APPS.getValue(), new VizioButtonData(4, 15));

        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), new VizioButtonData(5, 0));
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), new VizioButtonData(5, 1));
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), new VizioButtonData(5, 4));

        keyMappings.put(ButtonKeyCode.VIEW.getValue(), new VizioButtonData(6, 0));
        keyMappings.put(ButtonKeyCode.PIC_SIZE.getValue(), new VizioButtonData(6, 2));

        keyMappings.put(ButtonKeyCode.INPUT_NEXT.getValue(), new VizioButtonData(7, 1));

        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), new VizioButtonData(8, 0));
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), new VizioButtonData(8, 1));
        keyMappings.put(ButtonKeyCode.LAST_CHANNEL.getValue(), new VizioButtonData(8, 2));

        keyMappings.put(ButtonKeyCode.EXIT.getValue(), new VizioButtonData(9, 0));
        keyMappings.put(ButtonKeyCode.POWER.getValue(), new VizioButtonData(11, 2));

        // Every digit key uses first value 0, and the second value rises by one per digit, from
        // 0x30 for KEYCODE_0 to 0x39 for KEYCODE_9.
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), new VizioButtonData(0, 0x30));
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), new VizioButtonData(0, 0x31));
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), new VizioButtonData(0, 0x32));
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), new VizioButtonData(0, 0x33));
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), new VizioButtonData(0, 0x34));
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), new VizioButtonData(0, 0x35));
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), new VizioButtonData(0, 0x36));
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), new VizioButtonData(0, 0x37));
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), new VizioButtonData(0, 0x38));
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), new VizioButtonData(0, 0x39));

        // The app entries go through the four-argument constructor; the third argument is a string
        // for NETFLIX and VUDU but null for YOUTUBE.
        keyMappings.put(ButtonKeyCode.NETFLIX.getValue(), new VizioButtonData(3, "1", "None", true));
        keyMappings.put(ButtonKeyCode.VUDU.getValue(), new VizioButtonData(4, "31", "https://my.vudu.com/castReceiver/index.html?launch-source=app-icon", true));
        keyMappings.put(ButtonKeyCode.YOUTUBE.getValue(), new VizioButtonData(5, "1", null, true));
    }
}
