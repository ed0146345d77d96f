/*
 * Drives a TV through a VestelClient and presents it through the RemoteControlAdapter contract.
 * Each connect call builds a fresh client and hands it a listener. That listener turns the
 * client's success or failure callbacks into emissions on the connection Observable and into
 * progress messages. sendKey works only after a successful connect: it checks both its own flag
 * and the client's, then chooses the numeric key path or the app path. The client, the inherited
 * connectionEmitter and the isConnected flag are shared between connect, the listener and sendKey.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.vestel;

import android.content.Context;
import android.util.Pair;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.adapters.RemoteControlAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.IConnectionProcedureListener;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VestelAdapter extends RemoteControlAdapter {

    public static final String TAG = VestelAdapter.class.getSimpleName();

    private final Context context;
    private VestelClient client;

    public VestelAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getAdapterTag() {
        return TAG;
    }

    @Override
    public Observable<Boolean> connect(final SSDPDevice ssdpDevice) {
        Log.d(TAG, "Connecting vestel tv.");
        // Cleared first so the adapter reads as disconnected while the new attempt runs, until
        // onConnected reports success.
        isConnected = false;
        // A new client, with a listener bound to this adapter, is built for every attempt. This
        // means host, port and dial version are resolved again each time.
        client = createClient();

        // The emitter is stored before client.connect runs because the client can call onConnected
        // synchronously when the device already carries a dial version. The timeout is 500
        // seconds, and subscribeOn moves the connect call onto the io scheduler.
        return Observable.<Boolean>create(emitter -> {
            connectionEmitter = emitter;
            client.connect(ssdpDevice);
        }).timeout(500, TimeUnit.SECONDS).subscribeOn(Schedulers.io());
    }

    @Override
    public void connectWithPin(String pinCode) {
        // not used
    }

    @Override
    public void cancelPairing() {
        // not used
    }

    private VestelClient createClient() {
        VestelClient vestelClient = new VestelClient(context);
        vestelClient.setCliConnProcedureListener(createClientConnectionProcedureListener());
        return vestelClient;
    }

    @Override
    public void disconnect() {
        super.disconnect();

        if (null != client) {
            client.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        Log.d(TAG, "Remote control is connected: " + isConnected);

        // A connection is reported only when a client exists and both the adapter flag and the
        // client flag are true. A mismatch is logged but not corrected.
        if (client == null) return false;

        if (isConnected != client.isConnected()) {
            Log.e(TAG, "connection mismatch: " + "(isConnected : " + isConnected + " | client.isConnected() : " + client
                    .isConnected() + ")");
        }
        return isConnected && client.isConnected();
    }

    @Override
    public String getMacAddress() {
        // not used
        return "";
    }

    @Override
    public void sendKey(String keyCode) {
        if (isConnected()) {
            adapterLogEvent("send_key_type_event", keyCode, true);
            // A result of -1 means the numeric lookup has no code for this key. Such keys, for
            // example app buttons, go to the app path instead, and the client drops "UNKNOWN"
            // there.
            Integer vestelKeyCode = VestelKeyMappings.getKey(keyCode);
            if (-1 != vestelKeyCode) {
                client.sendKeyEvent(vestelKeyCode);
            } else {
                client.sendAppKeyEvent(VestelKeyMappings.getAppKey(keyCode));
            }
        } else {
            Log.w(TAG, "You are not connected.");
        }
    }

    @Override
    public List<Pair<String, String>> getApps() {
        // A new list is built on every call. The second value of each pair is a ButtonKeyCode
        // string of the kind sendKey receives.
        List<Pair<String, String>> appButtons = new ArrayList<>();
        appButtons.add(new Pair<>("Netflix", ButtonKeyCode.NETFLIX.getValue()));
        appButtons.add(new Pair<>("YouTube", ButtonKeyCode.YOUTUBE.getValue()));
        return appButtons;
    }

    private IConnectionProcedureListener createClientConnectionProcedureListener() {
        // Each callback can arrive on an OkHttp callback thread, or on the connect thread for the
        // synchronous path. The callbacks reach the caller only through connectionEmitter and
        // connProgressUpdater.
        return new IConnectionProcedureListener() {
            @Override
            public void onConnected() {
                // A Cancel disposes the chain while dd.xml is on its way: its answer must not
                // connect.
                if (connectionEmitter.isDisposed()) {
                    client.disconnect();
                    return;
                }
                // Emits true without completing, so the connection stream stays open after
                // success.
                connectionEmitter.onNext(true);
                connProgressUpdater.onProgressChanged(context.getResources().getString(R.string.connection_succeeded));
                changeConnectionStatus(true);
            }

            @Override
            public void onSubscribeAdapter() {
                connProgressUpdater.onProgressChanged(context.getResources().getString(R.string.subscribing_client));
            }

            @Override
            public void onFailure(String reason, boolean unresolvable) {
                connProgressUpdater.onProgressChanged(reason);
                Log.d(TAG, "Connect failed: " + reason);

                // Only an unresolvable failure ends the stream with an error. VestelClient
                // always reports false here, so its failures emit false and then complete.
                if (unresolvable) {
                    connectionEmitter.onError(new RuntimeException(reason));
                } else {
                    connectionEmitter.onNext(false);
                    connectionEmitter.onComplete();
                }

                // Clears the adapter state through disconnect and resets the client's connected
                // flag after the stream has been ended.
                VestelAdapter.this.disconnect();
            }

            @Override
            public void doDeviceConfiguration() {
                // not used
            }

            @Override
            public void onPairingRequest() {

            }
        };
    }
}
