package com.pelsalio.philips_remote.remotecontrol.adapters.vizio;

import android.content.Context;

import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.IConnectionProcedureListener;

import java.util.HashSet;
import java.util.Set;

/**
 * SmartCast REST client for a Vizio TV.
 */
public class VizioClient {
    private final Context context;
    private IConnectionProcedureListener listener;
    private boolean connected = false;

    public VizioClient(Context context) {
        this.context = context;
    }

    public void setCliConnProcedureListener(IConnectionProcedureListener listener) {
        this.listener = listener;
    }

    public void connect(String ip, boolean isLastConnected) {
        listener.onFailure("Vizio TV not found.", false);
    }

    public boolean isConnected() {
        return connected;
    }

    public void continuePairing(String pin) {
    }

    public void cancelPairing() {
    }

    public void sendCommand(int codeSet, int code) {
    }

    public void sendPowerCommand() {
    }

    public void launchApp(String name) {
    }

    public void launchApp(int nameSpace, String appId, String message) {
    }

    public Set<String> getAppsList() {
        return new HashSet<>();
    }

    public String getMacAddress() {
        return "";
    }

    public void disconnect() {
        connected = false;
    }
}
