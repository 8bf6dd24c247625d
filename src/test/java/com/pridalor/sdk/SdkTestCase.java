/*
 * Base for the SDK tests. Before each test it starts a local AdServer on a free port with
 * stubs/campaigns.json, points ApplicationConstants.serverURL at it and builds an activity; after
 * each test it stops the server. Every delegate callback is recorded in calls as "kind:argument",
 * so tests can compare callbacks and their order. The helpers start a session, show an
 * interstitial and pump the main looper until background work has landed.
 */
package com.pridalor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.pridalor.adserver.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** An app's activity and delegate, the stand-in ad server, and waiting for the SDK's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase implements PridaLorDelegateInterface {

    static final String SCENE = "main";
    final List<String> calls = new ArrayList<String>();
    AdServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so the URL is read back from the server on
        // the next line.
        server = new AdServer(0, new File("stubs/campaigns.json"));
        ApplicationConstants.serverURL = server.sessionURL();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** initPridaLor as an app calls it, then waits until the session has started. */
    void startSession() throws Exception {
        SDK.getInstance().initPridaLor(activity, "key", "device", this);
        // hasInterstitial is the sign the tests use that the session answer has been handled on
        // the main thread.
        idleUntil(() -> SDK.getInstance().hasInterstitial(SCENE));
    }

    /** Shows an interstitial for the scene and gives the new dialog's ad layout. */
    ViewGroup show(String scene) throws Exception {
        // The dialog from before the call is kept so that an earlier dialog that still shows is
        // not taken for the new one.
        Dialog previous = ShadowDialog.getLatestDialog();
        SDK.getInstance().showInterstitial(scene);
        idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(121);
    }

    /** The saved counts of a campaign in a scene: "request,impression,click,install,accidentalClick". */
    static String eventStats(String stats, String campaignID, String scene) throws Exception {
        JSONArray campaigns = new JSONArray(stats);
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            JSONArray scenes = campaign.getJSONArray("sceneStats");
            // The campaignID check sits in the loop condition, so the scenes of other campaigns
            // are never searched.
            for (int j = 0; campaign.getString("campaignID").equals(campaignID) && j < scenes.length(); j++) {
                if (scenes.getJSONObject(j).getString("sceneID").equals(scene)) {
                    return scenes.getJSONObject(j).getString("eventStats");
                }
            }
        }
        // Gives null when the campaign or the scene has no entry.
        return null;
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds away; on timeout the method returns quietly and the caller's
        // asserts report the failure.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            // Each pass runs pending main-thread tasks and then sleeps 10 ms so that background
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override
    public void onError(String error) {
        // Error strings already come as code-description, so "2-..." is recorded as "error:2-...".
        calls.add("error:" + error);
    }

    @Override
    public void didDisplayInterstitial(String scene) {
        calls.add("display:" + scene);
    }

    @Override
    public void didClickInterstitial(String scene) {
        calls.add("click:" + scene);
    }

    @Override
    public void didCloseInterstitial(String scene) {
        calls.add("close:" + scene);
    }
}
