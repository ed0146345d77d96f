/*
 * Boots the application under Robolectric the way a device does. It clears process-wide statics
 * left by earlier tests, resets the process lifecycle, runs the androidx.startup provider, points
 * SSDP discovery at the loopback address, and then creates and resumes MainActivity. Subclasses
 * call startApp first, then drive the UI through idle, waitFor, nav and recreate, and stopApp
 * tears the activity down after each test. Work posted to the main looper runs when idle is
 * called.
 */
package com.pelsalio.philips_remote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.service.BillingDataSource;
import com.pelsalio.philips_remote.ui.ConnectFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a device does: androidx.startup's provider, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity startApp() {
        // The process's statics outlive a Robolectric test: a new test is a new process.
        ReflectionHelpers.setStaticField(BillingDataSource.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppOpenManager.class, "isShowingAd", false);
        ReflectionHelpers.setStaticField(AppOpenManager.class, "isLoadingAd", false);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        // Cleared so that running the startup provider again registers the lifecycle dispatcher
        // again.
        ReflectionHelpers.<AtomicBoolean>getStaticField(LifecycleDispatcher.class, "initialized").set(false);
        Object process = ProcessLifecycleOwner.get();
        // With the counters at zero and both events marked as sent, the first activity start
        // counts as the process starting again and dispatches ON_START to the new registry.
        ReflectionHelpers.setField(process, "startedCounter", 0);
        ReflectionHelpers.setField(process, "resumedCounter", 0);
        ReflectionHelpers.setField(process, "pauseSent", true);
        ReflectionHelpers.setField(process, "stopSent", true);
        ReflectionHelpers.setField(process, "registry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
        // Runs the startup initializers, as the InitializationProvider does when a process starts.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.pelsalio.philips_remote.androidx-startup");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The connect screen searches the SSDP address setting: this machine, never the network.
        SharedPrefHelper prefs = SharedPrefHelper.getInstance(app);
        // Set only when absent, so a test can store its own address before calling startApp.
        if (!prefs.contains(ConnectFragment.SSDP_SEARCH_ADDRESS)) {
            prefs.setValue(ConnectFragment.SSDP_SEARCH_ADDRESS, "127.0.0.1");
        }
        // MainApplication (created before each test) observed the previous registry: observe the new one.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(app.appContainer.getAppOpenManager());
        // setup takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets work posted during startup run before the test looks at the screen.
        idle();
        return activity;
    }

    /** A configuration change: the activity is rebuilt from its saved state. */
    protected void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    /** Runs the main looper until the condition holds (background work posts to it), or fails. */
    protected static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time, because background threads, not the paused looper,
        // produce the result.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            // Checked after idle, so results those threads posted to the looper are seen before
            // the timeout check.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Sleeping lets background threads progress between looper passes.
            Thread.sleep(20);
        }
    }

    @After
    public void stopApp() {
        // controller stays null when a test never reached startApp.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
