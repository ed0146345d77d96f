/*
 * Maps touchpad gestures to remote keys sent through Controller.sendKey. A double tap sends BACK,
 * a long press sends HOME, a single tap sends ENTER without vibration, and a fling sends the arrow
 * key for its dominant direction.
 */
package com.pelsalio.philips_remote.remotecontrol;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelsalio.philips_remote.common.ButtonKeyCode;

public class TouchpadListener extends GestureDetector.SimpleOnGestureListener {

    private final Controller remoteControl;

    public TouchpadListener(Controller controller) {
        remoteControl = controller;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        remoteControl.sendKey(ButtonKeyCode.BACK.getValue());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        remoteControl.sendKey(ButtonKeyCode.HOME.getValue());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Vibration is off here, unlike the other gestures, which use the vibrating sendKey
        // overload.
        remoteControl.sendKey(ButtonKeyCode.ENTER.getValue(), false);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        SwipeDirection swipeDirection = getSwipeDirection(e1, e2);
        switch (swipeDirection) {
            case LEFT:
                remoteControl.sendKey(ButtonKeyCode.DPAD_LEFT.getValue());
                break;
            case RIGHT:
                remoteControl.sendKey(ButtonKeyCode.DPAD_RIGHT.getValue());
                break;
            case DOWN:
                remoteControl.sendKey(ButtonKeyCode.DPAD_DOWN.getValue());
                break;
            case UP:
                remoteControl.sendKey(ButtonKeyCode.DPAD_UP.getValue());
                break;
        }
        // Reports the fling as handled even when sendKey sent nothing.
        return true;
    }

    /**
     * The axis with the larger movement wins, and ties count as vertical. Screen Y grows downward,
     * so a smaller end Y means UP. Example: start (100,100), end (160,130): dx 60 beats dy 30 and
     * X increased, so the result is RIGHT.
     */
    private SwipeDirection getSwipeDirection(final MotionEvent e1, final MotionEvent e2) {
        boolean isSwipeRight = e1.getX() < e2.getX();
        boolean isSwipeUp = e1.getY() > e2.getY();
        boolean isSwipeHorizontal = Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY());
        return isSwipeHorizontal
                ? (isSwipeRight ? SwipeDirection.RIGHT : SwipeDirection.LEFT)
                : (isSwipeUp ? SwipeDirection.UP : SwipeDirection.DOWN);
    }

    enum SwipeDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }
}
