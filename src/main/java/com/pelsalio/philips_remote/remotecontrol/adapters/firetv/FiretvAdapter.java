package com.pelsalio.philips_remote.remotecontrol.adapters.firetv;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.BackgroundTasksHelper;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.remotecontrol.adapters.RemoteControlAdapter;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Fire TV link: ADB over TCP (port 5555) with adblib. The phone's ADB key pair is kept in the
 * app's files dir, so the TV's "allow" prompt (the pairing) shows only for the first connect.
 * Keys run as "input keyevent N" shell commands, one after another on one thread.
 */
public class FiretvAdapter extends RemoteControlAdapter {
    public static final String TAG = FiretvAdapter.class.getSimpleName();
    private static final int ADB_PORT = 5555;
    // A refused or silent port ends the attempt after this, so the chain fails fast.
    private static final int CONNECT_TIMEOUT_MS = 2000;
    // Time the user has to answer the TV's "Allow USB debugging?" prompt.
    private static final int ALLOW_TIMEOUT_S = 30;
    private static final String NETFLIX_PACKAGE = "com.netflix.ninja";
    private static final String YOUTUBE_PACKAGE = "com.amazon.firetv.youtube";

    private final BackgroundTasksHelper commands = new BackgroundTasksHelper(1, TAG);
    private volatile AdbConnection connection;

    public FiretvAdapter(Context context) {
        super(context);
    }

    @Override
    public Observable<Boolean> connect(SSDPDevice ssdpDevice) {
        Log.d(TAG, "Connecting fire tv.");
        isConnected = false;
        return Observable.<Boolean>create(emitter -> {
            connectionEmitter = emitter;
            // A cancelled connect (the chain disposed) closes the half-open link.
            emitter.setCancellable(() -> {
                if (!isConnected) {
                    Schedulers.io().scheduleDirect(this::closeConnection);
                }
            });
            boolean connected = false;
            try {
                progress(context.getString(R.string.firetv_connecting));
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ssdpDevice.ipAddress, ADB_PORT), CONNECT_TIMEOUT_MS);
                connection = AdbConnection.create(socket, loadCrypto());
                progress(context.getString(R.string.firetv_allow_on_tv));
                connected = connection.connect(ALLOW_TIMEOUT_S, TimeUnit.SECONDS, false);
            } catch (Exception e) {
                Log.w(TAG, "Connect failed: " + e);
            }
            if (connected) {
                adapterLogEvent("open_connect_event", "connected", true);
                progress(context.getString(R.string.connection_succeeded));
                changeConnectionStatus(true);
            } else {
                adapterLogEvent("open_connect_event", "not reached", false);
                progress(context.getString(R.string.firetv_not_reached));
                closeConnection();
            }
            emitter.onNext(connected);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Loads the key pair kept in the files dir, or makes and keeps a new one.
     */
    private AdbCrypto loadCrypto() throws Exception {
        File privateKey = new File(context.getFilesDir(), "adbkey");
        File publicKey = new File(context.getFilesDir(), "adbkey.pub");
        if (privateKey.exists() && publicKey.exists()) {
            try {
                return AdbCrypto.loadAdbKeyPair(data -> Base64.encodeToString(data, Base64.NO_WRAP), privateKey, publicKey);
            } catch (Exception e) {
                Log.w(TAG, "Stored key unreadable, making a new one: " + e);
            }
        }
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(data -> Base64.encodeToString(data, Base64.NO_WRAP));
        crypto.saveAdbKeyPair(privateKey, publicKey);
        return crypto;
    }

    private void progress(String message) {
        if (connProgressUpdater != null) {
            connProgressUpdater.onProgressChanged(message);
        }
    }

    @Override
    public void connectWithPin(String pinCode) {
        // not used: the TV's own prompt is the pairing
    }

    @Override
    public void sendKey(String keyCode) {
        if (!isConnected()) {
            Log.w(TAG, "You are not connected.");
            return;
        }
        adapterLogEvent("send_key_type_event", keyCode, true);
        final String command;
        if (ButtonKeyCode.NETFLIX.getValue().equals(keyCode)) {
            command = "monkey -p " + NETFLIX_PACKAGE + " -c android.intent.category.LAUNCHER 1";
        } else if (ButtonKeyCode.YOUTUBE.getValue().equals(keyCode)) {
            command = "monkey -p " + YOUTUBE_PACKAGE + " -c android.intent.category.LAUNCHER 1";
        } else if (ButtonKeyCode.SHOW_ALL_APPS.getValue().equals(keyCode)) {
            command = "input keyevent " + KeyEvent.KEYCODE_ALL_APPS;
        } else {
            int code = KeyEvent.keyCodeFromString(keyCode);
            if (code == KeyEvent.KEYCODE_UNKNOWN) {
                Log.w(TAG, "No key event for: " + keyCode);
                return;
            }
            command = "input keyevent " + code;
        }
        commands.runInBackground(() -> shell(command), true);
    }

    /**
     * Runs one shell command and waits for it to end: closing the stream early would stop it.
     */
    private void shell(String command) {
        AdbConnection conn = connection;
        if (conn == null) {
            return;
        }
        AdbStream stream;
        try {
            stream = conn.open("shell:" + command);
        } catch (ConnectException e) {
            // The TV closed the stream at once (refused, or a command that ended that fast).
            Log.w(TAG, "Stream closed at open: " + command);
            return;
        } catch (Exception e) {
            Log.w(TAG, "Link lost: " + e);
            disconnect();
            return;
        }
        try {
            while (!stream.isClosed()) {
                stream.read();
            }
        } catch (IOException e) {
            // "Stream closed": the command has ended.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.w(TAG, "Close failed: " + e);
        }
    }

    @Override
    public List<Pair<String, String>> getApps() {
        List<Pair<String, String>> appButtons = new ArrayList<>();
        appButtons.add(new Pair<>("Netflix", ButtonKeyCode.NETFLIX.getValue()));
        appButtons.add(new Pair<>("YouTube", ButtonKeyCode.YOUTUBE.getValue()));
        return appButtons;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // After the keys already queued; the link's thread ends with it.
        commands.runInBackground(() -> {
            closeConnection();
            commands.stop();
        }, true);
    }

    private void closeConnection() {
        AdbConnection conn = connection;
        connection = null;
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
                Log.w(TAG, "Close failed: " + e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected && connection != null;
    }

    @Override
    public boolean isDisplayAdapterConfigureDialog() {
        // Until the dialog's "don't show again" box is ticked.
        return !SharedPrefHelper.getInstance(context).isFlagEnabled("SHOW_CONFIGURE_CHECKBOX", false);
    }

    @Override
    public String getMacAddress() {
        // not used
        return "";
    }

    @Override
    public String getAdapterTag() {
        return TAG;
    }
}
