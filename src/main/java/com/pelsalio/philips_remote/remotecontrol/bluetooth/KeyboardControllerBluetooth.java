/*
 * Turns typing in an EditText into keyboard events sent through a Controller, at most one key per
 * text change. The text watcher handles inserts and deletions. The key listener covers backspace
 * on an empty field, where no text change fires.
 */
package com.pelsalio.philips_remote.remotecontrol.bluetooth;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.remotecontrol.KeyboardController;

public class KeyboardControllerBluetooth implements KeyboardController {
    private static final String TAG = "KeyboardControllerBluetooth";

    private final Controller remoteControl;

    public KeyboardControllerBluetooth(final Controller remoteControl) {
        this.remoteControl = remoteControl;
    }

    @Override
    public View.OnKeyListener getOnKeyListener(final EditText editText) {
        return (v, keyCode, event) -> {
            // Only the key-up of DEL on empty text is handled here; returning false in every other
            // case lets the EditText process the key normally.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && editText.getText().length() == 0) {
                return remoteControl.sendKeyboardEvent(KeyboardKeyMappings.Modifier.NONE, KeyboardKeyMappings.Key.BACKSPACE);
            }

            return false;
        };
    }

    @Override
    public TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A change that removes more characters than it inserts sends a single backspace,
                // whatever the difference; replacing three selected characters with one sends only
                // one backspace.
                if (before > count) {
                    remoteControl.sendKeyboardEvent(KeyboardKeyMappings.Modifier.NONE, KeyboardKeyMappings.Key.BACKSPACE);
                } else {
                    // Sends the last character inserted, wherever the cursor is. Skips the call
                    // when nothing precedes or was inserted, avoiding charAt(-1) on empty text.
                    if (start + count > 0) {
                        // For a paste of "hi" at position 4, start is 4 and count is 2, so only
                        // charAt(5), the 'i', is sent.
                        final char key = s.charAt(start + count - 1);

                        // The unshifted table is tried first; only characters missing there are
                        // looked up in the shift table and sent with left shift.
                        if (KeyboardKeyMappings.isKeyMappingsContains(key)) {
                            remoteControl.sendKeyboardEvent(KeyboardKeyMappings.Modifier.NONE, KeyboardKeyMappings.getKey(key));
                        } else if (KeyboardKeyMappings.isShiftKeyMappingsContains(key)) {
                            remoteControl.sendKeyboardEvent(KeyboardKeyMappings.Modifier.KEY_MOD_LSHIFT, KeyboardKeyMappings.getShiftKey(key));
                        } else {
                            Log.w(TAG, "key not found");
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
