/*
 * Drives interstitials from session start to click against the local AdServer. Each test starts a
 * session through SdkTestCase, shows an ad for a scene and clicks one of the dialog's views. It
 * then checks the delegate calls recorded in calls, whether the dialog still shows, and which
 * store link was started. Closing or clicking a show moves the scene on, so the second show in a
 * scene gets the next campaign.
 */
package com.pridalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.leversystems.extras.Parameters;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

public class InterstitialTest extends SdkTestCase {

    @Test
    public void showThenClose() throws Exception {
        startSession();
        ViewGroup layout = show(SCENE);
        assertEquals(3, layout.getChildCount());
        assertNotNull(((ImageView) layout.getChildAt(2)).getDrawable());

        // Clicking the third child closes the dialog; idleFor lets the posted main-thread work,
        // such as the close callback, run before the checks.
        layout.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The display call comes before the close call, and both carry the scene name.
        assertEquals(List.of("display:main", "close:main"), calls);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void landscapeCreativesTurnTheFrame() throws Exception {
        startSession();
        // creativeOrientation is a static field shared by every test, so the finally block puts
        // back the default "B".
        Parameters.Constants.creativeOrientation = "L";
        try {
            ImageView frame = show(SCENE).findViewById(1122);
            Bitmap turned = ((BitmapDrawable) frame.getDrawable()).getBitmap();
            // After the frame is turned for "L", its bitmap is expected to be 162 pixels wide and
            // 288 high.
            assertEquals(List.of(162, 288), List.of(turned.getWidth(), turned.getHeight()));
        } finally {
            Parameters.Constants.creativeOrientation = "B";
        }
    }

    @Test
    public void clickOnAdOpensStore() throws Exception {
        startSession();
        show(SCENE).findViewById(3210).performClick();

        // In this order the click is reported before the display, and the click also dismisses the
        // dialog.
        assertEquals(List.of("click:main", "display:main"), calls);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The market link carries referrer=pridalor and the package id of the campaign that was
        // shown.
        assertEquals("market://details?referrer=pridalor&id=com.example.puzzle",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeFallsBackToWebWithoutStoreApp() throws Exception {
        startSession();
        // checkActivities(true) makes startActivity fail for intents that no activity resolves, so
        // the market link has no taker; only the https web link is given a browser to resolve to.
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?referrer=pridalor&id=com.example.puzzle";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

        show(SCENE).findViewById(3210).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void nextShowIsNextCampaignWithDownloadNow() throws Exception {
        startSession();
        ViewGroup first = show(SCENE);
        // Closing the first show moves the scene to its next campaign; calls is cleared so that
        // only the second show's calls are checked.
        first.getChildAt(2).performClick();
        ViewGroup second = show(SCENE);
        calls.clear();

        // In the second campaign's layout the third child is a DOWNLOAD NOW button, where the
        // first campaign's layout had the view that closed it.
        Button download = (Button) second.getChildAt(2);
        assertEquals("DOWNLOAD NOW", download.getText().toString());
        download.performClick();
        assertEquals(List.of("click:main", "display:main"), calls);
        assertEquals("market://details?referrer=pridalor&id=com.example.racing",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hasCacheAndLoadInterstitial() throws Exception {
        // An init with no activity leaves the scene without an interstitial.
        SDK.getInstance().initPridaLor(null, "key", "device", this);
        assertFalse(SDK.getInstance().hasInterstitial(SCENE));
        startSession();
        PridaLorCampaignsManager campaigns = PridaLorCampaignsManager.instance();

        SDK.getInstance().cacheInterstitial(SCENE);
        // Caching happens in the background, so the test pumps the looper until the current
        // campaign reports cached; loadInterstitialForScene does the same for the next campaign.
        idleUntil(() -> campaigns.getCurrentCampaign(SCENE).isCached());
        SDK.getInstance().loadInterstitialForScene(SCENE);
        idleUntil(() -> campaigns.getNextCampaign(SCENE).isCached());
        assertTrue(campaigns.getNextCampaign(SCENE).isCached());

        // cached: shown at once, with no wait for a download
        SDK.getInstance().showInterstitial(SCENE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After onDestroy the scene reports no interstitial.
        SDK.getInstance().onDestroy();
        assertFalse(SDK.getInstance().hasInterstitial(SCENE));
    }

    @Test
    public void noNetworkShowsNothing() throws Exception {
        startSession();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, DeviceUtils.networkAvailable returns false.
        shadowOf(manager).setActiveNetworkInfo(null);

        SDK.getInstance().showInterstitial(SCENE);
        shadowOf(Looper.getMainLooper()).idle();
        // The only delegate call is error code 2 with the connectivity description, and no dialog
        // was ever created.
        assertEquals(List.of("error:2-" + PridaLorError.Description_InternetConnectivityError), calls);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
