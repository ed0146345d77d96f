package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv;

import android.content.Context;
import android.util.Pair;
import android.view.KeyEvent;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.adapters.RemoteControlAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.AndroidtvClient;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.AndroidtvV1Client;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.AndroidtvV2Client;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.IConnectionProcedureListener;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android TV remote link, protocol V1 or V2, through an AndroidtvClient. The connect stream
 * emits true once the command port is open, false when the TV does not answer this version (so
 * Controller tries the next adapter), and ends with an error for a wrong PIN or a canceled
 * pairing, which end the attempt.
 */
public class AndroidtvAdapter extends RemoteControlAdapter {
    private static final String TAG = "AndroidtvAdapter";
    /** Keys whose name is not an Android key name, or which a TV wants as another key. */
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        // The d-pad centre is Android TV's select key: the remote's OK and the touchpad tap send
        // ENTER.
        KEYS.put(ButtonKeyCode.ENTER.getValue(), KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put(ButtonKeyCode.STANDBY.getValue(), KeyEvent.KEYCODE_POWER);
        KEYS.put(ButtonKeyCode.SHOW_ALL_APPS.getValue(), KeyEvent.KEYCODE_ALL_APPS);
        KEYS.put(ButtonKeyCode.APP_LIST.getValue(), KeyEvent.KEYCODE_ALL_APPS);
        KEYS.put(ButtonKeyCode.AVR_INPUT.getValue(), KeyEvent.KEYCODE_TV_INPUT);
        KEYS.put(ButtonKeyCode.INPUT_NEXT.getValue(), KeyEvent.KEYCODE_TV_INPUT);
        KEYS.put(ButtonKeyCode.EPG.getValue(), KeyEvent.KEYCODE_GUIDE);
        KEYS.put(ButtonKeyCode.TXT.getValue(), KeyEvent.KEYCODE_TV_TELETEXT);
        KEYS.put(ButtonKeyCode.SUBTITLE.getValue(), KeyEvent.KEYCODE_CAPTIONS);
        KEYS.put(ButtonKeyCode.DELETE.getValue(), KeyEvent.KEYCODE_DEL);
        KEYS.put(ButtonKeyCode.HDMI_1.getValue(), KeyEvent.KEYCODE_TV_INPUT_HDMI_1);
        KEYS.put(ButtonKeyCode.HDMI_2.getValue(), KeyEvent.KEYCODE_TV_INPUT_HDMI_2);
        KEYS.put(ButtonKeyCode.HDMI_3.getValue(), KeyEvent.KEYCODE_TV_INPUT_HDMI_3);
        KEYS.put(ButtonKeyCode.HDMI_4.getValue(), KeyEvent.KEYCODE_TV_INPUT_HDMI_4);
    }

    private final ProtocolType protocolType;
    private AndroidtvClient client;
    private IConnectionProcedureListener clientListener;

    public AndroidtvAdapter(Context context, ProtocolType protocolType) {
        super(context);
        this.protocolType = protocolType;
    }

    @Override
    public Observable<Boolean> connect(SSDPDevice ssdpDevice) {
        Log.d(TAG, "Connecting android tv " + protocolType);
        isConnected = false;
        AndroidtvClient newClient = protocolType == ProtocolType.V1
                ? new AndroidtvV1Client(context) : new AndroidtvV2Client(context);
        clientListener = createClientConnectionProcedureListener();
        newClient.setCliConnProcedureListener(clientListener);
        client = newClient;

        return Observable.<Boolean>create(emitter -> {
            connectionEmitter = emitter;
            // Disposing the attempt (the progress dialog's cancel) closes a link still pairing.
            emitter.setCancellable(() -> {
                if (!isConnected) {
                    newClient.disconnect();
                }
            });
            newClient.connect(ssdpDevice.ipAddress);
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public void connectWithPin(String pinCode) {
        Log.d(TAG, "Android tv pairing with pin.");
        if (client != null) {
            client.continuePairing(pinCode);
        }
    }

    @Override
    public void cancelPairing() {
        if (clientListener != null && !isConnected) {
            clientListener.onFailure(context.getString(R.string.pairing_was_canceled), true);
        } else {
            super.cancelPairing();
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        if (client != null) {
            client.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected && client != null && client.isConnected();
    }

    @Override
    public void sendKey(String keyCode) {
        if (!isConnected()) {
            Log.w(TAG, "You are not connected.");
            return;
        }
        adapterLogEvent("send_key_type_event", keyCode, true);
        String app = client.appLink(keyCode);
        if (app != null) {
            client.launchApp(app);
            return;
        }
        Integer code = KEYS.get(keyCode);
        if (code == null) {
            // Only key names: a bare digit would be read as a key code number.
            code = keyCode.startsWith("KEYCODE_") ? KeyEvent.keyCodeFromString(keyCode) : KeyEvent.KEYCODE_UNKNOWN;
        }
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            Log.w(TAG, "Unknown key code: " + keyCode);
            return;
        }
        client.sendKey(code);
    }

    @Override
    public List<Pair<String, String>> getApps() {
        // Apps the protocol can launch: v2 by app link, v1 by intent.
        List<Pair<String, String>> apps = new ArrayList<>();
        apps.add(new Pair<>("Netflix", ButtonKeyCode.NETFLIX.getValue()));
        apps.add(new Pair<>("YouTube", ButtonKeyCode.YOUTUBE.getValue()));
        return apps;
    }

    @Override
    public String getMacAddress() {
        return client != null ? client.getMacAddress() : "";
    }

    @Override
    public boolean isSupportMouseKeyboard() {
        // An Android TV takes a Bluetooth mouse and keyboard.
        return true;
    }

    @Override
    public String getAdapterTag() {
        return TAG + protocolType;
    }

    private IConnectionProcedureListener createClientConnectionProcedureListener() {
        return new IConnectionProcedureListener() {
            @Override
            public void onConnected() {
                if (connectionEmitter.isDisposed()) {
                    // The attempt was canceled while the link opened.
                    disconnect();
                    return;
                }
                changeConnectionStatus(true);
                connectionEmitter.onNext(true);
                progress(context.getString(R.string.connection_succeeded));
            }

            @Override
            public void onSubscribeAdapter() {
                progress(context.getString(R.string.subscribing_client));
            }

            @Override
            public void onFailure(String reason, boolean unresolvable) {
                Log.d(TAG, "Connect failed: " + reason);
                progress(reason);
                disconnect();
                // The TV answered but pairing failed or was canceled: no other adapter is tried.
                if (unresolvable) {
                    connectionEmitter.tryOnError(new RuntimeException(reason));
                } else {
                    connectionEmitter.onNext(false);
                    connectionEmitter.onComplete();
                }
            }

            @Override
            public void doDeviceConfiguration() {
                progress(context.getString(R.string.ping_device_message));
            }

            @Override
            public void onPairingRequest() {
                progress(context.getString(R.string.start_pairing));
                if (navigatePairing != null) {
                    navigatePairing.call();
                } else {
                    onFailure("navigatePairing is null.", false);
                }
            }
        };
    }

    private void progress(String message) {
        if (connProgressUpdater != null) {
            connProgressUpdater.onProgressChanged(message);
        }
    }
}
