/*
 * Holds one campaign parsed from its JSON object, plus the creatives that CacheManager adds later.
 * The constructor reads the ID, promoted package, creative names, default-image flags and template
 * number, and a missing required key throws JSONException. setCreatives stores the decoded bitmaps
 * and sets the volatile cached flag last. So a thread that sees isCached return true also sees the
 * bitmaps.
 */
package com.pridalor.sdk.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/** A campaign of the ad session; its creatives are there once CacheManager has cached it. */
public class Campaign {

    private final String id;
    private final AppToPromote appToPromote;
    private final String imageName;
    private final String frameName;
    private final String closeButtonName;
    private final boolean usesDefaultFrameImage;
    private final boolean usesDefaultCloseImage;
    private final int showTemplate;

    private volatile boolean cached;
    private Bitmap image;
    private Bitmap frame;
    private Bitmap closeButton;

    public Campaign(JSONObject json) throws JSONException {
        id = json.getString("id");
        appToPromote = new AppToPromote(json.getJSONObject("appToPromote").getString("packageId"));
        imageName = json.getString("image");
        // These two keys are optional and give null when absent. That only matters when the
        // matching usesDefault flag is false, since CacheManager fetches the name only then.
        frameName = json.optString("frame", null);
        closeButtonName = json.optString("closeButton", null);
        usesDefaultFrameImage = json.getBoolean("usesDefaultFrameImage");
        usesDefaultCloseImage = json.getBoolean("usesDefaultCloseImage");
        // getInt also accepts a numeric string and throws JSONException for anything else.
        showTemplate = json.getInt("showTemplate");
    }

    public String getId() {
        return id;
    }

    public AppToPromote getAppToPromote() {
        return appToPromote;
    }

    public String getImageName() {
        return imageName;
    }

    public String getFrameName() {
        return frameName;
    }

    public String getCloseButtonName() {
        return closeButtonName;
    }

    public boolean isUsesDefaultFrameImage() {
        return usesDefaultFrameImage;
    }

    public boolean isUsesDefaultCloseImage() {
        return usesDefaultCloseImage;
    }

    /** 1: image, frame and close button; 2: the same with a DOWNLOAD NOW button. */
    public int getShowTemplate() {
        return showTemplate;
    }

    public boolean isCached() {
        return cached;
    }

    public Bitmap getImage() {
        return image;
    }

    public Bitmap getFrame() {
        return frame;
    }

    public Bitmap getCloseButton() {
        return closeButton;
    }

    /** Takes the decoded creatives (null for a default one) and marks the campaign cached. */
    public void setCreatives(Bitmap image, Bitmap frame, Bitmap closeButton) {
        // A null frame or close button stands for the default image, as CacheManager passes it.
        this.image = image;
        this.frame = frame;
        this.closeButton = closeButton;
        cached = true;
    }
}
