/* Stand-in for the virtual joystick library (not served by any registry): a touch stick reporting angle and strength every loop interval while held. */
package io.github.controlwear.virtual.joystick.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circle with a button the finger drags. Angle is in degrees, 0 = right, counter-clockwise,
 * 0..359; strength is the button's distance from the centre in percent of the circle's radius.
 */
public class JoystickView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            reportMove();
            handler.postDelayed(this, loopInterval);
        }
    };
    private OnMoveListener onMoveListener;
    private int loopInterval;
    /** Button offset from the centre, in pixels. */
    private float offsetX;
    private float offsetY;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.LTGRAY);
        buttonPaint.setColor(Color.DKGRAY);
    }

    public void setOnMoveListener(OnMoveListener listener, int loopInterval) {
        this.onMoveListener = listener;
        this.loopInterval = loopInterval;
    }

    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.75f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centreX = getWidth() / 2f;
        float centreY = getHeight() / 2f;
        float radius = getRadius();
        canvas.drawCircle(centreX, centreY, radius, backgroundPaint);
        canvas.drawCircle(centreX + offsetX, centreY + offsetY, radius / 3f, buttonPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moveButton(event.getX(), event.getY());
                handler.removeCallbacks(loop);
                reportMove();
                handler.postDelayed(loop, loopInterval);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveButton(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(loop);
                offsetX = 0;
                offsetY = 0;
                invalidate();
                reportMove();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(loop);
        super.onDetachedFromWindow();
    }

    /** Puts the button under the finger, kept inside the circle. */
    private void moveButton(float x, float y) {
        float radius = getRadius();
        offsetX = x - getWidth() / 2f;
        offsetY = y - getHeight() / 2f;
        float distance = (float) Math.hypot(offsetX, offsetY);
        if (distance > radius && distance > 0) {
            offsetX = offsetX * radius / distance;
            offsetY = offsetY * radius / distance;
        }
        invalidate();
    }

    private void reportMove() {
        if (onMoveListener == null) {
            return;
        }
        // Screen y grows downwards, so it is negated to count angles counter-clockwise.
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(-offsetY, offsetX)));
        angle = ((angle % 360) + 360) % 360;
        float radius = getRadius();
        int strength = radius > 0 ? (int) Math.round(Math.hypot(offsetX, offsetY) * 100 / radius) : 0;
        onMoveListener.onMove(angle, Math.min(strength, 100));
    }

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }
}
