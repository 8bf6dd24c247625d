package com.pridalor.sdk.net;

import com.pridalor.sdk.model.NewAdSessionResponseData;

/** Hears the ad server's answers, on the main thread. */
public interface NetworkResponseListener {

    /** The answer to a session start (request type 5). */
    void onStartNewAdSession(String appKey, NewAdSessionResponseData responseData);

    /** The answer to the stats sent on pause (request type 6). */
    void onPauseNewAdSession(String appKey, NewAdSessionResponseData responseData);

    void onError(ErrorMessage errorMessage);
}
