/*
 * Supplies integer settings for ad frequency and ad chances, keyed by the constants below, and
 * reports initialisation failures to analytics. init must run first so that eventsService is set.
 * getIntValue reads only the DEFAULTS map.
 */
package com.pelsalio.philips_remote.service;

import android.content.Context;
import android.os.Bundle;

import com.pelsalio.philips_remote.MainApplication;
import com.pelsalio.philips_remote.common.Log;

import java.util.HashMap;

/**
 * service to get info from firebase remote config
 */
public class FBRemoteConfig {

    /**
     * Set in init from the application container; it stays null until init runs.
     */
    private EventsService eventsService;

    private static final String TAG = FBRemoteConfig.class.getSimpleName();

    public static final String NAV_SCREENS_BEFORE_INTER_ONE = "nav_screens_before_inter_one";
    public static final String NAV_SCREENS_BEFORE_INTER_SEC = "nav_screens_before_inter_sec";
    public static final String WAIT_SCREENS_AFTER_AOA = "wait_screens_after_aoa";
    public static final String CHANCE_FOR_AOA = "chance_for_aoa";
    public static final String CHANCE_FOR_INTERSTITIAL_NORMAL = "chance_for_interstitial_normal";
    public static final String CHANCE_FOR_INTERSTITIAL_HIGH = "chance_for_interstitial_high";
    public static final String CHANCE_FOR_BOTTOM_BANNER = "chance_for_bottom_banner";
    public static final String CHANCE_FOR_NATIVE_BANNER = "chance_for_native_banner";

    /**
     * Double-brace initialisation creates an anonymous HashMap subclass and fills it in its
     * instance initialiser. The map is public and mutable, so a change made anywhere is what
     * getIntValue returns.
     */
    public static final HashMap<String, Object> DEFAULTS = new HashMap<String, Object>() {{
        put(NAV_SCREENS_BEFORE_INTER_ONE, 3);
        put(NAV_SCREENS_BEFORE_INTER_SEC, 2);
        put(WAIT_SCREENS_AFTER_AOA, 2);
        put(CHANCE_FOR_AOA, 50);
        put(CHANCE_FOR_INTERSTITIAL_NORMAL, 50);
        put(CHANCE_FOR_INTERSTITIAL_HIGH, 80);
        put(CHANCE_FOR_BOTTOM_BANNER, 100);
        put(CHANCE_FOR_NATIVE_BANNER, 100);
    }};

    public void init(Context context) {
        // The cast needs the application object to be a MainApplication; otherwise
        // ClassCastException is thrown before the try block.
        MainApplication app = (MainApplication) context.getApplicationContext();
        eventsService = app.appContainer.getEventsService();

        try {
            initRemoteConfig();

        } catch (Exception e) {
            // Any exception from the remote-config step ends here. It is printed, logged and sent
            // as a failed fetch_remote_config event, so this step does not propagate it out of
            // init.
            e.printStackTrace();

            Log.e(TAG, "Failed to init remote config.");

            Bundle bundle = new Bundle();
            bundle.putString(EventsService.FETCH_ERR, String.valueOf(e.getMessage()));
            eventsService.saveLogEvent(bundle, EventsService.EVENT_FETCH_REMOTE_CONFIG, "err_fetched", false);
        }
    }

    private void initRemoteConfig() {
    }

    public int getIntValue(String key) {
        // Passes the value through a String so any stored Object becomes an int; for example,
        // CHANCE_FOR_AOA gives 50. An unknown key yields null, which String.valueOf turns into
        // "null", and parseInt then throws NumberFormatException.
        return Integer.parseInt(String.valueOf(DEFAULTS.get(key)));
    }

}
