/*
 * Holds the session's campaign list, a per-scene index of the campaign to show next, and
 * per-campaign, per-scene counters, all in one shared instance. updateCampaignsData replaces the
 * list and resets the indexes and counters. getCurrentCampaignForView reads a scene's index, and
 * increaseRequestCountByOne advances it, wrapping round. Each counter change finds or creates the
 * matching stats entry, then writes all counters to ApplicationPreferences as JSON through
 * SDK.convertStatsToJSON, so the saved stats follow every increment.
 */
package com.pridalor.sdk;

import com.pridalor.sdk.model.Campaign;
import com.pridalor.sdk.model.InstallCountMapping;
import com.pridalor.sdk.model.InstallCountSceneStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The session's campaigns: which one each scene shows next, and their counts per scene. */
public class PridaLorCampaignsManager {

    private static PridaLorCampaignsManager instance;
    private List<Campaign> campaigns = new ArrayList<Campaign>();
    /**
     * A scene with no entry counts as index 0, so a scene needs no setup before its first campaign
     * is read.
     */
    private final Map<String, Integer> currentIndexes = new HashMap<String, Integer>();
    private final List<InstallCountMapping> stats = new ArrayList<InstallCountMapping>();

    public static PridaLorCampaignsManager instance() {
        if (instance == null) {
            instance = new PridaLorCampaignsManager();
        }
        return instance;
    }

    /** Takes the campaigns of a new session: each scene starts with the first, and the counts with zero. */
    public synchronized void updateCampaignsData(List<Campaign> campaigns) {
        // Copying the list means later changes to the caller's list do not reach the campaigns
        // held here.
        this.campaigns = new ArrayList<Campaign>(campaigns);
        currentIndexes.clear();
        stats.clear();
    }

    public synchronized Campaign getCurrentCampaignForView(String scene) {
        if (campaigns.isEmpty()) {
            return null;
        }
        Integer index = currentIndexes.get(scene);
        // With three campaigns and no entry for the scene, this returns the first campaign.
        return campaigns.get(index == null ? 0 : index);
    }

    public Campaign getCurrentCampaign(String scene) {
        return getCurrentCampaignForView(scene);
    }

    /** The campaign after the scene's current one, wrapping round. */
    public synchronized Campaign getNextCampaign(String scene) {
        Campaign current = getCurrentCampaignForView(scene);
        // indexOf uses equals, which Campaign does not override, so the match is by identity. The
        // position then steps on by one: with three campaigns, position 2 wraps to 0.
        return current == null ? null : campaigns.get((campaigns.indexOf(current) + 1) % campaigns.size());
    }

    /** Counts a request and moves the scene on to the next campaign. */
    public synchronized void increaseRequestCountByOne(Campaign campaign, String scene) {
        InstallCountSceneStats sceneStats = sceneStats(campaign, scene);
        sceneStats.setRequestCount(sceneStats.getRequestCount() + 1);
        // The new position comes from the campaign passed in, not from the scene's current one.
        // With campaigns A, B, C and B passed, the scene moves to index 2 (C). A campaign not in
        // the list gives indexOf -1, so the scene goes back to index 0.
        currentIndexes.put(scene, (campaigns.indexOf(campaign) + 1) % campaigns.size());
        saveStats();
    }

    public synchronized void increaseImpressionByOne(Campaign campaign, String scene) {
        InstallCountSceneStats sceneStats = sceneStats(campaign, scene);
        sceneStats.setImpressionCount(sceneStats.getImpressionCount() + 1);
        saveStats();
    }

    public synchronized void increaseClickCountByOne(Campaign campaign, String scene) {
        InstallCountSceneStats sceneStats = sceneStats(campaign, scene);
        sceneStats.setClickCount(sceneStats.getClickCount() + 1);
        saveStats();
    }

    public synchronized void increaseAccidentalClickCountByOne(Campaign campaign, String scene) {
        InstallCountSceneStats sceneStats = sceneStats(campaign, scene);
        sceneStats.setAccidentalClickCount(sceneStats.getAccidentalClickCount() + 1);
        saveStats();
    }

    /** Sets every count back to zero and clears the saved stats. */
    public synchronized void resetStats() {
        stats.clear();
        // The saved stats are cleared by storing a null value, which getStats then returns as
        // null.
        ApplicationPreferences.getInstance().setStats(null);
    }

    /**
     * The loop keeps the last mapping whose campaign ID matches. A mapping is created only when
     * none matches, so there is at most one per campaign ID.
     */
    private InstallCountSceneStats sceneStats(Campaign campaign, String scene) {
        InstallCountMapping mapping = null;
        for (InstallCountMapping m : stats) {
            if (m.getCampaignID().equals(campaign.getId())) {
                mapping = m;
            }
        }
        if (mapping == null) {
            mapping = new InstallCountMapping();
            mapping.setCampaignID(campaign.getId());
            mapping.setPackageID(campaign.getAppToPromote().getPackageId());
            stats.add(mapping);
        }
        for (InstallCountSceneStats sceneStats : mapping.getSceneStats()) {
            if (sceneStats.getSceneID().equals(scene)) {
                return sceneStats;
            }
        }
        // The scene array grows by one copy for each new scene. If "main" and "menu" are already
        // counted, a third scene yields a length-3 array whose new last entry starts with zero
        // counts.
        InstallCountSceneStats[] scenes = Arrays.copyOf(mapping.getSceneStats(), mapping.getSceneStats().length + 1);
        scenes[scenes.length - 1] = new InstallCountSceneStats();
        scenes[scenes.length - 1].setSceneID(scene);
        mapping.setSceneStats(scenes);
        return scenes[scenes.length - 1];
    }

    /**
     * Writes every campaign's counters, not just the one that changed, so the saved value matches
     * the in-memory totals after each change.
     */
    private void saveStats() {
        ApplicationPreferences.getInstance().setStats(
                SDK.getInstance().convertStatsToJSON(stats.toArray(new InstallCountMapping[0])));
    }
}
