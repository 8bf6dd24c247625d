/*
 * Checks session start. A valid initPridaLor posts a type 5 request with the app key and device
 * id, then stores the token, application mode and CDN path from the server's answer, with no
 * delegate call. Bad input, a missing network and a failed request each reach the delegate as a
 * single error with its own code.
 */
package com.pridalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pridalor.sdk.model.ApplicationMode;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class SessionTest extends SdkTestCase {

    @Test
    public void initPridaLorStartsSession() throws Exception {
        assertTrue(SDK.getInstance().initPridaLor(activity, "key", "device", this));
        idleUntil(() -> SDK.getInstance().hasInterstitial(SCENE));

        assertTrue(SDK.getInstance().hasInterstitial(SCENE));
        // The first request the server saw, decoded from its form body.
        Map<String, String> request = server.requests.get(0);
        assertEquals("key", request.get("appKey"));
        assertEquals("device", request.get("deviceID"));
        assertEquals("5", request.get("requestType"));
        assertNotNull(ApplicationPreferences.getInstance().getSessionToken());
        assertEquals(ApplicationMode.Production, ApplicationPreferences.getInstance().getApplicationMode());
        // The CDN path is the session URL with "session" replaced by "cdn/", as AdServer builds
        // it.
        assertEquals(server.sessionURL().replace("session", "cdn/"), ApplicationPreferences.getInstance().getCDNPath());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void errorsReachTheDelegate() throws Exception {
        // A null app key or a null device id makes init return false and sends error code 1, once
        // for each call.
        assertFalse(SDK.getInstance().initPridaLor(activity, null, "device", this));
        assertFalse(SDK.getInstance().initPridaLor(activity, "key", null, this));
        assertEquals(List.of("error:1-" + PridaLorError.Description_NullValuesProvided,
                "error:1-" + PridaLorError.Description_NullValuesProvided), calls);

        calls.clear();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(SDK.getInstance().initPridaLor(activity, "key", "device", this));
        assertEquals(List.of("error:2-" + PridaLorError.Description_InternetConnectivityError), calls);

        calls.clear();
        shadowOf(manager).setActiveNetworkInfo(connected);
        server.stop();
        // With the server stopped, init still returns true, and the failed request later gives
        // exactly one error with code -1 and no interstitial.
        assertTrue(SDK.getInstance().initPridaLor(activity, "key", "device", this));
        idleUntil(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("error:-1-"));
        assertFalse(SDK.getInstance().hasInterstitial(SCENE));
    }
}
