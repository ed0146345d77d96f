/*
 * Callback that reports only success or failure, with no result.
 */
package com.pelsalio.philips_remote;

public interface ICallback {
    void onSuccess();
    void onFailure();
}
