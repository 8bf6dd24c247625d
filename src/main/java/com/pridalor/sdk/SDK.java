/*
 * Runs the ad SDK through one shared object. initPridaLor validates its input, sets up the cache
 * and database, and asks NetworkManager to open an ad session; a Production app with a saved token
 * also sends its stored stats, rewritten by markInstalls when an install file exists. The network
 * layer answers through this object's listener callbacks, which store session data, hand campaigns
 * to PridaLorCampaignsManager and set the initialized flag that showInterstitial,
 * loadInterstitialForScene and hasInterstitialForScene check first. showInterstitial caches the
 * scene's current campaign if needed and builds a full-screen dialog; its clicks and closes update
 * campaign counters and notify the delegate. sendStatsOnPause reports the counters, and onDestroy
 * clears the shared context, delegate and ApplicationConstants values.
 */
package com.pridalor.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridalor.sdk.cache.CacheManager;
import com.pridalor.sdk.db.DatabaseManager;
import com.pridalor.sdk.db.Persistable;
import com.pridalor.sdk.model.ApplicationMode;
import com.pridalor.sdk.model.Campaign;
import com.pridalor.sdk.model.InstallCountMapping;
import com.pridalor.sdk.model.InstallCountSceneStats;
import com.pridalor.sdk.model.NewAdSessionResponseData;
import com.pridalor.sdk.net.ErrorMessage;
import com.pridalor.sdk.net.NetworkManager;
import com.pridalor.sdk.net.NetworkResponseListener;
import com.leversystems.extras.Parameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the NetworkResponseListener for its own session requests, so the start, pause and error
 * callbacks all arrive on this one shared instance.
 */
public class SDK implements NetworkResponseListener {

    /**
     * Lazily created by getInstance; the package-private constructor keeps other packages from
     * making their own.
     */
    private static SDK instance;
    private final String TAG ="SDK";
    /**
     * Name and schema version passed to DatabaseManager.initialize in initPridaLor.
     */
    private static final String DB_NAME = "pridalor";
    private static final int DB_VERSION = 1;
    /**
     * Set by initPridaLor and cleared by onDestroy. It is cast to Activity for lifecycle
     * registration, so it must be an Activity. It also drives asset loading, dialogs and store
     * intents.
     */
    private Context context = null;

    private OrientationEventListener myOrientationEventListener;
    /**
     * False from the start of initPridaLor until a session callback arrives, and again from
     * sendStatsOnPause until the pause callback. The show, load and has methods do nothing useful
     * while it is false.
     */
    private boolean initialized = false;
    private PridaLorDelegateInterface _delegate;

    /**
     * Fallback close and frame bitmaps loaded from assets after each session start. They are used
     * when a campaign is flagged for default images, and stay null if the asset cannot be opened.
     */
    private Bitmap defaultCloseImage = null;
    private Bitmap defaultFrameImage = null;
    private LifecycleHandler lifecycleHandler;
    /**
     * Wall-clock milliseconds when the last dialog was shown; onAdClick subtracts it from the
     * click time to detect accidental clicks.
     */
    private long impressionTime = 0;
    /**
     * Package id read from the last line of MyFile at startup; markInstalls compares each
     * campaign's packageID with it.
     */
    String packageIdInstall = null;
    /**
     * Campaign stats parsed by markInstalls, which stay in this field after the call.
     */
    InstallCountMapping installCountMappings[];

    SDK(){

    }

    /**
     * Returns true once the session request has been sent, not when the SDK is ready; readiness is
     * signalled only by onStartNewAdSession setting initialized. Returns false and reports through
     * onError when any argument is null or there is no network. In that case nothing changes
     * except the stored delegate and the cleared flag.
     */
    public boolean initPridaLor(Context con, String appKey, String deviceID, PridaLorDelegateInterface delegate) {
        Log.d("ConsoliMy", "SDK In SDK initPridaLor method called with: appKey:" + appKey );
        // Cleared first so a re-init blocks ads until the new session response arrives. The
        // delegate is stored before the checks so their errors can reach it.
        initialized = false;
        _delegate = delegate;
        if(con == null || appKey==null || deviceID==null ){
            Log.d(TAG, "In SDK initPridaLor method called with either Context as null or appKey as null or deviceID as null.");
            ErrorMessage pridaLorError = new ErrorMessage(PridaLorError.Description_NullValuesProvided,
                    PridaLorError.Code_NullValuesProvided,PridaLorError.Description_NullValuesProvided);
            onError(pridaLorError);
            return false;
        }
        if(!DeviceUtils.networkAvailable(con)){
            ErrorMessage pridaLorError = new ErrorMessage(PridaLorError.Description_InternetConnectivityError,
                    PridaLorError.Code_InternetConnectivityError,PridaLorError.Description_InternetConnectivityError);
            onError(pridaLorError);
            return false;
        }
        // Stored both on this instance and in ApplicationConstants, for code that reads the shared
        // static.
        context = con;
        ApplicationConstants.context = con;
        // Registration casts the context to Activity, so a non-Activity context throws here;
        // onDestroy unregisters this same handler.
        lifecycleHandler = new LifecycleHandler();
        ((Activity) context).getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);

        CacheManager.getInstance().clearCache();

        // The preference DAO class is registered with the database before ApplicationPreferences
        // is read below, so the token, mode and stats come from what a previous run stored.
        ArrayList<Class<? extends Persistable>> classList = new ArrayList<Class<? extends Persistable>>();
        classList.add(ApplicationPreferences.PreferenceDAO.class);
        DatabaseManager.initialize(con, DB_NAME, DB_VERSION, classList);
        startOrientationListener();
        String oldSessionToken = ApplicationPreferences.getInstance().getSessionToken();
        int screenWidth = DeviceUtils.screenWidth(con);
        int screenHeight = DeviceUtils.screenHeight(con);
        ApplicationConstants.applicationMode = ApplicationPreferences.getInstance().getApplicationMode();
        Log.d("ConsoliMy", "SDK initPridaLor()1");
       // Only a Production app with a saved token resumes its old session, sending the token and
       // stored stats with a zero screen size. Any other case opens a fresh session with the real
       // screen size and no token or stats.
       if(ApplicationConstants.applicationMode== ApplicationMode.Production &&
              oldSessionToken != null ){
           String data =  ApplicationPreferences.getInstance().getStats();
           Log.d("ConsoliMy RR", "SDK sessionStats = "+data);
            if(data!=null){
                Log.d("ConsoliMy", "SDK sessionStats not null ");
                // When present, MyFile in the app's files directory names an installed package;
                // its presence is what turns clicked scenes into installs.
                File file = new File(con.getFilesDir(), "MyFile");
                if(file.exists()){
                    Log.d("ConsoliMy", "SDK file.exists() yes ");
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                        // Each line read overwrites packageIdInstall. An empty file leaves the
                        // previous value, null on first run, so no campaign will match.
                        String line = "";
                        // the last line of the file holds the installed package id
                        while ((line = in.readLine()) != null) packageIdInstall = line;
                        Log.d("ConsoliMy", "SDK packageIdInstall = "+packageIdInstall);

                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    // Deleted even when reading failed, so one install file is applied to the
                    // stats only once. markInstalls then replaces data with the rewritten stats,
                    // or with null if the stats JSON did not parse.
                    file.delete();
                    data = markInstalls(data);
                    Log.d("ConsoliMy", "SDK sessionStats = "+data);
                }else{
                    Log.d("ConsoliMy", "SDK file not found");
                }

            }
           Log.d("ConsoliMy", "SDK if 1");
           // Both startup paths pass the request code 5; the pause path passes
           // NetworkManager.REQUEST_PAUSE_SESSION instead.
           NetworkManager.startNewAdSession(appKey, deviceID, 0, 0, oldSessionToken,data, this, 5);
        }else{
            Log.d("ConsoliMy", "SDK else 1");
            NetworkManager.startNewAdSession(appKey,deviceID,screenWidth,screenHeight, null, null , this, 5);
            Log.d("ConsoliMy", "SDK else 2");
        }
        return true;
    }

    /**
     * Sends the stats gathered since the last session response, using the stored token and
     * ApplicationConstants.appKey, which only onStartNewAdSession sets. Does nothing unless
     * initialized, and clears the flag first, so ads stay blocked until onPauseNewAdSession sets
     * it again. On null values it reports an error and the flag stays false.
     */
    public void sendStatsOnPause(String deviceID){
        Log.d("ConsoliMy", "SDK sendStatsOnPause() initialized = "+initialized);
        if(initialized){
            initialized = false;
            String data = ApplicationPreferences.getInstance().getStats();
            String oldSessionToken = ApplicationPreferences.getInstance().getSessionToken();
            String appKey = ApplicationConstants.appKey;
            if(context != null && appKey!=null && deviceID!=null){
                Log.d("ConsoliMy", "SDK sendStatsOnPause()1");
                NetworkManager.startNewAdSession(appKey, deviceID, 0, 0, oldSessionToken, data, this, NetworkManager.REQUEST_PAUSE_SESSION);
                Log.d("ConsoliMy", "SDK sendStatsOnPause()2");
            }else{
                ErrorMessage pridaLorError = new ErrorMessage(PridaLorError.Description_NullValuesProvided,
                        PridaLorError.Code_NullValuesProvided,PridaLorError.Description_NullValuesProvided);
                onError(pridaLorError);
            }
        }
    }


    /**
     * Parses the stored stats JSON: an array of campaigns, each with campaignID, packageID and a
     * sceneStats array of sceneID and eventStats strings. It sets the install count to 1 for every
     * clicked scene of a campaign whose packageID equals packageIdInstall, and returns the result
     * re-serialized by convertStatsToJSON. Returns null when the JSON does not parse.
     */
    public String markInstalls(String data) {
        String res = null;
        try {
            JSONArray jsonarray = new JSONArray(data);

           // Array length follows the JSON, so an empty stats array gives no campaigns and the
           // string form of an empty JSON array as the result.
           installCountMappings= new InstallCountMapping[jsonarray.length()];
            for (int i = 0; i < jsonarray.length(); i++) {
                installCountMappings[i]= new InstallCountMapping();
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                installCountMappings[i].setCampaignID(jsonobject.getString("campaignID"));
                installCountMappings[i].setPackageID(jsonobject.getString("packageID"));

                // sceneStats is read as a string and parsed again, which accepts both a nested
                // array and a JSON string holding one.
                JSONArray arrScene = new JSONArray(jsonobject.getString("sceneStats"));

                InstallCountSceneStats scenearray[] = new InstallCountSceneStats[arrScene.length()];

                for (int k = 0; k < arrScene.length(); k++) {
                    JSONObject tempJsonObject = arrScene.getJSONObject(k);
                    scenearray[k]= new InstallCountSceneStats();
                    scenearray[k].setSceneID(tempJsonObject.getString("sceneID"));
                    scenearray[k].setEventStats(tempJsonObject.getString("eventStats"));
                }
                installCountMappings[i].setSceneStats(scenearray);
                Log.d("ConsoliMy", "getSceneID = " + installCountMappings[i].getSceneStats()[0].getSceneID());
                Log.d("ConsoliMy", "getClickCount = " + installCountMappings[i].getSceneStats()[0].getClickCount());
            }

            // mark clicked scenes of the installed package as installs
            for (int i = 0; i < installCountMappings.length; i++) {
                if(installCountMappings[i].getPackageID().equals(packageIdInstall)){
                    for(int p=0;p<installCountMappings[i].getSceneStats().length;p++){
                        if(installCountMappings[i].getSceneStats()[p].getClickCount()>0) {
                            installCountMappings[i].getSceneStats()[p].setInstallCount(1);
                        }
                    }
                }
            }

            res = convertStatsToJSON(installCountMappings);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Builds the stats JSON from the scene getters, writing eventStats as
     * request,impression,click,install,accidental-click. For counts of 4 requests, 3 impressions,
     * 1 click, 1 install and 0 accidental clicks it writes "4,3,1,1,1,0" minus the duplicate, that
     * is "4,3,1,1,0". A JSONException stops the loop, and the campaigns appended before it are
     * returned.
     */
    public String convertStatsToJSON(InstallCountMapping[] stats){
        JSONArray campaignsStatsArray = new JSONArray();
        try {
            for(int i=0; i<stats.length; i++){
                JSONObject campaignJSONObject = new JSONObject();
                campaignJSONObject.put("campaignID",stats[i].getCampaignID());
                campaignJSONObject.put("packageID",stats[i].getPackageID());
                JSONArray sceneStatsArray = new JSONArray();
                for(int j=0; j < stats[i].getSceneStats().length; j++){
                    InstallCountSceneStats sceneStats = stats[i].getSceneStats()[j];
                    JSONObject sceneStatsObj = new JSONObject();
                    sceneStatsObj.put("sceneID", sceneStats.getSceneID());
                    int request = sceneStats.getRequestCount();
                    int impression = sceneStats.getImpressionCount();
                    int click = sceneStats.getClickCount();
                    int accClick = sceneStats.getAccidentalClickCount();
                    int install = sceneStats.getInstallCount();
                    String eventStats = request+","+impression+","+click+","+install+","+accClick;
                    sceneStatsObj.put("eventStats", eventStats);
                    Log.d("ConsoliMy", "convert into string eventStats = " + eventStats);
                    sceneStatsArray.put(sceneStatsObj);
                }
                campaignJSONObject.put("sceneStats",sceneStatsArray);
                campaignsStatsArray.put(campaignJSONObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return campaignsStatsArray.toString();
    }


    /**
     * Lazily creates the shared instance on the first call; every later call returns the same
     * object, whose fields persist across initPridaLor and onDestroy.
     */
    public static SDK getInstance(){
        if(instance == null){
            instance = new SDK();
        }
        return instance;
    }

    /**
     * Must run after ApplicationConstants.aspectRatio is set, because the frame asset name is that
     * value followed by _frame.png. An IOException is ignored, leaving that bitmap as it was,
     * which is null on the first load.
     */
    public void LoadDefaultBitmaps(){
        AssetManager assetManager = context.getAssets();
        try{
            InputStream istr;
            Log.d(TAG, "Loading from assets: " + ApplicationConstants.aspectRatio + "_frame.png");
            istr = assetManager.open(ApplicationConstants.aspectRatio + "_frame.png");
            defaultFrameImage = BitmapFactory.decodeStream(istr);
        }catch(IOException e){

        }


        try{
            InputStream istr;
            Log.d(TAG, "Loading from assets: close_button.png");
            istr = assetManager.open("close_button.png");
            defaultCloseImage = BitmapFactory.decodeStream(istr);
        }catch(IOException e){

        }
    }

    /**
     * Success callback for the requests sent from initPridaLor. When the server's mode differs
     * from the cached mode, FileUtils.deleteFiles runs first. Stored stats are cleared once the
     * session is accepted. aspectRatio is stored before LoadDefaultBitmaps needs it, and
     * initialized is set last, so no ad is shown before the campaigns are in place.
     */
    @Override
    public void onStartNewAdSession(String appKey , NewAdSessionResponseData responseData) {
        Log.d("ConsoliMy", "SDK onStartNewAdSession1");
        if (ApplicationConstants.applicationMode != responseData.getApplicationMode()) {
            Log.d("ConsoliMy", "SDK onStartNewAdSession delete files");
            FileUtils.deleteFiles();
        }

        ApplicationConstants.appKey = appKey;
        ApplicationConstants.applicationMode = responseData.getApplicationMode();
        ApplicationConstants.aspectRatio = responseData.getAspectRatio();
        ApplicationPreferences.getInstance().setCDNPath(responseData.getCdnPath());
        ApplicationPreferences.getInstance().setApplicationMode(responseData.getApplicationMode());
        ApplicationPreferences.getInstance().setSessionToken(responseData.getSessionToken());
        ApplicationPreferences.getInstance().setStats(null);
        PridaLorCampaignsManager.instance().updateCampaignsData(responseData.getCampaigns());
        LoadDefaultBitmaps();
        initialized = true;
        Log.d(TAG, "ConsoliAds AdNetwork SDK Initialized");
    }

    /**
     * Response to the request from sendStatsOnPause: keeps the new session token, resets the
     * campaign counters that were just reported and re-enables ads.
     */
    @Override
    public void onPauseNewAdSession(String appKey , NewAdSessionResponseData responseData) {
        Log.d("ConsoliMy", "SDK onPauseResponse1");
        ApplicationPreferences.getInstance().setSessionToken(responseData.getSessionToken());
        PridaLorCampaignsManager.instance().resetStats();
        initialized = true;
    }

    /**
     * Shows the scene's current campaign. It needs the network, initialized and a campaign;
     * otherwise it only logs, and a missing network is also reported through onError. A cached
     * campaign is shown at once. An uncached one is cached on a background thread and shown from
     * onPostExecute, which runs on the main thread as view code requires. In both paths the
     * request count rises before the dialog appears.
     */
    public void showInterstitial(final String scene){
        Log.d(TAG, "showing Interstitial of SDK with scenID:" +scene);
        if(!DeviceUtils.networkAvailable(context)){
            ErrorMessage pridaLorError = new ErrorMessage(PridaLorError.Description_InternetConnectivityError,
                    PridaLorError.Code_InternetConnectivityError,PridaLorError.Description_InternetConnectivityError);
            onError(pridaLorError);
            Log.d("ConsoliMy", "SDK showInterstitial network not available.");
            return;
        }
        if(initialized){
            final Campaign currentCampaign = PridaLorCampaignsManager.instance().getCurrentCampaignForView(scene);
            if(currentCampaign != null){
                if(currentCampaign.isCached()){

                    // Prefetches the next campaign's files while this one is shown; the identity
                    // check skips that when the next campaign is the same object being shown.
                    Campaign nextCampaign = PridaLorCampaignsManager.instance().getNextCampaign(scene);
                    if(nextCampaign != null && nextCampaign != currentCampaign){
                        CacheManager.getInstance().updateCampaignFileCache(nextCampaign);
                    }
                    PridaLorCampaignsManager.instance().increaseRequestCountByOne(currentCampaign, scene);
                    showAdWithTemplate(currentCampaign, scene);
                    // Runs the current and next caching logic again after the dialog is built.
                    loadInterstitialForScene(scene);
                }else{
                    Log.d("ConsoliMy", "SDK Ad not loaded, loading ad");
                    AsyncTask<Void, Void, Void> cacheAsyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Log.d("ConsoliMy", "SDK showInterstitial doInBackground");
                            CacheManager.getInstance().cacheCampaign(currentCampaign);
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) {
                            Log.d("ConsoliMy", "SDK onPostExecute result = "+result);
                            PridaLorCampaignsManager.instance().increaseRequestCountByOne(currentCampaign, scene);
                            showAdWithTemplate(currentCampaign, scene);

                            Campaign nextCampaign = PridaLorCampaignsManager.instance().getNextCampaign(scene);
                            if(nextCampaign != null && nextCampaign != currentCampaign){
                                CacheManager.getInstance().updateCampaignFileCache(nextCampaign);
                                Log.d("ConsoliMy", "SDK onPostExecute if");
                            }
                        }

                    };
                    cacheAsyncTask.execute();
                }
            }else{
                Log.d(TAG, "hasInterstitialForScene result: False");
            }

        }else{
            Log.d(TAG, "ConsoliAds ad network SDK is not initialized");
        }

    }

    /**
     * True when initialized and the scene has a current campaign, whether or not that campaign's
     * files are cached yet.
     */
    public boolean hasInterstitialForScene(String scene){
        if(initialized){
            Campaign currentCampaign = PridaLorCampaignsManager.instance().getCurrentCampaignForView(scene);
            if(currentCampaign != null){
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares a scene without showing it. If the current campaign is cached, only the next one is
     * prefetched. Otherwise the current one is cached in the background and the next one is
     * prefetched afterwards. Nothing is counted or shown.
     */
    public void loadInterstitialForScene(final String scene){
        if(initialized){
           final Campaign currentCampaign = PridaLorCampaignsManager.instance().getCurrentCampaignForView(scene);
            if(currentCampaign != null){
                if(currentCampaign.isCached()){
                    Campaign nextCampaign = PridaLorCampaignsManager.instance().getNextCampaign(scene);
                    if(nextCampaign != null && nextCampaign != currentCampaign){
                        CacheManager.getInstance().updateCampaignFileCache(nextCampaign);
                    }
                }else{
                    AsyncTask<Void, Void, Void> cacheAsyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            CacheManager.getInstance().cacheCampaign(currentCampaign);
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) {
                            Campaign nextCampaign = PridaLorCampaignsManager.instance().getNextCampaign(scene);
                            if(nextCampaign != null && nextCampaign != currentCampaign){
                                CacheManager.getInstance().updateCampaignFileCache(nextCampaign);
                            }
                        }
                    };
                    cacheAsyncTask.execute();
                }
            }else{
                Log.d(TAG, "hasInterstitialForScene result: False");
            }
        }else{
            Log.d(TAG, "ConsoliAds ad network SDK is not initialized");
        }

    }

    /**
     * Called when the dialog is closed or its ad is clicked, not when it first appears. Only
     * Production mode counts the impression, but the delegate is told in every mode.
     */
    protected void onAdImpression(Campaign campaign, String scene){

        if(ApplicationConstants.applicationMode == ApplicationMode.Production){
            PridaLorCampaignsManager.instance().increaseImpressionByOne(campaign, scene);
        }
        _delegate.didDisplayInterstitial(scene);
    }

    /**
     * Measures the time since saveImpressionTime ran for the shown dialog. Example: shown at 10000
     * ms and clicked at 10300 ms gives 300, which is under 500, so both the click and the
     * accidental click are counted. Clicked at 10800 ms gives 800, and only the click is counted.
     * Counting happens only in Production mode.
     */
    protected void onAdClick(Campaign campaign, String scene){
        long clickTime = System.currentTimeMillis();
        Log.d(TAG, "Click received TIME: " + clickTime );
        long differenceTime = clickTime - impressionTime;
        Log.d(TAG, "TIME Difference: " + differenceTime);

        if(ApplicationConstants.applicationMode == ApplicationMode.Production){
            Log.d(TAG, "Increasing click count by one");
            PridaLorCampaignsManager.instance().increaseClickCountByOne(campaign, scene);
            // clicks right after the ad appeared are counted as accidental
            if(differenceTime < 500){
                PridaLorCampaignsManager.instance().increaseAccidentalClickCountByOne(campaign,scene);
                Log.d(TAG, "Increasing accidental click count");
            }
        }
        _delegate.didClickInterstitial(scene);
    }
    /**
     * Buckets the reported angle into 0, 90, 180 or 270 degrees: 45 to 134 gives 90, 135 to 224
     * gives 180, 225 to 315 gives 270, and 0 to 44 or 316 to 359 gives 0. For example, 100 maps to
     * 90 and 320 to 0. The result is kept only in the listener's own field.
     */
    protected void startOrientationListener(){
        myOrientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL){

            int mAlwaysChangingPhoneOrientation = 0;

            @Override
            public void onOrientationChanged(int iAngle) {

                // ORIENTATION_UNKNOWN comes when the device lies close to flat, so such events
                // leave the stored value unchanged.
                if (iAngle != ORIENTATION_UNKNOWN){
                    int iNewOrientation = 0;
                    if (iAngle >= 45 && iAngle <= 315)
                    {
                        if (iAngle < 135){
                            iNewOrientation = 90;}
                        else if (iAngle < 225){
                            iNewOrientation = 180;}
                        else {
                            iNewOrientation = 270;
                        }
                    }
                    if (mAlwaysChangingPhoneOrientation != iNewOrientation){
                        mAlwaysChangingPhoneOrientation = iNewOrientation;}
                }
            }

        };

        // Enabled only when the device can report orientation; otherwise the listener is created
        // but never receives events.
        if (myOrientationEventListener.canDetectOrientation()){
            myOrientationEventListener.enable();
        }
    }

    /**
     * Forwards errors as one string of the form code-message; code 3 with message Timeout becomes
     * 3-Timeout. Nothing is sent when no delegate is set.
     */
    @Override
    public void onError(ErrorMessage errorMessage) {
        if (_delegate != null) {
            _delegate.onError(errorMessage.getErrorCode() + "-" + errorMessage.getErrorMessage());
        }
    }


    // presentation logic
    private void showAdWithTemplate(final Campaign campaign, String scene){
        // Template 2 gets the dialog with a download button; any other value, including unknown
        // ones, gets the plain dialog.
        switch (campaign.getShowTemplate())
        {
            case 2:
                showInterstitialDialogWithDownloadButton(campaign, scene);
                break;
            default:
                showInterstitialDialog(campaign, scene);
                break;
        }

    }

    /**
     * Builds a full-screen, non-cancelable dialog with the ad image, the frame drawn over it and
     * the close button on top, since RelativeLayout draws children in the order they are added.
     * Returns without showing anything when the campaign has no main image.
     */
    private void showInterstitialDialog(final Campaign campaign, final String scene){
        LogUtils.Log("Show Dialog Called");

        final RelativeLayout relativeLayout = new RelativeLayout(context);
        final RelativeLayout layout = new RelativeLayout(context);
        final ImageView imageView =new ImageView(context);
        final ImageView adImageView =new ImageView(context);
        final ImageView closeButton = new ImageView(context);
        // Ids are set because the close button's ALIGN_TOP and ALIGN_RIGHT rules refer to the
        // frame view by its id.
        layout.setId(121);
        imageView.setId(1122);
        adImageView.setId(3210);
        RelativeLayout.LayoutParams param =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) ;

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.setLayoutParams(layoutParam);

        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(imageParam);

        RelativeLayout.LayoutParams imageParam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParam2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        adImageView.setLayoutParams(imageParam2);
        // Close button size in pixels by screen density: 40 for low, 50 with a 30 pixel right
        // margin for medium, 100 for high and 120 for extra high. Any other density keeps this 100
        // by 100 default.
        RelativeLayout.LayoutParams button = new RelativeLayout.LayoutParams(100, 100);
        switch(context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                button = new RelativeLayout.LayoutParams(40, 40);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                button = new RelativeLayout.LayoutParams(50, 50);
                button.rightMargin = 30;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                button = new RelativeLayout.LayoutParams(100, 100);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                button = new RelativeLayout.LayoutParams(120, 120);
                break;
        }

        // Pins the close button to the top right corner of the frame view.
        button.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        button.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
        button.leftMargin = 0;
        closeButton.setLayoutParams(button);
        Bitmap mainImage = campaign.getImage();
        if(mainImage == null){
            Log.d(TAG, "Can not show ad, image not found");
            return;
        }else{
            Bitmap image;
            // A campaign flagged for default images uses the bitmaps from LoadDefaultBitmaps
            // instead of its own.
            if(campaign.isUsesDefaultFrameImage()){
                image = defaultFrameImage;
            }else{
                image = campaign.getFrame();
            }

            // close image
            Bitmap closeImage;
            if(campaign.isUsesDefaultCloseImage()){
                closeImage = defaultCloseImage;
            }else{
                closeImage = campaign.getCloseButton();
            }
            int orientation = context.getResources().getConfiguration().orientation;
           // Both orientation branches do the same. B or P shows the frame as it is, and L shows
           // it rotated 90 degrees. Any other creativeOrientation value leaves all three views
           // without bitmaps, yet the dialog still opens.
           if (android.content.res.Configuration.ORIENTATION_LANDSCAPE == orientation) {

               if (Parameters.Constants.creativeOrientation.equalsIgnoreCase("B")|| Parameters.Constants.creativeOrientation.equalsIgnoreCase("P")) {
                   imageView.setImageBitmap(image);
                   adImageView.setImageBitmap(mainImage);
                   closeButton.setImageBitmap(closeImage);
               } else if(Parameters.Constants.creativeOrientation.equalsIgnoreCase("L")){
                   // createBitmap with the rotation matrix returns a new bitmap with width and
                   // height swapped, so 480 by 800 becomes 800 by 480; the ad image itself is not
                   // rotated.
                   Matrix matrix = new Matrix();
                   matrix.postRotate(90);
                   Bitmap image1 = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                   imageView.setImageBitmap(image1);
                   adImageView.setImageBitmap(mainImage);
                   closeButton.setImageBitmap(closeImage);
               }
            }
            else {
                if (Parameters.Constants.creativeOrientation.equalsIgnoreCase("B")|| Parameters.Constants.creativeOrientation.equalsIgnoreCase("P")) {
                    imageView.setImageBitmap(image);
                    adImageView.setImageBitmap(mainImage);
                    closeButton.setImageBitmap(closeImage);
                } else if(Parameters.Constants.creativeOrientation.equalsIgnoreCase("L")){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap image2 = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    imageView.setImageBitmap(image2);
                    adImageView.setImageBitmap(mainImage);
                    closeButton.setImageBitmap(closeImage);
                }
            }
            layout.addView(adImageView);
            layout.addView(imageView);
            layout.addView(closeButton);
            relativeLayout.addView(layout);
            closeButton.setClickable(true);
            closeButton.setContentDescription("Close");
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.addContentView(relativeLayout, param);
            // Not cancelable, so back presses do not close it; only the close button or an ad
            // click dismisses it.
            dialog.setCancelable(false);
            // Slides the content in from the left by animating the first child of the window's
            // decor view.
            Animation animation;
            animation=AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(animation);
            dialog.show();

            // Recorded right after show so onAdClick can measure how soon the click came.
            this.saveImpressionTime();

            // An ad click counts the click before the impression, closes the dialog without the
            // fade and opens the promoted app's store page.
            adImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClick(campaign, scene);

                    onAdImpression(campaign, scene);
                    dialog.dismiss();
                    openAppInStore(campaign);
                }
            });
            // Close counts the impression and tells the delegate at once, then fades the content
            // out over 500 ms; the dialog is dismissed only when the fade ends.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdImpression(campaign, scene);
                    _delegate.didCloseInterstitial(scene);
                    fadeOutHUD(((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0));
                }
                public void fadeOutHUD(View view) {
                    Animation animation=new AlphaAnimation(1, 0);
                    animation.setDuration(500);
                    view.setAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }
                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation){
                            dialog.dismiss();
                        }
                    });
                    view.startAnimation(animation);

                }


            });

        }
    }
    /**
     * The same dialog as showInterstitialDialog with a DOWNLOAD NOW button added; here only that
     * button, not the ad image, opens the store.
     */
    private void showInterstitialDialogWithDownloadButton(final Campaign campaign, final String scene){
        LogUtils.Log("Show Dialog Called");

        final RelativeLayout relativeLayout = new RelativeLayout(context);
        final RelativeLayout layout = new RelativeLayout(context);
        final ImageView imageView =new ImageView(context);
        final ImageView adImageView =new ImageView(context);
        final ImageView closeButton = new ImageView(context);
        final Button download = new Button(context);
        layout.setId(121);
        imageView.setId(1122);
        adImageView.setId(3210);


        RelativeLayout.LayoutParams param =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) ;

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.setLayoutParams(layoutParam);

        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(imageParam);

        RelativeLayout.LayoutParams imageParam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParam2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        adImageView.setLayoutParams(imageParam2);
        RelativeLayout.LayoutParams button = new RelativeLayout.LayoutParams(100, 100);
        // The download button defaults to wrap-content size with 18 sp bold text on a solid
        // background color. Medium density switches it to 80 pixels tall with 24 sp text and 30
        // pixel side margins.
        RelativeLayout.LayoutParams downloadButtonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        download.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        switch(context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                button = new RelativeLayout.LayoutParams(40, 40);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                button = new RelativeLayout.LayoutParams(50, 50);
                button.rightMargin = 30;
                downloadButtonParam =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,80);
                download.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                downloadButtonParam.leftMargin = 30;
                downloadButtonParam.rightMargin = 30;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                button = new RelativeLayout.LayoutParams(100, 100);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                button = new RelativeLayout.LayoutParams(120, 120);
                break;
        }

        button.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        button.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
        button.leftMargin = 0;
        closeButton.setLayoutParams(button);

        // Aligning both the left and right edges to the frame stretches the button across the
        // frame's width, along its bottom edge.
        downloadButtonParam.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
        downloadButtonParam.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
        downloadButtonParam.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
        download.setLayoutParams(downloadButtonParam);
        download.setText("DOWNLOAD NOW");
        download.setTypeface(null, Typeface.BOLD);
        download.setBackgroundColor(Color.rgb(216, 153, 55));
        Bitmap mainImage = campaign.getImage();
        if(mainImage == null){
            Log.d(TAG, "Can not show ad, image not found");
            return;
        }else{
            Bitmap image;
            if(campaign.isUsesDefaultFrameImage()){
                image = defaultFrameImage;
            }else{
                image = campaign.getFrame();
            }

            // close image
            Bitmap closeImage;
            if(campaign.isUsesDefaultCloseImage()){
                closeImage = defaultCloseImage;
            }else{
                closeImage = campaign.getCloseButton();
            }
            int orientation = context.getResources().getConfiguration().orientation;
            if (android.content.res.Configuration.ORIENTATION_LANDSCAPE == orientation) {

                if (Parameters.Constants.creativeOrientation.equalsIgnoreCase("B")|| Parameters.Constants.creativeOrientation.equalsIgnoreCase("P")) {
                    imageView.setImageBitmap(image);
                    adImageView.setImageBitmap(mainImage);
                    closeButton.setImageBitmap(closeImage);
                } else if(Parameters.Constants.creativeOrientation.equalsIgnoreCase("L")){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap image1 = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    imageView.setImageBitmap(image1);
                    adImageView.setImageBitmap(mainImage);
                    closeButton.setImageBitmap(closeImage);
                }
            }
            else {
                if (Parameters.Constants.creativeOrientation.equalsIgnoreCase("B")|| Parameters.Constants.creativeOrientation.equalsIgnoreCase("P")) {
                    imageView.setImageBitmap(image);
                    adImageView.setImageBitmap(mainImage);
                    closeButton.setImageBitmap(closeImage);
                } else if(Parameters.Constants.creativeOrientation.equalsIgnoreCase("L")){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap image2 = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    imageView.setImageBitmap(image2);
                    adImageView.setImageBitmap(mainImage);
                    closeButton.setImageBitmap(closeImage);
                }
            }
            layout.addView(adImageView);
            layout.addView(imageView);
            // Added after the frame and before the close button, so it draws over the frame and
            // under the close button.
            layout.addView(download);
            layout.addView(closeButton);
            relativeLayout.addView(layout);
            closeButton.setClickable(true);
            closeButton.setContentDescription("Close");
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.addContentView(relativeLayout, param);
            dialog.setCancelable(false);
            Animation animation;
            animation=AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(animation);
            dialog.show();

            this.saveImpressionTime();

            // Here the store opens before the impression is counted and before the dialog is
            // dismissed, unlike the ad-image click in the plain dialog.
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClick(campaign, scene);
                    openAppInStore(campaign);
                    onAdImpression(campaign, scene);
                    dialog.dismiss();
                }
            });

            // The same counted, delegate-notified, 500 ms fade-out close as in the plain dialog.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdImpression(campaign, scene);
                    _delegate.didCloseInterstitial(scene);
                    fadeOutHUD(((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0));
                }
                public void fadeOutHUD(View view) {
                    Animation animation=new AlphaAnimation(1, 0);
                    animation.setDuration(500);
                    view.setAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }
                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation){
                            dialog.dismiss();
                        }
                    });
                    view.startAnimation(animation);

                }


            });

        }
    }

    /**
     * Only the latest show is kept, so a click is always measured against the most recent dialog.
     */
    private void saveImpressionTime(){
        impressionTime = System.currentTimeMillis();
        Log.d(TAG, "Saving Impression TIME: " + impressionTime);
    }

    /**
     * Opens the promoted app's page through the market scheme with a referrer parameter. When no
     * activity handles that scheme, the same page opens as a Play Store web link.
     */
    private void openAppInStore(Campaign campaign){
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?referrer=pridalor&id=" + campaign.getAppToPromote().getPackageId())));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?referrer=pridalor&id=" + campaign.getAppToPromote().getPackageId())));
        }
    }

    /**
     * Only logs; the stats are sent by sendStatsOnPause instead.
     */
    public void onPause() {
        Log.d("ConsoliMy", "sdk onPause()");

    }

    /**
     * Empty hook; it changes no state.
     */
    public void onResume() {


    }

    public void onStop() {


    }

    /**
     * Unregisters the lifecycle handler before context is nulled, because unregistering needs the
     * Activity; calling this while context is null fails. Afterwards the shared instance needs
     * initPridaLor again, and the ApplicationConstants values other classes read are cleared.
     */
    public void onDestroy() {
        ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(lifecycleHandler);
        context = null;
        _delegate = null;
        initialized = false;
        lifecycleHandler = null;

        ApplicationConstants.appKey = null;
        ApplicationConstants.applicationMode = null;
        ApplicationConstants.aspectRatio  = null;
        ApplicationConstants.sessionToken  = null;
    }

    /**
     * Registered in initPridaLor and removed in onDestroy; every callback body is empty.
     */
    class LifecycleHandler implements Application.ActivityLifecycleCallbacks{

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}
    }

    /**
     * Empty, like onResume and onStop.
     */
    public void onStart() {


    }

    public void onBackPressed() {


    }

    /**
     * Returns the same result as hasInterstitialForScene.
     */
    public boolean hasInterstitial(String scene) {
        return hasInterstitialForScene(scene);
    }

    /**
     * Caches the campaign from getCurrentCampaign, not getCurrentCampaignForView, on a background
     * thread. It does not check initialized and does not prefetch the next campaign.
     */
    public void cacheInterstitial(String scene) {
        final Campaign currentCampaign = PridaLorCampaignsManager.instance().getCurrentCampaign(scene);
        AsyncTask<Void, Void, Void> cacheAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CacheManager.getInstance().cacheCampaign(currentCampaign);
                return null;
            }
        };
        cacheAsyncTask.execute();
    }

}
