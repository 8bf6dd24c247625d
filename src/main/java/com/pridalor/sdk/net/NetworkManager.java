/*
 * Sends one form-encoded POST per call to ApplicationConstants.serverURL and routes the result to
 * a listener. startNewAdSession builds the form on the calling thread. An AsyncTask then does the
 * network work in the background and parses the answer into NewAdSessionResponseData, or into an
 * ErrorMessage on any failure. onPostExecute chooses onError, onPauseNewAdSession or
 * onStartNewAdSession by result type and request type.
 */
package com.pridalor.sdk.net;

import android.net.Uri;
import android.os.AsyncTask;

import com.pridalor.sdk.ApplicationConstants;
import com.pridalor.sdk.model.NewAdSessionResponseData;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Talks to the ad server at ApplicationConstants.serverURL. */
public class NetworkManager {

    /** The request type of the stats sent on pause; any other (5) starts a session. */
    public static final int REQUEST_PAUSE_SESSION = 6;

    /** Sends a session request off the main thread; the listener hears the answer on the main thread. */
    public static void startNewAdSession(final String appKey, String deviceID, int screenWidth, int screenHeight,
                                         String sessionToken, String stats, final NetworkResponseListener listener,
                                         final int requestType) {
        // Uri.Builder percent-encodes each value, so the stats JSON arrives intact. The query has
        // the form appKey=k&deviceID=d&screenWidth=1080 and so on.
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("appKey", appKey)
                .appendQueryParameter("deviceID", deviceID)
                .appendQueryParameter("screenWidth", String.valueOf(screenWidth))
                .appendQueryParameter("screenHeight", String.valueOf(screenHeight))
                .appendQueryParameter("requestType", String.valueOf(requestType));
        // The token and stats are left out of the form when null, rather than sent empty.
        if (sessionToken != null) {
            form.appendQueryParameter("sessionToken", sessionToken);
        }
        if (stats != null) {
            form.appendQueryParameter("stats", stats);
        }
        final String body = form.build().getEncodedQuery();

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // The status stays -1 unless the server answered, so an ErrorMessage with code -1
                // means the request failed before any status was read.
                int status = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(ApplicationConstants.serverURL).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        // A non-200 answer takes the same error path as a broken connection and
                        // carries its status code.
                        throw new IOException("HTTP " + status);
                    }
                    return new NewAdSessionResponseData(new JSONObject(
                            new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    return new ErrorMessage("Network error", status, String.valueOf(e.getMessage()));
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof ErrorMessage) {
                    listener.onError((ErrorMessage) result);
                } else if (requestType == REQUEST_PAUSE_SESSION) {
                    listener.onPauseNewAdSession(appKey, (NewAdSessionResponseData) result);
                } else {
                    listener.onStartNewAdSession(appKey, (NewAdSessionResponseData) result);
                }
            }
        }.execute();
    }
}
