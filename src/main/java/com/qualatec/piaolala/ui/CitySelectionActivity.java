/*
 * Lets the user pick the city whose film and cinema data the app shows. onCreate builds a list
 * from the cached city JSON, with hot cities first and then cities grouped under pinyin-code
 * headings. It also adds a side strip of section labels that jumps the list and a location-based
 * "current city" row. Picking a city saves the previous selection in fields, writes the new one to
 * DataCacheManagement and, if the city changed, runs LoadFilmTask to read cached lists and start
 * downloads. The activity then closes directly or on the "refresh_film" broadcast, or it restores
 * the old selection on the "null" broadcast or a load error.
 */
package com.qualatec.piaolala.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.business.BusinessManagementModule;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.service.DataManager;
import com.qualatec.piaolala.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速滚动列表
 * 
 */
public class CitySelectionActivity extends BaseActivity implements
		View.OnTouchListener, GestureDetector.OnGestureListener {
	/**
	 * Created only when the city JSON parses; util uses it to turn a strip index into a list
	 * position.
	 */
	CityAdapter myAdapter;
	/**
	 * Heading rows of the list ("热门城市" and each pinyin code); the adapter disables these rows and
	 * draws them with their own layout.
	 */
	public List<String> listTag = new ArrayList<String>();
	/**
	 * Selection as it was before the latest pick, kept so the "null" receiver and mHandler2 can
	 * restore DataCacheManagement.
	 */
	private String prevCityId, prevCity, prevLastCityId;
	/**
	 * Divisor for the strip height in util: it starts at 1 for the hot-city heading and getData
	 * adds one for each new pinyin code.
	 */
	private int codeNum = 1;
	/**
	 * Sorted section labels shown in the strip, filled by initSections; after that, index 0 is
	 * always "热".
	 */
	public String[] sections = {};
	private boolean refresh = true;
	/**
	 * Registration flags let finish and onDestroy unregister the receivers only once.
	 */
	private boolean isRegister = false;
	private boolean isRegister_null = false;
	private LocationClient mLocationClient = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city);
		// Receivers are registered before any LoadFilmTask can run, so its completion broadcasts
		// are not missed.
		registerBroadcast();
		listView = (ListView) findViewById(R.id.mylistview);
		// With no cached city JSON the screen stays empty: no overlay, list, strip or location
		// lookup.
		cityList = DataCacheManagement.cityList;
		if (cityList != null) {
			overlay = (TextView) getLayoutInflater().inflate(
					R.layout.overlay, null);
			// The overlay sits in its own window, not in the layout, and the flags keep it from
			// taking touches or focus. It has to be removed before the activity goes away, which
			// is why the back key, fileCallback, onDestroy and the "null" receiver each remove it
			// and null the field.
			getWindowManager().addView(
					overlay,
					new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT));

			// getData returns null when either city array is missing, which skips the rest of the
			// setup.
			cityData = getData();// 获取城市列表
			if (cityData != null) {
				myAdapter = new CityAdapter(this,
						android.R.layout.simple_list_item_1, cityData);
				listView.setAdapter(myAdapter);

				view = (LinearLayout) findViewById(R.id.scoll_code_layout);
				// Must come after the adapter is built, because the adapter constructor fills
				// sections, which this method reads.
				initScollCodeView(view); // 初始化滑动块
				mygesture = new GestureDetector(this);
				view.setOnTouchListener(this);
				// onDown returns false, so the detector reports the touch as unhandled; the
				// strip's own long-clickable touch handling is what keeps the rest of the gesture
				// arriving here.
				view.setLongClickable(true);
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

					}

				});
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						refresh = false;
						// Heading rows are disabled by isEnabled, so only city names arrive here.
						String city = cityData.get(position);
						boolean ischange = false;
						if (!city.equals(DataCacheManagement.curCity)) {
							ischange = true;
						}

						// lastCityId moves only when the new city's id differs from the current
						// one, so picking the same city again keeps the history. The old
						// lastCityId is saved for rollback.
						if ((DataCacheManagement.curCityId != null)
								&& !(DataCacheManagement.curCityId)
										.equals(cityIdMap.get(city))) {
							prevLastCityId = DataCacheManagement.lastCityId;
							DataCacheManagement.lastCityId = DataCacheManagement.curCityId;
						}
						prevCityId = DataCacheManagement.curCityId;
						prevCity = DataCacheManagement.curCity;
						DataCacheManagement.curCityId = cityIdMap.get(city);
						DataCacheManagement.curCity = city;
						PiaolalaRuntime.saveLoadState(CitySelectionActivity.this, false, city);
						
						// A changed city loads its data first. Picking the current city just
						// closes the screen.
						if (ischange) {
							new LoadFilmTask().execute(String
									.valueOf(ischange), city);
						} else {
							fileCallback();
						}
					}
				});

				// 当前的城市
				nowCity = (TextView) findViewById(R.id.now_city);
				nowCity.setTextColor(Color.RED);
				// The row's text doubles as its state: "定位中" while locating, "未知" when no
				// supported city was found, otherwise a city name from the list that can be
				// picked.
				nowCity.setText("定位中");
				nowCitylayLayout = (LinearLayout) findViewById(R.id.now_city_layout);
				nowCitylayLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 切换城市
						if ("未知".equals(nowCity.getText().toString())) {
							nowCity.setText("定位中");
							// Tapping "未知" starts a new location request.
							mLocationClient.start();
						} else if ("定位中".equals(nowCity.getText().toString())) {
							Toast.makeText(CitySelectionActivity.this, "定位中，不要点太快哦亲！",
									Toast.LENGTH_SHORT).show();
						} else {
							refresh = false;
							// Only names already in cityData are shown here, so cityIdMap has an
							// id for this city.
							String city = nowCity.getText().toString();
							boolean ischange = false;
							if (!city.equals(DataCacheManagement.curCity)) {
								ischange = true;
							}

							if ((DataCacheManagement.curCityId != null)
									&& !(DataCacheManagement.curCityId)
											.equals(cityIdMap.get(city))) {
								prevLastCityId = DataCacheManagement.lastCityId;
								DataCacheManagement.lastCityId = DataCacheManagement.curCityId;
							}
							prevCityId = DataCacheManagement.curCityId;
							prevCity = DataCacheManagement.curCity;
							DataCacheManagement.curCityId = cityIdMap
									.get(city);
							DataCacheManagement.curCity = city;
							PiaolalaRuntime.saveLoadState(CitySelectionActivity.this, false, city);

							if (ischange) {
								new LoadFilmTask().execute(String
										.valueOf(ischange), city);
							} else {
								fileCallback();
							}
						}

					}
				});

				try {
					this.mLocationClient = new LocationClient(this);

					LocationClientOption option = new LocationClientOption();
					option.setOpenGps(true);
					option.setCoorType("bd09ll");
					option.setPriority(2);
					option.setProdName("piaolala");
					// A 5000 ms repeat is set, but onReceiveLocation stops the client after the
					// first result, so each start gives one fix.
					option.setScanSpan(5000);
					mLocationClient.setLocOption(option);
					mLocationClient
							.registerLocationListener(new BDLocationListener() {

								@Override
								public void onReceivePoi(BDLocation location) {

								}

								@Override
								public void onReceiveLocation(BDLocation p) {
									mLocationClient.stop();
									String city = "未知";
									if (p != null && p.getCity() != null) {
										city = p.getCity();
										// Strips the "市" suffix, e.g. "广州市" becomes "广州", so the
										// name matches the list entries.
										if (city.contains("市")) {
											city = city.substring(0,
													p.getCity().indexOf("市"));
										}
									} else {
										nowCity.setText(city);
									}

									// Cities missing from the list, including the "未知" fallback
									// when no city came back, end as "未知" with a toast.
									if (!cityData.contains(city)) {
										nowCity.setText("未知");
										Toast.makeText(
												CitySelectionActivity.this,
												"暂不支持该城市~",
												PiaolalaRuntime.TOAST_DURATION)
												.show();
									} else {
										nowCity.setText(city);
									}

								}
							});

					this.mLocationClient.start();

				} catch (Exception ex) {
					// Setup errors are only printed; the row then keeps showing "定位中".
					System.out.println(ex);
				}

			}
		}

	}

	/**
	 * List adapter that also serves as the section indexer: headings and cities come from
	 * cityData, section starts from alphaIndexer, and labels from sections.
	 */
	class CityAdapter extends ArrayAdapter<String> implements SectionIndexer {

		public CityAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			initSections(objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {

			return !listTag.contains(getItem(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored; every row is inflated fresh from one of two layouts,
			// depending on whether it is a heading.
			View view = null;
			if (listTag.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.group_list_item_tag, null);
			} else {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.group_list_item, null);
			}
			TextView textView = (TextView) view
					.findViewById(R.id.group_list_item_text);
			textView.setText(getItem(position));

			return view;
		}

		/**
		 * Section numbers are 1-based, as util passes them. "热" is mapped back to "#", the key
		 * holding index 0. Example: sections {"热","A","B"} and section 2 give "A", the position of
		 * heading A.
		 */
		public int getPositionForSection(int section) {
			String letter = sections[section - 1];
			if (letter.equals("热")) {
				letter = "#";
			}
			return alphaIndexer.get(letter);
		}

		public int getSectionForPosition(int position) {
			Log.v("tag", ">>>>>>>>>>>>>" + sections.length + ">>>"
					+ sections[0]);
			int prevIndex = 0;
			for (int i = 0; i < sections.length; i++) {
				if (getPositionForSection(i) > position && prevIndex <= position) {
					prevIndex = i;
					break;
				}
				prevIndex = i;
			}
			return prevIndex;
		}

		public Object[] getSections() {
			Log.v("tag", ">>>>>>>>>>>>>" + sections.length + ">>>"
					+ sections[0]);
			return sections;
		}

	}

	ListView listView;

	/**
	 * First list index for each section key, built by initSections.
	 */
	public HashMap<String, Integer> alphaIndexer;
	public HashMap<String, String> cityIdMap; // 存放城市名对应城市id的哈称表

	private JSONObject cityList;
	private TextView nowCity;
	private LinearLayout nowCitylayLayout;
	List<String> cityData;

	/**
	 * Touches on the strip go only to the gesture detector, whose callbacks below call util.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return mygesture.onTouchEvent(event);
	}

	GestureDetector mygesture;

	/**
	 * Calling util on the first touch makes a plain tap on a label jump the list, and onScroll
	 * does the same while dragging.
	 */
	public boolean onDown(MotionEvent e) {
		Log.v("tag", ">>>>>>>>onDown>>");
		util(e);
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.v("tag", ">>>>>>>>onFling>>");
		return false;
	}

	public void onLongPress(MotionEvent e) {
		Log.v("tag", ">>>>>>>>onLongPress>>");
		loosen(e);
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		util(e2);
		return false;
	}

	/**
	 * Turns a touch's screen Y into a 1-based strip index by dividing the strip height into
	 * codeNum equal slices. Example: height 540 and codeNum 27 give 20 px per slice. With raw Y
	 * 300, parent top 100 and density 2: (300 - 100 - 10) / 20 = 9.5, which truncates to 9, the
	 * label sections[8].
	 */
	public void util(MotionEvent e2) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float itemMIDY = (float) view.getHeight() / codeNum;
		int nowSelectItem = (int) (((e2.getRawY() - ((FrameLayout) view
				.getParent()).getTop()) - (5 * dm.density)) / itemMIDY);
		// Touches above the first slice or past the last label are ignored.
		if (nowSelectItem > sections.length || nowSelectItem <= 0)
			return;
		int posItem = myAdapter.getPositionForSection(nowSelectItem);
		for (int j = 0; j < view.getChildCount(); j++) {
			TextView tempView = (TextView) view.getChildAt(j);
			if (j == nowSelectItem - 1) {
				tempView.setTextColor(Color.RED);
			} else {
				tempView.setTextColor(Color.BLACK);
			}
			tempView.getPaint().setFakeBoldText(true);
		}
		// Puts the section's first row at the very top of the list.
		listView.setSelectionFromTop(posItem, 0);
		overlay.setText("" + sections[nowSelectItem - 1]);
		overlay.setVisibility(View.VISIBLE);
		// Each touch restarts the 1.5 s timer, so the overlay and highlight stay until the finger
		// has been idle that long.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 1500);
	}

	/**
	 * Hides the overlay letter and resets every strip label to black.
	 */
	Runnable mRunnable = new Runnable() {

		public void run() {
			overlay.setVisibility(View.INVISIBLE);
			for (int j = 0; j < view.getChildCount(); j++) {
				((TextView) view.getChildAt(j)).setTextColor(Color.BLACK);
			}
		}
	};

	Handler mHandler = new Handler();
	TextView overlay;
	LinearLayout view;

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {

		loosen(e);
		return false;
	}

	private void loosen(MotionEvent e) {

	}

	/**
	 * 按照城市的拼音首字母分组,生成城市列表
	 */
	private List<String> getData() {
		// The list order is the hot-city heading, the hot cities, then each pinyin heading
		// followed by its cities. cityIdMap is filled along the way, so list names resolve to
		// CITYCODE ids.
		JSONArray hotCitys;
		JSONArray usualCitys;
		try {
			hotCitys = cityList.getJSONArray("HOTCITYS");
			usualCitys = cityList.getJSONArray("USUALCITYS");
		} catch (JSONException e2) {
			e2.printStackTrace();
			return null;
		}

		List<String> data = new ArrayList<String>();
		cityIdMap = new HashMap<String, String>();

		// 1.热门城市
		data.add("热门城市");
		listTag.add("热门城市");
		for (int i = 0; i < hotCitys.length(); i++) {
			try {
				JSONObject jo = (JSONObject) hotCitys.get(i);
				data.add(jo.getString("CITYNAME"));
				cityIdMap.put(jo.getString("CITYNAME"), jo.getString("CITYCODE"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// 2.城市列表
		String pingCode = null;
		for (int i = 0; i < usualCitys.length(); i++) {
			try {
				JSONObject jo = (JSONObject) usualCitys.get(i);
				// A heading is added only when PINGCODE differs from the previous entry's, so
				// input must be ordered by code to get one heading per code. The i == 0 test comes
				// first, so the null pingCode is never dereferenced.
				if (i == 0
						|| !pingCode.equals(jo.getString("PINGCODE"))) {
					pingCode = jo.getString("PINGCODE");
					data.add(pingCode);
					listTag.add(pingCode);
					codeNum++;
				}
				data.add(jo.getString("CITYNAME"));
				cityIdMap.put(jo.getString("CITYNAME"), jo.getString("CITYCODE"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return data;
	}

	/**
	 * Maps the first letter of each item to its earliest index; any first letter outside A–Z
	 * (every Chinese name) becomes "#". Example: {"热门城市","北京","A","鞍山"} gives "#"→0 and "A"→2, and
	 * sections becomes {"热","A"}.
	 */
	private void initSections(List<String> items) {
		alphaIndexer = new HashMap<String, Integer>();
		// The loop walks backwards, so the last write for each key is its lowest index.
		for (int i = items.size() - 1; i >= 0; i--) {
			String tag = items.get(i).substring(0, 1).toUpperCase();
			if (tag.charAt(0) > 'Z' || tag.charAt(0) < 'A') {
				tag = "#";
			}
			alphaIndexer.put(tag, i);
		}
		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			keyList.add(it.next());
		}

		Collections.sort(keyList);
		sections = new String[keyList.size()];
		keyList.toArray(sections);
		// "#" sorts before every capital letter, so this replaces the "#" key with the label shown
		// for hot cities.
		sections[0] = "热";
	}

	/**
	 * 初始化滚动控件
	 */
	public void initScollCodeView(LinearLayout myview) {
		for (int i = 0; i < sections.length; i++) {
			TextView tv = new TextView(this);
			tv.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Equal weights give each label an equal slice of the strip height, which is what
			// util's division assumes.
			layoutParams.weight = 1;
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(14);
			tv.getPaint().setFakeBoldText(true);
			tv.setText(sections[i]);
			myview.addView(tv);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean isSuper = true;

		// Both down and up are consumed; the cleanup and finish run only on the up action.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (overlay != null) {
					getWindowManager().removeView(overlay);
					overlay = null;
				}

				// The location client can still be running here if no fix has arrived yet.
				if (this.mLocationClient != null
						&& this.mLocationClient.isStarted()) {
					this.mLocationClient.stop();
				}

				this.finish();
			}
		} else {
			isSuper = super.dispatchKeyEvent(event);
		}
		return isSuper;
	}

	@Override
	protected void onDestroy() {
		if (overlay != null) {
			getWindowManager().removeView(overlay);
			overlay = null;
		}
		// finish clears this flag, so when finish runs first the receivers are not unregistered
		// twice.
		if (isRegister) {
			unregisterReceiver(broadcastReceiver);
			unregisterReceiver(broadcastReceiver_null);
			isRegister = false;
			isRegister_null = false;
		}
		super.onDestroy();
	}

	/**
	 * Runs only for a changed city. For the film list (type 0) and the cinema list (type 1) it
	 * reads any cached file into DataCacheManagement, then queues a download tagged with the
	 * cached Etag. It closes the screen itself only if both caches were read; otherwise the
	 * "refresh_film" broadcast closes it.
	 */
	private class LoadFilmTask extends AsyncTask<String, String, String> {
		String city;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(String... params) {
			boolean ischange = Boolean.valueOf(params[0]);
			city = params[1];
			boolean isFilmDs = true;
			if (ischange) {
				JSONObject jObject;
				try {
					// With no current city id nothing is read or downloaded, and the task goes
					// straight to the cancel and close steps below.
					if (DataCacheManagement.curCityId != null) {
						String[] data = FileControl.getFileEtag(
								0,
								DataCacheManagement.curCityId,
								"",
								"",
								"");
						// data holds the cached file's Etag at index 0 and its path at index 1; an
						// Etag of "-1" means there is no cached file.
						String Etag = data[0];
						String path = data[1];
						if (!Etag.equals("-1")) {// 缓存文件不为空读取缓存数据，并加载最新的数据
							jObject = new JSONObject(FileControl
									.readFile(path));

							DataCacheManagement.hitFilmList = jObject
									.getJSONArray("FILMIN");
							DataCacheManagement.comingSoonList = jObject
									.getJSONArray("FILMWILL");

						} else {// 缓存文件为空，显示网络加载对话框
							isFilmDs = false;
							// doInBackground runs off the UI thread, so the dialog is shown
							// through mHandler2.
							if (loading == null || loading != null
									&& !loading.isShowing()) {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = this;
								mHandler2.sendMessage(msg);// 显示网络加载对话框
							}
						}

						// 下载最新的数据
						List<String> down = new ArrayList<String>();

						// Each download entry is one string: the file URL, a comma, then the
						// cached Etag, which may be "-1".
						down.add(BusinessManagementModule.FILENET
								+ DataCacheManagement.curCityId + "/"
								+ DataCacheManagement.curCityId
								+ "_filmList.TXT.zip" + "," + Etag);
						DataManager.downloadInit(down, 0);

						data = FileControl.getFileEtag(
								1,
								DataCacheManagement.curCityId, "", "", "");
						Etag = data[0];
						path = data[1];

						if (!Etag.equals("-1")) {// 缓存文件不为空读取缓存数据，并加载最新的数据
							jObject = new JSONObject(FileControl
									.readFile(path));

							DataCacheManagement.cinemasList = jObject
									.getJSONArray("AREALIST");

						} else {
							isFilmDs = false;
							if (loading == null || loading != null
									&& !loading.isShowing()) {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = this;
								mHandler2.sendMessage(msg);// 显示网络加载对话框
							}
						}
						// 下载最新的数据
						List<String> down1 = new ArrayList<String>();

						down1.add(BusinessManagementModule.FILENET
								+ DataCacheManagement.curCityId + "/"
								+ DataCacheManagement.curCityId
								+ "_cinemaList.TXT.zip" + "," + Etag);
						DataManager.downloadInit(down1, 1);
					}

				} catch (Exception e) {
					// Any failure sends message 1, so the UI thread shows an error toast and
					// restores the previous city.
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 1;
					mHandler2.sendMessage(msg);
					return "false";
				}
				// Cancels HitFilmActivity's running task, if any, before the city change is
				// reported.
				if (HitFilmActivity.mContext.dTask != null
						&& !HitFilmActivity.mContext.dTask.isCancelled()) {
					HitFilmActivity.mContext.dTask.cancel(true);
				}

				// Tells the calling activity that the city changed.
				setResult(DataCacheManagement.CHANGE_CITY);
				if (isFilmDs) {
					runOnUiThread(new Runnable() {
						public void run() {
							fileCallback();
						}
					});
				}
			}

			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Common exit path: closes the loading dialog, removes the overlay window and finishes the
	 * activity.
	 */
	public void fileCallback() {
		dismissNetDialog();
		// The overlay may already have been removed by the back key or the "null" receiver, which
		// then clear the field.
		try {
			if (overlay != null) {
				getWindowManager().removeView(overlay);
				overlay = null;
			}
		} catch (Exception ex) {

		}
		this.finish();
	}

	public void registerBroadcast() {
		// Each receiver is registered at most once, guarded by its own flag.
		if (!isRegister) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("refresh_film");
			registerReceiver(broadcastReceiver, filter);
			isRegister = true;
		}
		if (!isRegister_null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("null");
			registerReceiver(broadcastReceiver_null, filter);
			isRegister_null = true;
		}
	}

	@Override
	public void finish() {
		// Both receivers are released here, as isRegister is the only flag checked, and both flags
		// are cleared.
		if (isRegister) {
			unregisterReceiver(broadcastReceiver);
			unregisterReceiver(broadcastReceiver_null);
			isRegister = false;
			isRegister_null = false;
		}
		super.finish();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("Receive refresh_film broadcast");
			Bundle bundle = intent.getExtras();
			// On failure the screen stays open so the user can pick again; on success it closes.
			if (!bundle.getBoolean("isSuccess")) {
				if (hasWindowFocus())
					Toast.makeText(CitySelectionActivity.this, "影片更新失败,请重新选择城市!", 0).show();
			} else {
				if (hasWindowFocus())
					Toast.makeText(CitySelectionActivity.this, "影片已更新!", 0).show();
				fileCallback();
			}
		}
	};

	// 文件获取错误
	private BroadcastReceiver broadcastReceiver_null = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("Receive null broadcast");
			dismissNetDialog();
			if (overlay != null) {
				getWindowManager().removeView(overlay);
				overlay = null;
			}
			DataCacheManagement.curCityId = prevCityId;
			DataCacheManagement.curCity = prevCity;
			DataCacheManagement.lastCityId = prevLastCityId;
		}
	};
	/**
	 * Carries background-thread requests to the UI thread: what 0 shows the loading dialog for the
	 * task in obj, and what 1 reports a data error and restores the previous city.
	 */
	public Handler mHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showNetDialog(msg.obj);
				break;
			case 1:
				Toast.makeText(CitySelectionActivity.this, "数据出错", Toast.LENGTH_SHORT)
						.show();
				DataCacheManagement.curCityId = prevCityId;
				DataCacheManagement.curCity = prevCity;
				DataCacheManagement.lastCityId = prevLastCityId;
			default:
				break;
			}
		}
	};
}
