/*
 * A plain fragment whose whole view is the subdialog_add_already layout, passed to the Fragment
 * constructor.
 */
package com.pelsalio.philips_remote.ui.dialogs.bluetooth;

import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.R;

public class AddAlreadySubDialog extends Fragment {
    public AddAlreadySubDialog() {
        // Required empty public constructor
        super(R.layout.subdialog_add_already);
    }

}
