/*
 * A fragment page that shows the permission-request layout and keeps a handle on its error text,
 * which showError reveals. onViewCreated must have run before showError, since it sets that field.
 */
package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.R;

public class AddRequestPermissionSubDialog extends Fragment {
    private TextView error;

    public AddRequestPermissionSubDialog() {
        super(R.layout.subdialog_add_requestpermission);
    }

    /**
     * Posts the visibility change to the view's queue, so it runs on the UI thread whatever thread
     * calls it.
     */
    public void showError() {
        error.post(() -> error.setVisibility(View.VISIBLE));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        error = view.findViewById(R.id.add_request_permission_error);
    }
}
