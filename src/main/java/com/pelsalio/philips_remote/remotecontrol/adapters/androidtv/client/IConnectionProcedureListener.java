package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client;

/**
 * What a TV client reports to its adapter while it connects.
 */
public interface IConnectionProcedureListener {
    void onConnected();

    void onSubscribeAdapter();

    /**
     * unresolvable: true ends the adapter's connect stream with an error, false with false.
     */
    void onFailure(String reason, boolean unresolvable);

    void doDeviceConfiguration();

    void onPairingRequest();
}
