/*
 * Drives a Vizio TV through a VizioClient: connect builds a fresh client wired to a listener that
 * reports progress and pushes the result into the Rx emitter inherited from RemoteControlAdapter.
 * The connection starts only when the returned Observable is subscribed. On a pairing request the
 * listener hands control to navigatePairing, and connectWithPin continues the pairing. Once
 * connected, sendKey launches apps reported by the TV by name, or sends what VizioKeyMappings
 * gives. cancelPairing, connectWithPin and getApps use client without a null check, so connect
 * must have run first.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.vizio;

import android.content.Context;
import android.util.Pair;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.common.ErrorUtils;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.adapters.RemoteControlAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.IConnectionProcedureListener;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class VizioAdapter extends RemoteControlAdapter {

    private final Context context;
    private VizioClient client;
    /**
     * Names of the apps last reported by the TV through getApps; null until getApps runs.
     */
    private Set<String> clientApps;

    private static final String TAG = "VizioAdapter";

    public VizioAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Observable<Boolean> connect(SSDPDevice ssdpDevice) {
        Log.d(TAG, "Connecting vizio tv.");
        isConnected = false;
        // Built as soon as connect is called, while client.connect runs only once the Observable
        // is subscribed.
        client = createClient();

        // subscribeOn(Schedulers.io()) runs this lambda, and so client.connect, on an IO thread;
        // timeout fails the stream with a TimeoutException if 500 seconds pass without an
        // emission.
        return Observable.<Boolean>create(connectionEmitter -> {
            // Stored before client.connect, because the listener callbacks emit through
            // connectionEmitter.
            this.connectionEmitter = connectionEmitter;
            client.connect(ssdpDevice.ipAddress, ssdpDevice.isLastConnectedDevice);
        }).timeout(500, TimeUnit.SECONDS).subscribeOn(Schedulers.io());
    }

    private VizioClient createClient() {
        VizioClient client = new VizioClient(context);
        client.setCliConnProcedureListener(createClientConnectionProcedureListener());
        return client;
    }

    @Override
    public boolean isConnected() {
        Log.d(TAG, "Remote control is connected: " + isConnected);
        if (client == null)
            return false;
        // A disagreement between the adapter's flag and the client's state is only logged; the
        // return below still needs both to be true.
        if (isConnected != client.isConnected()) {
            Log.e(TAG, "connection mismatch: " +
                    "(isConnected : " + isConnected +
                    " | client.isConnected() : " + client.isConnected() + ")");
        }
        return isConnected && client.isConnected();
    }

    @Override
    public void cancelPairing() {
        client.cancelPairing();
        super.cancelPairing();
    }

    @Override
    public void sendKey(String keyType) {
        if (isConnected()) {
            adapterLogEvent("send_key_type_event", keyType, true);
            // Apps reported by the TV are launched by name.
            if (clientApps != null && clientApps.size() > 0 && clientApps.contains(keyType)) {
                client.launchApp(keyType);
            } else {
                // Keys not in clientApps fall back to the static mapping; a null result is only
                // logged.
                VizioButtonData data = VizioKeyMappings.getKey(keyType);
                if (data != null) {
                    Log.d(TAG, "Trying to send vizio button: " + data);
                    // App entries are checked first; POWER reaches the dedicated power command
                    // only when its mapping is non-null and not an app, and every other key sends
                    // its code set and code.
                    if (data.isApp()) {
                        client.launchApp(data.getNameSpace(), data.getAppId(), data.getMessage());
                    } else if (ButtonKeyCode.POWER.getValue().equals(keyType)) {
                        client.sendPowerCommand();
                    } else {
                        client.sendCommand(data.getCodeSet(), data.getCode());
                    }
                } else {
                    Log.w(TAG, "Unknown key code");
                }
            }
        } else {
            Log.w(TAG, "You are not connected.");
        }
    }

    @Override
    public void connectWithPin(String pin) {
        Log.d(TAG, "Vizio tv after pin: " + pin);
        client.continuePairing(pin);
    }

    @Override
    public String getMacAddress() {
        return client != null ? client.getMacAddress() : "";
    }

    @Override
    public void disconnect() {
        // Superclass cleanup runs first, then the client disconnects if one exists.
        super.disconnect();
        if (client != null) {
            client.disconnect();
        }
    }

    @Override
    public String getAdapterTag() {
        return TAG;
    }

    @Override
    public List<Pair<String, String>> getApps() {
        // Refreshes the cache that sendKey matches against; each pair holds the app name as both
        // members.
        clientApps = client.getAppsList();
        List<Pair<String, String>> keys = new ArrayList<>();
        for (String app : clientApps) {
            keys.add(new Pair<>(app, app));
        }
        return keys;
    }

    private IConnectionProcedureListener createClientConnectionProcedureListener() {
        return new IConnectionProcedureListener() {
            @Override
            public void onConnected() {
                // Emits true, then reports progress and marks the adapter connected through
                // changeConnectionStatus.
                connectionEmitter.onNext(true);
                connProgressUpdater.onProgressChanged(context.getResources().getString(R.string.connection_succeeded));
                changeConnectionStatus(true);
            }

            @Override
            public void onFailure(String error, boolean unresolvable) {
                connProgressUpdater.onProgressChanged(error);
                Log.d(TAG, "Connect failed: " + error);
                // Unresolvable failures end the stream with an error, while others emit false and
                // complete normally; in both cases disconnect follows.
                if (unresolvable) {
                    connectionEmitter.onError(new RuntimeException(error));
                } else {
                    connectionEmitter.onNext(false);
                    connectionEmitter.onComplete();
                }
                disconnect();
            }

            @Override
            public void onPairingRequest() {
                connProgressUpdater.onProgressChanged(context.getResources().getString(R.string.start_pairing));
                // Without a pairing handler the attempt is torn down: disconnect, emit false and
                // complete, then report the fatal error.
                if (navigatePairing != null) {
                    navigatePairing.call();
                } else {
                    Log.e(TAG, "Navigation fragment call is null.");
                    disconnect();
                    connectionEmitter.onNext(false);
                    connectionEmitter.onComplete();
                    ErrorUtils.fatalError("navigatePairing is null.");
                }
            }

            @Override
            public void onSubscribeAdapter() {
                connProgressUpdater.onProgressChanged(context.getResources().getString(R.string.subscribing_client));
            }

            @Override
            public void doDeviceConfiguration() {
                connProgressUpdater.onProgressChanged(context.getResources().getString(R.string.ping_device_message));
            }
        };
    }
}
