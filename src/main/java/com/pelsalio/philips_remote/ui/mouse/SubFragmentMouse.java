/*
 * Turns drags on a touch pad into relative mouse moves sent through the Controller, with a seek
 * bar scaling the movement. After onCreateView inflates the layout, onViewCreated wires the pad
 * only when both the Context and the Controller from the constructor are set. Move events are sent
 * directly, while every other touch action goes to a gesture detector backed by
 * MouseLayoutListener.
 */
package com.pelsalio.philips_remote.ui.mouse;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.MouseLayoutListener;

public class SubFragmentMouse extends Fragment {

    private Context context;
    private Controller remoteControl;

    public SubFragmentMouse() {
        super();
    }

    public SubFragmentMouse(Context context, Controller remoteControl) {
        super();
        this.remoteControl = remoteControl;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subfragment_pager_mouse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        configMouse(view);
    }

    private void configMouse(View view) {
        if (context == null || remoteControl == null) return;
        SeekBar bar = view.findViewById(R.id.seekbar_mouse_strength);
        bar.setMax(50);
        bar.setProgress(30);
        RelativeLayout mouseLayout = view.findViewById(R.id.mouse_layout);

        // The detector is built once per view and shares the same Controller as the move handling.
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this.context, new MouseLayoutListener(this.remoteControl));

        mouseLayout.setOnTouchListener((pad, event) -> {
            if (remoteControl.isBLEControlConnected()) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The touch point is taken in the parent's coordinates minus half the pad's
                    // width or height.
                    float x = pad.getX() + event.getX() - pad.getWidth() / 2f;
                    float y = pad.getY() + event.getY() - pad.getHeight() / 2f;
                    // This uses the same divisor as the joystick, so progress 30 of 50 divides the
                    // movement by 21.
                    int offset = bar.getMax() - bar.getProgress() + 1;
                    return remoteControl.sendMouseEvent((int) (x / offset), (int) y / offset);
                }
                // Down, up and other non-move actions go to the detector.
                gestureDetector.onTouchEvent(event);
            }
            // Returning true consumes the touch even when disconnected. Consuming the initial down
            // event is what lets the layout receive the later move events.
            return true;
        });
    }



}
