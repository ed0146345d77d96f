/*
 * RecyclerView adapter that shows one picture per numbered remote control and opens the remote
 * screen for the one tapped. The constructor builds padded ids from the count, and binding looks
 * up a drawable named after each id and loads it with Glide. A tap stores the id under
 * "controller_id" in one Bundle shared by all rows, then navigates.
 */
package com.pelsalio.philips_remote.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ChooseRemoteControlRecyclerAdapter extends RecyclerView.Adapter<ChooseRemoteControlRecyclerAdapter.ViewHolder> {

    public static final String FILE_ANDROID_ASSET = "file:///android_asset/";
    public static final String REMOTE_FILE_PREFIX = "rc_";
    public static final String REMOTES_FOLDER = "remotes/";

    private final Context context;
    private final NavController navController;
    private final Bundle args;
    private final ArrayList<String> remoteControlsIndex = new ArrayList<>();

    public ChooseRemoteControlRecyclerAdapter(Context context, int numberOfRemoteControls, NavController navController, @Nullable Bundle args) {
        this.context = context;
        this.navController = navController;

        // A null args becomes an empty Bundle, so onClick always has one to write into. Keys the
        // caller put in a given Bundle are passed through to the remote screen.
        if (args == null) {
            this.args = new Bundle();
        } else {
            this.args = args;
        }

        // Ids are 1-based and padded to two digits. For a count of 12 the list is "01" to "09",
        // then "10", "11", "12". From 100 up they simply grow to three digits.
        for (int i = 0; i < numberOfRemoteControls; i++) {
            int num = i + 1;
            if (num < 10) {
                this.remoteControlsIndex.add("0" + num);
            } else {
                this.remoteControlsIndex.add(String.valueOf(num));
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_choose_remote_control, parent, false);

        return new ViewHolder(view, navController, args);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position past the list returns early, leaving the holder with whatever id it had
        // before.
        if (this.remoteControlsIndex.size() <= position) return;
        String currentItem = this.remoteControlsIndex.get(position);
        holder.setId(currentItem);

        if (this.context != null) {
            // Resolves the drawable by name at bind time: id "07" looks for a drawable named
            // rc_07. getIdentifier returns 0 when no such drawable exists.
            int resourceId = this.context.getResources().getIdentifier(REMOTE_FILE_PREFIX + currentItem, "drawable", this.context.getPackageName());
            Glide.with(this.context)
                    .load(resourceId)
                    .into(holder.remoteControlImage);
        }
    }

    @Override
    public int getItemCount() {
        return this.remoteControlsIndex.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final NavController navController;
        final ImageView remoteControlImage;
        private final Bundle args;
        private String id;

        public ViewHolder(@NonNull View itemView, NavController navController, Bundle args) {
            super(itemView);

            this.navController = navController;
            this.args = args;
            this.remoteControlImage = itemView.findViewById(R.id.image_choose_remote_control);
            this.remoteControlImage.setOnClickListener(this);
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            // All holders share the adapter's Bundle, so each tap overwrites the same
            // "controller_id" key before navigating.
            args.putString("controller_id", id);
            navController.navigate(R.id.remoteFragment, args);
        }
    }
}
