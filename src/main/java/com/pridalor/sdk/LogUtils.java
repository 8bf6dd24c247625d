/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.pridalor.sdk;

import android.util.Log;

public class LogUtils {

    public static void Log(String message) {
        Log.d("PridaLor", message);
    }
}
