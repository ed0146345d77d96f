/*
 * Shows the ad-free purchase screen. The BillingDataSource comes from the application container;
 * if it is missing, control goes to ErrorUtils.fatalError and setup stops. When the Orchestrator
 * reports the app is already ad-free, only a congratulations text is shown. Otherwise the main
 * content is shown, with a buy button labelled with the SKU price that starts the billing flow.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.pelsalio.philips_remote.MainApplication;
import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.ErrorUtils;
import com.pelsalio.philips_remote.service.BillingDataSource;
import com.android.billingclient.api.SkuDetails;

public class NoAdsFragment extends Fragment {
    private static final String TAG = NoAdsFragment.class.getSimpleName();
    private Orchestrator orchestrator;

    public NoAdsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_no_ads, container, false);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement Orchestrator, otherwise this cast throws.
        orchestrator = ((Orchestrator) context);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity fragmentActivity = requireActivity();
        NavController navController = Navigation.findNavController(fragmentActivity, R.id.nav_host_fragment);
        MainApplication mainApplication = ((MainApplication) fragmentActivity.getApplication());
        BillingDataSource billingDataSource = mainApplication.appContainer.getBillingDataSource();

        if (billingDataSource == null) {
            ErrorUtils.fatalError(navController, "BillingDataSource is null", TAG);
            return;
        }

        // Read before the branch but only checked in the not-ad-free path, so a null SKU is
        // tolerated when the app is already ad-free.
        SkuDetails adsFreeVersionSku = billingDataSource.getAdsFreeVersionSku();
        Button btnBuyNoAds = view.findViewById(R.id.button_pay_ads_free);
        TextView txtCongratsAdsFree = view.findViewById(R.id.txt_congrats_ads_free);
        ScrollView fragMainContent = view.findViewById(R.id.main_content);

        // Exactly one of the congratulations text and the main content is visible in each branch.
        if (orchestrator.isAdsFree()) {
            txtCongratsAdsFree.setVisibility(View.VISIBLE);
            fragMainContent.setVisibility(View.GONE);
        } else {
            if (adsFreeVersionSku == null) {
                ErrorUtils.fatalError(navController, "adsFreeVersionSku is null", TAG);
                return;
            }

            txtCongratsAdsFree.setVisibility(View.GONE);
            fragMainContent.setVisibility(View.VISIBLE);
            // The label is the pay string, a space, then the SKU's formatted price.
            String buttonBuyTitle = getResources().getString(R.string.pay) + " " + adsFreeVersionSku.getPrice();
            btnBuyNoAds.setText(buttonBuyTitle);
            btnBuyNoAds.setOnClickListener(v -> {
                // Uses the activity captured at view creation to launch the purchase.
                billingDataSource.launchBillingFlow(fragmentActivity);
            });
        }
    }
}
