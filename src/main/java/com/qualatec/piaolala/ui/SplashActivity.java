/*
 * Shows a loading screen at startup and fetches the city list, film lists, update check and saved
 * logins in the background before the main screen opens. onResume starts the work at most once per
 * attempt, guarded by isNetBegin. On a first launch it starts the location client, whose callback
 * picks a city and runs LoadCityTask, and it also opens the help screen. On later launches it runs
 * LoadCityTask straight away. The task writes its results into static DataCacheManagement fields
 * and posts message 0 to mHandler so the splash image is shown on the UI thread.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.FilmInformationOperate;
import com.qualatec.piaolala.business.ScalableOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.garvolio.push.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    private LoadCityTask loadCityTask;
    private Bitmap loadImage;
    private LinearLayout loadingLayout;
    /**
     * True once a load has been started; LoadCityTask sets it back to false when the city list or
     * film request returns null, so the next onResume can start the load again.
     */
    private boolean isNetBegin = false;

    private LocationClient mLocationClient = null;
    /**
     * Created with the activity, so it handles messages on the main thread: message 0 fades in the
     * loading layout with the downloaded image, and message 1 runs onResume again.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingLayout.startAnimation(hyperspaceJumpAnimation);
                    // loadImage is assigned by LoadCityTask before message 0 is sent, and the
                    // message is only sent when that image is non-null.
                    loadingLayout.setBackgroundDrawable(new BitmapDrawable(loadImage));
                    break;
                case 1:
                    onResume();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width;
        int height;
        // Progress bar size in pixels: 120, 160 and 240 dpi screens get 45x45, and any other
        // density, for example 320, gets 60x60.
        if (metrics.densityDpi == 240) {
            width = 45;
            height = 45;
        } else if (metrics.densityDpi == 160) {
            width = 45;
            height = 45;
        } else if (metrics.densityDpi == 120) {
            width = 45;
            height = 45;
        } else {
            width = 60;
            height = 60;
        }
        setContentView(R.layout.load);
        ProgressBar vBar = (ProgressBar)findViewById(R.id.load_login);
        vBar.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        PiaolalaRuntime.initconfig(SplashActivity.this);
        /*
         * 配置定制推送服务
         */
        ServiceManager pushServiceManager = new ServiceManager(SplashActivity.this,
                "com.qualatec.piaolala",
                "com.qualatec.piaolala.ui.SplashActivity");
        DataCacheManagement.tokenId = pushServiceManager.getTokenId("YOUR_PUSH_APP_ID");
        pushServiceManager.setHostInfo("push.garvolio.com", 80);
        pushServiceManager.setTimeInterval(3600);
        pushServiceManager.setNotificationIcon(R.drawable.ic_luancher);
        pushServiceManager.startService();
        // Must be looked up here, before any load starts, because message 0 uses it without a null
        // check.
        loadingLayout = (LinearLayout)findViewById(R.id.activity_layout);
        // 初始化定位
        mLocationClient = new LocationClient(this);
        // GPS is enabled, coordinates use bd09ll and the scan span is 5000; the listener stops the
        // client on its first result, so only one fix is used.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setPriority(2);
        option.setProdName("piaolala");
        option.setScanSpan(5000);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopping first keeps later periodic fixes from starting more load tasks.
                mLocationClient.stop();
                String cityName;
                // A reported city such as "武汉市" is cut before 市 to give "武汉"; a name without 市, or
                // a null or empty city, is replaced by the fixed default city.
                if (location != null && location.getCity() != null && !location.getCity().equals("")) {
                    cityName = location.getCity();
                    if (cityName.contains("市"))
                    {
                        cityName = cityName.substring(0, location.getCity().indexOf("市"));
                    }
                    else
                    {
                        cityName = "长沙";
                    }
                } else {
                    cityName = "长沙";
                }
                // The chosen name is saved and copied into curCity, which LoadCityTask uses to
                // look up the city id.
                PiaolalaRuntime.saveLoadState(SplashActivity.this, false, cityName);
                DataCacheManagement.curCity = cityName;
                loadCityTask = new LoadCityTask();
                loadCityTask.execute();
            }

            @Override
            public void onReceivePoi(BDLocation location) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (NetUtil.haveInternet(SplashActivity.this, false) && !isNetBegin) {
            if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
                // Set before the task starts, so that a task that fails at once can clear it.
                isNetBegin = true;
                if (PiaolalaRuntime.isFirstLoad) {
                    mLocationClient.start();
                } else {
                    loadCityTask = new LoadCityTask();
                    loadCityTask.execute();
                }
            } else {
                // Without mounted external storage, no load starts and the activity closes.
                Toast.makeText(this, "请加载sd卡后再试！", PiaolalaRuntime.TOAST_DURATION).show();
                finish();
                return;
            }
            // On a first launch the help screen opens, and its return reaches onActivityResult,
            // which opens MainActivity; the saved state is set to not-first-load with no city.
            if (PiaolalaRuntime.isFirstLoad) {
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivityForResult(helpIntent, 0);
                PiaolalaRuntime.saveLoadState(SplashActivity.this, false, null);
            }
        }
    }

    /**
     * Only acts on later launches, where it closes the splash and opens MainActivity; on a first
     * launch the help screen's return does that instead.
     */
    public void onGetFourImageComplete() {
        if (!PiaolalaRuntime.isFirstLoad) {
            finish();
            UIManagementModule.startActivity(this, MainActivity.class, null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result, including a cancelled help screen, leads to MainActivity.
        UIManagementModule.startActivity(this, MainActivity.class, null);
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the startup requests in a fixed order, checking isCancelled between steps so that Back
     * stops it before the next network call; it always returns null and reports only through
     * static fields and mHandler.
     */
    private class LoadCityTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            if (isCancelled()) {
                return null;
            }
            loadImage = ScalableOperate.loadActivityImage(SplashActivity.this);
            if (loadImage != null) {
                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
            if (isCancelled()) {
                return null;
            }
            DataCacheManagement.cityList = FilmInformationOperate.getCityInformation();
            // A failed request lets a later onResume start the load again.
            if (DataCacheManagement.cityList == null || isCancelled()) {
                isNetBegin = false;
                return null;
            }
            // If the current city's name is not in the list, the fixed id "4301" is used instead.
            DataCacheManagement.curCityId = FilmInformationOperate.getCityCode(DataCacheManagement.cityList,DataCacheManagement.curCity);
            if (DataCacheManagement.curCityId == null)
            {
                DataCacheManagement.curCityId = "4301";
            }
            if (isCancelled() || DataCacheManagement.curCityId == null) {
                return null;
            }
            JSONObject filmList = FilmInformationOperate.getFilmInformation(DataCacheManagement.curCityId, "");
            if (filmList == null)
            {
                isNetBegin = false;
                return null;
            }
            try {
                // If either key is missing, the JSONException is only logged and the task goes on;
                // a missing FILMIN also leaves comingSoonList unassigned.
                DataCacheManagement.hitFilmList = filmList.getJSONArray("FILMIN");
                DataCacheManagement.comingSoonList = filmList.getJSONArray("FILMWILL");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                return null;
            }
            ScalableOperate.checkUpdate(SplashActivity.this, true, null);
            if (isCancelled()) {
                return null;
            }
            // Both the stored account login and the union login can run; when both succeed, the
            // union login's user info is read last.
            if ( PiaolalaRuntime.userName != null && PiaolalaRuntime.password != null) {
                JSONObject loginInfo = UserOperate.login(PiaolalaRuntime.userName, PiaolalaRuntime.password);
                if (loginInfo != null) {
                    try {
                        JSONObject userInfo = loginInfo.getJSONObject("LOGININFO");
                        UserOperate.readUserInfo(userInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (isCancelled()) {
                return null;
            }
            if ( PiaolalaRuntime.unionNickName != null && PiaolalaRuntime.unionUserId != null) {
                JSONObject loginInfo = UserOperate.unionLogin(PiaolalaRuntime.unionUserId, PiaolalaRuntime.unionNickName);
                if (loginInfo != null) {
                    try {
                        JSONObject userInfo = loginInfo.getJSONObject("LOGININFO");
                        UserOperate.readUserInfo(userInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (isCancelled()) {
                return null;
            }
            // Last step; the task ends after this call without switching screens itself.
            FilmInformationOperate.loadImage(SplashActivity.this);
           return null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean rtn;
        int keyCode;
        keyCode = event.getKeyCode();
        // Back is consumed here: the task is cancelled with interruption, location updates stop
        // and the activity closes; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadCityTask != null) {
                loadCityTask.cancel(true);
            }
            if (mLocationClient.isStarted())
            {
                mLocationClient.stop();
            }
            close();
            rtn = true;
        } else {
            rtn = super.dispatchKeyEvent(event);
        }
        return rtn;
    }

}
