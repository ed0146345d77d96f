package com.pelsalio.philips_remote.remotecontrol.adapters.mqtttv;

/**
 * The Hisense (MQTT) link is not part of this app: only its tag is used, to pick the configure dialog's
 * instructions.
 */
public class MqttAdapter {
    public static final String TAG = MqttAdapter.class.getSimpleName();
}
