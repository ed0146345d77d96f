/*
 * Custom view that outlines a list of button rectangles in translucent red. Callers pass a size
 * and the rectangles to init, which copies the list and asks for a redraw. onDraw then strokes
 * each rectangle onto the view's canvas, and it draws nothing until init has run.
 */
package com.pelsalio.philips_remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RemoteButtonsLayoutView extends View {

    private final Paint mPaint = new Paint();
    private Canvas mCanvas;
    private ArrayList<Rect> remoteButtonsRect;


    public RemoteButtonsLayoutView(Context c) {
        this(c, null);
    }

    public RemoteButtonsLayoutView(Context c, AttributeSet attrs) {
        super(c, attrs);

        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        // setAlpha after setColor replaces the full alpha of Color.RED, so strokes are drawn at 90
        // of 255, about 35% opacity.
        mPaint.setAlpha(90);
    }

    public void init(int width, int height, List<Rect> remoteButtonsRectangles) {

        // The list itself is copied but the Rect objects in it are shared with the caller.
        remoteButtonsRect = new ArrayList<>(remoteButtonsRectangles);

        invalidate();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(bitmap);
    }

    protected void onDraw(Canvas canvas) {

        if (mCanvas == null) {
            return;
        }
        canvas.save();
        mCanvas.drawColor(Color.WHITE);

        drawButtons(canvas);

        canvas.restore();
    }


    private void drawButtons(Canvas canvas) {
        for (Rect rectangle : remoteButtonsRect) {
            canvas.drawRect(rectangle, mPaint);
        }
    }
}
