package com.pelsalio.philips_remote.remotecontrol.adapters.firetv;

import android.content.Context;
import android.util.Pair;

import com.pelsalio.philips_remote.remotecontrol.adapters.RemoteControlAdapter;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * The Fire TV link: ADB over TCP.
 */
public class FiretvAdapter extends RemoteControlAdapter {
    public static final String TAG = FiretvAdapter.class.getSimpleName();

    public FiretvAdapter(Context context) {
        super(context);
    }

    @Override
    public Observable<Boolean> connect(SSDPDevice ssdpDevice) {
        return Observable.just(false);
    }

    @Override
    public void connectWithPin(String pinCode) {
    }

    @Override
    public void sendKey(String keyCode) {
    }

    @Override
    public List<Pair<String, String>> getApps() {
        return new ArrayList<>();
    }

    @Override
    public String getMacAddress() {
        return "";
    }

    @Override
    public String getAdapterTag() {
        return TAG;
    }
}
