package com.pelsalio.philips_remote.remotecontrol.bluetooth;

/**
 * A stored HID host (the TV or computer the phone acts as mouse and keyboard for). Gson keeps it
 * in DeviceStorage. lastConnected is -1 until the first connection.
 */
public class HostDevice {
    private final String address;
    private final String name;
    private long lastConnected = -1;

    public HostDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public long getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(long lastConnected) {
        this.lastConnected = lastConnected;
    }
}
