package com.pelsalio.philips_remote.model;

/**
 * The model's "connectionInstructions" object. The app only hands it around; no member is read,
 * so it carries nothing.
 */
public class RemoteControlInstructions {
}
