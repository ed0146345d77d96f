/*
 * Translates the app's button identifiers and typed characters into the integer key codes and app
 * names used for Vestel TVs, through three static lookup maps filled once when the class loads.
 * keyMappings holds both remote buttons and keyboard characters, so getKey serves navigation and
 * text input alike. keyAppsMappings turns an app button into an app name, and the keys of
 * keyAppsUrlMappings are those names, so getAppUrl takes what getAppKey returns. Each lookup
 * returns a sentinel, -1 or "UNKNOWN", rather than null for missing, empty or unmapped input.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.vestel;

import com.pelsalio.philips_remote.common.ButtonKeyCode;

import java.util.HashMap;
import java.util.Map;

public class VestelKeyMappings {

    /**
     * Initialized at its declaration, which runs before the static block below, so the puts there
     * find a live map; its keys are ButtonKeyCode values and single-character strings.
     */
    private static final Map<String, Integer> keyMappings = new HashMap<>();
    /**
     * Assigned inside the static block rather than at declaration; being static final, each of
     * these two must be assigned exactly once there.
     */
    private static final Map<String, String> keyAppsMappings;
    private static final Map<String, String> keyAppsUrlMappings;

    static {
        // No map changes after class initialization: this block and mapKeyboardChars, which only
        // this block calls, are the only writers, and all three maps are private.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), 1012);
        // Several buttons share a code: MENU and HOME both map to 1048, and SHOW_ALL_APPS and
        // QMENU both map to 1043.
        keyMappings.put(ButtonKeyCode.MENU.getValue(), 1048);
        keyMappings.put(ButtonKeyCode.HOME.getValue(), 1048);
        keyMappings.put(ButtonKeyCode.SHOW_ALL_APPS.getValue(), 1043);
        keyMappings.put(ButtonKeyCode.QMENU.getValue(), 1043);
        keyMappings.put(ButtonKeyCode.TV.getValue(), 1056);

        // Each KEYCODE_n maps to 1000 + n, e.g. KEYCODE_7 gives 1007.
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), 1000);
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), 1001);
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), 1002);
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), 1003);
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), 1004);
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), 1005);
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), 1006);
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), 1007);
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), 1008);
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), 1009);

        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), 1016);
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), 1017);
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), 1032);
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), 1033);
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), 1053);
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), 1037);
        keyMappings.put(ButtonKeyCode.BACK.getValue(), 1010);

        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), 1013);
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), 1020);
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), 1019);
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), 1021);
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), 1022);

        keyMappings.put(ButtonKeyCode.THREE_D.getValue(), 1040);
        keyMappings.put(ButtonKeyCode.INFO.getValue(), 1018);
        keyMappings.put(ButtonKeyCode.INTERNET.getValue(), 1046);

        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), 1027);
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), 1028);
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), 1025);
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), 1049);
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), 1024);
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), 1051);
        keyMappings.put(ButtonKeyCode.MEDIA_OPEN.getValue(), 1057);

        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), 1031);
        keyMappings.put(ButtonKeyCode.LANGUAGE.getValue(), 1015);
        keyMappings.put(ButtonKeyCode.EPG.getValue(), 1047);
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), 1255);

        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), 1055);
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), 1050);
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), 1052);
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), 1054);

        // Runs after the button entries, so if a ButtonKeyCode value ever equalled one of the
        // character strings, HashMap.put would let the character's code replace the button's.
        mapKeyboardChars();

        keyAppsMappings = new HashMap<>();
        keyAppsMappings.put(ButtonKeyCode.NETFLIX.getValue(), "Netflix");
        keyAppsMappings.put(ButtonKeyCode.YOUTUBE.getValue(), "YouTube");

        // Keyed by the app names stored in keyAppsMappings, not by button values; only YouTube has
        // an entry, so getAppUrl(getAppKey(NETFLIX value)) yields "UNKNOWN", while the YouTube
        // chain yields "youtube".
        keyAppsUrlMappings = new HashMap<>();
        keyAppsUrlMappings.put("YouTube", "youtube");
    }

    // Keyboard characters are sent as their ASCII codes.
    private static void mapKeyboardChars() {
        keyMappings.put("!", 33);
        keyMappings.put("\"", 34);
        keyMappings.put("#", 35);
        keyMappings.put("$", 36);
        keyMappings.put("%", 37);
        keyMappings.put("&", 38);
        keyMappings.put("'", 39);
        keyMappings.put("(", 40);
        keyMappings.put(")", 41);
        keyMappings.put("*", 42);
        keyMappings.put("+", 43);
        keyMappings.put(",", 44);
        keyMappings.put("-", 45);
        keyMappings.put(".", 46);
        keyMappings.put("/", 47);
        keyMappings.put(":", 58);
        keyMappings.put(";", 59);
        keyMappings.put("<", 60);
        keyMappings.put("=", 61);
        keyMappings.put(">", 62);
        keyMappings.put("?", 63);
        keyMappings.put("@", 64);
        keyMappings.put("A", 65);
        keyMappings.put("B", 66);
        keyMappings.put("C", 67);
        keyMappings.put("D", 68);
        keyMappings.put("E", 69);
        keyMappings.put("F", 70);
        keyMappings.put("G", 71);
        keyMappings.put("H", 72);
        keyMappings.put("I", 73);
        keyMappings.put("J", 74);
        keyMappings.put("K", 75);
        keyMappings.put("L", 76);
        keyMappings.put("M", 77);
        keyMappings.put("N", 78);
        keyMappings.put("O", 79);
        keyMappings.put("P", 80);
        keyMappings.put("Q", 81);
        keyMappings.put("R", 82);
        keyMappings.put("S", 83);
        keyMappings.put("T", 84);
        keyMappings.put("U", 85);
        keyMappings.put("V", 86);
        keyMappings.put("W", 87);
        keyMappings.put("X", 88);
        keyMappings.put("Y", 89);
        keyMappings.put("Z", 90);
        keyMappings.put("[", 91);
        keyMappings.put("\\", 92);
        keyMappings.put("]", 93);
        keyMappings.put("^", 94);
        keyMappings.put("_", 95);
        keyMappings.put("`", 96);
        keyMappings.put("a", 97);
        keyMappings.put("b", 98);
        keyMappings.put("c", 99);
        keyMappings.put("d", 100);
        keyMappings.put("e", 101);
        keyMappings.put("f", 102);
        keyMappings.put("g", 103);
        keyMappings.put("h", 104);
        keyMappings.put("i", 105);
        keyMappings.put("j", 106);
        keyMappings.put("k", 107);
        keyMappings.put("l", 108);
        keyMappings.put("m", 109);
        keyMappings.put("n", 110);
        keyMappings.put("o", 111);
        keyMappings.put("p", 112);
        keyMappings.put("q", 113);
        keyMappings.put("r", 114);
        keyMappings.put("s", 115);
        keyMappings.put("t", 116);
        keyMappings.put("u", 117);
        keyMappings.put("v", 118);
        keyMappings.put("w", 119);
        keyMappings.put("x", 120);
        keyMappings.put("y", 121);
        keyMappings.put("z", 122);
        keyMappings.put("{", 123);
        // Only the characters listed here resolve; any other string, such as "~" or a
        // multi-character string, makes getKey return -1.
        keyMappings.put("|", 124);

        keyMappings.put(" ", 32);
        // DEL is mapped by its ButtonKeyCode value, not by a character, to 8.
        keyMappings.put(ButtonKeyCode.DEL.getValue(), 8);
    }

    /**
     * Returns the mapped code, or -1 when value is null, empty or not a key; for example "a" gives
     * 97 and "~" gives -1. The result is never null.
     */
    public static Integer getKey(String value) {
        if (value != null && value.length() > 0 && keyMappings.containsKey(value)) {
            return keyMappings.get(value);
        }
        return -1;
    }

    /**
     * Maps an app button value to an app name, e.g. the YOUTUBE button gives "YouTube"; a null,
     * empty or unmapped value gives "UNKNOWN".
     */
    public static String getAppKey(String value) {
        if (value != null && value.length() > 0 && keyAppsMappings.containsKey(value)) {
            return keyAppsMappings.get(value);
        }
        return "UNKNOWN";
    }

    /**
     * Expects an app name as returned by getAppKey, not a button value; a button value, or
     * "UNKNOWN" itself, finds no entry and returns "UNKNOWN".
     */
    public static String getAppUrl(String value) {
        if (value != null && value.length() > 0 && keyAppsUrlMappings.containsKey(value)) {
            return keyAppsUrlMappings.get(value);
        }
        return "UNKNOWN";
    }
}
