/*
 * ListView adapter that shows each discovered SSDP device as a row with its friendly name and IP
 * address. It reads straight from the list passed in. getView reuses recycled rows by keeping
 * their looked-up text views in the row's tag.
 */
package com.pelsalio.philips_remote.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.service.discovery.ssdp.SSDPDevice;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<SSDPDevice> dataSource;

    public DeviceListAdapter(Context context, ArrayList<SSDPDevice> items) {
        this.context = context;
        dataSource = items;
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public SSDPDevice getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a device if the list is reordered.
        return position;
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtHost;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final SSDPDevice device = getItem(position);

        // Only a freshly inflated row runs findViewById. A recycled row gets its ViewHolder back
        // from the tag set here.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_discovered_device_list, parent, false);
            holder.txtName = convertView.findViewById(R.id.device_friendly_name);
            holder.txtHost = convertView.findViewById(R.id.device_host);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(device.friendlyName);
        holder.txtHost.setText(device.ipAddress);

        return convertView;
    }

}
