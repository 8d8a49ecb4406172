/*
 * Runs the app's startup screen: it prepares the on-disk cache, fills the shared static caches and
 * login state, and then moves on to MainActivity. onCreate starts the DataManager service and the
 * loading animation, sets up the push service and configures a location client. onResume either
 * starts location on a first run, whose callback then launches InitTask, or launches InitTask
 * directly. InitTask works in the background: it builds the cache directories, lists cached files,
 * loads the city list, fetches start data when online, restores user info, resolves the city id,
 * reads the cached film and cinema JSON and queues their downloads. Its result, or on a first run
 * the help screen's return, decides whether MainActivity opens or the activity just finishes.
 */
package com.qualatec.piaolala.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.BasicCapabilities;
import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.BusinessManagementModule;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.Data.VersionInfo;
import com.qualatec.piaolala.business.FilmInformationOperate;
import com.qualatec.piaolala.business.SplashOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.service.DataManager;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.garvolio.push.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity_New extends BaseActivity {
	
	/**
	 * Holds this activity so the location callback, InitTask and mHandler can reach a Context from
	 * their inner classes.
	 */
	private Context mContext;
	private ImageView pBar;
	/**
	 * Set by InitTask on non-first runs only; when non-null, handler case 0 paints it as the
	 * loading layout's background and doInBackground pauses 1000 ms so it stays visible.
	 */
	private Bitmap loadImage;
	private LinearLayout loadingLayout;
	/**
	 * Filled by initFileSys in onCreate before any InitTask can run; it is the root under which
	 * InitTask builds the piaolala_new tree.
	 */
	private String sdPath;
	
	/**
	 * Latest InitTask; Back cancels it, and onActivityResult checks it for null to tell whether
	 * the first location fix has already arrived.
	 */
	private InitTask initTask;
	
	/*检测当前网络情况*/
	private boolean isNetBegin = false;
	
	/*获取用户地理位置*/
	private LocationClient mLocationClient = null;
	
	/**
	 * Latches true once PiaolalaRuntime.isFirstLoad is seen in onResume and is never reset here,
	 * so every later resume of this activity stays on the first-run path.
	 */
	private boolean isFirst = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// Stores the application context rather than the activity, so the static cache does not
		// keep this activity alive after it finishes.
		DataCacheManagement.appContext = this.getApplicationContext();

		// 服务
		initFileSys();
		// 加载界面
		setContentView(R.layout.load);
		// The layout must give pbar an AnimationDrawable background, or the cast on the next line
		// throws.
		pBar = (ImageView) findViewById(R.id.pbar);
		AnimationDrawable animationDrawable = (AnimationDrawable) pBar
				.getBackground();
		// Start is posted to the view's queue so it runs once the view is attached; a frame
		// animation started directly in onCreate may not play.
		pBar.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});

		// 初始化全局配置
		PiaolalaRuntime.initconfig(this);
		
		ServiceManager sm = new ServiceManager(this,"com.qualatec.piaolala", "com.qualatec.piaolala.ui.SplashActivity");
		// The push token becomes the device identifier that InitTask sends with the start-data
		// request.
		DataCacheManagement.tokenId = sm.getTokenId("YOUR_PUSH_APP_ID");
		// 设置推送服务器的地址，用端口
		sm.setHostInfo("push.service.example", 80);
		// 可选的心跳间接设置
		sm.setTimeInterval(1800);
		// 可选的图标的设置
		sm.setNotificationIcon(R.drawable.ic_luancher);

		loadingLayout = (LinearLayout) findViewById(R.id.activity_layout);
		
		/*位置更新信息*/
		mLocationClient = new LocationClient(this);      //声明LocationClient类
	    
	    // Fixes are requested every 5000 ms, but the listener stops the client at its first
	    // report, so only one location is ever used.
	    LocationClientOption option = new LocationClientOption();
	    option.setOpenGps(true);//打开gps
	    option.setCoorType("bd09ll");     //设置坐标类型
	    option.setPriority(2);     //网络优先
	    option.setProdName("piaolala"); //设置产品线名称
	    option.setScanSpan(5000);   //定位间隔（毫秒）
	    mLocationClient.setLocOption(option);
	    
	    /**注册位置监听*/             
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stopping at the first report keeps this callback from spawning a second
				// InitTask.
				mLocationClient.stop(); //定位，只取一次
				// Default city, kept when the location, its city, or the city string is null or
				// empty.
				String curCity = "长沙";
				if (location != null && location.getCity() != null && !location.getCity().equals("")){
					curCity = location.getCity();
					// Only names containing the suffix are used, cut just before it: "X市" becomes
					// "X". A name without it falls back to the default.
					if (curCity.contains("市")) {
						curCity = curCity.substring(0, location.getCity()
								.indexOf("市"));
					}else{
						curCity = "长沙";
					}
				}
				// Saves the load state as no longer first, together with the resolved city.
				PiaolalaRuntime.saveLoadState(mContext, false, curCity);
				DataCacheManagement.curCity = curCity;
				
				initTask = new InitTask();
				// The network check becomes params[0], which decides whether start data is fetched
				// or only saved user info is restored.
				initTask.execute(NetUtil.haveInternet(mContext, true));
				
			}
			
			public void onReceivePoi(BDLocation location) {
				
			}
		});
		
	}
	
	/**
	 * Starts DataManager on the application context so the service is not tied to this activity,
	 * and records the external storage root.
	 */
	public void initFileSys() {
		// 启动 文件系统
		Intent intent = new Intent(this.getApplicationContext(),
				DataManager.class);
		getApplicationContext().startService(intent);

		// SD卡根路径
		sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// All startup needs mounted external storage; without it a toast is shown and the activity
		// finishes.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 如果是第一次运行（ 安装后第一次 运行，进入欢迎页面），获取用户地理位置
			if (PiaolalaRuntime.isFirstLoad) {
				isFirst = true;
			}

			if (isFirst) {
				
				// If location is already running, for example on a repeated resume, it is stopped;
				// otherwise it is started, and InitTask then comes from the location callback.
				if(mLocationClient.isStarted()){
					mLocationClient.stop();
				}else{					
					mLocationClient.start();
				}
				
			} else {
				
				// On non-first runs a fresh InitTask is started on every resume.
				initTask = new InitTask();
				initTask.execute(NetUtil.haveInternet(this, true));
			}

			isNetBegin = true;

			// The help screen's return is handled in onActivityResult, which opens MainActivity.
			if (isFirst) {
				Intent intent = new Intent(this, HelpActivity.class);
				this.startActivityForResult(intent, 0);
				PiaolalaRuntime.saveLoadState(mContext, false, null);
			}
		} else {
			Toast.makeText(this, "请加载sd卡后再试！",
					PiaolalaRuntime.TOAST_DURATION).show();
			finish();
		}

	}

	/**
	 * 初始化加载
	 */
	private class InitTask extends AsyncTask<Boolean, String, String> {

		boolean isLoadImage = false;

		@Override
		protected String doInBackground(Boolean... params) {

			/** 创建保存目录 * */
			String movieImgPath = sdPath + "/piaolala_new/movie";
			String CinemaImgPath = sdPath + "/piaolala_new/cinema";
			String ScheduleCinemaImgPath = sdPath
					+ "/piaolala_new/schedule/cinema";
			String ScheduleFilmImgPath = sdPath + "/piaolala_new/schedule/film";
			String SeatImgPath = sdPath + "/piaolala_new/seat";
			String ImageImgPath = sdPath + "/piaolala_new/image";

			if (sdPath != null) {
				File file = new File(sdPath + "/piaolala_new");
				if (!file.exists()) {
					file.mkdirs();
				}

				file = new File(movieImgPath);
				if (!file.exists()) {
					file.mkdirs();
				}

				file = new File(CinemaImgPath);
				if (!file.exists()) {
					file.mkdirs();
				}

				file = new File(ScheduleCinemaImgPath);
				if (!file.exists()) {
					file.mkdirs();
				}

				file = new File(ScheduleFilmImgPath);
				if (!file.exists()) {
					file.mkdirs();
				}

				file = new File(SeatImgPath);
				if (!file.exists()) {
					file.mkdirs();
				}

				file = new File(ImageImgPath);
				if (!file.exists()) {
					file.mkdirs();
				}

				// The .nomedia file makes Android's media scanner skip the cached images under
				// this root.
				file = new File(sdPath + "/piaolala_new/.nomedia");
				if (!file.isFile()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				/** 创建保存目录 * */

				/** 读取缓存文件列表 * */
				DataCacheManagement.movieFileList = FileControl
						.getListFiles(movieImgPath, "", false, false);
				DataCacheManagement.cinemaFileList = FileControl
						.getListFiles(CinemaImgPath, "", false, false);
				DataCacheManagement.scheduleCinemaFileList = FileControl
						.getListFiles(ScheduleCinemaImgPath, "", false, false);
				DataCacheManagement.scheduleFilmFileList = FileControl
						.getListFiles(ScheduleFilmImgPath, "", false, false);
				DataCacheManagement.seatFileList = FileControl.getListFiles(
						SeatImgPath, "", false, false);
				DataCacheManagement.imageFileList = FileControl.getListFiles(
						ImageImgPath, "", false, true);
				/** 读取缓存文件列表 * */

				/** 加载缓存城市列表* */
				try {
					// If the asset cannot be read or parsed, cityList keeps its previous value. If
					// that is null, the task returns null further down and the activity finishes.
					DataCacheManagement.cityList = new JSONObject(FileControl
							.readFileFromAssets(getAssets().open("CityList.TXT")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				/** 加载缓存城市列表* */

				/** 判断用户是否登录，内部处理用户信息* */
				if (isCancelled()) {
					return null;
				}

				/** 获取启动信息* */
				JSONObject startData = null;

				// The request carries the version code, the push token, the saved user name, and
				// the union user id. A user field is sent as an empty string when its credential
				// pair is incomplete.
				int versionId = BasicCapabilities.getAppVersionCode(mContext);
				String imei = DataCacheManagement.tokenId;
				String THRUSERID = "";
				String LOGINTAG = "";

				if (PiaolalaRuntime.userName != null
						&& PiaolalaRuntime.password != null) {
					LOGINTAG = PiaolalaRuntime.userName;
				}

				if (PiaolalaRuntime.unionNickName != null
						&& PiaolalaRuntime.unionUserId != null) {
					THRUSERID = PiaolalaRuntime.unionUserId;
				}

				if (params[0]) {
					// 获取启动信息
					try {
						startData = SplashOperate.loadStartData(THRUSERID,
								LOGINTAG, versionId + "", imei);
					} catch (JSONException e1) {
					}

					// Start data is accepted only when RESULTCODE is "0"; otherwise the saved user
					// info is restored instead.
					if (startData != null
							&& startData.toString().length() != 0
							&& startData.optString("RESULTCODE").equals("0")) {
						// 图片操作
						try {
							final String imageUrl = startData.getString("IMGURL");
							// Only a non-empty ".jpg" URL is fetched; otherwise the cached
							// loadImage.png is deleted.
							if (imageUrl != null && imageUrl.length() > 0
									&& imageUrl.endsWith(".jpg")) {
								
								// On a first run the image is fetched but not shown, because the
								// help screen takes over the display.
								if(isFirst){
									new Thread(new Runnable() {

										@Override
										public void run() {
											SplashOperate.loadActivityImage(imageUrl,
													mContext);	
										}
									}).run();
									
								}else{

									loadImage = SplashOperate.loadActivityImage(imageUrl,
											mContext);
									
									if (loadImage != null) {
										// The image is shown through mHandler because views may
										// only be changed on the UI thread.
										Message message = new Message();
										message.what = 0;
										mHandler.sendMessage(message);
									}
								}
							} else {
								FileControl
										.deleteFile("/sdcard/piaolala_new/image/loadImage.png");
							}
						} catch (Exception e) {
						}

						/** 更新版本信息* */
						try {
							// Version info is recorded only when URL is non-empty and VERSIONINFO
							// differs from the version code as a string: code 12 with "13" records
							// it. A missing key throws and is swallowed, leaving versionInfo
							// unchanged.
							if (startData != null
									&& startData.getString("URL") != null
									&& startData.getString("URL").length() > 0
									&& !startData.getString("VERSIONINFO")
											.equals(versionId + "")) {
								DataCacheManagement.versionInfo = new VersionInfo();
								DataCacheManagement.versionInfo.versionInfo = startData
										.getString("VERSIONINFO");
								DataCacheManagement.versionInfo.versionContent = startData
										.getString("VERSIONCONTENT");
								DataCacheManagement.versionInfo.url = startData
										.getString("URL");
							}
						} catch (Exception e) {
						}
						/** 更新版本信息* */

						/** 获取用户信息* */
						try {
							// A non-empty LOGININFO is parsed and persisted. Otherwise the stored
							// userInfoObject is read back, as a normal user if LOGINTAG is set and
							// as a union user if not.
							if (startData != null
									&& startData.optJSONObject("LOGININFO") != null
									&& startData.optJSONObject("LOGININFO")
											.length() > 0) {
								JSONObject loginInfo = startData
										.getJSONObject("LOGININFO");

								UserOperate.readUserInfo(loginInfo);
								PiaolalaRuntime.saveUserInfo(mContext,
										PiaolalaRuntime.userName,
										PiaolalaRuntime.password);
								PiaolalaRuntime.saveUserInfoObject(mContext,
										loginInfo.toString());
							} else {
								try {
									if (!LOGINTAG.equals("")) {
										UserOperate
												.readUserInfo(new JSONObject(
														PiaolalaRuntime.userInfoObject));
									} else {

										UserOperate.readUnionUserInfo(new JSONObject(
												PiaolalaRuntime.userInfoObject));
									}
								} catch (JSONException e) {

								}
							}
						} catch (Exception e) {
						}

					} else {
						// 如果返回结果不是RESULTCODE＝0，读取上次用户登录的信息
						try {
							if (!LOGINTAG.equals("")) {
								UserOperate.readUserInfo(new JSONObject(
										PiaolalaRuntime.userInfoObject));
							} else {
								UserOperate.readUnionUserInfo(new JSONObject(
										PiaolalaRuntime.userInfoObject));
							}
						} catch (Exception e) {
						}
					}
				} else {
					// 如果没有联网，读取上次用户登录的信息
					try {
						if (!LOGINTAG.equals("")) {
							UserOperate.readUserInfo(new JSONObject(
									PiaolalaRuntime.userInfoObject));
						} else {
							UserOperate.readUnionUserInfo(new JSONObject(
									PiaolalaRuntime.userInfoObject));
						}
					} catch (Exception e) {

					}
				}
				/** 获取用户信息* */

				if (isCancelled()) {
					return null;
				}
				// Without the city list no city id can be resolved, so the task returns null and
				// onPostExecute finishes the activity.
				if (DataCacheManagement.cityList == null) {
					return null;
				} else {
					/*
					 * 如果用户当前位置定位成功则用地理位置，否则为默认地址
					 */
					DataCacheManagement.curCityId = FilmInformationOperate
							.getCityCode(DataCacheManagement.cityList,
									DataCacheManagement.curCity);
					// A city name not found in the list falls back to a fixed id.
					if (DataCacheManagement.curCityId == null) {
						DataCacheManagement.curCityId = "4301";
					}

				}
				if (isCancelled()) {
					return null;
				}

				try {

					/*电影数据*/
					 		String[] data = FileControl.getFileEtag(0,DataCacheManagement.curCityId, "", "", "");
							String Etag = data[0], path = data[1];
							if(!Etag.equals("-1")){
								try{
									
									JSONObject jObject = new JSONObject(FileControl
											.readFile(path));
									DataCacheManagement.hitFilmList=jObject.getJSONArray("FILMIN") ;
									DataCacheManagement.comingSoonList=jObject.getJSONArray("FILMWILL") ;
								}catch(Exception e){
									
								}
							}
							List<String> down = new ArrayList<String>();
							down.add(BusinessManagementModule.FILENET
									+ DataCacheManagement.curCityId + "/"
									+ DataCacheManagement.curCityId
									+ "_filmList.TXT.zip," + Etag);
							DataCacheManagement.isAdd = true;
							DataManager.downloadInit(down, 0);
							/*电影数据*/
							
							/*影院数据*/
							data = FileControl.getFileEtag(1,DataCacheManagement.curCityId, "", "", "");
							Etag = data[0];
							path = data[1];
							if(!Etag.equals("-1")){
								try{
									JSONObject jObject = new JSONObject(FileControl
											.readFile(path));
									
									DataCacheManagement.cinemasList= jObject.getJSONArray("AREALIST");
									
									// If DISTANCE is missing, getInt throws before isCinemaNull is
									// set, so that flag keeps its previous value.
									DataCacheManagement.DISTANCE = jObject.getInt("DISTANCE");
									System.out.println("DataCacheManagement.DISTANCE=="+DataCacheManagement.DISTANCE );
									if(jObject!=null&&(DataCacheManagement.cinemasList==null||DataCacheManagement.cinemasList.length()==0)){
										DataCacheManagement.isCinemaNull = true;
									}else{
										DataCacheManagement.isCinemaNull = false;
									}
								}catch(Exception e){
									
								}
							}
							List<String> down1 = new ArrayList<String>();
							down1.add(BusinessManagementModule.FILENET
									+ DataCacheManagement.curCityId + "/"
									+ DataCacheManagement.curCityId
									+ "_cinemaList.TXT.zip," + Etag);
							DataManager.downloadInit(down1, 1);
							/*影院数据*/

					if (loadImage != null) {
						// 让启动图显示一会儿
						try {
							// The task's own monitor is held only to call wait; nothing here calls
							// notify, so this is a plain one-second pause.
							synchronized (this) {
								this.wait(1000);
							}
						} catch (Exception e) {

						}
					}

					return "true";
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				Toast.makeText(mContext, "sd卡加载异常", Toast.LENGTH_SHORT).show();
				return null;
			}

		}

		protected void onPostExecute(String result) {

			// On success a non-first run opens MainActivity and finishes; a first run waits for
			// the help screen. Any other result simply finishes.
			if ("true".equals(result)) {

				if (!isFirst) {
					UIManagementModule.startActivity(mContext,
							MainActivity.class, null);
					SplashActivity_New.this.finish();
				}

			} else {
				SplashActivity_New.this.finish();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Message 0 fades in the downloaded splash image on the UI thread; message 1 re-runs
	 * onResume's startup checks.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Animation _LoadingAnimation = AnimationUtils.loadAnimation(
						mContext, R.anim.fade);
				loadingLayout.setVisibility(View.VISIBLE);
				loadingLayout
						.setBackgroundDrawable(new BitmapDrawable(loadImage));
				loadingLayout.startAnimation(_LoadingAnimation);
				break;
			case 1:
				onResume();
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Leaving the help screen stops location updates so the callback does not start another
		// InitTask after this activity finishes. Before the first fix they go on, as that fix
		// starts the only InitTask.
		if (initTask != null) {
			mLocationClient.stop();
		}
		
		// MainActivity is opened on return from the help screen, whatever its result code.
		UIManagementModule.startActivity(SplashActivity_New.this,
				MainActivity.class, null);
	
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back cancels InitTask with interruption, stops location so no new task starts, closes
		// the activity, and consumes the event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(initTask!=null){
				initTask.cancel(true);
			}
			if(mLocationClient.isStarted()){
				mLocationClient.stop();
			}
			this.close();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
}
