/*
 * Translates the app's button key code strings into named key strings, such as "Power", "Num0" or
 * "VolumeUp". A static map is filled once when the class is initialized, and getKey is the only
 * reader. A code that is null, empty or not in the map comes back as the string "UNKNOWN" instead
 * of null, so callers compare against that sentinel.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.sony;

import com.pelsalio.philips_remote.common.ButtonKeyCode;

import java.util.HashMap;
import java.util.Map;

public class SonyKeyMappings {

    /**
     * Keys are the strings returned by ButtonKeyCode getValue(). If two constants share a value,
     * the later put in the static block replaces the earlier name, as HashMap keeps one entry per
     * key.
     */
    private static final Map<String, String> keyMappings = new HashMap<>();

    public static String getKey(String keyCode) {
        // The null test comes first because calling length() on null would throw. An empty or
        // unmapped code falls through to the same sentinel. For example,
        // getKey(ButtonKeyCode.HDMI_2.getValue()) returns "Hdmi2", and getKey("") returns
        // "UNKNOWN".
        if (null == keyCode || keyCode.length() <= 0 || !keyMappings.containsKey(keyCode)) {
            return "UNKNOWN";
        }

        return keyMappings.get(keyCode);
    }

    static {
        // Runs once at class initialization, so the map is full before any getKey call returns.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "Power");
            // Several names differ from the constant names: TV gives "Input", ENTER gives
            // "Confirm", SETTINGS gives "Options" and MUSIC gives "Audio".
            keyMappings.put(ButtonKeyCode.TV.getValue(), "Input");
        keyMappings.put(ButtonKeyCode.SYNC_MENU.getValue(), "SyncMenu");
                keyMappings.put(ButtonKeyCode.HDMI_1.getValue(), "Hdmi1");
                keyMappings.put(ButtonKeyCode.HDMI_2.getValue(), "Hdmi2");
                keyMappings.put(ButtonKeyCode.HDMI_3.getValue(), "Hdmi3");
                keyMappings.put(ButtonKeyCode.HDMI_4.getValue(), "Hdmi4");
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "Num0");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "Num1");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "Num2");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "Num3");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "Num4");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "Num5");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "Num6");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "Num7");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "Num8");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "Num9");
                        keyMappings.put(ButtonKeyCode.CHANNEL_DOT.getValue(), "Dot(.)");
        keyMappings.put(ButtonKeyCode.CC.getValue(), "CC");
            keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "Red");
            keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "Green");
            keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "Yellow");
            keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "Blue");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "Up");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "Down");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "Right");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "Left");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "Confirm");
        keyMappings.put(ButtonKeyCode.HELP.getValue(), "Help");
        keyMappings.put(ButtonKeyCode.DISPLAY.getValue(), "Display");
        keyMappings.put(ButtonKeyCode.SETTINGS.getValue(), "Options");
            keyMappings.put(ButtonKeyCode.BACK.getValue(), "Back");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "Home");
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "VolumeUp");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "VolumeDown");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "Mute");
                keyMappings.put(ButtonKeyCode.MUSIC.getValue(), "Audio");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "ChannelUp");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "ChannelDown");
            keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "Play");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "Pause");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "Stop");
                        keyMappings.put(ButtonKeyCode.FLASH_PLUS.getValue(), "FlashPlus");
                        keyMappings.put(ButtonKeyCode.FLASH_MINUS.getValue(), "FlashMinus");
                            keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "Prev");
                            keyMappings.put(ButtonKeyCode.MEDIA_NEXT.getValue(), "Next");
    }
}
