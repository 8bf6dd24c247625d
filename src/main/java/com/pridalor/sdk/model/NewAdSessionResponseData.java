/*
 * Parses the ad server's session answer in one pass: mode, aspect ratio, CDN path, session token,
 * and a Campaign for each element of the campaigns array. A missing key, an unknown mode name or a
 * bad campaign makes the whole constructor throw, so no partly filled object comes back.
 */
package com.pridalor.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The ad server's answer to a session request. */
public class NewAdSessionResponseData {

    private final ApplicationMode applicationMode;
    private final String aspectRatio;
    private final String cdnPath;
    private final String sessionToken;
    private final ArrayList<Campaign> campaigns = new ArrayList<Campaign>();

    public NewAdSessionResponseData(JSONObject json) throws JSONException {
        applicationMode = ApplicationMode.valueOf(json.getString("applicationMode"));
        aspectRatio = json.getString("aspectRatio");
        cdnPath = json.getString("cdnPath");
        sessionToken = json.getString("sessionToken");
        JSONArray array = json.getJSONArray("campaigns");
        for (int i = 0; i < array.length(); i++) {
            campaigns.add(new Campaign(array.getJSONObject(i)));
        }
    }

    public ApplicationMode getApplicationMode() {
        return applicationMode;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public String getCdnPath() {
        return cdnPath;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Returns the list itself, so callers can change its contents.
     */
    public ArrayList<Campaign> getCampaigns() {
        return campaigns;
    }
}
