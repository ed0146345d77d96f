/*
 * RecyclerView adapter listing launchable apps from a Controller, where each row is a text label
 * that sends a key when tapped. The app list is fetched from the controller once, as pairs: the
 * first element is the label shown and the second is the value passed to sendKey. Each holder
 * keeps the controller and the value of the row it is bound to, so a tap sends that row's value.
 */
package com.pelsalio.philips_remote.adapters;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.remotecontrol.Controller;

import java.util.List;

public class LaunchAppRecyclerAdapter extends RecyclerView.Adapter<LaunchAppRecyclerAdapter.ViewHolder> {

    private final Controller remoteControl;
    private final List<Pair<String, String>> appsList;

    public LaunchAppRecyclerAdapter(Controller remoteControl) {
        this.remoteControl = remoteControl;
        // Read once here; getItemCount and binding keep using this same list reference afterwards.
        this.appsList = remoteControl.getApps();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_launch_app, parent, false);

        return new ViewHolder(view, remoteControl);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position past the list returns early, keeping the label and key value from the
        // holder's previous binding.
        if (this.appsList.size() <= position) return;

        Pair<String, String> currentItem = this.appsList.get(position);
        holder.getAppTextView().setText(currentItem.first);
        holder.setAppButtonValue(currentItem.second);
    }

    @Override
    public int getItemCount() {
        return appsList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Controller remoteControl;
        private final TextView appTextView;
        private String appButtonValue;

        public ViewHolder(@NonNull View itemView, Controller remoteControl) {
            super(itemView);

            this.remoteControl = remoteControl;

            this.appTextView = itemView.findViewById(R.id.choose_app_text_view);
            this.appTextView.setOnClickListener(this);
        }

        public TextView getAppTextView() {
            return appTextView;
        }

        public void setAppButtonValue(String appButtonValue) {
            this.appButtonValue = appButtonValue;
        }

        @Override
        public void onClick(View view) {
            remoteControl.sendKey(appButtonValue);
        }
    }
}
