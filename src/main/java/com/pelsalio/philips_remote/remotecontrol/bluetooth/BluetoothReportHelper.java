/*
 * Packs a modifier and a key code into a two-byte HID report whose byte order depends on the
 * descriptor type, returning null for any other type.
 */
package com.pelsalio.philips_remote.remotecontrol.bluetooth;

import com.pelsalio.philips_remote.remotecontrol.bluetooth.hid.HidDescriptor;

public class BluetoothReportHelper {
    /**
     * One shared buffer is reused by every getReport call, so an array returned earlier changes on
     * the next call.
     */
    public static final byte[] reportData = new byte[2];

    public static byte[] getReport(int modifier, int keyCode, HidDescriptor.DescriptorType descriptorType) {
        if (HidDescriptor.DescriptorType.ID_KEYBOARD_CONTROL.equals(descriptorType)) {
            reportData[0] = (byte) modifier;
            reportData[1] = (byte) keyCode;

            return reportData;
        } else if (HidDescriptor.DescriptorType.ID_REMOTE_CONTROL.equals(descriptorType)) {
            reportData[0] = (byte) keyCode;
            reportData[1] = (byte) modifier;

            return reportData;
        }

        return null;
    }
}
