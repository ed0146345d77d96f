/*
 * Lists TVs found by an SSDP search and connects to the one the user picks. onViewCreated wires up
 * the list, the typed-IP button and the last-device button, then starts search on a background
 * thread. Each new LOCATION is read into a device by addDevice on another thread and listed on the
 * UI thread. connect hands the device to the Controller and routes its progress and pairing
 * requests to a DialogConnectionProgress and to navigation. The first result either stores the TV
 * and navigates on, or shows the failure. onDestroyView closes the socket and stops the tasks,
 * which ends a running search.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.adapters.DeviceListAdapter;
import com.pelsalio.philips_remote.common.BackgroundTasksHelper;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;
import com.pelsalio.philips_remote.ui.dialogs.DialogConnectionProgress;

import io.reactivex.observers.DisposableObserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds TVs by SSDP and connects to one: a listed TV, a typed IP or the last connected TV. The
 * connection runs through Controller's adapter chain while DialogConnectionProgress shows each
 * step.
 */
public class ConnectFragment extends Fragment {
    /**
     * A preference under this key replaces the multicast group as the search address.
     */
    public static final String SSDP_SEARCH_ADDRESS = "SSDP_SEARCH_ADDRESS";
    public static final String SSDP_MULTICAST_ADDRESS = "239.255.255.250";
    /**
     * Written after each successful connect and read in onViewCreated to offer the last TV.
     */
    public static final String LAST_CONNECTED_IP = "LAST_CONNECTED_IP";
    public static final String LAST_CONNECTED_NAME = "LAST_CONNECTED_NAME";
    private static final String TAG = ConnectFragment.class.getSimpleName();
    private static final int SSDP_PORT = 1900;
    private static final int SEARCH_MS = 4000;

    /**
     * Backs listAdapter and is changed only on the UI thread, inside addDevice's runOnUI.
     */
    private final ArrayList<SSDPDevice> devices = new ArrayList<>();
    /**
     * LOCATION values already seen, so a TV that answers both M-SEARCH packets, or answers several
     * times, is listed once. Only the search thread touches it.
     */
    private final Set<String> locations = new HashSet<>();
    private DeviceListAdapter listAdapter;
    private BackgroundTasksHelper tasks;
    /**
     * Volatile because search sets it on a background thread while onDestroyView closes it on the
     * UI thread. Closing it makes receive throw, which ends the loop.
     */
    private volatile MulticastSocket socket;
    private Orchestrator orchestrator;

    /**
     * Told of each step of a connection attempt.
     */
    public interface IUpdateConnectionProgress {
        void onAdapterChanged(String message);

        void onProgressChanged(String message);
    }

    public ConnectFragment() {
        super(R.layout.fragment_connect);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity has to implement Orchestrator, or this cast throws.
        orchestrator = (Orchestrator) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listAdapter = new DeviceListAdapter(requireContext(), devices);
        ListView list = view.findViewById(R.id.connect_devices_list);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener((parent, item, position, id) -> connect(listAdapter.getItem(position), false));

        EditText ipInput = view.findViewById(R.id.connect_ip_input);
        view.findViewById(R.id.connect_ip_button).setOnClickListener(v -> {
            String ip = ipInput.getText().toString().trim();
            // An empty field does nothing; any other text is passed on as an address without being
            // checked.
            if (!ip.isEmpty()) {
                connect(new SSDPDevice(ip), false);
            }
        });

        SharedPrefHelper prefs = SharedPrefHelper.getInstance(requireContext());
        String lastIp = prefs.getString(LAST_CONNECTED_IP, null);
        if (lastIp != null) {
            String lastName = prefs.getString(LAST_CONNECTED_NAME, "");
            Button lastButton = view.findViewById(R.id.connect_last_device);
            lastButton.setText(getString(R.string.connect_last_device, new SSDPDevice(lastIp, lastName, true).friendlyName, lastIp));
            lastButton.setVisibility(View.VISIBLE);
            // Only this path passes isConnectLast as true; the list and the typed IP pass false.
            lastButton.setOnClickListener(v -> connect(new SSDPDevice(lastIp, lastName, true), true));
        }

        // One thread reads the answers, the others fetch each answer's description.
        tasks = new BackgroundTasksHelper(3, TAG);
        // Uses the SSDP multicast group when no address was stored.
        String address = prefs.getString(SSDP_SEARCH_ADDRESS, SSDP_MULTICAST_ADDRESS);
        tasks.runInBackground(() -> search(address));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MulticastSocket s = socket;
        if (s != null) {
            s.close();
        }
        tasks.stop();
    }

    /**
     * Sends an M-SEARCH to the search address and reads answers for SEARCH_MS. Each new LOCATION
     * is read into an SSDPDevice and listed.
     */
    private void search(String address) {
        String request = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: " + address + ":" + SSDP_PORT + "\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 3\r\n" +
                "ST: ssdp:all\r\n\r\n";
        try (MulticastSocket s = new MulticastSocket()) {
            socket = s;
            // TTL 4 lets the search cross up to four hops. The 500 ms timeout makes receive return
            // often enough to check the deadline, so the loop ends at most about half a second
            // after SEARCH_MS.
            s.setTimeToLive(4);
            s.setSoTimeout(500);
            byte[] data = request.getBytes(StandardCharsets.US_ASCII);
            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(address), SSDP_PORT);
            // UDP may drop a packet, so the search is sent twice.
            s.send(packet);
            s.send(packet);
            // An answer longer than 2048 bytes is cut to fit. The buffer is reused for every
            // answer, so its text is copied out before the next receive.
            byte[] buffer = new byte[2048];
            long end = System.currentTimeMillis() + SEARCH_MS;
            while (System.currentTimeMillis() < end) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A quiet half second only sends the loop back to the deadline check.
                    continue;
                }
                String location = getHeader(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8), "LOCATION");
                // Set.add returns false for a repeated LOCATION, so each description is fetched
                // only once.
                if (location != null && locations.add(location)) {
                    tasks.runInBackground(() -> addDevice(location), true);
                }
            }
        } catch (IOException e) {
            // Also reached when onDestroyView closes the socket mid-search.
            Log.w(TAG, "SSDP search ended: " + e.getMessage());
        }
    }

    private static String getHeader(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private void addDevice(String location) {
        try {
            // Builds the device from its description URL on a background thread. Any failure is
            // only logged, and that TV is not listed.
            SSDPDevice device = new SSDPDevice(new URL(location));
            tasks.runOnUI(() -> {
                devices.add(device);
                listAdapter.notifyDataSetChanged();
            });
        } catch (Exception e) {
            Log.w(TAG, "Can't read device description " + location + ": " + e.getMessage());
        }
    }

    /**
     * Runs the adapter chain for the device. On success the TV is stored as the last connected
     * one and the "choose_remote_after_connect_dest" argument is opened; on failure the dialog
     * says so and its button turns to Close.
     */
    private void connect(SSDPDevice device, boolean isConnectLast) {
        FragmentActivity activity = requireActivity();
        Controller remoteControl = orchestrator.getRemoteControl();
        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        Bundle args = getArguments();
        // A current connection is closed before the new attempt starts.
        if (remoteControl.isConnected()) {
            remoteControl.disconnect();
        }

        DialogConnectionProgress dialog = new DialogConnectionProgress(activity, remoteControl);
        remoteControl.setConnProgressUpdater(new IUpdateConnectionProgress() {
            @Override
            public void onAdapterChanged(String message) {
                dialog.updateMessage(message);
            }

            @Override
            public void onProgressChanged(String message) {
                dialog.updateMessage(message);
            }
        });
        // Adapters ask for pairing from their own threads.
        remoteControl.setOnPairingRequest(() -> tasks.runOnUI(() -> navController.navigate(R.id.pairingFragment)));
        dialog.start();

        remoteControl.connect(device, new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean connected) {
                // The first answer ends the procedure, so a later connect is not refused.
                remoteControl.closeConnectionProcedure();
                if (connected) {
                    dialog.hide();
                    SharedPrefHelper prefs = SharedPrefHelper.getInstance(activity);
                    // The IP and the controller's friendly name are kept for the last-device
                    // button.
                    prefs.setValue(LAST_CONNECTED_IP, device.ipAddress);
                    prefs.setValue(LAST_CONNECTED_NAME, remoteControl.getFriendlyName());
                    // The destination comes from this fragment's arguments when they hold one,
                    // otherwise the remote chooser. The same arguments are passed on.
                    int dest = args == null ? R.id.chooseRemoteFragment
                            : args.getInt(ChooseRemoteFragment.CHOOSE_REMOTE_CONNECTED_DEST, R.id.chooseRemoteFragment);
                    // Popping up to connectFragment inclusively removes this page from the back
                    // stack, so Back doesn't return to it.
                    NavOptions options = new NavOptions.Builder().setPopUpTo(R.id.connectFragment, true).build();
                    navController.navigate(dest, args, options);
                } else {
                    // A false result carries no reason, so only the generic text is shown.
                    onFailed(dialog, activity.getString(R.string.failed_to_connect));
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.w(TAG, "Connect failed: " + e.getMessage());
                remoteControl.closeConnectionProcedure();
                // An adapter ends with an error when the TV refused (a wrong PIN, a canceled
                // pairing): its reason stays in the message.
                onFailed(dialog, activity.getString(R.string.failed_to_connect) + ": " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        }, isConnectLast);
    }

    private static void onFailed(DialogConnectionProgress dialog, String message) {
        dialog.show();
        dialog.updateMessage(message);
        dialog.stop();
    }
}
