/*
 * Hosts the SDK in a one-button activity. onCreate sets the creative orientation and builds the
 * button. It then initialises the SDK with this activity as both context and delegate, so the
 * SDK's callbacks arrive at the four print methods below. A click asks the SDK to show an
 * interstitial for SCENE. onPause sends stats for the same device ID, and onDestroy shuts the SDK
 * down before the activity goes.
 */
package com.pridalor.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.leversystems.extras.Parameters;
import com.pridalor.sdk.PridaLorDelegateInterface;
import com.pridalor.sdk.SDK;

/** An app that shows PridaLor's interstitials: the button shows one for the scene "main". */
public class ExampleActivity extends Activity implements PridaLorDelegateInterface {

    static final String APP_KEY = "example-app-key";
    static final String DEVICE_ID = "example-device";
    static final String SCENE = "main";
    Button showButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parameters.Constants.creativeOrientation = "P";
        showButton = new Button(this);
        showButton.setText("Show interstitial");
        // The listener only runs on a click, which comes after onCreate returns, so initPridaLor
        // has already been called by then.
        showButton.setOnClickListener(v -> SDK.getInstance().showInterstitial(SCENE));
        setContentView(showButton);
        SDK.getInstance().initPridaLor(this, APP_KEY, DEVICE_ID, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDK.getInstance().sendStatsOnPause(DEVICE_ID);
    }

    @Override
    protected void onDestroy() {
        SDK.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onError(String error) {
        System.out.println("[app] onError " + error);
    }

    @Override
    public void didDisplayInterstitial(String scene) {
        System.out.println("[app] didDisplayInterstitial " + scene);
    }

    @Override
    public void didClickInterstitial(String scene) {
        System.out.println("[app] didClickInterstitial " + scene);
    }

    @Override
    public void didCloseInterstitial(String scene) {
        System.out.println("[app] didCloseInterstitial " + scene);
    }
}
