/*
 * Drives ExampleActivity end to end under Robolectric. It starts an AdServer from a campaigns file
 * and points ApplicationConstants.serverURL at it. It then runs the activity through setup, two
 * button clicks, pause and destroy. The SDK's work finishes on other threads and on the main
 * looper, so every wait goes through idleUntil, which idles the looper until a condition holds or
 * ten seconds pass. shownDialog tells a new interstitial from the previous one by requiring a
 * different latest dialog.
 */
package com.pridalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.pridalor.adserver.AdServer;
import com.pridalor.sdk.ApplicationConstants;
import com.pridalor.sdk.SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the example under Robolectric: starts the stand-in ad server, points the
 * SDK at it, runs ExampleActivity, shows an ad, clicks it, shows the next one and closes it, then
 * pauses (stats sent) and destroys the activity. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, new File("stubs/campaigns.json"));
        // This is set before the activity is built because onCreate starts the SDK, and
        // NetworkManager reads serverURL each time it sends a request.
        ApplicationConstants.serverURL = server.sessionURL();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Waits until the SDK reports an interstitial for the scene, so the first click has
        // something to show.
        idleUntil(() -> SDK.getInstance().hasInterstitial(ExampleActivity.SCENE));

        controller.get().showButton.performClick();
        Dialog first = shownDialog(null);
        System.out.println("[host] clicks the ad");
        ViewGroup layout = first.findViewById(121);
        layout.findViewById(3210).performClick();
        System.out.println("[host] store opened: " + shadowOf(controller.get()).getNextStartedActivity().getData());

        controller.get().showButton.performClick();
        // Passing the first dialog makes the wait skip it, since it can still be the latest dialog
        // right after the second click.
        Dialog second = shownDialog(first);
        System.out.println("[host] closes the ad");
        layout = second.findViewById(121);
        // The host clicks the last child of the dialog's layout as the close control.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        // Advances the main looper by one second, so a delayed dismissal has run before isShowing
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("[host] dialog showing after close: " + second.isShowing());

        controller.pause();
        // Waits until the server has recorded two requests and the SDK again has an interstitial
        // for the scene, before stopping the activity.
        idleUntil(() -> server.requests.size() == 2 && SDK.getInstance().hasInterstitial(ExampleActivity.SCENE));
        controller.stop().destroy();
        server.stop();
    }

    private static Dialog shownDialog(Dialog previous) throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds in nanoseconds. On timeout the loop just ends without
        // failing, and the caller carries on with whatever state exists.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets other threads, such as caching and network work, make progress
            // between looper idles.
            Thread.sleep(10);
        }
    }
}
