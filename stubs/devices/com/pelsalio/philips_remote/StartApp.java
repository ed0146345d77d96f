package com.pelsalio.philips_remote;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.devices.SsdpResponderStandIn;
import com.pelsalio.philips_remote.devices.FireTvStandIn;
import com.pelsalio.philips_remote.devices.VestelTvStandIn;
import com.pelsalio.philips_remote.devices.VizioTvStandIn;
import com.pelsalio.philips_remote.ui.ConnectFragment;
import com.pelsalio.philips_remote.devices.AndroidTvStandIn;
import com.pelsalio.philips_remote.remotecontrol.adapters.androidtv.ProtocolType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the app under Robolectric, its host here. MainApplication and
 * MainActivity are created as Android would, and the first screen is written to
 * target/screen.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = com.pelsalio.philips_remote.devices.ShadowConsumerIrManager.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The TV stand-ins on 127.0.0.4: a Vestel TV and its SSDP responder, where the
        // connect screen searches.
        VestelTvStandIn vestel = new VestelTvStandIn("127.0.0.4", "Vestel Stand-in TV", "1.0").start();
        SsdpResponderStandIn ssdp = new SsdpResponderStandIn("127.0.0.4", vestel.location()).start();
        SharedPrefHelper.getInstance(RuntimeEnvironment.getApplication()).setValue(ConnectFragment.SSDP_SEARCH_ADDRESS, "127.0.0.4");
        // The Vizio TV stand-in on 127.0.0.6 (type that IP on the connect screen).
        VizioTvStandIn vizio = new VizioTvStandIn().start("127.0.0.6", 7345);
        // The Fire TV (ADB) stand-in on 127.0.0.7 (type that IP on the connect screen).
        FireTvStandIn firetv = new FireTvStandIn("127.0.0.7", 5555);
        // The Android TV stand-in (protocol v2) on 127.0.0.5: type that IP on the connect
        // screen; it prints the PIN to type.
        AndroidTvStandIn androidTv = new AndroidTvStandIn(ProtocolType.V2, "127.0.0.5");
        androidTv.start();
        // A device creates the manifest's providers before the first activity: androidx.startup
        // starts ProcessLifecycleOwner there.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.pelsalio.philips_remote.androidx-startup");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screen.png", "target/screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("StartApp: screen written to " + out.getAbsolutePath());
        ssdp.stop();
        vestel.stop();
        vizio.stop();
        firetv.stop();
        androidTv.stop();
    }
}
