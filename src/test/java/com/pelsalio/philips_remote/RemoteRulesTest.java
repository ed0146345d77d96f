/*
 * Runs Robolectric unit tests of the remote-control data. They cover the JSON processor's loading,
 * scaling and missing-model case, and check that both bundled models carry every needed key inside
 * their picture. They compare model 01's IR patterns with an RC6 encoder written in the test, and
 * check the one-hour ad-free window after a rewarded ad. Because rc6Cycles works out the expected
 * cycle counts on its own, the stored patterns are checked against the protocol and not against
 * the app's encoder.
 */
package com.pelsalio.philips_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.pelsalio.irsupport.patterns.PatternType;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.model.RemoteControlButton;
import com.pelsalio.philips_remote.model.RemoteControlModel;
import com.pelsalio.philips_remote.process.RemoteControlJsonFileProcessor;
import com.pelsalio.philips_remote.remotecontrol.adapters.AdapterFactory;
import com.pelsalio.philips_remote.service.AdmobCustomService;
import com.pelsalio.philips_remote.service.FBRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules the remote screen and the after-press dialogs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {
    // RC6 commands at address 0
    private static final String RC6_COMMANDS = "POWER=12 VOLUME_MUTE=13 VOLUME_UP=16 VOLUME_DOWN=17 "
            + "CHANNEL_UP=32 CHANNEL_DOWN=33 HOME=84 ENTER=92 DPAD_UP=88 DPAD_DOWN=89 DPAD_LEFT=90 "
            + "DPAD_RIGHT=91 BACK=10 INFO=15 AVR_INPUT=56 PROG_RED=109 PROG_GREEN=110 PROG_YELLOW=111 "
            + "PROG_BLUE=112 0=0 1=1 2=2 3=3 4=4 5=5 6=6 7=7 8=8 9=9";

    private final Context context = RuntimeEnvironment.getApplication();
    private final RemoteControlJsonFileProcessor processor = new RemoteControlJsonFileProcessor(context);

    @Test
    public void processorRescalesCopiesAndRejectsAMissingModel() throws IOException {
        // There is no model "99", so loading it throws.
        assertThrows(IOException.class, () -> processor.process("99"));

        List<RemoteControlButton> buttons = processor.process("02").rButtons;
        Rect power = new Rect(130, 15, 170, 45);
        assertEquals(power, buttons.get(0).rect);
        // x edges by ratioX, y edges by ratioY, rounded half up
        Rect scaled = processor.process(buttons, 2.5f, 0.5f).get(0).rect;
        // Worked numbers: left 130×2.5=325, right 170×2.5=425, top 15×0.5=7.5→8, bottom
        // 45×0.5=22.5→23.
        assertEquals(new Rect(325, 8, 425, 23), scaled);
        // The first list is unchanged, so scaling returns new rects and never edits the loaded
        // ones.
        assertEquals(power, buttons.get(0).rect);
    }

    @Test
    public void bothModelsHaveEveryRemoteKeyInsideTheirPicture() throws IOException {
        Set<String> needed = new HashSet<>(Arrays.asList("POWER", "VOLUME_UP", "VOLUME_DOWN", "VOLUME_MUTE",
                "CHANNEL_UP", "CHANNEL_DOWN", "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT", "ENTER", "BACK",
                "HOME", "INFO", "AVR_INPUT", "PROG_RED", "PROG_GREEN", "PROG_YELLOW", "PROG_BLUE"));
        for (int i = 0; i <= 9; i++) {
            needed.add("KEYCODE_" + i);
        }
        for (String id : new String[] {"01", "02"}) {
            RemoteControlModel model = processor.process(id);
            // Every button rect must lie inside the model's screenSizeDP bounds.
            Rect picture = new Rect(0, 0, model.screenSizeDP.w, model.screenSizeDP.h);
            Set<String> keys = new HashSet<>();
            for (RemoteControlButton button : model.rButtons) {
                ButtonKeyCode key = ButtonKeyCode.get(button.keyCode);
                // get returns null for a key code it does not know, and that fails here.
                assertNotNull(id + ": " + button.keyCode, key);
                keys.add(key == ButtonKeyCode.MENU ? "HOME" : key.name()); // home or menu
                assertTrue(id + ": " + button.keyCode, picture.contains(button.rect));
            }
            assertTrue(id + " lacks " + missing(needed, keys), keys.containsAll(needed));
            // Both models list the same smart device types in this order.
            assertEquals(Arrays.asList(AdapterFactory.VESTEL, AdapterFactory.VIZIO), model.metaData.smartDeviceType);
        }
    }

    @Test
    public void remoteOnePatternsAreRc6Mode0OfTheirCommands() throws IOException {
        List<RemoteControlButton> buttons = processor.process("01").rButtons;
        for (String entry : RC6_COMMANDS.split(" ")) {
            String[] pair = entry.split("=");
            // Single-character keys are digits: "5=5" looks up KEYCODE_5, while "POWER=12" looks
            // up POWER with command 12.
            String keyCode = ButtonKeyCode.valueOf(pair[0].length() == 1 ? "KEYCODE_" + pair[0] : pair[0]).getValue();
            // get() throws if the model has no button with this key code.
            RemoteControlButton button = buttons.stream().filter(b -> keyCode.equals(b.keyCode)).findFirst().get();
            assertEquals(PatternType.Cycles, button.patternType);
            // The carrier is 36 kHz for every RC6 button.
            assertEquals(Integer.valueOf(36000), button.freq);
            assertEquals(keyCode, rc6Cycles(Integer.parseInt(pair[1])), toList(button.irCode));
        }
    }

    @Test
    public void aRewardKeepsTheUserAdsFreeForOneHour() {
        AdmobCustomService ads = new AdmobCustomService(context, new FBRemoteConfig());
        SharedPrefHelper prefs = SharedPrefHelper.getInstance(context);
        // With no reward timestamp stored, the user is not ads-free.
        assertFalse(ads.userHasAdsFree());
        // 59 minutes after a reward the user is still ads-free; at 61 minutes the user is not.
        prefs.setValue("LAST_WATCHED_REWARD_TIMESTAMP", System.currentTimeMillis() - 59 * 60_000L);
        assertTrue(ads.userHasAdsFree());
        prefs.setValue("LAST_WATCHED_REWARD_TIMESTAMP", System.currentTimeMillis() - 61 * 60_000L);
        assertFalse(ads.userHasAdsFree());
    }

    /**
     * RC6 mode 0, address 0, toggle 0 in carrier cycles, t = 16: leader 6t mark
     * + 2t space, start bit 1, mode 000, trailer of 2t halves, address, command; 1 = mark then
     * space, 0 = space then mark; the closing space is not sent.
     */
    private static List<Integer> rc6Cycles(int command) {
        // One character per half-bit t, 1 for carrier on: the leader is "11111100", the start bit
        // is "10", mode 000 is three "01", the toggle 0 trailer is "0011", then address 0 is eight
        // "01".
        StringBuilder t = new StringBuilder("11111100" + "10" + "010101" + "0011" + "0101010101010101");
        for (int i = 7; i >= 0; i--) {
            // Sends the command's 8 bits, most significant first; 12 = 00001100 gives 01 01 01 01
            // 10 10 01 01.
            t.append(((command >> i) & 1) == 1 ? "10" : "01");
        }
        // Stripping trailing 0s drops the closing space, and each run of equal characters becomes
        // one duration. Runs join across bit borders: the leader's "00" and the start bit's "1"
        // stay apart, but a following mode "0" merges with the space before it.
        Matcher run = Pattern.compile("1+|0+").matcher(t.toString().replaceAll("0+$", ""));
        List<Integer> cycles = new ArrayList<>();
        while (run.find()) {
            // Each half-bit is 16 carrier cycles, so the leader gives 96 then 32.
            cycles.add(16 * run.group().length());
        }
        return cycles;
    }

    private static List<Integer> toList(int[] values) {
        return Arrays.stream(values).boxed().collect(java.util.stream.Collectors.toList());
    }

    private static Set<String> missing(Set<String> needed, Set<String> keys) {
        Set<String> result = new HashSet<>(needed);
        result.removeAll(keys);
        return result;
    }
}
