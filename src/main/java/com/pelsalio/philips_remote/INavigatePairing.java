/*
 * A single no-argument callback; implementers decide what call does.
 */
package com.pelsalio.philips_remote;

public interface INavigatePairing {
    void call();

}
