package com.pelsalio.philips_remote.remotecontrol.adapters.lg;

/**
 * The LG webOS link is not part of this app: only its tag is used, to pick the configure dialog's
 * instructions.
 */
public class LgAdapter {
    public static final String TAG = LgAdapter.class.getSimpleName();
}
