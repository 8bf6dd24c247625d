/*
 * Turns a campaign's creative names into decoded bitmaps. Each name is looked up first in an
 * in-memory map, then as a file in FileUtils.cacheFolder, and only then downloaded from the CDN
 * path held in ApplicationPreferences. cacheCampaign fills the campaign through setCreatives,
 * which marks it cached; updateCampaignFileCache does the same on a new thread. Both run
 * synchronized on the one instance, so two campaigns never download at the same time.
 */
package com.pridalor.sdk.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pridalor.sdk.ApplicationPreferences;
import com.pridalor.sdk.FileUtils;
import com.pridalor.sdk.model.Campaign;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/** Fetches a campaign's creatives from the CDN, keeps the files, and decodes them into the campaign. */
public class CacheManager {

    private static final String TAG = "CacheManager";
    private static CacheManager instance;
    private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** Drops the decoded creatives held in memory; the kept files stay. */
    public synchronized void clearCache() {
        bitmaps.clear();
    }

    /** Caches the campaign on the calling thread. */
    public synchronized void cacheCampaign(Campaign campaign) {
        try {
            Bitmap image = bitmap(campaign.getImageName());
            // A campaign that uses the default frame or close image gets null for it, and that
            // name is never fetched.
            Bitmap frame = campaign.isUsesDefaultFrameImage() ? null : bitmap(campaign.getFrameName());
            Bitmap closeButton = campaign.isUsesDefaultCloseImage() ? null : bitmap(campaign.getCloseButtonName());
            campaign.setCreatives(image, frame, closeButton);
        } catch (IOException e) {
            Log.d(TAG, "Could not cache campaign " + campaign.getId() + ": " + e);
        }
    }

    /** Caches the campaign off the main thread. */
    public void updateCampaignFileCache(final Campaign campaign) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cacheCampaign(campaign);
            }
        }).start();
    }

    private Bitmap bitmap(String name) throws IOException {
        Bitmap bitmap = bitmaps.get(name);
        if (bitmap == null) {
            File file = new File(FileUtils.cacheFolder(), name);
            if (!file.exists()) {
                // Each download goes to a .part file first and is renamed only once complete, so
                // an interrupted download never leaves a file under the real name for the exists
                // check to find.
                File part = new File(file.getPath() + ".part");
                // The URL is the CDN path and the name joined directly: with a path ending in a
                // slash and the name a.png, it is that path followed by a.png.
                try (InputStream in = new URL(ApplicationPreferences.getInstance().getCDNPath() + name).openStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                part.renameTo(file);
            }
            // decodeFile gives null for a file it cannot decode. That null is stored, but get
            // treats it as a miss, so the file is decoded again on the next request.
            bitmap = BitmapFactory.decodeFile(file.getPath());
            bitmaps.put(name, bitmap);
        }
        return bitmap;
    }
}
