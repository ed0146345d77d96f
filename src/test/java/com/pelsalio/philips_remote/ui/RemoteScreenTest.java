/*
 * Tests the remote screen with the infrared manager replaced by ShadowConsumerIrManager, which
 * records every transmission and is reset before each test. Each test opens a remote from the
 * carousel and answers the connect-a-smart-device dialog. It then presses keys by dispatching
 * touch events at points scaled from the model picture to the shown image. Counted presses bring
 * the rate prompt at the 5th, the is-it-working dialog at the 8th and 11th, and the watch-video
 * offer at the 12th. Answers persist as SharedPrefHelper flags, which tests read back or preset.
 */
package com.pelsalio.philips_remote.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.AppTestBase;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.devices.ShadowConsumerIrManager;
import com.pelsalio.philips_remote.devices.ShadowConsumerIrManager.Transmission;
import com.pelsalio.philips_remote.remotecontrol.adapters.firetv.FiretvAdapter;
import com.pelsalio.philips_remote.ui.dialogs.ConfigureRemoteControlDialog;
import com.pelsalio.philips_remote.ui.dialogs.RedirectDialogToSearchDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The remote screen and the dialogs after counted presses, used as a new user does:
 * pick a remote in the carousel, tap its keys with no link, so they go out as infrared.
 */
@Config(shadows = ShadowConsumerIrManager.class)
public class RemoteScreenTest extends AppTestBase {
    // rc_01's POWER key: its rect's centre, in the DP of the model's 200 x 545 picture
    private static final float[] RC01_POWER = {40, 35, 200, 545};
    /**
     * The carrier frequency in Hz that every transmission is expected to use.
     */
    private static final int FREQ = 36000;

    /**
     * Set by openRemote, so tap and press work only after a remote has been opened.
     */
    private ImageView picture;
    private View touchLayer;

    @Before
    public void emitterPresentNothingSent() {
        // Clears the recorded transmissions and restores an emitter, so a test that removes it
        // must do so after this.
        ShadowConsumerIrManager.reset();
    }

    @Test
    public void choosingRemoteOneThenTwoShowsEachPicture() throws Exception {
        startApp();
        openRemote(0);
        // assertShows compares only bitmap width and height against the decoded resource.
        assertShows(R.drawable.rc_01);

        // Back returns to the chooser, so the next openRemote finds the carousel.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        openRemote(1);
        assertShows(R.drawable.rc_02);
    }

    @Test
    public void tapOnPowerSendsItsRc6PatternAndATapBesideTheKeysNothing() throws Exception {
        startApp();
        openRemote(0);
        // The connect dialog appears on opening and is answered before any key is tapped.
        answerConnectDialog(false);

        tap(RC01_POWER);
        // RC6 mode 0 power (address 0, command 0x0C, toggle 0) in units t of
        // 16 carrier cycles; exact t (444.4 us) rounded per entry: 2667 / 889 / 444
        int[] units = {6, 2, 1, 2, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1};
        // Maps each unit count to microseconds: 6 to 2667, 2 to 889, anything else to 444; the
        // first entries 6, 2 give 2667, 889. There are 41 entries, and ConsumerIrManager patterns
        // start with on, so the pattern ends on an on-time.
        int[] expected = Arrays.stream(units).map(u -> u == 6 ? 2667 : u == 2 ? 889 : 444).toArray();
        List<Transmission> sent = ShadowConsumerIrManager.getTransmissions();
        // One tap yields exactly one transmission.
        assertEquals(1, sent.size());
        assertEquals(FREQ, sent.get(0).frequency);
        assertArrayEquals(expected, sent.get(0).pattern);

        // The point lies outside every key rect, so the count must stay at 1.
        tap(new float[] {100, 57, 200, 545}); // between POWER, SOURCE and HOME
        assertEquals(1, ShadowConsumerIrManager.getTransmissions().size());
    }

    @Test
    public void withoutAnEmitterNothingIsSentAndNoPressCounts() throws Exception {
        ShadowConsumerIrManager.setHasIrEmitter(false);
        startApp();
        openRemote(0);
        answerConnectDialog(false);

        // Without an emitter the presses are not counted, so no rate prompt appears either.
        press(5); // the 5th counted press would bring the rate prompt
        assertTrue(ShadowConsumerIrManager.getTransmissions().isEmpty());
        assertNull(shownDialogWith(R.id.rate_now_btn));
    }

    @Test
    public void connectDialogShowsUntilDontShowAgainIsTicked() throws Exception {
        startApp();
        openRemote(0);
        Dialog dialog = shownDialogWith(R.id.redirect_dialog_title);
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.connect_smart_device),
                ((TextView) dialog.findViewById(R.id.redirect_dialog_title)).getText().toString());
        answerConnectDialog(false);

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        openRemote(0);
        // The second opening ticks don't-show-again; the third opening then proves the choice was
        // stored.
        answerConnectDialog(true);

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        openRemote(0);
        assertNull(shownDialogWith(R.id.redirect_dialog_title));
    }

    @Test
    public void connectAndConfigureDialogsKeepTheirTextsWhenTheActivityIsRecreated() throws Exception {
        startApp();
        openRemote(0);
        // as the remote screen shows it for a connected Fire TV
        new ConfigureRemoteControlDialog(FiretvAdapter.TAG).show(activity.getSupportFragmentManager(), "DialogFragConfigure");
        idle();
        recreate();

        int redirects = 0;
        // After recreation, each dialog fragment's dialog is checked for its text rather than a
        // default.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (fragment instanceof RedirectDialogToSearchDevice) {
                redirects++;
                assertEquals(activity.getString(R.string.connect_smart_device),
                        ((TextView) dialog.findViewById(R.id.redirect_dialog_title)).getText().toString());
            } else if (fragment instanceof ConfigureRemoteControlDialog) {
                assertEquals(activity.getString(R.string.firetv_configuration_instructions),
                        ((TextView) dialog.findViewById(R.id.txt_configuration_instructions)).getText().toString());
            }
        }
        // the restored one and the one the rebuilt remote screen shows
        assertEquals(2, redirects);
    }

    @Test
    public void ratePromptAtFifthPressOpensTheStoreAndOptsOut() throws Exception {
        startApp();
        openRemote(0);
        answerConnectDialog(false);

        // Four presses stay below the prompt threshold.
        press(4);
        assertNull(shownDialogWith(R.id.rate_now_btn));
        press(1);
        // the review stand-in fails, so the app's own rate dialog shows
        Dialog rate = shownDialogWith(R.id.rate_now_btn);
        assertNotNull(rate);
        rate.findViewById(R.id.rate_now_btn).performClick();
        idle();

        // The rate button starts a market intent for the app's package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelsalio.philips_remote", store.getDataString());
        assertFalse(rate.isShowing());
        // Rating sets the rc_opt_out flag, so the prompt is not offered again.
        assertTrue(SharedPrefHelper.getInstance(activity).isFlagEnabled("rc_opt_out", false));
    }

    @Test
    public void isItWorkingDialogAtEighthAndEleventhPressFollowsTheAnswers() throws Exception {
        startApp();
        openRemote(0);
        answerConnectDialog(false);
        press(5);
        // Declining the rate prompt clears it while press counting goes on.
        shownDialogWith(R.id.rate_no_btn).findViewById(R.id.rate_no_btn).performClick();

        // Presses 6 and 7 bring nothing.
        press(2);
        assertNull(isWorkingDialog());
        press(1); // 8th
        Dialog dialog = isWorkingDialog();
        assertVisible(dialog, R.id.remote_not_working_overlay_01);
        // Without a link, "no" leads to the second overlay with infrared advice.
        click(dialog, R.id.no_remote_work); // not connected: the infrared advice
        assertVisible(dialog, R.id.remote_not_working_overlay_02);
        click(dialog, R.id.ok_second_screen);
        assertNull(isWorkingDialog());

        // Presses 9 to 11; the 11th shows the follow-up overlay.
        press(3); // 11th: asked again, as a follow-up
        dialog = isWorkingDialog();
        assertVisible(dialog, R.id.remote_not_working_overlay_03);
        click(dialog, R.id.yes_remote_work02);
        assertVisible(dialog, R.id.exit_message_layout_overlay);
        click(dialog, R.id.close_remote_work);
        assertNull(isWorkingDialog());

        // both answers given: on the next run the 8th press asks nothing
        stopApp();
        startApp();
        openRemote(0);
        answerConnectDialog(false);
        press(8);
        assertNull(isWorkingDialog());
    }

    @Test
    public void watchVideoAtTwelfthPressMakesTheUserAdsFreeAndHidesTheBanner() throws Exception {
        startApp();
        // a user who has answered the rate and is-it-working dialogs before
        SharedPrefHelper prefs = SharedPrefHelper.getInstance(activity);
        // Presetting these three flags skips the rate and is-it-working dialogs, so the 12th press
        // reaches the video offer directly.
        prefs.setFlag("rc_opt_out", true);
        prefs.setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG", true);
        prefs.setFlag("SHOWED_IS_REMOTE_WORKING_DIALOG02", true);
        openRemote(0);
        answerConnectDialog(false);
        View banner = activity.findViewById(R.id.bannerAdView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        press(11);
        assertNull(shownDialogWith(R.id.watch_reward_yes));
        press(1);
        Dialog video = shownDialogWith(R.id.watch_reward_yes);
        assertNotNull(video);
        click(video, R.id.watch_reward_yes);
        assertFalse(video.isShowing());

        // the rewarded ad covered the screen; back on it, the banner is gone
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    // --- helpers ---

    /** Taps the remote in the carousel at that position and waits for its picture and key rects. */
    private void openRemote(int position) throws InterruptedException {
        RecyclerView carousel = activity.findViewById(R.id.recyclerView);
        carousel.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.image_choose_remote_control).performClick();
        idle();
        picture = activity.findViewById(R.id.remote_image_view);
        // The picture loads after the click returns, so it is polled for up to 10 s.
        waitFor("the remote picture", () -> picture.getDrawable() != null, 10000);
        // the rects are rescaled to the picture at the layout after it is set
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touchLayer = activity.findViewById(R.id.remote_buttons_layout);
    }

    private void assertShows(int drawable) {
        // Assumes the picture is a BitmapDrawable; only its size is compared.
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), drawable);
        assertEquals(expected.getWidth(), shown.getWidth());
        assertEquals(expected.getHeight(), shown.getHeight());
    }

    /** A finger down and up at {x, y} given in the DP of a {w, h} model picture. */
    private void tap(float[] at) {
        // Scales model DP to view pixels. For RC01_POWER on a 400 x 1090 image: x = 40 * 400 / 200
        // = 80 and y = 35 * 1090 / 545 = 70.
        float x = at[0] * picture.getWidth() / at[2];
        float y = at[1] * picture.getHeight() / at[3];
        touchLayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN at the same point, 50 ms later in event time, making a short tap.
        touchLayer.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so the tap's sending and counting run before the caller asserts.
        idle();
    }

    private void press(int times) {
        for (int i = 0; i < times; i++) {
            tap(RC01_POWER);
        }
    }

    /** "No" on the connect-a-smart-device dialog, first ticking don't-show-again if asked. */
    private void answerConnectDialog(boolean dontShowAgain) {
        // The dialog is found by its No button, since the title alone also matches after
        // recreation.
        Dialog dialog = shownDialogWith(R.id.redirect_no);
        if (dontShowAgain) {
            ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        }
        click(dialog, R.id.redirect_no);
    }

    private Dialog isWorkingDialog() {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogFragRemoteWorking");
        // Returns null when the fragment is absent, has no dialog, or is no longer showing, so a
        // dismissed dialog counts as gone.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : fragment.getDialog();
    }

    private static Dialog shownDialogWith(int viewId) {
        // The shown-dialog list can still hold dialogs that were dismissed, so isShowing filters
        // them out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, int viewId) {
        // Idles after the click so the dialog's reaction is complete before the next check.
        dialog.findViewById(viewId).performClick();
        idle();
    }

    private static void assertVisible(Dialog dialog, int overlayId) {
        assertEquals(View.VISIBLE, dialog.findViewById(overlayId).getVisibility());
    }
}
