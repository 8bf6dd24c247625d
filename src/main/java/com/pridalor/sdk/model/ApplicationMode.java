package com.pridalor.sdk.model;

public enum ApplicationMode {
    /** Ads are counted and the counts are sent to the ad server. */
    Production,
    /** The app is being tried out: impressions and clicks are not counted. */
    Test
}
