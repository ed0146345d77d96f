/*
 * Success or failure callback; success carries the device response string.
 */
package com.pelsalio.philips_remote;

public interface ICallbackHandleResponse {
    void onSuccess(String deviceResponse);
    void onFailure();
}
