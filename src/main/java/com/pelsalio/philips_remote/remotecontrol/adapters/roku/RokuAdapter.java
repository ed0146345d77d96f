package com.pelsalio.philips_remote.remotecontrol.adapters.roku;

/**
 * The Roku link is not part of this app: only its tag is used, to pick the configure dialog's
 * instructions.
 */
public class RokuAdapter {
    public static final String TAG = RokuAdapter.class.getSimpleName();
}
