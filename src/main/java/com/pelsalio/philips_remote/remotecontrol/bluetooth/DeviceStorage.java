/*
 * Keeps a list of HostDevice entries stored as JSON in the default shared preferences under a key
 * the caller supplies. The constructor loads the list. Each add or remove changes it in memory and
 * then calls save, which rewrites the whole list.
 */
package com.pelsalio.philips_remote.remotecontrol.bluetooth;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelsalio.philips_remote.common.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeviceStorage {
    private List<HostDevice> devices;
    private final Context context;
    private final String devicesKey;

    public DeviceStorage(final Context context, final String devicesKey) {
        this.context = context;
        this.devicesKey = devicesKey;
        load();
    }

    public void load() {
        // A missing key yields "[]", so a first run starts with an empty list.
        final String devicesJson = PreferenceManager.getDefaultSharedPreferences(context).getString(devicesKey, "[]");
        final Gson gson = new Gson();
        final Type type = new TypeToken<ArrayList<HostDevice>>() {
        }.getType();

        devices = gson.fromJson(devicesJson, type);
    }

    public void save() {
        // List.sort needs API 24, so the newest-first order by lastConnected is applied only
        // there; on older versions the list is saved in insertion order.
        if (Utils.verifyMinApiVersion(Build.VERSION_CODES.N))
            devices.sort((o1, o2) -> -Long.compare(o1.getLastConnected(), o2.getLastConnected()));

        final Gson gson = new Gson();
        final String devicesJson = gson.toJson(devices);

        // apply writes in the background, but the in-memory list is already current for callers.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(devicesKey, devicesJson).apply();
    }

    public List<HostDevice> getDevicesList() {
        // Returns the live list, so changes made through it are persisted only when save next
        // runs.
        return devices;
    }

    public HostDevice getDevice(final int index) {
        // Throws IndexOutOfBoundsException for an index outside the list rather than returning
        // null.
        return devices.get(index);
    }

    public HostDevice getDevice(final String address) {
        for (final HostDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Does not check for an existing entry with the same address; callers can use hasDevice first.
     */
    public void addDevice(final HostDevice device) {
        devices.add(device);
        save();
    }

    public void removeDevice(final int index) {
        final HostDevice device = getDevice(index);

        if (device != null) {
            removeDevice(device);
        }
    }

    public void removeDevice(final String address) {
        final HostDevice device = getDevice(address);

        if (device != null) {
            removeDevice(device);
        }
    }

    public void removeDevice(final HostDevice device) {
        devices.remove(device);
        save();
    }

    public boolean hasDevice(final String address) {
        return getDevice(address) != null;
    }
}
