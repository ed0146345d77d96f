package com.pelsalio.philips_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.devices.VizioTvStandIn;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.client.IConnectionProcedureListener;
import com.pelsalio.philips_remote.remotecontrol.adapters.vizio.VizioClient;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;
import com.pelsalio.philips_remote.ui.ConnectFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.DisposableObserver;

/**
 * The Vizio link (J4c) against the Vizio TV stand-in on 127.0.0.6.
 */
public class VizioLinkTest extends AppTestBase {
    private static final String TV = "127.0.0.6";
    private VizioTvStandIn tv;

    @Before
    public void startTv() throws Exception {
        tv = new VizioTvStandIn().start(TV, 7345);
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void pairsByPinThenSendsKeysPowerAndApps() throws Exception {
        startApp();
        Controller remote = activity.getRemoteControl();
        BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        remote.setOnPairingRequest(() -> activity.runOnUiThread(() -> nav().navigate(R.id.pairingFragment)));
        remote.setConnProgressUpdater(new ConnectFragment.IUpdateConnectionProgress() {
            @Override
            public void onAdapterChanged(String message) {
            }

            @Override
            public void onProgressChanged(String message) {
            }
        });
        remote.connect(new SSDPDevice(TV, "Vizio", false), new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean connected) {
                results.add(connected);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        }, false);

        // V1, V2 and Vestel fail fast on 127.0.0.6; Vizio asks for the PIN.
        waitFor("pairing screen", () -> nav().getCurrentDestination().getId() == R.id.pairingFragment, 15000);
        this.<EditText>view(R.id.pairing_pin).setText(tv.pin());
        view(R.id.pairing_submit).performClick();
        waitFor("connected", () -> Boolean.TRUE.equals(results.peek()), 10000);
        assertEquals("VizioAdapter", remote.getCurrentAdapterTag());
        assertEquals(VizioTvStandIn.MAC, remote.getMacAddress());

        remote.sendKey(ButtonKeyCode.VOLUME_UP.getValue());
        nav().navigate(R.id.appsFragment);
        idle();
        view(R.id.dpad_up_btn).performClick();
        remote.sendKey(ButtonKeyCode.POWER.getValue());
        waitFor("keys", () -> tv.keys.size() == 3, 5000);
        // The stand-in is on, so POWER sends power off.
        assertEquals(Arrays.asList("5/1", "3/8", "11/0"), tv.keys);
        assertEquals(0, tv.powerMode);

        RecyclerView apps = view(R.id.recyclerViewApps);
        apps.measure(0, 0);
        apps.layout(0, 0, 2000, 400);
        assertEquals(3, apps.getAdapter().getItemCount());
        TextView hdmi2 = apps.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.choose_app_text_view);
        assertEquals("HDMI-2", hdmi2.getText().toString());
        hdmi2.performClick();
        remote.sendKey(ButtonKeyCode.NETFLIX.getValue());
        waitFor("launches", () -> tv.launches.size() == 2, 5000);
        assertEquals(Arrays.asList("input hdmi2", "3/1/None"), tv.launches);
    }

    @Test
    public void wrongPinFailsWithTheTvsReasonAndCancelTellsTheTv() throws Exception {
        Events first = new Events();
        VizioClient client = first.client();
        client.connect(TV, false);
        assertEquals("pairing", first.next());
        client.continuePairing("wrong");
        assertEquals("failure Pairing denied: wrong PIN true", first.next());
        assertFalse(client.isConnected());

        Events second = new Events();
        VizioClient other = second.client();
        other.connect(TV, false);
        assertEquals("pairing", second.next());
        other.cancelPairing();
        assertTrue(second.next().endsWith(" false"));
        assertEquals(1, tv.cancels.size());
    }

    @Test
    public void lastConnectedReconnectsWithoutPinAndOnlyToTheSameTv() throws Exception {
        Events first = new Events();
        VizioClient client = first.client();
        client.connect(TV, false);
        assertEquals("pairing", first.next());
        client.continuePairing(tv.pin());
        assertEquals("connected", first.next());
        client.disconnect();

        Events again = new Events();
        again.client().connect(TV, true);
        assertEquals("connected", again.next());
        assertEquals(1, tv.pairingStarts.size());

        // Another certificate at that address is refused, and the chain moves on.
        tv.stop();
        tv = new VizioTvStandIn().start(TV, 7345);
        Events other = new Events();
        other.client().connect(TV, true);
        assertTrue(other.next().endsWith(" false"));
        assertTrue(tv.pairingStarts.isEmpty());

        // Nothing answering fails fast.
        tv.stop();
        long start = System.currentTimeMillis();
        Events none = new Events();
        none.client().connect(TV, false);
        assertTrue(none.next().endsWith(" false"));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @SuppressWarnings("unchecked")
    private <T extends android.view.View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /** What a client reports, one line per call. */
    private static class Events implements IConnectionProcedureListener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        VizioClient client() {
            VizioClient client = new VizioClient(RuntimeEnvironment.getApplication());
            client.setCliConnProcedureListener(this);
            return client;
        }

        String next() throws InterruptedException {
            String event = events.poll(10, TimeUnit.SECONDS);
            return event == null ? "nothing" : event;
        }

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onSubscribeAdapter() {
        }

        @Override
        public void onFailure(String reason, boolean unresolvable) {
            events.add("failure " + reason + " " + unresolvable);
        }

        @Override
        public void doDeviceConfiguration() {
        }

        @Override
        public void onPairingRequest() {
            events.add("pairing");
        }
    }
}
