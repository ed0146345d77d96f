/*
 * Navigation helpers for error cases; both NavController overloads go to the error destination
 * without passing any arguments.
 */
package com.pelsalio.philips_remote.common;

import androidx.navigation.NavController;

import com.pelsalio.philips_remote.R;

public class ErrorUtils {
    public static void fatalError(String text) { }

    public static void fatalError(NavController navController) {
        navController.navigate(R.id.errorFragment);
    }

    public static void fatalError(NavController navController, String errorTitle, String errorMessage) {
        navController.navigate(R.id.errorFragment);
    }
}
