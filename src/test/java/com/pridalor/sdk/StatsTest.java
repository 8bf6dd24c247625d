/*
 * Checks the event counts that the SDK saves for each campaign and scene in ApplicationPreferences
 * and sends to the server, read through eventStats as
 * "request,impression,click,install,accidentalClick". Tests show and click interstitials and then
 * check the saved counts. They also check the counts posted in the type 6 request from
 * sendStatsOnPause and those posted with the next session start, where a package listed in MyFile
 * counts as an install.
 */
package com.pridalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.pridalor.adserver.AdServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class StatsTest extends SdkTestCase {

    @Test
    public void countsAreSaved() throws Exception {
        startSession();
        show(SCENE).getChildAt(2).performClick();                 // c1: closed
        ViewGroup second = show(SCENE);
        // The wait keeps the next click from counting as accidental, unlike the immediate click on
        // c1 below.
        Thread.sleep(600);
        second.getChildAt(2).performClick();                      // c2: DOWNLOAD NOW, not accidental
        show(SCENE).findViewById(3210).performClick();            // c1: clicked at once, accidental

        // Traced: c1 was shown twice and clicked once, right after showing, giving 2,2,1,0,1; c2
        // was shown once and clicked after 600 ms, giving 1,1,1,0,0.
        String stats = ApplicationPreferences.getInstance().getStats();
        assertEquals("2,2,1,0,1", eventStats(stats, "c1", SCENE));
        assertEquals("1,1,1,0,0", eventStats(stats, "c2", SCENE));
    }

    @Test
    public void testModeCountsNoImpressionOrClick() throws Exception {
        File data = new File(activity.getFilesDir(), "test-mode.json");
        // Copies the campaigns file with every "Production" turned into "Test", so the server
        // answers in Test mode.
        Files.writeString(data.toPath(), Files.readString(new File("stubs/campaigns.json").toPath())
                .replace("Production", "Test"));
        server.stop();
        server = new AdServer(0, data);
        ApplicationConstants.serverURL = server.sessionURL();
        startSession();

        show(SCENE).findViewById(3210).performClick();
        // In Test mode the show still counts a request, but neither an impression nor a click.
        assertEquals("1,0,0,0,0", eventStats(ApplicationPreferences.getInstance().getStats(), "c1", SCENE));
    }

    @Test
    public void sendStatsOnPauseSendsThenResets() throws Exception {
        startSession();
        show(SCENE).findViewById(3210).performClick();
        String token = ApplicationPreferences.getInstance().getSessionToken();
        String stats = ApplicationPreferences.getInstance().getStats();

        SDK.getInstance().sendStatsOnPause("device");
        // sendStatsOnPause drops the interstitials at once, and they return only after the answer
        // to the type 6 request has been handled.
        assertFalse(SDK.getInstance().hasInterstitial(SCENE));
        idleUntil(() -> SDK.getInstance().hasInterstitial(SCENE));

        Map<String, String> request = server.requests.get(1);
        assertEquals("6", request.get("requestType"));
        assertEquals(token, request.get("sessionToken"));
        assertEquals(stats, request.get("stats"));
        // After the answer the saved stats are cleared and a new token replaces the old one.
        assertNull(ApplicationPreferences.getInstance().getStats());
        assertNotEquals(token, ApplicationPreferences.getInstance().getSessionToken());
        // Counting starts again in the new session: c2's show adds one request and one impression,
        // and clicking the fourth child adds no click.
        show(SCENE).getChildAt(3).performClick();
        assertEquals("1,1,0,0,0", eventStats(ApplicationPreferences.getInstance().getStats(), "c2", SCENE));
    }

    @Test
    public void nextStartSendsStatsWithInstalls() throws Exception {
        startSession();
        show(SCENE).findViewById(3210).performClick();            // c1 clicked in "main"
        show("menu").getChildAt(2).performClick();                 // c1 closed in "menu"
        String token = ApplicationPreferences.getInstance().getSessionToken();
        File myFile = new File(activity.getFilesDir(), "MyFile");
        // MyFile lists package ids one per line; com.example.puzzle is the app c1 promotes, so c1
        // is counted as installed.
        Files.writeString(myFile.toPath(), "com.example.other\ncom.example.puzzle\n");

        SDK.getInstance().initPridaLor(activity, "key", "device", this);
        // Waits for the second request, the new start, and for its answer to be handled.
        idleUntil(() -> server.requests.size() == 2 && SDK.getInstance().hasInterstitial(SCENE));

        Map<String, String> request = server.requests.get(1);
        assertEquals(token, request.get("sessionToken"));
        assertEquals("0", request.get("screenWidth"));
        // In main, c1 had one show and one click made at once, which also counts as accidental,
        // plus the install from MyFile, so 1,1,1,1,1; in menu it was only shown and closed, so
        // 1,1,0,0,0.
        assertEquals("1,1,1,1,1", eventStats(request.get("stats"), "c1", SCENE));
        assertEquals("1,1,0,0,0", eventStats(request.get("stats"), "c1", "menu"));
        // MyFile no longer exists after the new start has sent its stats.
        assertFalse(myFile.exists());
        assertTrue(SDK.getInstance().hasInterstitial(SCENE));
    }
}
