package com.pelsalio.philips_remote.model;

import java.util.List;

/**
 * Model-wide facts. smartDeviceType names the link adapters (AdapterFactory names, e.g. "vestel",
 * "vizio") tried after the Android TV ones.
 */
public class RemoteControlMetaData {
    public List<String> smartDeviceType;
}
