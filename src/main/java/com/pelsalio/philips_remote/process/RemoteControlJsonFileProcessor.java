package com.pelsalio.philips_remote.process;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelsalio.philips_remote.model.RemoteControlButton;
import com.pelsalio.philips_remote.model.RemoteControlModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads remote models from the raw resources rc_XX and maps their button rects from DP to view
 * pixels.
 */
public class RemoteControlJsonFileProcessor {
    public static final String RESOURCE_PREFIX = "rc_";

    private final Context context;
    private final Gson gson = new Gson();

    public RemoteControlJsonFileProcessor(Context context) {
        this.context = context;
    }

    /**
     * Parses raw resource rc_&lt;id&gt; (e.g. id "01" -> rc_01). Throws IOException when there is no
     * such resource or it is not a valid model.
     */
    public RemoteControlModel process(String id) throws IOException {
        if (context == null) {
            throw new IOException("No context to read remote model " + RESOURCE_PREFIX + id);
        }
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(RESOURCE_PREFIX + id, "raw", context.getPackageName());
        if (resId == 0) {
            throw new IOException("No remote model resource " + RESOURCE_PREFIX + id);
        }

        RemoteControlModel model;
        try (InputStream in = resources.openRawResource(resId);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            model = gson.fromJson(reader, RemoteControlModel.class);
        } catch (Resources.NotFoundException | JsonParseException e) {
            throw new IOException("Can't read remote model " + RESOURCE_PREFIX + id + ": " + e.getMessage(), e);
        }
        if (model == null) {
            throw new IOException("Empty remote model " + RESOURCE_PREFIX + id);
        }
        if (model.rButtons == null) {
            model.rButtons = new ArrayList<>();
        }
        return model;
    }

    /**
     * Returns copies of the buttons with each rect edge scaled (x edges by ratioX, y edges by
     * ratioY) and rounded to whole pixels. The given buttons are left as they are.
     */
    public List<RemoteControlButton> process(List<RemoteControlButton> buttons, float ratioX, float ratioY) {
        List<RemoteControlButton> result = new ArrayList<>();
        if (buttons == null) {
            return result;
        }
        for (RemoteControlButton button : buttons) {
            if (button == null) {
                continue;
            }
            RemoteControlButton scaled = new RemoteControlButton(button);
            if (button.rect != null) {
                scaled.rect = new Rect(
                        Math.round(button.rect.left * ratioX),
                        Math.round(button.rect.top * ratioY),
                        Math.round(button.rect.right * ratioX),
                        Math.round(button.rect.bottom * ratioY));
            }
            result.add(scaled);
        }
        return result;
    }
}
