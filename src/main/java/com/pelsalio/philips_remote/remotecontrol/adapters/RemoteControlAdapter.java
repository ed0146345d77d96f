/*
 * Abstract base that every TV link adapter extends. Subclasses implement connecting, PIN pairing,
 * key sending, app listing and the tag. The base keeps the connected flag, the current connect
 * stream's emitter, the progress and pairing callbacks, and the listener list.
 * changeConnectionStatus sets the flag and then notifies each registered listener, and the default
 * disconnect and cancelPairing reach the listeners through it.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.pelsalio.philips_remote.INavigatePairing;
import com.pelsalio.philips_remote.MainApplication;
import com.pelsalio.philips_remote.remotecontrol.IConnectionListener;
import com.pelsalio.philips_remote.service.EventsService;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;
import com.pelsalio.philips_remote.ui.ConnectFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every TV link. connect returns an Observable that emits true when the TV is
 * connected and false when this adapter can't reach it, so Controller moves on to the next one.
 */
public abstract class RemoteControlAdapter {
    protected final Context context;
    protected boolean isConnected = false;
    /**
     * The base never sets this; a subclass stores its connect stream's emitter here to report the
     * result later.
     */
    protected ObservableEmitter<Boolean> connectionEmitter;
    protected ConnectFragment.IUpdateConnectionProgress connProgressUpdater;
    protected INavigatePairing navigatePairing;
    /**
     * registerConnectionListener keeps nulls and duplicates out of this list.
     */
    private final List<IConnectionListener> connectionListeners = new ArrayList<>();

    public RemoteControlAdapter(Context context) {
        this.context = context;
    }

    public abstract Observable<Boolean> connect(SSDPDevice ssdpDevice);

    public abstract void connectWithPin(String pinCode);

    public abstract void sendKey(String keyCode);

    public abstract List<Pair<String, String>> getApps();

    public abstract String getMacAddress();

    public abstract String getAdapterTag();

    /**
     * By default, cancelling pairing is a plain disconnect. AndroidtvAdapter overrides it to fail
     * the pending attempt instead.
     */
    public void cancelPairing() {
        disconnect();
    }

    public void disconnect() {
        changeConnectionStatus(false);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isSupportMouseKeyboard() {
        return false;
    }

    public boolean isDisplayAdapterConfigureDialog() {
        return false;
    }

    public void setOnPairingRequest(INavigatePairing navigatePairing) {
        this.navigatePairing = navigatePairing;
    }

    public void registerConnectionListener(IConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void unregisterConnectionListener(IConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void setConnProgressUpdater(ConnectFragment.IUpdateConnectionProgress connProgressUpdater) {
        this.connProgressUpdater = connProgressUpdater;
    }

    protected void changeConnectionStatus(boolean connected) {
        isConnected = connected;
        // Iterates over a copy so that a listener can unregister itself or another listener during
        // the callback without a ConcurrentModificationException.
        for (IConnectionListener listener : new ArrayList<>(connectionListeners)) {
            listener.onConnectionChange(connected);
        }
    }

    protected void adapterLogEvent(String event, String msg, boolean isSuccess) {
        Bundle info = new Bundle();
        info.putString(EventsService.ADAPTER_NAME, getAdapterTag());
        Context app = context.getApplicationContext();
        // The event is dropped when the application object is not a MainApplication or its
        // appContainer is still null.
        if (app instanceof MainApplication && ((MainApplication) app).appContainer != null) {
            ((MainApplication) app).appContainer.getEventsService().saveLogEvent(info, event, msg, isSuccess);
        }
    }

    @Override
    public String toString() {
        // The tag doubles as the adapter's printed name in logs and string concatenation.
        return getAdapterTag();
    }
}
