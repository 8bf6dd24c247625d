/*
 * Pairs numeric error codes with their descriptions, as constants for the SDK's error reports.
 */
package com.pridalor.sdk;

public class PridaLorError {

    public static final int Code_NullValuesProvided = 1;
    public static final String Description_NullValuesProvided = "Context, appKey or deviceID is null";

    public static final int Code_InternetConnectivityError = 2;
    public static final String Description_InternetConnectivityError = "No internet connection";
}
