/*
 * Hosts the Bluetooth remote screen. It has a two-tab pager with mouse and joystick sub-fragments,
 * a connect switch, a keyboard text field and a D-pad, and all of them act through the Controller
 * supplied by the host. onAttach takes the host activity as the Orchestrator. onViewCreated then
 * gets the Controller, initialises Bluetooth and wires the pager, switch, status texts, keyboard
 * and D-pad in that order, and may finally show a redirect dialog. setConnectOrDisconnectViews
 * keeps the status texts and the switch in step, and onResume calls it again so the screen matches
 * the live connection.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.KeyboardControllerBluetooth;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.KeyboardKeyMappings;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.hid.HidDescriptor;
import com.pelsalio.philips_remote.ui.dialogs.RedirectDialogToSearchDevice;
import com.pelsalio.philips_remote.ui.mouse.SubFragmentJoystick;
import com.pelsalio.philips_remote.ui.mouse.SubFragmentMouse;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

public class MouseKeyboardFragment extends Fragment {
    private static final String TAG = MouseKeyboardFragment.class.getSimpleName();
    /**
     * Set in onAttach; it is the only source of the Controller.
     */
    private Orchestrator orchestrator;
    private Controller remoteControl;
    private TextView txtConnectionStatusLine;
    private TextView txtConnectOrDisconnectToggle;
    private SwitchCompat switchConnectRemote;
    private Context context;
    private NavController navController;
    /**
     * Lives as long as the fragment instance, not its view, so the sub-fragments survive view
     * recreation.
     */
    private final ArrayList<Fragment> viewPagerControls = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mouse_keyboard, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement Orchestrator, otherwise this cast throws
        // ClassCastException.
        orchestrator = ((Orchestrator) context);
        if (this.context == null)
            this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // remoteControl is only assigned in onViewCreated; the check skips the refresh until that
        // has run.
        if (remoteControl != null) {
            // Refresh the views with the current Bluetooth connection state
            setConnectOrDisconnectViews(remoteControl.isBLEControlConnected());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Overwrites whatever onAttach stored with the context current at view creation.
        context = requireContext();
        navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);

        remoteControl = orchestrator.getRemoteControl();
        // Bluetooth is initialised before any of the steps below query the connection state or
        // send reports.
        remoteControl.initBluetooth();

        configViewPager(view);

        // The switch must be found before the first setConnectOrDisconnectViews call, which sets
        // its checked state.
        setConnectSwitch(view);

        // The status texts are also looked up before that first call, which writes into them.
        txtConnectionStatusLine = view.findViewById(R.id.txt_connection_status_line);
        txtConnectOrDisconnectToggle = view.findViewById(R.id.txt_connect_device_status_change);

        // Set initial view states
        setConnectOrDisconnectViews(remoteControl.isBLEControlConnected());

        // Create keyboard controller
        EditText keyboardControlView = view.findViewById(R.id.keyboard_control);
        KeyboardControllerBluetooth kcb = new KeyboardControllerBluetooth(remoteControl);
        remoteControl.configKeyboardControl(kcb, keyboardControlView);

        activateBleControl(view);
        // Hide the control modes bar
        View controlModesBar = view.findViewById(R.id.control_modes_bar_layout);
        controlModesBar.setVisibility(View.GONE);

        showRedirectDialogToSearchDevice();
    }

    private void configViewPager(@NonNull View view) {
        // The size check keeps a recreated view from adding a second mouse/joystick pair to the
        // list.
        if (viewPagerControls.size() < 2) {
            viewPagerControls.add(new SubFragmentMouse(context, remoteControl));
            viewPagerControls.add(new SubFragmentJoystick(remoteControl));
        }

        // The adapter reads viewPagerControls from this fragment, so the list must be filled
        // first.
        MouseControlCollectionAdapter adapter = new MouseControlCollectionAdapter(this);
        ViewPager2 viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Disable swipe between tabs
        viewPager.setUserInputEnabled(false);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {
                    // Position 0 is the mouse and any other position is the joystick, matching the
                    // order the list is filled.
                    if (position == 0) {
                        tab.setText("Mouse");
                    } else {
                        tab.setText("Joystick");
                    }
                }).attach();
    }

    private void setConnectSwitch(@NonNull View v) {
        RelativeLayout layoutSwitch = v.findViewById(R.id.layout_switch_connect_device);
        switchConnectRemote = v.findViewById(R.id.switch_connect_remote);

        switchConnectRemote.setTrackDrawable(ContextCompat.getDrawable(context, R.drawable.custom_ble_track));

        // Change thumb when ON/OFF
        switchConnectRemote.setThumbDrawable((ContextCompat.getDrawable(context, R.drawable.custom_ble_thumb)));

        // This is for the click on the switch box itself (instead of clicking on the whole layout which is the listener below)
        switchConnectRemote.setOnClickListener((view) -> handleSwitchConnectToggle(switchConnectRemote));

        // This is for the click on the whole layout
        layoutSwitch.setOnClickListener((view) -> {
            // Toggling before the handler runs means isChecked already reflects the user's new
            // choice.
            switchConnectRemote.toggle();
            handleSwitchConnectToggle(switchConnectRemote);
        });

        // Ignore drag gestures on the switch
        switchConnectRemote.setOnTouchListener((view, event) -> {
            final int action = event.getActionMasked();
            // Returning true for ACTION_MOVE consumes drags so the thumb cannot be slid. Every
            // other action passes through to normal click handling.
            return action == MotionEvent.ACTION_MOVE;
        });
    }

    private void handleSwitchConnectToggle(@NonNull SwitchCompat switchConnectRemote) {
        if (switchConnectRemote.isChecked()) {
            // The switch stays checked while navigating. When views are set up again or resumed,
            // it is reset from the real connection state.
            navController.navigate(R.id.connectBluetoothFragment, getArguments());
        } else {
            Log.d(TAG, "disconnecting...");
            // Turning the switch off disconnects immediately and updates the views without waiting
            // for any callback.
            remoteControl.disconnectBluetoothControl();
            setConnectOrDisconnectViews(false);
        }
    }

    /**
     * Needs txtConnectionStatusLine, txtConnectOrDisconnectToggle and switchConnectRemote to be
     * assigned first.
     */
    private void setConnectOrDisconnectViews(boolean isConnected) {
        if (isConnected) {
            txtConnectOrDisconnectToggle.setText(R.string.disconnect);
            String bluetoothDeviceName = remoteControl.getBluetoothDeviceName();
            // For a device named Living Room, the line reads the connected string, then " | Living
            // Room".
            String concatenatedStr = context.getResources().getString(R.string.connected) + " | " + bluetoothDeviceName;
            txtConnectionStatusLine.setText(concatenatedStr);
        } else {
            txtConnectOrDisconnectToggle.setText(R.string.connect_device);
            txtConnectionStatusLine.setText(R.string.you_are_not_connected);
        }

        // setChecked does not fire the click listeners, so syncing the switch here never triggers
        // a navigation or a disconnect.
        switchConnectRemote.setChecked(isConnected);

    }

    private void activateBleControl(@NonNull View view) {
        ImageButton btnLeft = view.findViewById(R.id.dpad_left_btn);
        ImageButton btnRight = view.findViewById(R.id.dpad_right_btn);
        ImageButton btnUp = view.findViewById(R.id.dpad_up_btn);
        ImageButton btnDown = view.findViewById(R.id.dpad_down_btn);
        Button btnHome = view.findViewById(R.id.dpad_home_btn);
        Button btnBack = view.findViewById(R.id.dpad_back_btn);
        Button btnOK = view.findViewById(R.id.dpad_ok_btn);

        // Each D-pad button sends one mapped key as a remote-control HID report, once per click.
        btnLeft.setOnClickListener(v -> remoteControl.sendBluetoothReport(KeyboardKeyMappings.BLE_LEFT, HidDescriptor.DescriptorType.ID_REMOTE_CONTROL));
        btnRight.setOnClickListener(v -> remoteControl.sendBluetoothReport(KeyboardKeyMappings.BLE_RIGHT, HidDescriptor.DescriptorType.ID_REMOTE_CONTROL));
        btnUp.setOnClickListener(v -> remoteControl.sendBluetoothReport(KeyboardKeyMappings.BLE_UP, HidDescriptor.DescriptorType.ID_REMOTE_CONTROL));
        btnDown.setOnClickListener(v -> remoteControl.sendBluetoothReport(KeyboardKeyMappings.BLE_DOWN, HidDescriptor.DescriptorType.ID_REMOTE_CONTROL));
        btnHome.setOnClickListener(v -> remoteControl.sendBluetoothReport(KeyboardKeyMappings.BLE_HOME, HidDescriptor.DescriptorType.ID_REMOTE_CONTROL));
        btnBack.setOnClickListener(v -> remoteControl.sendBluetoothReport(KeyboardKeyMappings.BLE_BACK, HidDescriptor.DescriptorType.ID_REMOTE_CONTROL));
        btnOK.setOnClickListener(v -> remoteControl.sendBluetoothReport(KeyboardKeyMappings.BLE_OK, HidDescriptor.DescriptorType.ID_REMOTE_CONTROL));
    }

    private void showRedirectDialogToSearchDevice() {
        // If not already connected to remote via BLE
        if (!remoteControl.isBLEControlConnected()) {

            // Check if dialog should be shown
            SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance(context);
            // A missing flag counts as false, so the dialog is shown until the flag is stored. The
            // same preference key is passed to the dialog below.
            boolean shouldNotShowDialog = sharedPrefHelper.isFlagEnabled("DONT_SHOW_BLE_REDIRECT_CHECKBOX", false);

            if (!shouldNotShowDialog) {
                FragmentManager fm = requireActivity().getSupportFragmentManager();
                String bodyText = context.getResources().getString(R.string.connect_dialog_bluetooth);
                RedirectDialogToSearchDevice redirectDialog = new RedirectDialogToSearchDevice(R.id.connectBluetoothFragment, "DONT_SHOW_BLE_REDIRECT_CHECKBOX", context.getResources().getString(R.string.connect_using_bluetooth), bodyText);
                redirectDialog.show(fm, "DialogBleFrag");
            }
        }
    }

    /**
     * Non-static inner class, so it reads the enclosing fragment's viewPagerControls directly.
     */
    public class MouseControlCollectionAdapter extends FragmentStateAdapter {
        public MouseControlCollectionAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // An out-of-range position falls back to the mouse tab instead of throwing.
            if (position >= viewPagerControls.size()) {
                position = 0;
            }
            // Returns the stored instance rather than building a new fragment on each call.
            return viewPagerControls.get(position);
        }

        @Override
        public int getItemCount() {
            return viewPagerControls.size();
        }
    }
}
