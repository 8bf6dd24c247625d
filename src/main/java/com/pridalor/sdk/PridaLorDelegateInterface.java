package com.pridalor.sdk;

/** Implemented by the app to hear what the SDK does. */
public interface PridaLorDelegateInterface {

    /** An error, as "code-description". */
    void onError(String error);

    void didDisplayInterstitial(String scene);

    void didClickInterstitial(String scene);

    void didCloseInterstitial(String scene);
}
