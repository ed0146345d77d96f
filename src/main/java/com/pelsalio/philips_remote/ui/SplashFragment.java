/*
 * Shows a five-second countdown, then a Continue button that pops the back stack to the fragment
 * the user last viewed. onAttach takes the hosting Orchestrator; onViewCreated marks its
 * AppOpenManager as redirected from the splash, reads the last-viewed id (chooseRemoteFragment
 * without an orchestrator) and starts the timer. The timer is kept in a field so onDestroyView can
 * cancel it.
 */
package com.pelsalio.philips_remote.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.pelsalio.philips_remote.AppOpenManager;
import com.pelsalio.philips_remote.Orchestrator;
import com.pelsalio.philips_remote.R;
import com.pelsalio.philips_remote.common.Log;

public class SplashFragment extends Fragment {

    private static final String TAG = SplashFragment.class.getSimpleName();
    /**
     * Multiplied by 1000 in createTimer to get the countdown length in milliseconds.
     */
    private static final long COUNTER_TIME = 5; // Seconds
    private long secondsRemaining;
    private Orchestrator orchestrator;
    private CountDownTimer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown writes to this view's texts: a new view starts its own.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement Orchestrator.
        orchestrator = (Orchestrator) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnContinue;
        TextView counterTextView;

        // Let the popup backstack navigate to whatever fragment the user was previously on.
        // Use this as the default when there's no orchestrator.
        int fragId = R.id.chooseRemoteFragment;

        if (orchestrator != null) {
            AppOpenManager appOpenManager =  orchestrator.getAppOpenManager();
            // The splash flag is set on the manager before the return target is read from it.
            appOpenManager.setRedirectedFromSplash(true);
            fragId = appOpenManager.getLastViewedFragId();
        }

        btnContinue = view.findViewById(R.id.continueToApp);
        counterTextView = view.findViewById(R.id.timer);

        // The button stays hidden until onFinish shows it.
        btnContinue.setVisibility(View.GONE);

        FragmentActivity thisActivity = getActivity();
        if (thisActivity != null) {
            NavController navController = Navigation.findNavController(thisActivity, R.id.nav_host_fragment);
            // An effectively final copy, because the lambda can't capture fragId, which is
            // reassigned above.
            int fragmentId = fragId;
            btnContinue.setOnClickListener(v -> {
                try {
                    // Pops back to the target and keeps it on the stack; if this throws, the
                    // activity's back handling runs instead.
                    navController.popBackStack(fragmentId, false);
                } catch (Exception e) {
                    thisActivity.onBackPressed();
                }
            });
        }

        try {
            createTimer(counterTextView, btnContinue);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void createTimer(TextView counterTextView, Button btnContinue) {
        // Ticks once a second for COUNTER_TIME seconds; a failure to start is only logged, which
        // leaves the button hidden.
        timer = new CountDownTimer(COUNTER_TIME * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so adding 1 rounds up: a first tick at 4998 ms left
                // shows 5, and the last tick shows 1.
                secondsRemaining = ((millisUntilFinished / 1000) + 1);
                counterTextView.setText("App is done loading in: " + secondsRemaining);
            }

            @Override
            public void onFinish() {
                // At the end the count reads 0 and the Continue button appears.
                secondsRemaining = 0;
                counterTextView.setText("Done loading app.");
                btnContinue.setVisibility(View.VISIBLE);
            }
        }.start();
    }
}
