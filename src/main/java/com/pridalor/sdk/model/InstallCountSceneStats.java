/*
 * Holds five counters for one campaign in one scene, changed one at a time through setters or all
 * at once by setEventStats.
 */
package com.pridalor.sdk.model;

/** The counts of one campaign in one scene. */
public class InstallCountSceneStats {

    private String sceneID;
    private int requestCount;
    private int impressionCount;
    private int clickCount;
    /**
     * In this class only setEventStats and setInstallCount change it, and PridaLorCampaignsManager
     * has no increment for it.
     */
    private int installCount;
    private int accidentalClickCount;

    public String getSceneID() {
        return sceneID;
    }

    public void setSceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    /** Reads the counts from "request,impression,click,install,accidentalClick". */
    public void setEventStats(String eventStats) {
        // Expects five comma-separated integers in a fixed order: "3,2,1,0,0" gives 3 requests, 2
        // impressions, 1 click, 0 installs and 0 accidental clicks. Fewer than five parts throw
        // ArrayIndexOutOfBoundsException, and a part that is not a number throws
        // NumberFormatException. Parts after the fifth are ignored.
        String[] counts = eventStats.split(",");
        requestCount = Integer.parseInt(counts[0]);
        impressionCount = Integer.parseInt(counts[1]);
        clickCount = Integer.parseInt(counts[2]);
        installCount = Integer.parseInt(counts[3]);
        accidentalClickCount = Integer.parseInt(counts[4]);
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public int getImpressionCount() {
        return impressionCount;
    }

    public void setImpressionCount(int impressionCount) {
        this.impressionCount = impressionCount;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public int getInstallCount() {
        return installCount;
    }

    public void setInstallCount(int installCount) {
        this.installCount = installCount;
    }

    public int getAccidentalClickCount() {
        return accidentalClickCount;
    }

    public void setAccidentalClickCount(int accidentalClickCount) {
        this.accidentalClickCount = accidentalClickCount;
    }
}
