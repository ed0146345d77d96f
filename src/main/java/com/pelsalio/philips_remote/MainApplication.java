/*
 * Creates the app-wide objects at process start and logs a launch event. onCreate starts the ad
 * SDK wrapper and builds the AppContainer. Only then does it create the AppOpenManager, because
 * that constructor reads the container's events service. The container holds the billing source,
 * the events service and the AppOpenManager that activities fetch from it.
 */
package com.pelsalio.philips_remote;

import android.app.Application;
import android.os.Bundle;

import com.pelsalio.philips_remote.common.Log;
import com.pelsalio.philips_remote.common.SharedPrefHelper;
import com.pelsalio.philips_remote.service.AdmobCustomService;
import com.pelsalio.philips_remote.service.BillingDataSource;
import com.pelsalio.philips_remote.service.EventsService;

public class MainApplication extends Application {
    public AppContainer appContainer;

    @Override
    public void onCreate() {
        super.onCreate();
        AdmobCustomService.start(getApplicationContext());

        appContainer = new AppContainer();
        AppOpenManager appOpenManager = new AppOpenManager(this);
        appContainer.setAppOpenManager(appOpenManager);

        getInitInfo();
    }

    private void getInitInfo() {
        // Increments the stored launch count: a missing value counts as 0, so the first launch
        // saves 1, and a stored 4 becomes 5.
        int count = SharedPrefHelper.getInstance(this).getInt("OPEN_COUNT", 0);
        count++;
        Log.i("START", "open: "+ count);
        SharedPrefHelper.getInstance(this).setIntValue("OPEN_COUNT", count);

        // Logged with the count so each launch event records the ads-free state.
        boolean adsFreeOn = SharedPrefHelper.getInstance(this).isFlagEnabled("IS_ADS_FREE_KEY",false);
        Bundle info = new Bundle();
        info.putString("OPEN_COUNT", String.valueOf(count));
        info.putString("IS_ADS_FREE_KEY", String.valueOf(adsFreeOn));

        this.appContainer.getEventsService().saveLogEvent(info, "event_app_launch", "fetched_info", true);
    }

    public class AppContainer {
        /**
         * Created with the container, passing the single product id it tracks.
         */
        final BillingDataSource billingDataSource =
                BillingDataSource.getInstance(
                    MainApplication.this,
                    new String[] {"noads.lifetime.purchase"});
        private final EventsService eventsService = new EventsService(MainApplication.this);
        private AppOpenManager appOpenManager;

        public BillingDataSource getBillingDataSource() {
            return billingDataSource;
        }

        public EventsService getEventsService() {
            return eventsService;
        }

        public void setAppOpenManager(AppOpenManager appOpenManager) {
            this.appOpenManager = appOpenManager;
        }

        public AppOpenManager getAppOpenManager() {
            return appOpenManager;
        }
    }
}
