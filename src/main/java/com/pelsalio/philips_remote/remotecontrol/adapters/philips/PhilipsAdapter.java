package com.pelsalio.philips_remote.remotecontrol.adapters.philips;

/**
 * The Philips JointSpace link is not part of this app: only its tag is used, to pick the configure dialog's
 * instructions.
 */
public class PhilipsAdapter {
    public static final String TAG = PhilipsAdapter.class.getSimpleName();
}
