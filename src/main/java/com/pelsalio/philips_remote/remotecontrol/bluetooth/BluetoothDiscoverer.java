package com.pelsalio.philips_remote.remotecontrol.bluetooth;

/**
 * Holds what is known of a Bluetooth device before it is stored as a HostDevice.
 */
public class BluetoothDiscoverer {

    public static class DiscoveredDevice {
        public final String name;
        public final String mac;
        public final int deviceClass;

        public DiscoveredDevice(String name, String mac, int deviceClass) {
            this.name = name;
            this.mac = mac;
            this.deviceClass = deviceClass;
        }
    }
}
