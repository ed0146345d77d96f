package com.pelsalio.philips_remote.remotecontrol.adapters.androidtv;

import android.content.Context;
import android.util.Pair;

import com.pelsalio.philips_remote.remotecontrol.adapters.RemoteControlAdapter;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android TV remote link, protocol V1 or V2.
 */
public class AndroidtvAdapter extends RemoteControlAdapter {
    private final ProtocolType protocolType;

    public AndroidtvAdapter(Context context, ProtocolType protocolType) {
        super(context);
        this.protocolType = protocolType;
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

    /**
     * An Android TV takes the phone as a Bluetooth mouse and keyboard (the choose screen offers it).
     */
    @Override
    public boolean isSupportMouseKeyboard() {
        return true;
    }

    @Override
    public String getAdapterTag() {
        return "AndroidtvAdapter" + protocolType;
    }
}
