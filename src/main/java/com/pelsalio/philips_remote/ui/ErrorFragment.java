package com.pelsalio.philips_remote.ui;

import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.R;

/**
 * The error screen: its layout alone.
 */
public class ErrorFragment extends Fragment {
    public ErrorFragment() {
        super(R.layout.fragment_error);
    }
}
