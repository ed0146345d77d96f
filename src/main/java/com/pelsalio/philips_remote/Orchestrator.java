package com.pelsalio.philips_remote;

import com.pelsalio.philips_remote.remotecontrol.Controller;
import com.pelsalio.philips_remote.service.AdmobCustomService;

/**
 * Lets code reach the activity's remote Controller, ad services and ads-free flag; MainActivity
 * implements it.
 */
public interface Orchestrator {
    Controller getRemoteControl();
    boolean isAdsFree();
    AdmobCustomService getAdmobService();
    AppOpenManager getAppOpenManager();
}
