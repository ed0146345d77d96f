package com.pelsalio.philips_remote.remotecontrol.bluetooth.hid;

import java.util.HashMap;
import java.util.Map;

/**
 * In the description below all values are written using the 0x prefix.
 */
public class HidDescriptor {

    /**
     * Three application collections, each tagged with a Report ID from DescriptorType, which must
     * match the id passed to sendReport. Payload after the ID: keyboard is 1 modifier byte plus 1
     * keycode byte; consumer is one 10-bit usage, carried in two little-endian bytes; mouse is 3
     * button bits plus 5 padding bits, then signed X and Y bytes (3 bytes).
     */
    public static final byte[] DESCRIPTOR_DATA = {
            // Keyboard Report Descriptor
            0x05, 0x01, // USAGE_PAGE (Generic Desktop)
            0x09, 0x06, // USAGE (Keyboard)
            (byte)0xa1, 0x01, // COLLECTION (Application)
            (byte)0x85, (byte) DescriptorType.ID_KEYBOARD_CONTROL.getValue(), // Report ID
            // Modifier keys
            0x05, 0x07, // USAGE_PAGE (Key Codes)
            0x19, (byte)0xe0, // USAGE_MINIMUM (224)
            0x29, (byte)0xe7, // USAGE_MAXIMUM (231)
            0x15, 0x00, // LOGICAL_MINIMUM (0)
            0x25, 0x01, // LOGICAL_MAXIMUM (1)
            0x75, 0x01, // REPORT_SIZE (1)
            (byte)0x95, 0x08, // REPORT_COUNT (8)
            (byte)0x81, 0x02, // INPUT (Data,Var,Abs,NWrp,Lin,Pref,NNul,Bit)
            // Keycode
            0x75, 0x08, // REPORT_SIZE (8)
            (byte)0x95, 0x01, // REPORT_COUNT (1)
            0x15, 0x00, // LOGICAL_MINIMUM (0)
            0x26, (byte)0xff, (byte)0x00, // LOGICAL_MAXIMUM (255)
            0x05, 0x07, // USAGE_PAGE (Key Codes)
            0x19, 0x00, // USAGE_MINIMUM (0)
            0x29, (byte)0xff, // USAGE_MAXIMUM (255)
            (byte)0x81, 0x00, // INPUT (Data,Ary,Abs,NWrp,Lin,Pref,NNul,Bit)
            (byte)0xc0, // END_COLLECTION
            // Consumer Report Descriptor
            0x05, 0x0c, // USAGE_PAGE (Consumer)
            0x09, 0x01, // USAGE (Consumer Control)
            (byte)0xa1, 0x01, // COLLECTION (Application)
            (byte)0x85, (byte) DescriptorType.ID_REMOTE_CONTROL.getValue(), // Report ID
            // Usage code (10 bits)
            0x19, 0x00, // USAGE_MINIMUM (Unassigned)
            0x2a, (byte)0xff, 0x03, // USAGE_MAXIMUM (1023)
            0x75, 0x0a, // REPORT_SIZE (10)
            (byte)0x95, 0x01, // REPORT_COUNT (1)
            0x15, 0x00, // LOGICAL_MINIMUM (0)
            0x26, (byte)0xff, 0x03, // LOGICAL_MAXIMUM (1023)
            (byte)0x81, 0x00, // INPUT (Data,Ary,Abs,NWrp,Lin,Pref,NNul,Bit)
            (byte)0xc0, // END_COLLECTION

            // Mouse Descriptor Report
            0x05, 0x01,                 // USAGE_PAGE (Generic Desktop)
            0x09, 0x02,                 // USAGE (Mouse)
            (byte)0xa1, 0x01,           // COLLECTION (Application)
            (byte)0x85, (byte) DescriptorType.ID_MOUSE.getValue(),           // REPORT_ID (3)
            0x09, 0x01,                //   USAGE (Pointer)
            (byte)0xa1, 0x00,                 //   COLLECTION (Physical)
            0x05, 0x09,                 //     USAGE_PAGE (Button)
            0x19, 0x01,                 //     USAGE_MINIMUM (Button 1)
            0x29, 0x03,                 //     USAGE_MAXIMUM (Button 3)
            0x15, 0x00,                 //     LOGICAL_MINIMUM (0)
            0x25, 0x01,                 //     LOGICAL_MAXIMUM (1)
            (byte)0x95, 0x03,                 //     REPORT_COUNT (3)
            0x75, 0x01,                 //     REPORT_SIZE (1)
            (byte) 0x81, 0x02,                 //     INPUT (Data,Var,Abs)
            (byte)0x95, 0x01,                 //     REPORT_COUNT (1)
            0x75, 0x05,                   //     REPORT_SIZE (5)
            (byte)0x81, 0x03,                 //     INPUT (Cnst,Var,Abs)
            0x05, 0x01,                 //     USAGE_PAGE (Generic Desktop)
            0x09, 0x30,                 //     USAGE (X)
            0x09, 0x31,                 //     USAGE (Y)
            0x15, (byte)0x81,                 //     LOGICAL_MINIMUM (-127)
            0x25, 0x7f,                 //     LOGICAL_MAXIMUM (127)
            0x75, 0x08,                 //     REPORT_SIZE (8)
            (byte)0x95, 0x02,                 //     REPORT_COUNT (2)
            (byte)0x81, 0x06,                 //     INPUT (Data,Var,Rel)
            (byte)0xc0,                       //     END_COLLECTION
            (byte)0xc0

    };

    /**
     * The values are the report IDs written into DESCRIPTOR_DATA and sent with every report. They
     * must stay unique and nonzero, because report ID 0 is reserved in HID.
     */
    public enum DescriptorType {
        ID_KEYBOARD_CONTROL(1),
        ID_REMOTE_CONTROL(2),
        ID_MOUSE(3);

        private static final Map<Integer, DescriptorType> lookup = new HashMap<>();

        static {
            // Filled in a static block rather than in the constructor, because an enum's static
            // fields are not yet initialized while its constants are constructed.
            for (DescriptorType type : DescriptorType.values()) {
                lookup.put(type.getValue(), type);
            }
        }

        private final int value;

        DescriptorType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for an id with no constant, e.g. 0 or 4.
         */
        public static DescriptorType get(final int value) {
            return lookup.get(value);
        }
    }
}
