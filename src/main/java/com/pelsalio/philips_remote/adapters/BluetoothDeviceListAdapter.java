/*
 * RecyclerView adapter listing host devices, each row showing a name and when it was last
 * connected. Tapping a row hands its device to the connect listener, and tapping the row's
 * settings icon hands it to the info listener. Both listeners are read only when a tap happens, so
 * they must be set before the list can be tapped. The device list is held by reference: the caller
 * owns it, and changes to it need the usual notify calls before they show.
 */
package com.pelsalio.philips_remote.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.remotecontrol.bluetooth.HostDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BluetoothDeviceListAdapter extends RecyclerView.Adapter<BluetoothDeviceListAdapter.ViewHolder>  {

    public interface ListResultListener {
        void result(HostDevice device);
    }

    private final List<HostDevice> devices;
    private ListResultListener connectListener;
    private ListResultListener infoListener;

    public BluetoothDeviceListAdapter(List<HostDevice> devices) {
        this.devices = devices;
    }

    public void setConnectListener(ListResultListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setInfoListener(ListResultListener infoListener) {
        this.infoListener = infoListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_connect_select, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setDevice(devices.get(position));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView last;
        private HostDevice device;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.connect_select_list_item_name);
            last = itemView.findViewById(R.id.connect_select_list_item_last);
            ImageView settings = itemView.findViewById(R.id.connect_select_list_item_settings);

            // The lambda reads the holder's device field at tap time, so a recycled holder reports
            // the device bound to it last, not the one present when it was built.
            itemView.setOnClickListener(view -> connectListener.result(device));

            settings.setOnClickListener(view -> infoListener.result(device));
        }

        public void setDevice(HostDevice device) {
            this.device = device;

            name.setText(device.getName());

            // A lastConnected of -1 shows the "never" string. Any other value is treated as epoch
            // milliseconds and formatted with the pattern held in resources, using Locale.US so
            // the text does not follow the device locale.
            last.setText(itemView.getResources().getString(R.string.connect_select_item_last, device.getLastConnected() == -1 ?
                    itemView.getResources().getString(R.string.connect_select_item_never) :
                    new SimpleDateFormat(itemView.getResources().getString(R.string.connect_select_item_last_format), Locale.US).format(new Date(device.getLastConnected())))
            );
        }
    }
}
