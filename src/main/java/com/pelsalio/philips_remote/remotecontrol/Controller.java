/*
 * Connects the app to a TV in three ways: network adapters tried in order until one connects, an
 * infrared transmitter, and a Bluetooth HID link for mouse and keyboard reports. Construction
 * loads a remote-control model, builds the adapter list from it and makes the first adapter
 * current. connect then chains each adapter's connect call through RxJava, so a false result hands
 * over to the next adapter, and the chain ends with a FiretvAdapter. Listeners, the pairing
 * navigator and the progress updater are stored here and copied onto whichever adapter becomes
 * current. Each counted key or infrared send also moves a click counter that decides when the
 * rating, is-working and watch-video dialogs appear.
 */
package com.pelsalio.philips_remote.remotecontrol;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Pair;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelsalio.irsupport.patterns.PatternType;
import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.philips_remote.INavigatePairing;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.model.RemoteControlInstructions;
import com.pelsalio.philips_remote.model.RemoteControlMetaData;
import com.pelsalio.philips_remote.model.RemoteControlModel;
import com.pelsalio.philips_remote.process.RemoteControlJsonFileProcessor;
import com.pelsalio.philips_remote.remotecontrol.adapters.AdapterFactory;
import com.pelsalio.philips_remote.remotecontrol.adapters.RemoteControlAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.AndroidtvAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.ProtocolType;
import com.pelsalio.philips_remote.remotecontrol.adapters.firetv.FiretvAdapter;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.BluetoothHandler;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.hid.HidDescriptor;
import com.pelsalio.philips_remote.service.AdmobCustomService;
import com.pelsalio.philips_remote.service.RateAppService;
import com.pelsalio.philips_remote.service.WatchVideoService;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;
import com.pelsalio.philips_remote.ui.ConnectFragment;
import com.pelsalio.philips_remote.ui.dialogs.DialogIsRemoteWorking;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class Controller {
    /**
     * registerConnectionListener silently ignores listeners beyond this count.
     */
    public static final int MAX_CONNECTION_LISTENERS = 3;
    private static final String TAG = Controller.class.getSimpleName();
    private static final int CLICKS_BEFORE_RATE_DIALOG = 4;
    /**
     * The is-working dialog is offered only when the counter equals this value or the second-try
     * value exactly. The counter is read before it is incremented, so 7 means the eighth counted
     * send.
     */
    private static final int MIN_CLICKS_BEFORE_IS_WORKING_DIALOG = 7;
    private static final int MIN_CLICKS_BEFORE_IS_WORKING_DIALOG_SECOND_TRY = 10;
    /**
     * Passed with the click count to WatchVideoService, and only for users without ads-free
     * access.
     */
    private static final int MIN_CLICKS_BEFORE_WATCH_VIDEO = 11;
    private final InfraredRemote infraredRemote;
    private final Context context;
    private final ComponentActivity activity;
    private final RemoteControlInstructions connectionInstructions;
    private final DisposableBuilder disposableBuilder;
    /**
     * The two AndroidtvAdapter protocol versions come first, then one adapter per smart device
     * type in the model. Every connection attempt starts from index 0.
     */
    private final List<RemoteControlAdapter> adapters = new ArrayList<>();
    /**
     * Kept here so that each adapter that becomes current receives every registered listener.
     */
    private final List<IConnectionListener> connectionListenersList = new ArrayList<>();
    private final BluetoothHandler bluetooth = new BluetoothHandler();
    /**
     * Counts sends that reached handleAfterSendKeyDialogs. It is read before it is incremented, so
     * the first send sees 0.
     */
    private int buttonClickCounter = 0;
    /**
     * Set by connect and cleared only by closeConnectionProcedure. While it is true, further
     * connect calls return without starting anything.
     */
    private boolean isConnecting = false;
    /**
     * Never null after construction, because initAdapters sets it to adapters[0]. The delegating
     * methods rely on that without checking.
     */
    private RemoteControlAdapter currentUsedAdapter;
    private INavigatePairing navigatePairing;
    private Disposable disposable;
    private ConnectFragment.IUpdateConnectionProgress connProgressUpdater;
    /**
     * Tag of the first model-defined adapter, or of the V1 adapter when the model added none.
     */
    private String originalAdapterTag;
    private RateAppService rateAppService;
    private FragmentManager fragmentManager;
    private WatchVideoService watchVideoService;
    private SSDPDevice ssdpDevice;
    private boolean isConnectedWithPin = false;
    private Vibrator vibrator;
    private boolean isConnectLastConnected = false;

    /**
     * Context is assigned first because InfraredRemote, the model processor and the adapters all
     * take it. When activity is null, the rate, watch-video and fragment manager fields stay null,
     * which turns off every after-send dialog. initBluetooth runs last because it reads the
     * activity field.
     */
    public Controller(Context context, FragmentActivity activity, AdmobCustomService admobCustomService) {
        this.context = context;
        infraredRemote = new InfraredRemote(context);
        final RemoteControlModel remoteControlModel = getRemoteControlModel();
        initAdapters(remoteControlModel);
        this.connectionInstructions = fetchConnectionInstructions(remoteControlModel);
        this.disposableBuilder = new DisposableBuilder();
        setVibrator();
        this.activity = activity;
        if (activity != null) {
            rateAppService = new RateAppService(activity, context);
            fragmentManager = activity.getSupportFragmentManager();
            watchVideoService = new WatchVideoService(activity, admobCustomService);
        }
        initBluetooth();
    }

    public void initBluetooth() {
        bluetooth.configure(activity);
    }

    /**
     * A null model yields null instructions instead of failing.
     */
    private RemoteControlInstructions fetchConnectionInstructions(RemoteControlModel remoteControlModel) {
        return remoteControlModel == null ? null : remoteControlModel.connectionInstructions;
    }

    /**
     * Adapters from AdapterFactory are added in metadata order, with no null check. Example: a
     * smartDeviceType list with two entries gives four adapters, V1 and V2 first, and
     * originalAdapterTag comes from the third. With no model, only V1 and V2 exist and the tag is
     * V1's.
     */
    private void initAdapters(RemoteControlModel remoteControlModel) {
        adapters.add(new AndroidtvAdapter(context, ProtocolType.V1));
        adapters.add(new AndroidtvAdapter(context, ProtocolType.V2));
        if (remoteControlModel != null) {
            final RemoteControlMetaData metaData = remoteControlModel.metaData;
            if (metaData != null) {
                final List<String> smartDevices = metaData.smartDeviceType;
                if (smartDevices != null && smartDevices.size() > 0) {
                    for (int i = 0; i < smartDevices.size(); i++) {
                        final RemoteControlAdapter adapter = AdapterFactory.getAdapter(context, smartDevices.get(i));
                        adapters.add(adapter);
                    }
                }
            }
        }
        originalAdapterTag = adapters.size() > 2 ? adapters.get(2).getAdapterTag() : adapters.get(0).getAdapterTag();
        setCurrentUsedAdapter(adapters.get(0));
    }

    /**
     * Returns null when the file cannot be processed. The controller is then left with only the
     * two built-in adapters and no connection instructions.
     */
    private RemoteControlModel getRemoteControlModel() {
        final RemoteControlJsonFileProcessor processor = new RemoteControlJsonFileProcessor(context);
        RemoteControlModel result = null;
        try {
            result = processor.process("01");
        } catch (IOException e) {
            Log.e(TAG, "Can't process remote file: " + e.getMessage());
        }

        return result;
    }

    /**
     * Everything the controller stores for adapters is pushed onto the new adapter here.
     * Listeners, the pairing navigator and the progress updater therefore reach an adapter only if
     * they were set before it became current.
     */
    private void setCurrentUsedAdapter(RemoteControlAdapter adapter) {
        Log.d(TAG, "Setting current adapter: " + adapter.toString());
        currentUsedAdapter = adapter;
        currentUsedAdapter.setOnPairingRequest(navigatePairing);
        for (IConnectionListener connectionListener : connectionListenersList) {
            currentUsedAdapter.registerConnectionListener(connectionListener);
        }
        currentUsedAdapter.setConnProgressUpdater(connProgressUpdater);
    }

    /**
     * The device and the last-connected flag are stored before the busy check, so a rejected call
     * still replaces them. connProgressUpdater must already be set, because it is called with no
     * null check. The observer receives true as soon as an adapter in the chain succeeds;
     * otherwise it receives the result of the FiretvAdapter fallback.
     */
    public void connect(SSDPDevice ssdpDevice, DisposableObserver<Boolean> observer, boolean isConnectLast) {
        this.isConnectLastConnected = isConnectLast;
        this.ssdpDevice = ssdpDevice;
        if (isConnecting) {
            Log.w(TAG, "Please wait, still trying to connect...");
            return;
        }
        Log.d(TAG, "Start connect procedure on adapter: " + adapters.get(0).getAdapterTag() + " | original: " + originalAdapterTag);
        isConnectedWithPin = false;
        isConnecting = true;
        // Reset to adapters[0] because the builder starts the chain from currentUsedAdapter, and a
        // previous attempt may have left it on a fallback.
        setCurrentUsedAdapter(adapters.get(0));

        connProgressUpdater.onAdapterChanged(context.getResources().getString(R.string.please_wait_trying_to_connect));

        // Chain order for adapters V1, V2, X: V1 connects; after 350 ms V2 is tried only if V1
        // emitted false, then X likewise; after 500 ms a new FiretvAdapter is tried. Results are
        // delivered on the main thread.
        disposable = disposableBuilder.build(ssdpDevice)
                .delay(500, TimeUnit.MILLISECONDS)
                .concatMap(fallbackAdapter(new FiretvAdapter(context)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer);
    }

    /**
     * A true status passes straight through, so later adapters are skipped. A false status makes
     * nextAdapter current, updates the progress text and returns nextAdapter's connect observable.
     * ssdpDevice is read when the function runs, not when it is built.
     */
    public Function<Boolean, Observable<Boolean>> fallbackAdapter(RemoteControlAdapter nextAdapter) {
        return status -> {
            if (status) {
                return Observable.just(true);
            }

            Log.w(TAG, "Previous status was false so connecting to: " + nextAdapter.toString());
            connProgressUpdater.onAdapterChanged(context.getResources().getString(R.string.switch_tv_adapter));
            setCurrentUsedAdapter(nextAdapter);
            return currentUsedAdapter.connect(ssdpDevice);
        };
    }

    public void sendKey(String keyValue) {
        sendKey(keyValue, true);
    }

    /**
     * Does nothing, not even vibrate, when no adapter is connected or the key is null. Only sends
     * that pass this check advance the click counter.
     */
    public void sendKey(String keyValue, boolean shouldVibrate) {
        Log.d(TAG, "Sends command: " + keyValue);
        if (!isConnected() || keyValue == null) {
            Log.w(TAG, "Please connect first.");
            return;
        }

        if (shouldVibrate) {
            vibrate();
        }

        currentUsedAdapter.sendKey(keyValue);
        handleAfterSendKeyDialogs();
    }

    public boolean isSupportMouseKeyboard() {
        return currentUsedAdapter.isSupportMouseKeyboard();
    }

    /**
     * Returns false at once without a Bluetooth connection; otherwise it returns the handler's own
     * result.
     */
    public boolean sendMouseEvent(int relativeX, int relativeY) {
        return bluetooth.isConnected() && bluetooth.sendMouseEvent(relativeX, relativeY);
    }
    public boolean sendBluetoothReport(byte[] bytes, HidDescriptor.DescriptorType descriptorType) {
        return bluetooth.isConnected() && bluetooth.sendBluetoothReport(bytes, descriptorType);
    }

    /**
     * Uses the same guard as sendMouseEvent. Keyboard input goes out as a modifier and a keycode
     * under the keyboard-control descriptor.
     */
    public boolean sendKeyboardEvent(int modifier, int keycode) {
        return bluetooth.isConnected() && bluetooth.sendBluetoothReport(modifier, keycode, HidDescriptor.DescriptorType.ID_KEYBOARD_CONTROL);
    }

    /**
     * Vibrates in every case, even when the device has no transmitter. The click counter and its
     * dialogs advance only when a transmitter type other than Undefined was detected.
     */
    public void sendIrCode(final int[] irTimings, final PatternType irPatternType, final Integer irCode) {
        Log.d(TAG, "Sends ir command (" + irPatternType + " | " + irCode + "): " + Arrays.toString(irTimings));
        if (isIrSupported()) {
            infraredRemote.sendIrCode(irTimings, irPatternType, irCode);
            if (!TransmitterType.Undefined.equals(infraredRemote.getTransmitterType())) {
                handleAfterSendKeyDialogs();
            }
        } else {
            Log.w(TAG,"Device is not IR supported.");
        }
        vibrate();
    }

    public boolean isIrSupported() {
        return infraredRemote.isSupported();
    }

    /**
     * Every check uses the count from before this call's increment. Example: on the eighth counted
     * send the counter is 7, which matches MIN_CLICKS_BEFORE_IS_WORKING_DIALOG.
     */
    private void handleAfterSendKeyDialogs() {
        showDialogIsRemoteWorking(buttonClickCounter);
        if (rateAppService != null) {
            rateAppService.showRateDialog(buttonClickCounter, CLICKS_BEFORE_RATE_DIALOG);
        }
        if (watchVideoService != null) {
            if (!watchVideoService.userHasAdsFree()) {
                watchVideoService.showWatchVideoDialog(buttonClickCounter, MIN_CLICKS_BEFORE_WATCH_VIDEO);
            }
        }
        buttonClickCounter++;
    }

    /**
     * Must be called once a connect attempt ends, because this is the only place isConnecting is
     * cleared. Disposing also stops any adapters still waiting in the chain.
     */
    public void closeConnectionProcedure() {
        Log.d(TAG, "Closing connection procedure.");
        isConnecting = false;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public boolean isConnected() {
        return currentUsedAdapter.isConnected();
    }

    public void setOnPairingRequest(INavigatePairing navigate) {
        this.navigatePairing = navigate;
    }

    /**
     * Duplicates are allowed and count toward the cap. A listener reaches an adapter only when
     * that adapter next becomes current.
     */
    public void registerConnectionListener(IConnectionListener connectionListener) {
        if (connectionListenersList.size() < MAX_CONNECTION_LISTENERS) {
            connectionListenersList.add(connectionListener);
        }
    }

    /**
     * For a screen whose view goes away: its listener leaves the list and every adapter that got
     * it, so it frees a place for the screen's next view.
     */
    public void unregisterConnectionListener(IConnectionListener connectionListener) {
        connectionListenersList.remove(connectionListener);
        for (RemoteControlAdapter adapter : adapters) {
            adapter.unregisterConnectionListener(connectionListener);
        }
        // The current adapter may be a FiretvAdapter created during connect, which is not in the
        // adapters list, so it is unregistered separately.
        currentUsedAdapter.unregisterConnectionListener(connectionListener);
    }

    public void setConnProgressUpdater(ConnectFragment.IUpdateConnectionProgress connProgressUpdater) {
        this.connProgressUpdater = connProgressUpdater;
    }

    /**
     * The flag is set before delegating and is cleared only when the next connect starts.
     */
    public void connectWithPin(String pincode) {
        isConnectedWithPin = true;
        currentUsedAdapter.connectWithPin(pincode);
    }

    public void disconnect() {
        currentUsedAdapter.disconnect();
    }

    public void cancelPairing() {
        connProgressUpdater.onProgressChanged(context.getResources().getString(R.string.pairing_was_canceled));
        currentUsedAdapter.cancelPairing();
    }

    /**
     * Returns "unknown" unless an adapter is connected and a device was passed to connect.
     */
    public String getRemoteControlName() {
        if (isConnected() && ssdpDevice != null) {
            return ssdpDevice.friendlyName;
        }
        return "unknown";
    }

    /**
     * Below API 23 no vibrator is obtained, so vibrate then does nothing.
     */
    public void setVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vibrator = context.getSystemService(Vibrator.class);
        }
    }

    /**
     * Respects the allow_vibration preference, which defaults to on, and vibrates for 50 ms, using
     * VibrationEffect from API 26. Any exception is logged and swallowed, so a key send never
     * fails because of vibration.
     */
    public void vibrate() {
        try {
            if (SharedPrefHelper.getInstance(context).isFlagEnabled("allow_vibration", true) && vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't vibrate.");
        }
    }

    /**
     * Skipped entirely when there is no fragment manager, which happens when the controller was
     * built without an activity. At counts 7 and 10 the dialog is shown unless both stored flags
     * are set; one flag alone does not suppress it.
     */
    private void showDialogIsRemoteWorking(int clickCount) {
        if (fragmentManager == null) {
            return;
        }
        if (clickCount == MIN_CLICKS_BEFORE_IS_WORKING_DIALOG
                || clickCount == MIN_CLICKS_BEFORE_IS_WORKING_DIALOG_SECOND_TRY) {
            if (SharedPrefHelper.getInstance(context).isFlagEnabled("SHOWED_IS_REMOTE_WORKING_DIALOG", false) &&
                    SharedPrefHelper.getInstance(context).isFlagEnabled("SHOWED_IS_REMOTE_WORKING_DIALOG02", false)) {
                return;
            }
            DialogIsRemoteWorking dialog = new DialogIsRemoteWorking();
            dialog.show(fragmentManager, "DialogFragRemoteWorking");
        }
    }

    public WatchVideoService getWatchVideoService() {
        return watchVideoService;
    }

    public void startInfraredRemote() {
        if (infraredRemote != null) {
            infraredRemote.start();
        }
    }

    public void stopInfraredRemote() {
        if (infraredRemote != null) {
            infraredRemote.stop();
        }
    }

    public InfraredRemote getInfraredRemote() {
        return infraredRemote;
    }

    public RemoteControlInstructions getConnectionInstructions() {
        return connectionInstructions;
    }

    public String getOriginalAdapterTag() {
        return originalAdapterTag;
    }

    public String getCurrentAdapterTag() {
        return (currentUsedAdapter == null) ? "" : currentUsedAdapter.getAdapterTag();
    }

    public BluetoothHandler getBluetooth() {
        return bluetooth;
    }

    public boolean isBLEControlConnected() {
        return bluetooth.isConnected();
    }

    public void disconnectBluetoothControl() {
        bluetooth.disconnect();
    }

    public String getBluetoothDeviceName() {
        return bluetooth.getCurrentDeviceName();
    }

    public RemoteControlAdapter getCurrentUsedAdapter() {
        return currentUsedAdapter;
    }

    public boolean isConnectedWithPin() {
        return isConnectedWithPin;
    }

    public List<Pair<String, String>> getApps() {
        return currentUsedAdapter.getApps();
    }

    public String getHost() {
        return (ssdpDevice == null) ? "" : ssdpDevice.ipAddress;
    }

    public String getFriendlyName() {
        return (ssdpDevice == null) ? "" : ssdpDevice.friendlyName;
    }

    /**
     * A missing or empty MAC on the discovered device falls back to whatever the current adapter
     * reports.
     */
    public String getMacAddress() {
        if (ssdpDevice == null || ssdpDevice.mac == null || Objects.equals(ssdpDevice.mac, "")) {
            return currentUsedAdapter.getMacAddress();
        }
        return ssdpDevice.mac;
    }

    public boolean isConnectLastConnected() {
        return isConnectLastConnected;
    }

    public void configKeyboardControl(KeyboardController keyboardController, EditText editText) {
        editText.setOnKeyListener(keyboardController.getOnKeyListener(editText));
        editText.addTextChangedListener(keyboardController.getTextWatcher());
    }


    /**
     * Builds the fallback chain over the adapters list. The stored observable is replaced on every
     * build, so each build starts fresh.
     */
    public class DisposableBuilder {
        Observable<Boolean> observable;

        /**
         * Wraps the chain built so far, so build must set observable first. Each append adds a 350
         * ms delay before the next adapter's fallback.
         */
        public void append(RemoteControlAdapter adapter) {
            observable = observable.delay(350, TimeUnit.MILLISECONDS)
                    .concatMap(fallbackAdapter(adapter));
        }

        public Observable<Boolean> build(SSDPDevice ssdpDevice) {
            // Starts from currentUsedAdapter, which connect sets to adapters[0] just before
            // calling build, so index 0 is not appended again.
            observable = currentUsedAdapter.connect(ssdpDevice);
            if (adapters.size() > 1) {
                for (int i = 1; i < adapters.size(); i++) {
                    append(adapters.get(i));
                }
            }
            return observable;
        }
    }

}
