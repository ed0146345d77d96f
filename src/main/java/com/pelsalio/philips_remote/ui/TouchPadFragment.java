/*
 * Drives the touchpad screen by wiring the touch area, the volume seekbar, the volume and channel
 * buttons, an optional text box and a connect switch to the Controller taken from the host
 * Orchestrator activity, each turning user input into sendKey calls. onAttach must run before
 * onViewCreated, because the controller and the ad service are read from the attached host.
 * Connection changes come back through an IConnectionListener that onViewCreated registers and
 * onDestroyView removes. Every path ends in setConnectOrDisconnectViews, which keeps the switch,
 * its caption and the status line in step. The switch either navigates to the connect screen,
 * carrying this fragment's arguments, or disconnects directly.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.IConnectionListener;
import com.pelsalio.philips_remote.remotecontrol.TouchpadListener;
import com.pelsalio.philips_remote.remotecontrol.adapters.vestel.VestelAdapter;
import com.pelsalio.philips_remote.service.AdmobCustomService;
import com.google.android.gms.ads.AdView;

public class TouchPadFragment extends Fragment {

    private final static String TAG = TouchPadFragment.class.getSimpleName();
    /**
     * Assigned in onViewCreated from the orchestrator; the view callbacks below dereference it
     * without a null check.
     */
    private Controller remoteControl;
    /**
     * Kept from onAttach only while still unset, then replaced in onViewCreated by
     * requireContext().
     */
    private Context context;
    private NavController navController;
    private SwitchCompat switchConnectRemote;
    private TextView txtConnectOrDisconnectToggle;
    private TextView txtConnectionStatusLine;
    private GestureDetectorCompat touchpadGestureDetector;
    private AdView bannerView;
    private AdmobCustomService admobCustomService;
    private EditText keyboardControlView;
    /**
     * The host activity, cast in onAttach; a host that does not implement Orchestrator makes that
     * cast throw ClassCastException.
     */
    private Orchestrator orchestrator;
    /**
     * Held in a field so onDestroyView unregisters the same instance that onViewCreated
     * registered.
     */
    private IConnectionListener connectionListener;


    /**
     * Stamps this fragment's destination id into its arguments under
     * choose_remote_after_connect_dest; handleSwitchConnectToggle later passes this bundle on to
     * connectFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A fragment created without arguments gets a fresh bundle, so the put below never writes
        // into null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("choose_remote_after_connect_dest", R.id.touchPadFragment);
        setArguments(bundle);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        orchestrator = (Orchestrator) context;

        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Resyncs the connection views on every return, since the state can change while the fragment
     * is paused; the ads-free check also reruns here, so a status gained later hides the banner on
     * the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // set connect or disconnect text view
        if (remoteControl != null) {
            setConnectOrDisconnectViews(remoteControl.isConnected());
        }

        if (bannerView != null && admobCustomService != null) {
            // hide the banner if the user has "ads free"
            if (admobCustomService.userHasAdsFree())
                bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_touch_pad, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener holds this view: the next view registers its own.
        remoteControl.unregisterConnectionListener(connectionListener);
    }

    /**
     * Order matters: setConnectSwitch and the two findViewById calls must run before the first
     * setConnectOrDisconnectViews, because that method writes all three views. The listener posts
     * to the UI thread so the view update runs there, whichever thread the controller reports on.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = requireContext();
        FragmentActivity activity = requireActivity();

        navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        remoteControl = orchestrator.getRemoteControl();
        admobCustomService = orchestrator.getAdmobService();

        // set connect or disconnect switch
        setConnectSwitch(view);

        // for connection status line
        txtConnectionStatusLine = view.findViewById(R.id.txt_connection_status_line);

        // for connect or disconnect text above switch
        txtConnectOrDisconnectToggle = view.findViewById(R.id.txt_connect_device_status_change);

        // set connect or disconnect text view
        setConnectOrDisconnectViews(remoteControl.isConnected());

        // set actionBar buttons
        setHeaderBarButtons(view);

        // set connection listener
        // first create a listener:
        connectionListener = isConnected -> {
            // then update the connection views on the UI thread
            activity.runOnUiThread(() -> setConnectOrDisconnectViews(isConnected));
        };
        // then register it as a listener
        remoteControl.registerConnectionListener(connectionListener);

        // config touchpad
        configTouchpad(view);

        // config volume seekbar
        configVolumeSeekbar(view);

        // config barButtons
        configBarButtons(view);

        // config keyboard
        configKeyboard(view);

        // set the ad area
        // Kept so onResume can hide the banner for ads-free users.
        bannerView = view.findViewById(R.id.bannerAdView);
        // The banner is loaded unconditionally; onResume, which runs after this, hides it for
        // ads-free users.
        admobCustomService.loadBanner(bannerView);
    }

    /**
     * Shows the text box only for the Vestel adapter; with any other adapter, keyboardControlView
     * stays null and no listeners are attached.
     */
    private void configKeyboard(View view) {

        if (remoteControl.getCurrentAdapterTag().equals(VestelAdapter.TAG)) {

            LinearLayout keyboardLayout = view.findViewById(R.id.keyboard_layout);
            keyboardLayout.setVisibility(View.VISIBLE);
            keyboardControlView = view.findViewById(R.id.keyboard_control);

            // Acts on key-up only. A DEL on an already empty box is forwarded, since no text
            // change would report it, and every other key-up is consumed without sending. Key-down
            // returns false so the EditText still handles it.
            keyboardControlView.setOnKeyListener((v, keyCode, keyEvent) -> {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    String key = KeyEvent.keyCodeToString(keyCode);
                    if (ButtonKeyCode.DEL.getValue().equals(key) && keyboardControlView.getText().length() == 0) {
                        remoteControl.sendKey(key);
                    }
                    return true;
                }
                return false;
            });

            keyboardControlView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // A shrinking text sends one DEL per change, however many characters went.
                    // Example: "abc" to "ab" gives before=1, count=0. Otherwise only the last
                    // character inserted is sent, so pasting "xyz" sends "z".
                    if (before > count) {
                        remoteControl.sendKey(ButtonKeyCode.DEL.getValue());
                    } else {
                        // start + count marks the end of the inserted range, so typing "a" into an
                        // empty box gives start=0, count=1 and sends s.charAt(0). A zero sum means
                        // nothing was inserted, so there is no character to send.
                        if (start + count > 0) {
                            remoteControl.sendKey(String.valueOf(s.charAt(start + count - 1)));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    private void setHeaderBarButtons(View view) {

        // set actionBar buttons
        TextView launchAppsBarButton = view.findViewById(R.id.launch_apps_bar_btn);
        // The apps button is shown only while connected and while the controller lists at least
        // one app.
        launchAppsBarButton.setVisibility((remoteControl.isConnected() && remoteControl.getApps().size() > 0) ? View.VISIBLE : View.GONE);
        TextView remoteControlBarButton = view.findViewById(R.id.remote_control_bar_btn);
        TextView touchPadBarButton = view.findViewById(R.id.touchpad_bar_btn);
        // Popping back to chooseRemoteFragment before navigating keeps one screen above it as the
        // user switches tabs. The ad service's pop flag is set between the pop and the navigate.
        launchAppsBarButton.setOnClickListener(v -> {
            // pop back stack up to chooseRemoteFragment (don't include chooseRemoteFragment)
            navController.popBackStack(R.id.chooseRemoteFragment, false);
            if (admobCustomService != null)
                admobCustomService.setPopStackNavigation(true);
            // navigate forward to apps fragment
            navController.navigate(R.id.appsFragment);
        });
        remoteControlBarButton.setOnClickListener(v -> {
            // pop back stack up to chooseRemoteFragment (don't include chooseRemoteFragment)
            navController.popBackStack(R.id.chooseRemoteFragment, false);
            if (admobCustomService != null)
                admobCustomService.setPopStackNavigation(true);
            // navigate forward to remote fragment
            navController.navigate(R.id.remoteFragment);
        });
        touchPadBarButton.setTypeface(null, Typeface.BOLD); // means this page (also don't respond on click)
        touchPadBarButton.setBackgroundColor(Color.parseColor("#52EEEEEE"));
    }

    /**
     * Each button sends exactly one key per click, using the single-argument sendKey, unlike the
     * seekbar below.
     */
    private void configBarButtons(View view) {
        // configure bar buttons
        Button btnVolUp = view.findViewById(R.id.volup);
        Button btnVolDn = view.findViewById(R.id.voldown);
        Button btnChUp = view.findViewById(R.id.chup);
        Button btnChDn = view.findViewById(R.id.chdown);
        btnVolUp.setOnClickListener(v -> remoteControl.sendKey(ButtonKeyCode.VOLUME_UP.getValue()));
        btnVolDn.setOnClickListener(v -> remoteControl.sendKey(ButtonKeyCode.VOLUME_DOWN.getValue()));
        btnChUp.setOnClickListener(v -> remoteControl.sendKey(ButtonKeyCode.CHANNEL_UP.getValue()));
        btnChDn.setOnClickListener(v -> remoteControl.sendKey(ButtonKeyCode.CHANNEL_DOWN.getValue()));
    }

    /**
     * The seekbar is not tied to the TV's real volume. It starts at 20, and each progress change
     * sends one relative key.
     */
    private void configVolumeSeekbar(View view) {

        // set volume
        ImageView icVolume = view.findViewById(R.id.ic_volume);
        SeekBar volumeSeekBar = view.findViewById(R.id.volume_seekbar);
        // Set before the listener is attached, so this initial value sends no key.
        volumeSeekBar.setProgress(20);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at -1, so the first change to any value above 0 counts as volume up.
            int prevValue = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each callback sends exactly one key whatever the jump: 20 to 15 in one callback
                // sends a single VOLUME_DOWN, and reaching 0 sends VOLUME_MUTE instead.
                if (progress <= 0) {
                    remoteControl.sendKey(ButtonKeyCode.VOLUME_MUTE.getValue(), false);
                    icVolume.setImageResource(R.drawable.ic_volume_mute);
                } else {
                    if (progress < this.prevValue) {
                        remoteControl.sendKey(ButtonKeyCode.VOLUME_DOWN.getValue(), false);
                        icVolume.setImageResource(R.drawable.ic_volume);
                    } else {
                        remoteControl.sendKey(ButtonKeyCode.VOLUME_UP.getValue(), false);
                        icVolume.setImageResource(R.drawable.ic_volume);
                    }
                }
                this.prevValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Gestures reach TouchpadListener only while connected. Returning true consumes every event,
     * so the detector receives whole down-to-up sequences.
     */
    private void configTouchpad(View view) {

        // detect touch for touchpad view
        touchpadGestureDetector = new GestureDetectorCompat(context, new TouchpadListener(remoteControl));

        // get layout for touchpadGestureDetector and set onTouchListener
        LinearLayout touchpadLayout = view.findViewById(R.id.touchpad_layout);
        touchpadLayout.setOnTouchListener((v, motionEvent) -> {
            if (remoteControl.isConnected()) {
                touchpadGestureDetector.onTouchEvent(motionEvent);
            } else if (switchConnectRemote.isChecked()) {
                setConnectOrDisconnectViews(false);
            }
            return true;
        });
    }

    /**
     * Single place where the switch, its caption and the status line change together. setChecked
     * does not fire the switch's click listener, so this never re-enters
     * handleSwitchConnectToggle.
     */
    private void setConnectOrDisconnectViews(boolean connected) {

        if (connected) {
            txtConnectOrDisconnectToggle.setText(R.string.disconnect);
            // Joins the connected string, a " | " separator and the controller's name.
            String msg = context.getResources().getString(R.string.connected) + " | " + remoteControl.getRemoteControlName();
            txtConnectionStatusLine.setText(msg);
        } else {
            txtConnectOrDisconnectToggle.setText(R.string.connect_device);
            txtConnectionStatusLine.setText(R.string.you_are_not_connected);
        }

        switchConnectRemote.setChecked(connected);
    }

    private void setConnectSwitch(View view) {
        // set connect or disconnect views and setup listeners
        RelativeLayout switchConnectLayout = view.findViewById(R.id.layout_switch_connect_device);
        switchConnectRemote = view.findViewById(R.id.switch_connect_remote);

        // set the switch on and off drawables
        switchConnectRemote.setTrackDrawable(ContextCompat.getDrawable(context, R.drawable.custom_track));
        switchConnectRemote.setThumbDrawable(ContextCompat.getDrawable(context, R.drawable.custom_thumb));

        switchConnectRemote.setOnClickListener(v -> handleSwitchConnectToggle(switchConnectRemote));
        // Clicks on the surrounding layout don't reach the switch, so it is toggled by hand before
        // the shared handler reads it. A click on the switch itself has already flipped it when
        // its listener runs.
        switchConnectLayout.setOnClickListener(v -> {
            switchConnectRemote.toggle(); // manually toggle the switch
            handleSwitchConnectToggle(switchConnectRemote);
        });

        // consume move events so the switch can't be dragged
        switchConnectRemote.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_MOVE);
    }

    /**
     * Reads the switch after it has flipped. On means the user asked to connect, so it navigates
     * with the arguments holding the return destination. Off disconnects at once.
     */
    private void handleSwitchConnectToggle(SwitchCompat switchConnect) {

        if (switchConnect.isChecked()) {
            // changed to checked (the switch is on now after clicking it)
            // navigate forward to connectFragment
            navController.navigate(R.id.connectFragment, getArguments());
        } else {
            // changed to unchecked after clicking (we need to disconnect)
            Log.d(TAG, "disconnecting...");
            // The views are refreshed from isConnected() afterwards, not forced to false, so they
            // show whatever state disconnect leaves.
            remoteControl.disconnect();

            // manually update the connection views
            setConnectOrDisconnectViews(remoteControl.isConnected());
        }
    }
}
