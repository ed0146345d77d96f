/*
 * Supplies the key listener and text watcher that Controller.configKeyboardControl attaches to an
 * EditText.
 */
package com.pelsalio.philips_remote.remotecontrol;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public interface KeyboardController {
    View.OnKeyListener getOnKeyListener(EditText editText);
    TextWatcher getTextWatcher();
}
