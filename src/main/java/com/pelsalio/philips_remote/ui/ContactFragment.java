package com.pelsalio.philips_remote.ui;

import androidx.fragment.app.Fragment;

import com.pelsalio.philips_remote.R;

/**
 * The contact screen: its layout alone.
 */
public class ContactFragment extends Fragment {
    public ContactFragment() {
        super(R.layout.fragment_contact);
    }
}
