package com.pelsalio.philips_remote.remotecontrol.adapters;

import android.content.Context;

import com.pelsalio.philips_remote.remotecontrol.adapters.vestel.VestelAdapter;
import com.pelsalio.philips_remote.remotecontrol.adapters.vizio.VizioAdapter;

/**
 * Hands out the adapter a remote model names in its smartDeviceType list.
 */
public class AdapterFactory {
    public static final String VESTEL = "vestel";
    public static final String VIZIO = "vizio";

    public static RemoteControlAdapter getAdapter(Context context, String type) {
        if (VIZIO.equalsIgnoreCase(type)) {
            return new VizioAdapter(context);
        }
        // Vestel is the plain DIAL/HTTP link, used for any other name too.
        return new VestelAdapter(context);
    }
}
