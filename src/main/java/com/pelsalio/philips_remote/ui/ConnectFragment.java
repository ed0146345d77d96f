package com.pelsalio.philips_remote.ui;

import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.R;

/**
 * Finds TVs and connects to one.
 */
public class ConnectFragment extends Fragment {

    /**
     * Told of each step of a connection attempt.
     */
    public interface IUpdateConnectionProgress {
        void onAdapterChanged(String message);

        void onProgressChanged(String message);
    }

    public ConnectFragment() {
        super(R.layout.fragment_connect);
    }
}
