/*
 * Shows the screen where the user picks a remote layout from a horizontal carousel and opens the
 * contact, touchpad or mouse/keyboard screens. onAttach takes the host activity as the
 * Orchestrator. onViewCreated then uses it to read the current Controller, wire the buttons, build
 * the carousel through setChooseRemoteRecyclerView and ask the ad service to fill the native ad
 * slot. The carousel's item count comes from counting raw resources. The scroll arrows' opacity
 * follows currentVisibleItem, which the scroll listener updates whenever scrolling comes to rest.
 */
package com.pelsalio.philips_remote.ui;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.adapters.ChooseRemoteControlRecyclerAdapter;
import com.pelsalio.philips_remote.common.Utils;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.ui.dialogs.bluetooth.RequiredPermissionDialog;
import com.google.android.ads.nativetemplates.TemplateView;

import java.lang.reflect.Field;

public class ChooseRemoteFragment extends Fragment {

    public static final String REMOTE_CONTROL_ID = "controller_id";
    public static final String CHOOSE_REMOTE_CONNECTED_DEST = "choose_remote_after_connect_dest";
    /**
     * Alpha values for setImageAlpha, which takes 0 (invisible) to 255 (opaque); 100 shows an
     * arrow dimmed.
     */
    public static final int FULLY_VISIBLE = 255;
    public static final int HALF_TRANSPARENT = 100;
    private static final String TAG = ChooseRemoteFragment.class.getSimpleName();
    private RecyclerView chooseRemoteRecyclerView;
    // index of the first fully visible item in the recyclerview
    private int currentVisibleItem = 0;
    private ImageView imgRightScroll;
    private ImageView imgLeftScroll;
    /**
     * Cleared when the user starts dragging; while it is true, a settled scroll leaves
     * currentVisibleItem and the arrows unchanged.
     */
    private boolean programmaticallyScrolled;
    private NavController navController;
    private Orchestrator orchestrator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_choose_remote, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement Orchestrator, otherwise this cast throws
        // ClassCastException on attach; every later orchestrator call relies on this field.
        orchestrator = (Orchestrator) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = requireContext();

        // Looks up the controller of the activity's nav host, so every navigate call here moves
        // within that graph.
        navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);

        Controller controller = orchestrator.getRemoteControl();

        TextView layoutBtnContactUs = view.findViewById(R.id.layout_btn_contact_us);
        TextView layoutBtnUseTouchPadMode = view.findViewById(R.id.layout_btn_use_touchpad_mode);
        TextView layoutBtnUseMouseKeyboard = view.findViewById(R.id.layout_btn_use_mouse_keyboard);

        layoutBtnContactUs.setOnClickListener(v -> navController.navigate(R.id.contactFragment));
        layoutBtnUseTouchPadMode.setOnClickListener(v -> navController.navigate(R.id.touchPadFragment));

        // Mouse/keyboard mode is only offered when the controller supports it, otherwise hide the button.
        if (controller.isSupportMouseKeyboard()) {
            // One dialog instance is built per view and reused by every tap, which is what lets
            // the isAdded check below see an earlier tap.
            final RequiredPermissionDialog dialog = new RequiredPermissionDialog(context, controller, navController);
            layoutBtnUseMouseKeyboard.setOnClickListener(v -> {
                // Check if permissions granted
                if (Utils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                    navController.navigate(R.id.mouseKeyboardFragment);
                } else {
                    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S);
                    // there the permission dialog is shown, while older versions go straight to
                    // the mouse/keyboard screen.
                    if (Utils.verifyMinApiVersion(Build.VERSION_CODES.S)) {
                        // Added at once, so a second quick tap finds it added and does not add it
                        // again.
                        if (!dialog.isAdded()) {
                            dialog.showNow(getParentFragmentManager(), null);
                        }
                    } else {
                        // Old way
                        navController.navigate(R.id.mouseKeyboardFragment);
                    }
                }
            });
        } else {
            layoutBtnUseMouseKeyboard.setVisibility(View.GONE);
        }

        setChooseRemoteRecyclerView(view, context, navController);

        TemplateView template = view.findViewById(R.id.choose_remote_native_ad_templateview);
        LinearLayout container = view.findViewById(R.id.native_ad_templateview_container);

        // The ad service receives both the container and the template view and decides how the ad
        // is shown in them.
        orchestrator.getAdmobService().showNativeAd(container, template);
    }

    private void setChooseRemoteRecyclerView(@NonNull View view, Context context, NavController navController) {
        // Always at least 1 (see getRemoteImagesCounter); the adapter gets this count together
        // with navController and the fragment arguments.
        final int item_count = getRemoteImagesCounter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        chooseRemoteRecyclerView = view.findViewById(R.id.recyclerView);
        imgLeftScroll = view.findViewById(R.id.img_left_scroll);
        imgRightScroll = view.findViewById(R.id.img_right_scroll);

        chooseRemoteRecyclerView.setLayoutManager(layoutManager);
        ChooseRemoteControlRecyclerAdapter chooseRemoteControlRecyclerAdapter = new ChooseRemoteControlRecyclerAdapter(context, item_count, navController, this.getArguments());
        chooseRemoteRecyclerView.setAdapter(chooseRemoteControlRecyclerAdapter);
        // Runs while currentVisibleItem is still 0, so the right arrow starts dimmed, except with
        // exactly two items, where 0 equals the count minus 2 and the left arrow is dimmed
        // instead.
        updateNavigationArrows();

        // Handle navigation arrows
        if (item_count > 1) {
            setArrows(layoutManager);
        } else {
            imgLeftScroll.setVisibility(View.INVISIBLE);
            imgRightScroll.setVisibility(View.INVISIBLE);
        }
    }

    private int getRemoteImagesCounter() {
        // R.raw is the generated resource class with one static int field per file in res/raw, so
        // reflection over its fields lists the raw resource names.
        Field[] fields = R.raw.class.getDeclaredFields();

        int counter = 0;

        for (Field field : fields) {
            // Only names starting with rc_ count; for example, fields rc_tv, rc_sound and intro
            // give 2.
            if (field.getName().startsWith("rc_")) {
                counter++;
            }
        }

        // Returning 1 when nothing matched keeps the adapter from getting a count of 0.
        return counter == 0 ? 1 : counter;
    }

    private void setArrows(LinearLayoutManager layoutManager) {
        imgLeftScroll.setOnClickListener(v -> chooseRemoteRecyclerView.smoothScrollToPosition(layoutManager.findLastVisibleItemPosition() + 1));

        imgRightScroll.setOnClickListener(v -> {
            // Moves to the item before the first visible one, clamped to 0 so the target position
            // never goes negative.
            if (layoutManager.findFirstVisibleItemPosition() > 0)
                chooseRemoteRecyclerView.smoothScrollToPosition(layoutManager.findFirstVisibleItemPosition() - 1);
            else
                chooseRemoteRecyclerView.smoothScrollToPosition(0);
        });

        // Only scroll state changes are watched, not each scroll step, so the arrows update once
        // the list settles.
        chooseRemoteRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (!programmaticallyScrolled) {
                            // findFirstCompletelyVisibleItemPosition returns
                            // RecyclerView.NO_POSITION (-1) when no item is fully shown; with more
                            // than one item, -1 falls into the middle branch of
                            // updateNavigationArrows and both arrows stay fully visible.
                            currentVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                            updateNavigationArrows();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        programmaticallyScrolled = false;
                        break;
                }
            }
        });
    }

    private void updateNavigationArrows() {
        // The first matching test wins: a position equal to the item count minus 2 dims the left
        // arrow, 0 dims the right arrow, and anything else shows both fully. For example, with 5
        // items, 3 dims the left arrow, 0 dims the right and 1 shows both.
        if (chooseRemoteRecyclerView.getAdapter() != null && currentVisibleItem == chooseRemoteRecyclerView.getAdapter().getItemCount() - 2) {
            imgLeftScroll.setImageAlpha(HALF_TRANSPARENT);
            imgRightScroll.setImageAlpha(FULLY_VISIBLE);
        } else if (currentVisibleItem != 0) {
            imgRightScroll.setImageAlpha(FULLY_VISIBLE);
            imgLeftScroll.setImageAlpha(FULLY_VISIBLE);
        } else {
            imgRightScroll.setImageAlpha(HALF_TRANSPARENT);
            imgLeftScroll.setImageAlpha(FULLY_VISIBLE);
        }
    }
}
