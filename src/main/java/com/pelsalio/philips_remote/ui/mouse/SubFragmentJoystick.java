/*
 * Shows a joystick pad with left and right click buttons and turns its movement and button taps
 * into mouse input sent through the Controller given to the constructor. onCreateView inflates the
 * layout, then onViewCreated wires the joystick and buttons only when a Controller is present.
 * Joystick moves become x and y steps from angle and strength, scaled down by the strength seek
 * bar. They are sent only while the BLE control link reports connected.
 */
package com.pelsalio.philips_remote.ui.mouse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.MouseLayoutListener;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.hid.HidDescriptor;

import io.github.controlwear.virtual.joystick.android.JoystickView;

public class SubFragmentJoystick extends Fragment {

    private Controller remoteControl;

    public SubFragmentJoystick() {
        super();
    }

    public SubFragmentJoystick(Controller remoteControl) {
        super();
        this.remoteControl = remoteControl;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subfragment_pager_joystick, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A fragment built through the no-argument constructor has no Controller, so its buttons
        // and joystick stay unwired.
        if (remoteControl == null) return;
        configJoystick(view);
        Button btnLeftClick = view.findViewById(R.id.btn_mouse_left_click);
        Button btnRightClick = view.findViewById(R.id.btn_mouse_right_click);
        // Each tap sends a press report and then the shared release report, so a single tap makes
        // a full click.
        btnLeftClick.setOnClickListener(v -> {
            //pressLeftClick
            remoteControl.sendBluetoothReport(MouseLayoutListener.LEFT_CLICK_DOWN_REPORT, HidDescriptor.DescriptorType.ID_MOUSE);
            //pressLeftClickUp
            remoteControl.sendBluetoothReport(MouseLayoutListener.KEY_UP_REPORT, HidDescriptor.DescriptorType.ID_MOUSE);
        });

        btnRightClick.setOnClickListener(v -> {
            //pressRightClick
            remoteControl.sendBluetoothReport(MouseLayoutListener.RIGHT_CLICK_DOWN_REPORT, HidDescriptor.DescriptorType.ID_MOUSE);
            //pressRightClickUp
            remoteControl.sendBluetoothReport(MouseLayoutListener.KEY_UP_REPORT, HidDescriptor.DescriptorType.ID_MOUSE);
        });

    }


    private void configJoystick(View view) {
        SeekBar bar = view.findViewById(R.id.seekbar_mouse_strength);
        bar.setMax(50);
        bar.setProgress(30);
        JoystickView joystickView = view.findViewById(R.id.joystickView);
        joystickView.setOnMoveListener((angle, strength) -> {
            if (remoteControl.isBLEControlConnected()) {
                // Strength below 20 sends nothing, so small deflections near the centre do not
                // move the pointer.
                if (strength < 20) return;
                double base = strength ^ 2;
                int x = (int) (base * Math.cos(Math.toRadians(angle)));
                int y = (int) (base * Math.sin(Math.toRadians(angle)));

                // Higher seek bar progress means a smaller divisor and faster movement: at max 50
                // and progress 30 the divisor is 21, and at progress 50 it is 1. The +1 keeps it
                // from ever being zero.
                int offset = bar.getMax() - bar.getProgress() + 1;

                // y is negated so that pushing the joystick upward gives a negative y, which moves
                // a HID mouse pointer up.
                remoteControl.sendMouseEvent(x / offset, -y / offset);
            }
        }, 17);
    }


}
