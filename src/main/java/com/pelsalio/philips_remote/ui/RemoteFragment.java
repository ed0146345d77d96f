/*
 * Shows a picture of the chosen remote control and turns taps on it into key sends: over the
 * connected device when there is one, and as infrared codes otherwise. onCreate takes the remote
 * id from the arguments and records a return destination there. onViewCreated gets the shared
 * Controller and ad service from the hosting Orchestrator activity, sets up the connection header,
 * loads the remote's JSON model and then the remote's drawable. Once that bitmap is laid out,
 * createRemoteButtonsArray scales the model's button rectangles to the view's pixel size, and
 * handleTouchEvent tests tap points against them. A connection listener keeps the header text and
 * switch in step with the controller while the view exists.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.RemoteButtonsLayoutView;
import com.pelsalio.philips_remote.common.ErrorUtils;
import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.model.RemoteControlButton;
import com.pelsalio.philips_remote.model.RemoteControlModel;
import com.pelsalio.philips_remote.process.RemoteControlJsonFileProcessor;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.IConnectionListener;
import com.pelsalio.philips_remote.remotecontrol.adapters.RemoteControlAdapter;
import com.pelsalio.philips_remote.service.AdmobCustomService;
import com.pelsalio.philips_remote.ui.dialogs.ConfigureRemoteControlDialog;
import com.pelsalio.philips_remote.ui.dialogs.RedirectDialogToSearchDevice;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class RemoteFragment extends Fragment {

    public static final boolean PROD = true;

    private static final String TAG = RemoteFragment.class.getSimpleName();
    private static final String DIALOG_FRAG = "DialogFrag";

    /**
     * Colour string for Color.parseColor in #AARRGGBB form, so the first pair is a partial alpha
     * that lets the bar show through.
     */
    public final static String BAR_BUTTON_SELECTED_BACKGROUND = "#52EEEEEE";

    /**
     * Set in onAttach only while still null, then replaced by requireContext in onViewCreated;
     * used for resources, drawables and the shared preferences.
     */
    private Context context;
    private TextView txtConnectionStatusLine, txtConnectOrDisconnectToggle;
    private AdView bannerView;
    private SwitchCompat switchConnectRemote;
    /**
     * Comes from the Orchestrator in onViewCreated, so onResume and onDestroy check it for null in
     * case no view was created.
     */
    private Controller remoteControl;
    private RemoteControlModel remoteControlModel;
    private RemoteControlJsonFileProcessor processor;
    private Orchestrator orchestrator;
    private AdmobCustomService admobCustomService;
    private NavController navController;
    /**
     * Selects both the JSON model passed to the processor and the drawable named "rc_" plus this
     * id.
     */
    private String remoteControlId;
    /**
     * Kept in a field so the same instance that was registered can be unregistered in
     * onDestroyView.
     */
    private IConnectionListener remConListener;

    public RemoteFragment() {
        // Used when the fragment gets no arguments; onCreate applies the same default when the
        // "controller_id" key is absent.
        remoteControlId = "01"; // default
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            remoteControlId = args.getString("controller_id", "01");
        } else {
            // Without arguments a fresh Bundle is made, so the destination below is still stored
            // and set as the arguments.
            args = new Bundle();
        }

        // Stores this fragment's destination id in the arguments, which handleSwitchConnectToggle
        // passes along when it navigates to the connect screen.
        args.putInt("choose_remote_after_connect_dest", R.id.remoteFragment);
        this.setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement Orchestrator;
        // the controller and the ad service are both reached through it.
        orchestrator = (Orchestrator) context;

        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the header, since the connection can change while the fragment is paused, and
        // starts the infrared remote; it is stopped only in onDestroy.
        if (remoteControl != null) {
            setConnectOrDisconnectViews(remoteControl.isConnected());
            remoteControl.startInfraredRemote();
        }

        // bannerView is assigned at the end of onViewCreated; ads-free users get the banner hidden
        // on every resume.
        if (bannerView != null && admobCustomService != null && admobCustomService.userHasAdsFree()) {
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener holds this view: the next view registers its own.
        remoteControl.unregisterConnectionListener(remConListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (remoteControl != null) {
            remoteControl.stopInfraredRemote();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_remote, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = requireContext();
        final FragmentActivity thisActivity = requireActivity();

        // The controller is looked up from the activity's nav host, so every navigation here acts
        // on the app's main graph.
        navController = Navigation.findNavController(thisActivity, R.id.nav_host_fragment);

        remoteControl = orchestrator.getRemoteControl();
        admobCustomService = orchestrator.getAdmobService();

        Log.d(TAG, "Selected remote: " + this.remoteControlId);

        // This must run before the listener is registered, because setConnectOrDisconnectViews
        // writes to the switch and text views that it looks up.
        setRemoteHeaderConnectStatus(view);

        // The controller may report from another thread, so each view update is posted to the UI
        // thread.
        remConListener = connected -> thisActivity.runOnUiThread(() -> setConnectOrDisconnectViews(connected));

        remoteControl.registerConnectionListener(remConListener);

        processor = new RemoteControlJsonFileProcessor(context);

        try {
            // Parses the remote's JSON file, chosen by its id, into the model whose button
            // rectangles are scaled later in createRemoteButtonsArray.
            remoteControlModel = processor.process(this.remoteControlId);
        } catch (IOException e) {
            Log.e(TAG, "Can't process remote file: " + e.getMessage());
            ErrorUtils.fatalError(navController);
        }

        initLayout(view);

        // At most one of the two dialogs can appear: the redirect only when disconnected, the
        // configure dialog only when connected and the adapter asks for it.
        showRedirectDialogToSearchDevice();

        showConfigureRemoteDialog();

        bannerView = view.findViewById(R.id.bannerAdView);
        admobCustomService.loadBanner(bannerView);
    }

    private void showConfigureRemoteDialog()
    {
        if (remoteControl.isConnected()) {
            // The tag of the current adapter is handed to the dialog, so it can tell which adapter
            // it configures.
            String currentTag = remoteControl.getCurrentAdapterTag();
            RemoteControlAdapter currentAdapter = remoteControl.getCurrentUsedAdapter();
            if (currentAdapter != null && currentAdapter.isDisplayAdapterConfigureDialog()) {
                displayConfigurationDialog(currentTag);
            }
        }
    }

    private void displayConfigurationDialog(String currentTag) {
        FragmentActivity thisActivity = requireActivity();
        final FragmentManager fm = thisActivity.getSupportFragmentManager();

        final ConfigureRemoteControlDialog dialog = new ConfigureRemoteControlDialog(currentTag);
        dialog.show(fm, "DialogFragConfigure");
        // With cancelable off, back presses and outside taps do not dismiss the dialog.
        dialog.setCancelable( false );
    }

    private void showRedirectDialogToSearchDevice() {
        // When disconnected, offers a trip to the connect screen unless the
        // "DONT_SHOW_DIALOG_CHECKBOX" flag is set (unset counts as false); the same key is also
        // passed to the dialog.
        if (!remoteControl.isConnected()) {
            SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getInstance(this.context);
            boolean shouldShowDialog = !sharedPrefHelper.isFlagEnabled("DONT_SHOW_DIALOG_CHECKBOX", false);
            if (shouldShowDialog) {
                FragmentActivity thisActivity = requireActivity();
                final FragmentManager fm = thisActivity.getSupportFragmentManager();
                final RedirectDialogToSearchDevice dialog = new RedirectDialogToSearchDevice(R.id.connectFragment,
                        "DONT_SHOW_DIALOG_CHECKBOX",
                        this.context.getResources().getString(R.string.connect_smart_device),
                        this.context.getResources().getString(R.string.dialog_connect_smart_device_content)
                );
                // show() can throw IllegalStateException once the fragment manager has saved its
                // state; the fallback adds the dialog in a transaction committed with state loss
                // allowed.
                try {
                    dialog.show(fm, DIALOG_FRAG);
                } catch (Exception ex) {
                    FragmentTransaction transaction  = fm.beginTransaction();
                    transaction.setReorderingAllowed(true);
                    transaction.add(dialog, DIALOG_FRAG);
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * The switch is set up first and the texts next, because setConnectOrDisconnectViews writes to
     * all three, and then the bar buttons are set.
     */
    private void setRemoteHeaderConnectStatus(View view) {
        setConnectSwitch(view);
        txtConnectionStatusLine = view.findViewById(R.id.txt_connection_status_line);
        txtConnectOrDisconnectToggle = view.findViewById(R.id.txt_connect_device_status_change);

        setConnectOrDisconnectViews(remoteControl.isConnected());
        setHeaderBarButtons(view);
    }

    private void setHeaderBarButtons(View view) {
        final TextView launchApps = view.findViewById(R.id.launch_apps_bar_btn);

        // hide launch apps button if there's no apps to launch
        launchApps.setVisibility((remoteControl.isConnected() && (remoteControl.getApps().size()) > 0) ? View.VISIBLE : View.GONE);

        final TextView remoteControlBarButton = view.findViewById(R.id.remote_control_bar_btn);
        final TextView touchpad = view.findViewById(R.id.touchpad_bar_btn);

        // Both bar buttons first pop back to chooseRemoteFragment, keeping it, so the new screen
        // takes this one's place instead of stacking on it; the ad service is marked with
        // setPopStackNavigation(true) before navigating.
        launchApps.setOnClickListener(v -> {
            this.navController.popBackStack(R.id.chooseRemoteFragment, false);
            if (admobCustomService != null) admobCustomService.setPopStackNavigation(true);
            this.navController.navigate(R.id.appsFragment);
        });

        touchpad.setOnClickListener(v -> {
            this.navController.popBackStack(R.id.chooseRemoteFragment, false);
            if (admobCustomService != null) admobCustomService.setPopStackNavigation(true);
            this.navController.navigate(R.id.touchPadFragment);
        });

        // Highlight the bar button of the current fragment
        remoteControlBarButton.setTypeface(null, Typeface.BOLD);
        remoteControlBarButton.setBackgroundColor(Color.parseColor(BAR_BUTTON_SELECTED_BACKGROUND));
    }

    /**
     * Only ACTION_DOWN triggers a send, so one tap sends once and moves and releases are ignored;
     * x and y are relative to the buttons layout, the same space as the scaled rectangles.
     */
    private void handleTouchEvent(MotionEvent motionEvent) {
        if (motionEvent == null) return;
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }

        // Buttons without a rectangle are skipped, and every button whose rectangle contains the
        // point fires, so overlapping rectangles send several keys for one tap.
        for (RemoteControlButton button : remoteControlModel.rButtons) {
            Rect rect = button.rect;
            if (rect != null) {
                if (rect.contains(x, y)) {
                    // Connected sends the button's key code to the device; otherwise its IR code,
                    // pattern type and frequency go out as an infrared signal.
                    if (remoteControl.isConnected()) {
                        String keyCode = button.keyCode;
                        Log.d(TAG, "Trying to send: " + keyCode);
                        remoteControl.sendKey(keyCode);
                    } else {
                        // If the switch still shows connected while the controller does not, the
                        // header is reset before the IR send.
                        if (switchConnectRemote.isChecked()) {
                            setConnectOrDisconnectViews(false);
                        }
                        // generic IR remote
                        remoteControl.sendIrCode(button.irCode, button.patternType, button.freq);
                    }
                }
            }
        }
    }

    /**
     * Puts the toggle text, status line and switch into the given state, for example "Connected |
     * " plus the controller's remote name; setChecked does not fire the click listener, so this
     * never starts navigation.
     */
    private void setConnectOrDisconnectViews(boolean connected) {
        if (connected) {
            txtConnectOrDisconnectToggle.setText(R.string.disconnect);
            String connectedText = this.context.getResources().getString(R.string.connected);
            String deviceInfo = connectedText + " | " + remoteControl.getRemoteControlName();
            txtConnectionStatusLine.setText(deviceInfo);
        } else {
            txtConnectOrDisconnectToggle.setText(R.string.connect_device);
            txtConnectionStatusLine.setText(R.string.you_are_not_connected);
        }

        switchConnectRemote.setChecked(connected);
    }

    /**
     * Set a custom switch to use as a button to connect to a remote or disconnect from a
     * remote.
     *
     * @param view the remote fragment's root view
     */
    private void setConnectSwitch(@NonNull View view) {
        RelativeLayout layoutSwitchConnectDevice = view.findViewById(R.id.layout_switch_connect_device);
        switchConnectRemote = view.findViewById(R.id.switch_connect_remote);
        switchConnectRemote.setTrackDrawable(ContextCompat.getDrawable(context, R.drawable.custom_track));
        switchConnectRemote.setThumbDrawable(ContextCompat.getDrawable(context, R.drawable.custom_thumb));
        // A click toggles the switch before the listener runs, so the handler sees the new state;
        // the surrounding layout toggles it by hand and then calls the same handler.
        switchConnectRemote.setOnClickListener(v -> handleSwitchConnectToggle(switchConnectRemote));
        layoutSwitchConnectDevice.setOnClickListener((v) -> {
            switchConnectRemote.toggle();
            handleSwitchConnectToggle(switchConnectRemote);
        });
        // consume move events so the switch can't be dragged
        switchConnectRemote.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_MOVE);
    }

    /**
     * Checked means connect: navigate to the connect screen with the arguments from onCreate.
     * Unchecked disconnects, then reads the state again, so the views show what the controller
     * reports rather than what was asked for.
     */
    private void handleSwitchConnectToggle(SwitchCompat switchConnect) {
        if (switchConnect.isChecked()) {
            navController.navigate(R.id.connectFragment, getArguments());
        } else {
            Log.d(TAG, "disconnecting...");
            remoteControl.disconnect();
            setConnectOrDisconnectViews(remoteControl.isConnected());
        }
    }

    private void initLayout(View view) {
        RemoteButtonsLayoutView remoteButtonsLayout = view.findViewById(R.id.remote_buttons_layout);
        ImageView remoteImageView = view.findViewById(R.id.remote_image_view);

        // Returning true consumes every touch on the buttons layout, so the events are handled
        // here alone.
        remoteButtonsLayout.setOnTouchListener((v, motionEvent) -> {
            handleTouchEvent(motionEvent);
            return true;
        });

        String remoteTag = "rc_" + this.remoteControlId;

        // getIdentifier resolves the drawable named "rc_<id>" and returns 0 when the package has
        // no such resource.
        int id = requireContext().getResources().getIdentifier(remoteTag, "drawable",requireContext().getPackageName());
        Glide.with(this)
                .asBitmap()
                .load(id)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        remoteImageView.setImageBitmap(resource);

                        // Read after the layout with the new bitmap: the picture's size follows it,
                        // so reading it here, or in a post that can run before that layout, gives
                        // stale or zero values.
                        remoteImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener is removed first so it runs once; a later layout
                                // would otherwise feed the already scaled button list through
                                // process again.
                                remoteImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                createRemoteButtonsArray(remoteImageView.getWidth(), remoteImageView.getHeight());
                            }
                        });
                    }

                    // Nothing is released when Glide clears the load; the image view keeps the
                    // last bitmap it was given.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    /**
     * Sets the drawable directly instead of through Glide, scales the buttons after the first
     * layout, and hands their rectangles to the buttons layout's init so it can draw them. That
     * step needs API 24 for streams and is skipped when either size is 0.
     */
    private void initDebugLayout(ImageView remoteImageView, RemoteButtonsLayoutView remoteButtonsLayout) {
        final ViewTreeObserver vto = remoteImageView.getViewTreeObserver();

        String remoteTag = "rc_" + this.remoteControlId;
        remoteImageView.setImageResource(requireContext().getResources().getIdentifier(remoteTag, "drawable", requireContext().getPackageName()));

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                remoteImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int w = remoteImageView.getWidth();
                int h = remoteImageView.getHeight();

                createRemoteButtonsArray(w, h);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    List<Rect> buttonRects = remoteControlModel.rButtons.stream().map(e -> e.rect).collect(Collectors.toList());

                    if (w > 0 && h > 0) {
                        remoteButtonsLayout.init(w, h, buttonRects);
                    } else {
                        Log.e(TAG, "w or h are less then 0.");
                    }
                }
            }
        });
    }

    /**
     * Scale factors are view pixels over the model's screen size: a 1080x1920 view with a 360x640
     * model gives ratioX 3.0 and ratioY 3.0. The processed list replaces rButtons, so
     * handleTouchEvent then tests taps against the scaled rectangles.
     */
    private void createRemoteButtonsArray(int w, int h)
    {

        float ratioX = (float) w / this.remoteControlModel.screenSizeDP.w;
        float ratioY = (float) h / this.remoteControlModel.screenSizeDP.h;

        this.remoteControlModel.rButtons = processor.process(this.remoteControlModel.rButtons, ratioX, ratioY);
    }
}
