/*
 * Receives the connection result from whichever adapter it is registered on.
 */
package com.pelsalio.philips_remote.remotecontrol;

public interface IConnectionListener {
    void onConnectionChange(boolean result);
}
