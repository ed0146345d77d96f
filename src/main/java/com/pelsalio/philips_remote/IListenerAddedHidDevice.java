/*
 * Listener called with the HostDevice that was added.
 */
package com.pelsalio.philips_remote;

import com.pelsalio.philips_remote.remotecontrol.bluetooth.HostDevice;

public interface IListenerAddedHidDevice {
    void onAdded(HostDevice device);
}
