/*
 * Turns taps on a mouse area into Bluetooth mouse reports sent through Controller. A confirmed
 * single tap sends the left-click report and a double tap sends the right-click report, each
 * followed by the key-up report.
 */
package com.pelsalio.philips_remote.remotecontrol;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelsalio.philips_remote.remotecontrol.bluetooth.hid.HidDescriptor;

public class MouseLayoutListener extends GestureDetector.SimpleOnGestureListener {

    private final Controller remoteControl;
    public static final byte[] RIGHT_CLICK_DOWN_REPORT = {0x02, 0x00, 0x00};
    public static final byte[] LEFT_CLICK_DOWN_REPORT =  {0x01, 0x00, 0x00};
    public static final byte[] KEY_UP_REPORT =  {0x00, 0x00, 0x00};

    public MouseLayoutListener(Controller controller) {
        remoteControl = controller;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Down events are reported as not consumed.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean downSent = remoteControl.sendBluetoothReport(RIGHT_CLICK_DOWN_REPORT, HidDescriptor.DescriptorType.ID_MOUSE);
        boolean upSent = remoteControl.sendBluetoothReport(KEY_UP_REPORT, HidDescriptor.DescriptorType.ID_MOUSE);
        // True only when both reports were sent. Without a Bluetooth connection, both sends return
        // false.
        return downSent && upSent;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean downSent = remoteControl.sendBluetoothReport(LEFT_CLICK_DOWN_REPORT, HidDescriptor.DescriptorType.ID_MOUSE);
        boolean upSent = remoteControl.sendBluetoothReport(KEY_UP_REPORT, HidDescriptor.DescriptorType.ID_MOUSE);
        return downSent && upSent;
    }
}
