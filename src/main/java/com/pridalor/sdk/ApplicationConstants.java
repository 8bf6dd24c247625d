package com.pridalor.sdk;

import android.content.Context;

import com.pridalor.sdk.model.ApplicationMode;

public class ApplicationConstants {

    /** Where NetworkManager sends the session requests: the ad server's address. */
    public static String serverURL = "http://localhost:8080/session";

    public static Context context;
    public static String appKey;
    public static ApplicationMode applicationMode;
    public static String aspectRatio;
    public static String sessionToken;
}
