package com.pridalor.sdk.model;

/** The app that a campaign promotes. */
public class AppToPromote {

    private final String packageId;

    public AppToPromote(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageId() {
        return packageId;
    }
}
