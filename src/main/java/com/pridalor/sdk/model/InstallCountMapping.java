/*
 * Groups one campaign's per-scene counters under its campaign and package IDs. The scene array
 * starts empty, and PridaLorCampaignsManager replaces it with a longer copy whenever it counts a
 * new scene.
 */
package com.pridalor.sdk.model;

/** The counts of one campaign, per scene. */
public class InstallCountMapping {

    private String campaignID;
    private String packageID;
    private InstallCountSceneStats[] sceneStats = new InstallCountSceneStats[0];

    public String getCampaignID() {
        return campaignID;
    }

    public void setCampaignID(String campaignID) {
        this.campaignID = campaignID;
    }

    public String getPackageID() {
        return packageID;
    }

    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }

    public InstallCountSceneStats[] getSceneStats() {
        return sceneStats;
    }

    public void setSceneStats(InstallCountSceneStats[] sceneStats) {
        this.sceneStats = sceneStats;
    }
}
