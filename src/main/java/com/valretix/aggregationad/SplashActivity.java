/*
 * Shows a third-party splash ad before handing off to the host app's game activity, whose class
 * and the SDK key come from manifest meta-data. onCreate checks meta-data, an optional SIM check,
 * storage permission and the ad picture folder, and any failure goes straight to openRealActivity.
 * initSplashAd then reads a cached network list from the "splashad" preferences. If that list is
 * present and younger than its lifecycle, chosePlatformAndShow picks one network through
 * SplashFactory, preloads it and shows it; otherwise the game opens and syncSplashConfig refreshes
 * the cache. The flags initFinished and ifActivityChangeToResume, shared with the lifecycle
 * callbacks, decide whether openRealActivity launches at once or waits for the next onResume.
 */
package com.valretix.aggregationad;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valretix.aggregationad.bean.ThirdPartyInfoBean;
import com.valretix.aggregationad.factory.SplashFactory;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.listener.RequestStateListener;
import com.valretix.aggregationad.platform.BaseSplashPlatform;
import com.valretix.aggregationad.utility.ContextUtil;
import com.valretix.aggregationad.utility.JsonKit;
import com.valretix.aggregationad.utility.ResourceLoader;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class SplashActivity extends Activity {
    private static final String TAG = "InterstitialAd_SplashActivity";

    /**
     * Read from the "splashappkey" meta-data; it is passed to analytics and config sync, and an
     * empty value skips the ad.
     */
    private String  splashAppkey;
    private Context splashContext;
    /**
     * Read from the "splashactivityname" meta-data; while it is null, openRealActivity can only
     * finish this screen.
     */
    private Class<?> mGameActivity;

    private AnalysisBuilder mAnalysisBuilder;
    private RelativeLayout  mBaseRelativeLayout;
    private WindowManager   mWindowManager;
    private RelativeLayout  mRelativeLayout;
    private String mCacheChannel;
    /**
     * Set to false by every onPause and to true by every onResume. After initFinished,
     * openRealActivity launches only while this is true; otherwise it sets the flag so the next
     * onResume does the launch.
     */
    private boolean ifActivityChangeToResume =false;
    /**
     * Set only once a platform has been created in chosePlatformAndShow. Until then, every
     * openRealActivity call launches the game at once.
     */
    private boolean initFinished =false; //初始化是否结束

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG,"----------SplashActivity onCreate----------");

        Log.i("PRODUCT INFO","author:SdkDev email:sdk-dev@mail.example version:0.2.0 productName:SplashAggregationAdSDK");


        ApplicationInfo info;
        try {
            // A missing meta-data bundle, a missing key or an unknown class throws here, so the
            // catch opens the game without an ad.
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            splashAppkey = info.metaData.getString("splashappkey");
            mGameActivity = Class.forName(info.metaData.getString("splashactivityname"));
        } catch (Exception e) {
            e.printStackTrace();
            openRealActivity();

            return;
        }

        String simcard;
        try {
            // Only the value "open" turns on the SIM check below; any other value or an exception
            // leaves it off.
            simcard = info.metaData.getString("simcard");
        }catch (Exception e){
            simcard = "";
            e.printStackTrace();
        }
        if("open".equals(simcard)){
            // Only a SIM server type from 1 to 3 passes; any other value skips the ad.
            if(ContextUtil.getSimCardServerType(getApplicationContext()) <  1 || ContextUtil.getSimCardServerType(getApplicationContext()) > 3){
                Log.w(TAG ,"No chinese operator sim card");
                openRealActivity();
                return;
            }

        }

        // The content view is set before the remaining checks, so the transparent root exists when
        // setBaseImageView adds to it later.
        setContentView(getBaseView());
        if(TextUtils.isEmpty(splashAppkey)){
            Log.e(TAG,"SplashAppkey error!!!");
            openRealActivity();
            return;
        }
        if(splashContext == null){
            // The application context outlives this activity. The config listener and the overlay
            // use it, and they can still run after finish().
            splashContext = getApplicationContext();
        }
        if(!checkPermissionAndExternalStoreReady(splashContext)){
            Log.e(TAG,"PermissionAndExternalStore error!!!");
            openRealActivity();
            return;
        }
        // Besides creating the folder, this empties the ad picture folder on every launch.
        if(!checkSplashFilePath()){
            Log.e(TAG,"checkSplashFilePath error!!!");
            openRealActivity();
            return;
        }

        initSplashAd();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(TAG,"onRestart");
        // Only for the platform named "Adview", coming back to this screen sets waitingOnRestart
        // before the call. As a result, jumpWhenCanClick opens the game whatever the window focus
        // is.
        if("Adview".equals(cachePlatformName)){
            waitingOnRestart =true;
            jumpWhenCanClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG,"onPause: "+ifActivityChangeToResume);
        // Clearing the flag here lets openRealActivity know the screen is paused and defer the
        // launch.
        ifActivityChangeToResume =false;
        // cachePlatformName stays empty until a platform is chosen; the null check covers a name
        // for which SplashFactory has no platform.
        BaseSplashPlatform currentPlatform = SplashFactory.getPlatform(cachePlatformName);
        if(currentPlatform != null){
            currentPlatform.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG,"onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG,"onResume");
        // True here only if openRealActivity ran while the screen was paused, so this performs the
        // deferred launch. A plain pause and resume finds the flag cleared by onPause.
        if(ifActivityChangeToResume){
            openRealActivity();
        }
        ifActivityChangeToResume =true;
        BaseSplashPlatform currentPlatform = SplashFactory.getPlatform(cachePlatformName);
        if(currentPlatform != null){
            currentPlatform.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseSplashPlatform currentPlatform = SplashFactory.getPlatform(cachePlatformName);
        if(currentPlatform != null){
            currentPlatform.onDestory();
        }
    }

    private String cachePlatformName ="";
    private boolean waitingOnRestart; //用于处理adview类型平台再次返回界面的情况
    /**
     * Opens the game when this window has focus or a call is already waiting. Otherwise it arms
     * waitingOnRestart so that the next call opens it.
     */
    private void jumpWhenCanClick(){
        Log.v(TAG,"jumpWhenCanClick");
        if(hasWindowFocus() || waitingOnRestart){
            openRealActivity();
            waitingOnRestart =false;
        }else{
            waitingOnRestart =true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming these keys keeps the user from leaving the splash with them; only
        // openRealActivity ends the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME ) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A full-screen transparent root; it is kept in a field so the base image can be added once an
     * ad is ready.
     */
    private View getBaseView(){
        mBaseRelativeLayout  = new RelativeLayout(this);
        mBaseRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mBaseRelativeLayout.setLayoutParams(lp);

        return mBaseRelativeLayout;
    }


    /**
     * Stretches the asset "splashbaseimage.png" over the whole screen behind the ad. If the asset
     * fails to load, the image view stays empty.
     */
    private void setBaseImageView(){
        if(mBaseRelativeLayout != null){
            ImageView view = new ImageView(this);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams imgVP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            view.setImageDrawable(getResource("splashbaseimage.png"));
            mBaseRelativeLayout.addView(view, imgVP);
        }
    }

    public void initSplashAd(){
        try {
            // The API hosts are switched to the test endpoints only when the app is debuggable and
            // the marker file exists on external storage. Errors are ignored and the default hosts
            // stay in place.
            boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            File adTestFile =new File(Environment.getExternalStorageDirectory().getPath()+"/"+"interstitaladtest.txt");
            if(debuggable && adTestFile.exists()){
                AggregationAdConfiguration.HOST ="http://test.api.sdk.example/";
                AggregationAdConfiguration.POST_HOST ="http://test.stat.sdk.example/";
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        SplashFactory.judgeThirdPartySplashPlatform();
        // The analytics singleton is set up once per activity instance, with the key and the
        // channel, before the init event is posted.
        if(mAnalysisBuilder == null){
            mAnalysisBuilder =  AnalysisBuilder.getInstance();
            mAnalysisBuilder.initAnalysisBuilder(splashContext,splashAppkey,getChannel());
        }

        mAnalysisBuilder.postEvent(splashContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean("",
                AggregationAdConfiguration.POST_INIT_SDK,
                "","",
                AggregationAdConfiguration.SplashAd));

        String configs;
        String blockId;
        String lifeCycle;
        String timeStamp;

        try {
            SharedPreferences settings = getSharedPreferences("splashad",MODE_PRIVATE);
            configs = settings.getString("configs","");
            blockId = settings.getString("blockId","");
            lifeCycle = settings.getString("lifeCycle",AggregationAdConfiguration.DEFUALT_SPLASH_CONFIG_LIFECYCLE);
            // A lifecycle below one minute falls back to the default; for example, "30000" is
            // replaced. A non-numeric value throws, so the catch opens the game and resyncs.
            if(Long.valueOf(lifeCycle) < 60000l){
                lifeCycle =AggregationAdConfiguration.DEFUALT_SPLASH_CONFIG_LIFECYCLE;
            }
            Log.v(TAG,"lifeCycle： "+lifeCycle);
            timeStamp = settings.getString("lastUpdateTimestamp","");
            // These assignments fill the fields of the same names; showDelayDialog later reads
            // viewDelay from the field.
            isShowView = settings.getString("isShowView",AggregationAdConfiguration.DEFUALT_IS_SHOW_VIEW);
            viewDelay = settings.getString("viewDelay",AggregationAdConfiguration.DEFUALT_DELAY_TIME);
            // A delay below one second falls back to the default before it is later passed to
            // Long.parseLong.
            if(Long.valueOf(viewDelay) < 1000l){
                viewDelay =AggregationAdConfiguration.DEFUALT_DELAY_TIME;
            }
        } catch (Exception e) {
            e.printStackTrace();
            openRealActivity();
            syncSplashConfig();
            return;
        }
        // On a first run the cache is empty. Because initFinished is still false, the game opens
        // at once, and the sync fills the cache for a later launch.
        if ("".equals(configs) || "".equals(timeStamp)) {
            openRealActivity();
            syncSplashConfig();
        }else{
            // Example: saved at 1,000,000 ms and now 1,400,000 ms gives an age of 400,000. With a
            // lifecycle of 300,000 the cache has expired, so no ad is shown this time.
            if((System.currentTimeMillis()-Long.valueOf(timeStamp)) > Long.valueOf(lifeCycle)){//距离上次更新时间超过生命周期
                Log.w(TAG,"over lifeCycle and sync config");
                openRealActivity();
                syncSplashConfig();
            }else{//直接使用上次缓存的配置
                chosePlatformAndShow(configs,blockId,isShowView,viewDelay);
            }
        }
    }

    /**
     * Hands the request to BlockConfigManager with the key and the channel. This activity reads
     * the cache only in initSplashAd, so a refreshed config takes effect on a later launch.
     */
    private void syncSplashConfig(){
        RequestStateListener listener =new RequestStateListener(){

            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess() {

            }

            @Override
            public void onRequestFailed(int errorCode) {
                Log.v(TAG,"onRequestFailed: "+errorCode);
                // Error 115 wipes every "splashad" preference. The next launch then finds configs
                // empty, opens the game at once and syncs again.
                if(errorCode == 115){
                    SharedPreferences settings = splashContext.getSharedPreferences("splashad",MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.clear();
                    editor.commit();
                }
            }

            @Override
            public void onConfigRequestFinished(String postBody) {
                Log.v(TAG,"onConfigRequestFinished: "+postBody);
                // Posts an analytics event through the application-context singleton, so the
                // report does not depend on this activity still being alive.
                AnalysisBuilder.getInstance().postEvent(splashContext,
                        InterstitalAggregationSDK.getInstance().generateReportInfoBean("",
                                AggregationAdConfiguration.POST_REQUEST_SPLASH_CONFIG_FINISHED,
                                "","",
                                AggregationAdConfiguration.SplashAd));

            }
        };
        BlockConfigManager.getInstance().syncSplashConfig(getApplicationContext(),splashAppkey,getChannel(),listener);
    }

    private String viewDelay =AggregationAdConfiguration.DEFUALT_DELAY_TIME;
    /**
     * Only "1" adds the delayed close button over the ad.
     */
    private String isShowView =AggregationAdConfiguration.DEFUALT_IS_SHOW_VIEW; //0不显示，1显示;
    /**
     * Parses the cached JSON list, leaving out the field named basePlatform. A parse failure, an
     * empty string or an empty list opens the game and resyncs. The chosen network is then
     * preloaded and shown only if it reports ready right away.
     */
    private void chosePlatformAndShow(String configs,String blockId,String isShowView,String viewDelay) {
        List<ThirdPartyInfoBean> cacheThirdPartyConfig ;
        if (!TextUtils.isEmpty(configs)) {
            try {
                String[] ignoreFiled = {"basePlatform"};
                Gson gsons = new GsonBuilder()
                        .setExclusionStrategies(new JsonKit(ignoreFiled))
                        .create();
                cacheThirdPartyConfig = gsons.fromJson(configs,
                        new TypeToken<List<ThirdPartyInfoBean>>() {

                        }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                openRealActivity();
                syncSplashConfig();
                return;
            }
        } else {
            openRealActivity();
            syncSplashConfig();
            return;
        }
        if (cacheThirdPartyConfig == null || cacheThirdPartyConfig.size() < 1) {
            openRealActivity();
            syncSplashConfig();
            return;
        }
        ThirdPartyInfoBean choseConfig = BlockConfigManager.choseThirdPartyInfoBean(cacheThirdPartyConfig);

        // If no network is chosen (rates all zero) or the chosen name has no platform in
        // SplashFactory, the game opens at once and the config is resynced.
        BaseSplashPlatform choseSplashPlatform = choseConfig == null ? null : SplashFactory.createPlatform(choseConfig.thirdPartyName);
        if (choseSplashPlatform == null) {
            Log.v(TAG, "Third party splash platform create failed!!!");
            openRealActivity();
            syncSplashConfig();
        } else {
            // Set before preload, so that ad callbacks from here on take the deferred path in
            // openRealActivity instead of launching while the screen is paused.
            initFinished =true;
            cachePlatformName = choseConfig.thirdPartyName;
            // The listener ends the splash only on close or failure. Each of those opens the game
            // and resyncs the config, so the next launch may use a different network.
            choseSplashPlatform.preload(this,
                    choseConfig.thirdPartyAppkey,
                    choseConfig.thirdPartyBlockId,
                    choseConfig.thirdPartyAppsecret,
                    blockId,
                    new InterstitialAggregationAdEventListener() {
                        @Override
                        public void onAdShow(Activity activity, String blockId) {

                        }

                        @Override
                        public void onAdClick(Activity activity, String blockId) {

                        }

                        @Override
                        public void onAdClose(Activity activity, String blockId) {
                            openRealActivity();
                            syncSplashConfig();
                        }

                        @Override
                        public void onCacheReady(Activity activity, String blockId) {

                        }

                        @Override
                        public void onAdFailed(Activity activity, String blockId) {
                            openRealActivity();
                            syncSplashConfig();
                        }
                    });
            // The status is checked right after preload. If it is not ready during onCreate,
            // initFinished is already true and the flag is still false. openRealActivity then only
            // sets the flag, and the first onResume launches the game.
            if (choseSplashPlatform.getStatusCode("") == AggregationAdConfiguration.STATUS_CODE_READY) {
                // The base image goes into the root view before show is called.
                setBaseImageView();
                choseSplashPlatform.show(this, choseConfig.thirdPartyBlockId, blockId);
                if("1".equals(isShowView)) {
                    initDelayDialog();
                }
            } else {
                openRealActivity();
            }
        }
    }

    /**
     * Finds this package's entry in the running processes. It returns true only when that entry's
     * importance is IMPORTANCE_BACKGROUND, and false when there is no entry.
     */
    private boolean isBackground(){
        boolean result =false;
        ActivityManager am = (ActivityManager)splashContext.getSystemService( Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo ai : runningAppProcesses){
            if(ai.processName.equals(splashContext.getPackageName())){
                if(ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND){
                    Log.i("后台",ai.processName);
                    result =true;
                }else{
                    Log.i("前台",ai.processName);
                }
                break;
            }
        }
        return result;
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted and external storage is mounted; every
     * other case returns false.
     */
    private static boolean checkPermissionAndExternalStoreReady(Context context){
        if(ContextUtil.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")){
            String state = Environment.getExternalStorageState();
            if(state.equals(Environment.MEDIA_MOUNTED)){
                return true;
            }
        }else{
            return false;
        }

        return false;
    }

    /**
     * Creates the picture folder and returns the result of mkdirs when it is missing. Otherwise it
     * deletes each entry and returns true. Any exception makes it return false, which skips the
     * ad.
     */
    private static boolean checkSplashFilePath(){
        boolean flag = false;
        try {
            File file = new File(AggregationAdConfiguration.AD_SPLASH_PICTURE_ROOT_PATH);
            if(!file.exists()){ // 路径不存在
                flag = file.mkdirs();
            }else{
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if(files[i].exists()){
                        files[i].delete();
                    }
                }
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * The channel is looked up once and cached. A null or empty "channel_id" config is replaced by
     * the default channel, so callers never receive an empty value.
     */
    public String getChannel(){
        if(mCacheChannel == null){
            mCacheChannel = ResourceLoader.getDefault(getApplicationContext()).getConfig("channel_id");
        }
        if(mCacheChannel == null || mCacheChannel.equals("")){
            mCacheChannel = AggregationAdConfiguration.DEFUALT_CHANNEL_ID;
        }
        return mCacheChannel;
    }

    /**
     * Before initFinished is set, any call launches the game activity and finishes at once.
     * Afterwards a call launches only when ifActivityChangeToResume is already true (the activity
     * is resumed); otherwise it just sets the flag, and the next onResume performs the launch. So
     * an ad closing while this screen is paused (for example behind a page the ad opened) is
     * deferred until the user comes back. Without a game activity class (meta-data missing) the
     * splash only finishes.
     */
    private void openRealActivity(){

        if(mGameActivity == null){
            Log.e(TAG,"splashactivityname meta-data missing or its class not found");
            finish();
            return;
        }
        if(!initFinished){
            // The isFinishing guard keeps a second call, for example from a late ad callback, from
            // calling finish again.
            startActivity(new Intent(this, mGameActivity));
            if(!isFinishing()){
                finish();
            }
        }else{
            if (ifActivityChangeToResume) {
                startActivity(new Intent(this, mGameActivity));
                if(!isFinishing()){
                    finish();
                }
            }else{
                ifActivityChangeToResume =true;
            }
        }
    }

    /**
     * Bound to the main looper so the delayed runnable adds its views on the UI thread.
     */
    private Handler handler =new Handler(Looper.getMainLooper());

    private void initDelayDialog(){
        showDelayDialog(viewDelay);
    }

    /**
     * After delay milliseconds ("3000" gives three seconds), adds a 150 by 80 pixel "关闭" button as
     * a separate overlay window at the bottom end of the screen. Tapping it removes the overlay
     * and calls openRealActivity.
     */
    private void showDelayDialog(String delay){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                    mWindowManager = (WindowManager)splashContext.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics outDisplayMetrics =new DisplayMetrics();
                    mWindowManager.getDefaultDisplay().getMetrics(outDisplayMetrics);
                    int screenHeight = outDisplayMetrics.heightPixels;
                    int screenWidth = outDisplayMetrics.widthPixels;

                    mRelativeLayout =new RelativeLayout(splashContext);

                    mRelativeLayout.setFocusable(true);
                    mRelativeLayout.requestFocus(View.FOCUS_DOWN);
                    mRelativeLayout.setVisibility(View.VISIBLE);

                    TextView viewTextView = new TextView(splashContext);
                    viewTextView.setBackgroundColor(Color.BLACK);
                    viewTextView.setText("关闭");
                    viewTextView.setTextColor(Color.WHITE);
                    viewTextView.setTextSize(20.0f);
                    RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mRelativeLayout.addView(viewTextView,layoutParams);
                    viewTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The null check, together with clearing the field, stops a second tap
                            // from removing the same view twice.
                            if(mRelativeLayout != null){
                                mWindowManager.removeView(mRelativeLayout);
                                mRelativeLayout =null;
                            }
                            openRealActivity();
                        }
                    });


                    Log.v(TAG, "add window view" );
                    final WindowManager.LayoutParams windowParams =new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    // Because the overlay is not focusable, touches outside the 150 by 80 box
                    // still reach the ad below.
                    windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    windowParams.format = PixelFormat.TRANSLUCENT;
                    windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    windowParams.width = 150;
                    windowParams.height =80;
                    windowParams.gravity = Gravity.BOTTOM | Gravity.END;
                    mWindowManager.addView(mRelativeLayout,windowParams);
            }
        },Long.parseLong(delay));
    }

    /**
     * Decodes an asset into a BitmapDrawable. It returns null when the asset is missing or cannot
     * be decoded, and setBaseImageView passes that null to its view.
     */
    private Drawable getResource(String assetName){
        Drawable result =null;
        AssetManager am = getApplicationContext().getAssets();
        try {
            InputStream is = am.open(assetName);
            Bitmap createBitmap = BitmapFactory.decodeStream(is);
            if(createBitmap != null){
                result = new BitmapDrawable(getApplicationContext().getResources(),createBitmap);
            }
            is.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        if(result == null){
            Log.w(TAG,"Failed to drawable the picture resource");
        }

        return result;
    }

}
