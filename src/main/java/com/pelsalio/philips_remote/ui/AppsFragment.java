/*
 * Screen that lists the connected TV's apps in a horizontal scrolling row, with D-pad, back and
 * home keys, a connect/disconnect switch, header buttons to the other remote screens and a banner
 * ad. The host activity must implement Orchestrator, which supplies the Controller and the ad
 * service in onViewCreated. When the controller reports no apps, the screen immediately navigates
 * to the remote screen instead. The connection listener registered in onViewCreated and removed in
 * onDestroyView keeps the status line and switch in step with the controller, and onResume resyncs
 * them on return.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.adapters.LaunchAppRecyclerAdapter;
import com.pelsalio.philips_remote.common.ButtonKeyCode;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.IConnectionListener;
import com.pelsalio.philips_remote.service.AdmobCustomService;
import com.google.android.gms.ads.AdView;

public class AppsFragment extends Fragment {

    private static final String TAG = "AppsFragment";

    /**
     * Index of the first fully visible app. It is updated only when scrolling comes to rest after
     * a user drag, and drives the arrow transparency in updateNavigationArrows.
     */
    private int currentVisibleItem = 0;
    private RecyclerView appsRecyclerView;
    private ImageView imgLeftScroll;
    private ImageView imgRightScroll;
    private Context context;
    /**
     * Cleared when a drag starts. While it is true, idle scroll events leave currentVisibleItem
     * unchanged.
     */
    private boolean programmaticallyScrolled;
    private NavController navController;
    private Controller remoteControl;
    private Orchestrator orchestrator;
    private AdmobCustomService admobCustomService;
    private AdView bannerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen's destination id is stored under that key and travels with the arguments
        // passed to the connect screen in handleSwitchConnectToggle.
        Bundle args = this.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("choose_remote_after_connect_dest", R.id.appsFragment);
        this.setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement Orchestrator.
        this.orchestrator = (Orchestrator) context;
        // Only set here when still null. onViewCreated later replaces it with requireContext.
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // remoteControl is assigned in onViewCreated, so this resync runs only once a view has
        // been built.
        if (this.remoteControl != null) {
            this.setConnectOrDisconnectViews(this.remoteControl.isConnected());
        }
        // Hides the banner once the ad service reports the user has ads-free.
        if (this.bannerView != null && admobCustomService != null && admobCustomService.userHasAdsFree()) {
            this.bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apps, container, false);
    }

    private SwitchCompat switchConnectRemote;
    private TextView txtConnectionStatusLine;
    private TextView txtConnectOrDisconnectToggle;
    private IConnectionListener connectionListener;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener holds this view: the next view registers its own.
        remoteControl.unregisterConnectionListener(connectionListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.context = this.requireContext();
        FragmentActivity activity = this.requireActivity();
        this.navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        this.remoteControl = this.orchestrator.getRemoteControl();
        this.admobCustomService = this.orchestrator.getAdmobService();

        // With no apps there is nothing to show: pop back to the choose-remote screen, keeping it,
        // then open the remote screen. The return skips all listener and view setup below.
        if (this.remoteControl.getApps().size() == 0) {
            this.navController.popBackStack(R.id.chooseRemoteFragment, false);
            this.navController.navigate(R.id.remoteFragment);
            return;
        }

        this.setLaunchAppsRecyclerView(view, this.context, this.navController);
        TextView allAppsBtn = view.findViewById(R.id.layout_btn_browse_all_apps);
        allAppsBtn.setOnClickListener(v -> this.remoteControl.sendKey(ButtonKeyCode.SHOW_ALL_APPS.getValue()));

        // The switch and both status views must be bound before setConnectOrDisconnectViews uses
        // them.
        this.setConnectSwitch(view);
        this.txtConnectionStatusLine = view.findViewById(R.id.txt_connection_status_line);
        this.txtConnectOrDisconnectToggle = view.findViewById(R.id.txt_connect_device_status_change);
        this.setConnectOrDisconnectViews(this.remoteControl.isConnected());

        this.setHeaderBarButtons(view);

        // Connection callbacks may arrive off the main thread, so view updates are posted to the
        // UI thread through the activity.
        connectionListener = connected ->
                activity.runOnUiThread(() -> this.setConnectOrDisconnectViews(connected));
        this.remoteControl.registerConnectionListener(connectionListener);
        this.configDpad(view);

        this.bannerView = view.findViewById(R.id.bannerAdView);
        this.admobCustomService.loadBanner(bannerView);
    }

    private void setHeaderBarButtons(View view) {
        TextView launchAppsBtn = view.findViewById(R.id.launch_apps_bar_btn);
        // The launch-apps header button is shown only when connected and the app list is
        // non-empty. It is then styled bold with a translucent background as the current tab.
        boolean showLaunchAppsBar = remoteControl.isConnected() && remoteControl.getApps().size() > 0;
        launchAppsBtn.setVisibility(showLaunchAppsBar ? View.VISIBLE : View.GONE);
        TextView remoteControlBtn = view.findViewById(R.id.remote_control_bar_btn);
        TextView touchPadBtn = view.findViewById(R.id.touchpad_bar_btn);

        // Both header buttons pop back to the choose-remote screen before navigating, so the stack
        // holds that screen plus one remote screen. The ad service's pop-stack flag is set before
        // each navigation.
        touchPadBtn.setOnClickListener(v -> {
            this.navController.popBackStack(R.id.chooseRemoteFragment, false);
            if (this.admobCustomService != null) {
                this.admobCustomService.setPopStackNavigation(true);
            }
            this.navController.navigate(R.id.touchPadFragment);
        });
        remoteControlBtn.setOnClickListener(v -> {
            this.navController.popBackStack(R.id.chooseRemoteFragment, false);
            if (this.admobCustomService != null) {
                this.admobCustomService.setPopStackNavigation(true);
            }
            this.navController.navigate(R.id.remoteFragment);
        });
        launchAppsBtn.setTypeface(null, Typeface.BOLD);
        launchAppsBtn.setBackgroundColor(Color.parseColor("#52EEEEEE"));
    }

    /**
     * Each button sends exactly one key code through the controller per click.
     */
    private void configDpad(View view) {
        LinearLayout dpadLeftBtn = view.findViewById(R.id.dpad_left_btn);
        LinearLayout dpadRightBtn = view.findViewById(R.id.dpad_right_btn);
        LinearLayout dpadDownBtn = view.findViewById(R.id.dpad_down_btn);
        LinearLayout dpadUpBtn = view.findViewById(R.id.dpad_up_btn);
        LinearLayout dpadEnterBtn = view.findViewById(R.id.dpad_enter_btn);
        dpadLeftBtn.setOnClickListener(v -> this.remoteControl.sendKey(ButtonKeyCode.DPAD_LEFT.getValue()));
        dpadRightBtn.setOnClickListener(v -> this.remoteControl.sendKey(ButtonKeyCode.DPAD_RIGHT.getValue()));
        dpadDownBtn.setOnClickListener(v -> this.remoteControl.sendKey(ButtonKeyCode.DPAD_DOWN.getValue()));
        dpadUpBtn.setOnClickListener(v -> this.remoteControl.sendKey(ButtonKeyCode.DPAD_UP.getValue()));
        dpadEnterBtn.setOnClickListener(v -> this.remoteControl.sendKey(ButtonKeyCode.ENTER.getValue()));
        LinearLayout backKeyBtn = view.findViewById(R.id.btn_back);
        LinearLayout homeKeyBtn = view.findViewById(R.id.btn_home);
        backKeyBtn.setOnClickListener(v -> this.remoteControl.sendKey(ButtonKeyCode.BACK.getValue()));
        homeKeyBtn.setOnClickListener(v -> this.remoteControl.sendKey(ButtonKeyCode.HOME.getValue()));
    }

    private void setLaunchAppsRecyclerView(View v, Context context, NavController navController) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        this.appsRecyclerView = v.findViewById(R.id.recyclerViewApps);
        this.imgLeftScroll = v.findViewById(R.id.img_left_scroll);
        this.imgRightScroll = v.findViewById(R.id.img_right_scroll);
        this.appsRecyclerView.setLayoutManager(layoutManager);
        this.appsRecyclerView.setAdapter(new LaunchAppRecyclerAdapter(remoteControl));

        // Arrow alpha starts from currentVisibleItem, which is 0 on a fresh view.
        this.updateNavigationArrows();
        this.setArrows(layoutManager);

        // With one app or none, both arrows are hidden. INVISIBLE keeps their layout space so the
        // row does not shift.
        final int SINGLE_APP_ON_DEVICE = 1;
        if (remoteControl.getApps().size() > SINGLE_APP_ON_DEVICE) {
            this.setArrows(layoutManager);
        } else {
            this.imgLeftScroll.setVisibility(View.INVISIBLE);
            this.imgRightScroll.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With 5 apps, index 3 (5 - 2) dims the left arrow and shows the right one fully. Index 0 dims
     * the right arrow. Any other index shows both fully, including RecyclerView.NO_POSITION (-1)
     * when no item is completely visible.
     */
    private void updateNavigationArrows() {
        if (appsRecyclerView.getAdapter() != null && currentVisibleItem == appsRecyclerView.getAdapter().getItemCount() - 2) {
            this.imgLeftScroll.setImageAlpha(ChooseRemoteFragment.HALF_TRANSPARENT);
            this.imgRightScroll.setImageAlpha(ChooseRemoteFragment.FULLY_VISIBLE);
        } else {
            if (currentVisibleItem != 0) {
                this.imgRightScroll.setImageAlpha(ChooseRemoteFragment.FULLY_VISIBLE);
                this.imgLeftScroll.setImageAlpha(ChooseRemoteFragment.FULLY_VISIBLE);
            } else {
                this.imgRightScroll.setImageAlpha(ChooseRemoteFragment.HALF_TRANSPARENT);
                this.imgLeftScroll.setImageAlpha(ChooseRemoteFragment.FULLY_VISIBLE);
            }
        }
    }

    private void setArrows(LinearLayoutManager layoutManager) {
        // The left arrow scrolls to the item after the last visible one. The right arrow scrolls
        // to the item before the first visible one, clamped at 0.
        this.imgLeftScroll.setOnClickListener(view -> appsRecyclerView.smoothScrollToPosition(layoutManager.findLastVisibleItemPosition() + 1));
        this.imgRightScroll.setOnClickListener(view -> {
            if (layoutManager.findFirstVisibleItemPosition() > 0) {
                this.appsRecyclerView.smoothScrollToPosition(layoutManager.findFirstVisibleItemPosition() - 1);
            } else {
                this.appsRecyclerView.smoothScrollToPosition(0);
            }
        });
        this.appsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the idle state records a position. Dragging clears
                // programmaticallyScrolled, and settling is ignored.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        if (!programmaticallyScrolled) {
                            currentVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                            updateNavigationArrows();
                        }
                    }
                    break;
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        programmaticallyScrolled = false;
                    }
                    break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });
    }

    private void setConnectOrDisconnectViews(boolean isConnected) {
        // Any exception while updating the views is printed, and the remaining updates are
        // skipped.
        try {
            if (isConnected) {
                this.txtConnectOrDisconnectToggle.setText(R.string.disconnect);
                // Builds "<connected text> | <remote name>" from the string resource and the
                // controller's name.
                StringBuilder sb = new StringBuilder();
                sb.append(context.getResources().getString(R.string.connected));
                sb.append(" | ");
                sb.append(remoteControl.getRemoteControlName());
                this.txtConnectionStatusLine.setText(sb.toString());
            } else {
                this.txtConnectOrDisconnectToggle.setText(R.string.connect_device);
                this.txtConnectionStatusLine.setText(R.string.you_are_not_connected);
            }
            // Sets the switch from the state rather than from user input, so it reflects the
            // controller after every update.
            this.switchConnectRemote.setChecked(isConnected);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setConnectSwitch(View view) {
        RelativeLayout layoutSwitchConnectDevice = view.findViewById(R.id.layout_switch_connect_device);
        this.switchConnectRemote = view.findViewById(R.id.switch_connect_remote);
        this.switchConnectRemote.setTrackDrawable(
                ContextCompat.getDrawable(this.context, R.drawable.custom_track));
        this.switchConnectRemote.setThumbDrawable(
                ContextCompat.getDrawable(this.context, R.drawable.custom_thumb));
        // A tap on the switch is handled with its already-changed state. A tap on the surrounding
        // layout toggles the switch first, so both paths see the new state.
        this.switchConnectRemote.setOnClickListener(v -> handleSwitchConnectToggle(switchConnectRemote));
        layoutSwitchConnectDevice.setOnClickListener(v -> {
            this.switchConnectRemote.toggle();
            handleSwitchConnectToggle(switchConnectRemote);
        });
        // Returning true for ACTION_MOVE consumes drag gestures so the thumb cannot be slid. Taps
        // still reach the click listener.
        this.switchConnectRemote.setOnTouchListener((v, motionEvent) -> MotionEvent.ACTION_MOVE == motionEvent.getActionMasked());
    }

    /**
     * Checked opens the connect screen with this fragment's arguments, including the return
     * destination. Unchecked disconnects, then redraws from the controller's actual connection
     * state.
     */
    private void handleSwitchConnectToggle(SwitchCompat switchCompat) {
        if (switchCompat.isChecked()) {
            this.navController.navigate(R.id.connectFragment, this.getArguments());
        } else {
            Log.d(TAG, "disconnecting...");
            this.remoteControl.disconnect();
            this.setConnectOrDisconnectViews(this.remoteControl.isConnected());
        }
    }
}
