package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv;

/**
 * The Android TV remote protocol versions: V1 (older Remote Service), V2 (since 5.0).
 */
public enum ProtocolType {
    V1,
    V2
}
