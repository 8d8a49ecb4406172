/*
 * Shows the current city's cinemas grouped by area in an expandable list, reading the data from
 * DataCacheManagement.cinemasList instead of fetching it directly. A segmented control picks one
 * of four modes: all cinemas, two seat-status filters, or cinemas within a distance of the user.
 * loadCinema rebuilds the list for the chosen mode and uses resetCinemasList to produce the
 * filtered copy. On creation a checkTask waits for the download manager to drain before loading;
 * if nothing is cached, tapping the background runs reGetTask, which queues fresh downloads and
 * then starts another checkTask. A "refresh_cinema" broadcast reloads the list after a background
 * update, and onResume reloads when the city has changed or the list is empty.
 */
package com.qualatec.piaolala.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.alipay.BaseHelper;
import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.business.BusinessManagementModule;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.service.DataManager;
import com.qualatec.piaolala.ui.adapter.CinemasExpandableListAdapter;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.qualatec.piaolala.ui.custom.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 影院
 */
@SuppressLint("ShowToast")
public class CinemasActivity extends BaseActivity implements
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupClickListener, View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	// 影院列表数据源
	private JSONArray cinemasList;
	// 影院列表数据源(筛选后)
	private JSONArray cinemasList_buy;
	// 我的影院列表Adapter
	private CinemasExpandableListAdapter cinemasListAdapter;
	// 影院列表
	private ExpandableListView cinemasListView;

	private boolean isLoading;

	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static Context mContext;
	// 缺省时显示
	public LinearLayout noLayout;
	// 背景
	public LinearLayout bgLayout;
	// 加载中动画
	public ImageView pBar;
	// 加载中动画是否已启动
	public boolean isAnima = false;

	/**
	 * True while a checkTask is running; initData starts one only when it is false, and
	 * onPostExecute clears it.
	 */
	public boolean isCTask = false;
	// 是否注册广播
	private boolean isRegister = false;

	/**
	 * Its four buttons map to cinemaSearch 0-3: 0 shows every cinema, 1 keeps SEATSTATUS "0" or
	 * "1", 2 keeps "0" or "2", and 3 keeps cinemas within cinemas_DISTANCE of the user.
	 */
	SegmentedRadioGroup segmentText;
	// 影院选择
	private int cinemaSearch = 0;
	/**
	 * Distance limit for mode 3, compared against BaseHelper.DistanceOfTwoPointsDouble; every mode
	 * change resets it from DataCacheManagement.DISTANCE, and the dialog options overwrite it.
	 */
	private int cinemas_DISTANCE = 3;
	/**
	 * Decides which dialog option is drawn green; onClick sets it.
	 */
	private boolean isCooperation = false;
	public AlertDialog checkDialog;
	private LinearLayout checkCinema;
	private TextView checkCinemaTextView;
	Toast mToast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		registerBroadcast();
		setContentView(R.layout.cinemas);
		// findViews must run before initData, which reads cinemasListView, pBar and bgLayout.
		findViews();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null app context sends the user back to the splash screen and closes this one; the
		// checks below still run afterwards.
		if (DataCacheManagement.appContext == null) {
			Toast.makeText(this,
					"非常抱歉，客户端发生严重错误，需要重启！", Toast.LENGTH_SHORT)
					.show();
			UIManagementModule.startActivity(this, SplashActivity_New.class,
					null);
			this.close();
		}
		// Null city ids become "" so the equals comparisons below cannot throw; two empty ids
		// count as the same city.
		if (DataCacheManagement.lastCityId == null) {
			DataCacheManagement.lastCityId = "";
		}
		if (DataCacheManagement.curCityId == null) {
			DataCacheManagement.curCityId = "";
		}
		// The adapter is created in initData; until it exists there is nothing to refresh.
		if(cinemasListAdapter==null){
			return;
		}
		// A city change empties the visible list and reloads from the cache, for example
		// lastCityId "c1" against curCityId "c2".
		if (!DataCacheManagement.lastCityId
				.equals(DataCacheManagement.curCityId)) {
			cinemasListAdapter.cinemasList = new JSONArray();
			cinemasListAdapter.notifyDataSetChanged();
			cinemasListView.invalidate();
			loadCinema();
		} else if (DataCacheManagement.lastCityId
				.equals(DataCacheManagement.curCityId)
				&& (cinemasList == null || cinemasList.length() == 0)) {
			// The same city with nothing loaded yet also triggers a reload.
			cinemasListAdapter.cinemasList = new JSONArray();
			cinemasListAdapter.notifyDataSetChanged();
			cinemasListView.invalidate();
			loadCinema();
		} else if (!DataCacheManagement.lastCityId.equals(DataCacheManagement.curCityId)) {
			cinemasListAdapter.cinemasList = new JSONArray();
			cinemasListAdapter.notifyDataSetChanged();
			cinemasListView.invalidate();
		} else if (DataCacheManagement.lastCityId.equals(DataCacheManagement.curCityId)
				&& (cinemasList == null || cinemasList.length() == 0)) {
			cinemasListAdapter.cinemasList = new JSONArray();
			cinemasListAdapter.notifyDataSetChanged();
			cinemasListView.invalidate();
		} else if (DataCacheManagement.isLoginStateChange) {
			//登录状态改变，需要重新加载数据
			DataCacheManagement.isLoginStateChange = false;
			cinemasListAdapter.cinemasList = new JSONArray();
			cinemasListAdapter.notifyDataSetChanged();
			cinemasListView.invalidate();
			// Dropping the cached list makes loadCinema show the empty, loading state until new
			// data reaches the cache.
			DataCacheManagement.cinemasList = null;
			loadCinema();
		}
	}

	public void findViews() {
		cinemasListView = (ExpandableListView) findViewById(R.id.cinemasListView);
		cinemasListView.setOnChildClickListener(this);
		noLayout = (LinearLayout) findViewById(R.id.nolayout);
		bgLayout = (LinearLayout) findViewById(R.id.bgLayout);
		pBar = (ImageView) findViewById(R.id.pbar);
		segmentText = (SegmentedRadioGroup) findViewById(R.id.segment_text);
		segmentText.setOnCheckedChangeListener(this);
		Bundle bundle = getIntent().getExtras();
		// Opening with extra FilmAct "Near" checks the fourth button, which runs onCheckedChanged
		// and selects mode 3 before initData builds the list.
		if (bundle != null && "Near".equals(bundle.getString("FilmAct"))) {
			segmentText.check(R.id.button_four);
		}
		 mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == segmentText) {
			// The views are looked up here because this listener can fire from findViews, before
			// initData has assigned them.
			checkCinema = (LinearLayout) findViewById(R.id.cinema_select_layout);
			checkCinemaTextView = (TextView) findViewById(R.id.cinema_select);
			if (checkedId == R.id.button_one) {
				cinemaSearch = 0;
				checkCinema.setVisibility(View.GONE);
				// Every mode resets the distance to the shared default, which discards a 3 or 5
				// chosen earlier in the dialog.
				cinemas_DISTANCE = DataCacheManagement.DISTANCE;
			} else if (checkedId == R.id.button_two) {
				cinemaSearch = 1;
				checkCinema.setVisibility(View.GONE);
				cinemas_DISTANCE = DataCacheManagement.DISTANCE;
			} else if (checkedId == R.id.button_three) {
				cinemaSearch = 2;
				checkCinema.setVisibility(View.GONE);
				cinemas_DISTANCE = DataCacheManagement.DISTANCE;
			} else if (checkedId == R.id.button_four) {
				cinemaSearch = 3;
				// Only the nearby mode shows the distance selector, labelled with the current
				// distance.
				checkCinema.setVisibility(View.VISIBLE);
				cinemas_DISTANCE = DataCacheManagement.DISTANCE;
				checkCinemaTextView.setText("附近" + String.valueOf(cinemas_DISTANCE)
						+ "公里");
			}
			// Each switch re-filters the cached list at once.
			loadCinema();
		}

	}

	public void initData() {
		// On first creation cinemasList is still null, so the adapter starts empty and the
		// expandGroup below is skipped.
		cinemasListAdapter = new CinemasExpandableListAdapter(this, cinemasList);
		cinemasListView.setAdapter(cinemasListAdapter);
		// 当有数据时，默认展开第一个组，其他组默认关闭
		if (cinemasList != null && cinemasList.length() > 0) {
			cinemasListView.expandGroup(0);
		}
		cinemasListView.setOnGroupExpandListener(this);
		checkCinema = (LinearLayout) findViewById(R.id.cinema_select_layout);
		checkCinemaTextView = (TextView) findViewById(R.id.cinema_select);
		checkCinema.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCheckDialog();

			}
		});
		final AnimationDrawable animationDrawable = (AnimationDrawable) pBar
				.getDrawable();
		if(!isAnima){
		// The start is posted so the frame animation begins after the view is attached; isAnima
		// keeps it from being started twice.
		pBar.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();

			}
		});
		isAnima = true;
		}
		// isCTask stops a second waiting task from starting while one is running.
		if (!isCTask) {
			isCTask = true;
			new checkTask().execute();
		}

		// While the tag is false a tap does nothing; checkTask sets it to true only when it finds
		// no cached cinemas, which turns the background into a retry button.
		bgLayout.setTag(false);
		bgLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the tag first stops repeated taps from starting several reGetTasks
				// while one is in flight.
				if ((Boolean) v.getTag()) {
					v.setTag(false);
					v.setBackgroundColor(Color.TRANSPARENT);
					pBar.setVisibility(View.VISIBLE);
					new reGetTask().execute();
				}

			}
		});

	}

	public void showCheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this)
				.inflate(R.layout.checkdialog, null);
		TextView allCinemaView = (TextView) view.findViewById(R.id.allcinema);
		TextView buyCinemaView = (TextView) view.findViewById(R.id.buycinema);
		// The option matching isCooperation is drawn green and the other transparent.
		if (!isCooperation) {
			allCinemaView.setBackgroundColor(getResources().getColor(
					R.color.green));
			buyCinemaView.setBackgroundColor(getResources().getColor(
					R.color.trans_color));
		} else {
			buyCinemaView.setBackgroundColor(getResources().getColor(
					R.color.green));
			allCinemaView.setBackgroundColor(getResources().getColor(
					R.color.trans_color));
		}
		// Both options route to this activity's onClick, which sets the distance and reloads.
		allCinemaView.setOnClickListener(this);
		buyCinemaView.setOnClickListener(this);
		checkDialog = builder.create();
		checkDialog.show();
		WindowManager.LayoutParams lParams = new WindowManager.LayoutParams();
		checkDialog.getWindow().setAttributes(lParams);
		// The custom content and window attributes are applied after show(), once the dialog's
		// window exists.
		checkDialog.getWindow().setContentView(view);
		Window w = checkDialog.getWindow();
		w.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = w.getAttributes();
		// Offsetting by the selector's height puts the dialog at the top right, just below the
		// selector bar.
		lp.y = checkCinema.getHeight();
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		w.setAttributes(lp);

		w.setWindowAnimations(R.anim.fade);
	}

	/**
	 * 从缓存中读数据，加载影院
	 */
	public void loadCinema() {
		try {
			// Every load starts from the shared cache, so it reflects whatever a download or
			// reGetTask last stored.
			cinemasList = DataCacheManagement.cinemasList;
			// An empty cache clears the list and shows the spinner with the no-data layout, a
			// state that checkTask later resolves.
			if (cinemasList == null || cinemasList.length() == 0) {
				cinemasListAdapter.cinemasList = new JSONArray();
				cinemasListAdapter.notifyDataSetChanged();
				cinemasListView.invalidate();
				cinemasListView.setVisibility(View.GONE);
				pBar.setVisibility(View.VISIBLE);
				noLayout.setVisibility(View.VISIBLE);
				return;
			} else {
				
				// Mode 0 shows the full cached array; the other modes show the filtered copy built
				// by resetCinemasList.
				if(cinemaSearch==0){
					cinemasListAdapter.cinemasList = null;
					cinemasListAdapter.cinemasList = cinemasList;
				}else{
				resetCinemasList() ;
				cinemasListAdapter.cinemasList = null;
				cinemasListAdapter.cinemasList = cinemasList_buy;
				// Only an empty nearby result gets its own message, such as "附近3公里暂无影院" when
				// cinemas_DISTANCE is 3; an empty seat-status result falls through as an empty
				// list.
				if (cinemasListAdapter.cinemasList.length() == 0
						&& cinemaSearch == 3) {
					cinemasListAdapter.notifyDataSetChanged();
					cinemasListView.postInvalidate();
					cinemasListView.setVisibility(View.GONE);
					pBar.setVisibility(View.GONE);
					noLayout.setVisibility(View.VISIBLE);
					TextView tv= (TextView) findViewById(R.id.null_data);
					tv.setText("附近"+ String.valueOf(cinemas_DISTANCE)+"公里暂无影院");
					findViewById(R.id.null_data).setVisibility(View.VISIBLE);
					return;
				}
				
				}
				cinemasListAdapter.notifyDataSetChanged();
				cinemasListView.postInvalidate();
				cinemasListView.setVisibility(View.VISIBLE);
				noLayout.setVisibility(View.GONE);
				// 第一组区域码为"0000"时只展开第一组，否则展开全部组
				JSONObject myGroupList = null;
				// Filtered groups carry only CINEMAS and AREANAME, so under a filter the AREACODE
				// test below fails and every group expands; four filtered groups means groups 0 to
				// 3 are expanded.
				if(cinemaSearch==0)
				 myGroupList = cinemasList.optJSONObject(0);
				else 
					 myGroupList = cinemasList_buy.optJSONObject(0);
				// In mode 0, an AREACODE of "0000" on the first group expands just that group.
				if (myGroupList != null && myGroupList.length() > 0
						&& "0000".equals(myGroupList.optString("AREACODE"))) {
					cinemasListView.expandGroup(0);
				} else {
					int length = 0;
					if(cinemaSearch==0)
						length = cinemasList.length();
					else
						length = cinemasList_buy.length();
					for (int i = 0; i < length; i++) {
						 
						cinemasListView.expandGroup(i);
					}
				}
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds cinemasList_buy from cinemasList, keeping each cinema that passes the current mode's
	 * test and dropping areas left with none.
	 */
	private void resetCinemasList() {
		try {
		int length = cinemasList.length();
		int l = 0;
		// k and l count the entries added so far, so each put(index, ...) appends and the results
		// stay densely packed.
		JSONArray cinemasListTemp = new JSONArray();
		for (int i = 0; i < length; i++) {
			JSONObject myGroup = cinemasList.optJSONObject(i);
			JSONArray myGroupList = myGroup.optJSONArray("CINEMAS");
			int len = myGroupList.length();
			int k = 0;
			JSONObject myGroupTemp = new JSONObject(); 
			JSONArray myGroupListTemp = new JSONArray();
			for (int j = 0; j < len; j++) {
				JSONObject cinema = myGroupList.optJSONObject(j);
				// For an area whose cinemas have statuses "0", "1" and "2", mode 1 keeps the first
				// two and mode 2 keeps the first and third.
				if (cinemaSearch == 1) {
					if (cinema.optString("SEATSTATUS").equals("0")
							|| cinema.optString("SEATSTATUS").equals("1")) {
						  
						myGroupListTemp.put(k, cinema);
						k++;
					}
				} else if (cinemaSearch == 2) {
					if (cinema.optString("SEATSTATUS").equals("0")
							|| cinema.optString("SEATSTATUS").equals("2")) {
						  
						myGroupListTemp.put(k, cinema);
						k++;
					}
				} else if (cinemaSearch == 3) {
					// A coordinate that fails to parse drops only that cinema.
					try {
						// Cinemas missing either coordinate are left out of the nearby result.
						if (!"".equals(cinema.optString("CINEMAMAPX"))&&!"".equals(cinema.optString("CINEMAMAPY"))){
							double cinmeamapx = Double.valueOf(cinema
									.optString("CINEMAMAPX"));

							double cinmeamapy = Double.valueOf(cinema
									.optString("CINEMAMAPY"));
							// The arguments are the user's latitude and longitude from
							// PiaolalaRuntime, then the cinema's CINEMAMAPX and CINEMAMAPY, in
							// that order.
							double dec = BaseHelper
									.DistanceOfTwoPointsDouble(PiaolalaRuntime
											.getUserIdLatitude(), PiaolalaRuntime
											.getUserIdLongitude(), cinmeamapx,
											cinmeamapy);
							// The limit is inclusive, so a cinema exactly at cinemas_DISTANCE is
							// kept.
							if (dec <= cinemas_DISTANCE) {
								myGroupListTemp.put(k, cinema);
								k++;
							}
						}
					} catch (Exception e) {

					}
				}
			}
			// Areas with no kept cinema are omitted, so group positions in the filtered list
			// differ from those in the full list.
			if(myGroupListTemp.length()!=0){
				myGroupTemp.put("CINEMAS", myGroupListTemp);
				myGroupTemp.put("AREANAME", myGroup.optString("AREANAME"));
				cinemasListTemp.put(l, myGroupTemp);
				l++;
			}
		}
		 cinemasList_buy = cinemasListTemp;
		 
		}catch(Exception e){
			 
			 // Any other failure, such as an area with no CINEMAS array, leaves an empty filtered
			 // list.
			 cinemasList_buy = new JSONArray();
		}

	}

	/**
	 * Opens the detail screen for the tapped cinema; the adapter's array is used so that group and
	 * child positions match the visible, possibly filtered, list.
	 */
	@Override
	public boolean onChildClick(ExpandableListView expandablelistview,
			View view, int groupPosition, int childPosition, long l) {
		// 获取影院详细信息
		JSONObject cinemaInformation = cinemasListAdapter.cinemasList
				.optJSONObject(groupPosition).optJSONArray("CINEMAS")
				.optJSONObject(childPosition);
		if (cinemaInformation != null && cinemaInformation.length() > 0) {
			// 启动cinemaDetailAty
			Bundle bundle = new Bundle();
			// The cinema is passed as its JSON text under CINEMAINFO.
			bundle.putString("CINEMAINFO", cinemaInformation + "");
			UIManagementModule.startActivity(this, CinemaDetailActivity.class,
					bundle);
		} else {
			Toast.makeText(this, "影院数据异常，请稍候再试!",
					PiaolalaRuntime.TOAST_DURATION).show();
		}

		return false;
	}

	@Override
	public void onGroupExpand(int groupPosition) {

		// Under a filter the adapter shows cinemasList_buy, so the expanded area is looked up there.
		if (cinemasList == null || cinemasList.length() <= 0) {
			return;
		}
		JSONArray areaGroupList = (cinemaSearch == 0 ? cinemasList : cinemasList_buy)
				.optJSONObject(groupPosition).optJSONArray("CINEMAS");
		// An area with no cinemas only shows a toast; the group still expands.
		if (areaGroupList == null || areaGroupList.length() == 0) {
			Toast.makeText(this, "当前区域无影院",
					PiaolalaRuntime.TOAST_DURATION).show();
		}

	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allcinema:
			isCooperation = false;
			checkDialog.dismiss();
			checkCinemaTextView.setText("附近3公里");
			cinemas_DISTANCE = 3;
			break;
		case R.id.buycinema:
			isCooperation = true;
			checkDialog.dismiss();
			checkCinemaTextView.setText("附近5公里");
			cinemas_DISTANCE = 5;
			break;
		case R.id.buycinema1:
			isCooperation = false;
			checkDialog.dismiss();
			checkCinemaTextView.setText("全部影院");
			cinemas_DISTANCE = 10000;
			break;
		default:
			break;
		}
		// Any click that reaches here reloads, so loadCinema re-filters with the newly chosen
		// cinemas_DISTANCE.
		loadCinema();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A child screen returning ISORDERSUCCESS is passed on to this activity's caller with the
		// same result code, and this screen closes.
		switch (resultCode) {
		case DataCacheManagement.ISORDERSUCCESS:
			this.setResult(DataCacheManagement.ISORDERSUCCESS);
			this.finish();
			break;
		}
	}

	public void registerBroadcast() {
		// isRegister prevents the same receiver being registered twice and lets finish and
		// onDestroy unregister it only once.
		if (!isRegister) {

			IntentFilter filter = new IntentFilter();
			filter.addAction("refresh_cinema");

			registerReceiver(broadcastReceiver, filter);

			isRegister = true;
		}
	}

	/**
	 * Polls every 100 ms until DownloadTaskManager reports no pending task ids, then decides on
	 * the UI thread whether to show the list or an empty state.
	 */
	public class checkTask extends AsyncTask<String, String, String> {

		// 等待所有下载任务结束
		@Override
		protected String doInBackground(String... params) {
			DownloadTaskManager downloadTaskMananger = DownloadTaskManager
					.getInstance();
			while (true) {
				if (downloadTaskMananger.getTaskIdSet().isEmpty()) {
					break;
				}
				try {
					// Waiting on the task's own monitor serves as a 100 ms pause between polls.
					synchronized (this) {
						wait(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (DataCacheManagement.cinemasList == null
					|| DataCacheManagement.cinemasList.length() == 0) {
				pBar.setVisibility(View.GONE);
				// Arms the background tap that starts reGetTask.
				bgLayout.setTag(true);
				// isCinemaNull, which reGetTask sets when a parsed cinema file has no areas,
				// selects the no-data text instead of the no-network background.
				if (!DataCacheManagement.isCinemaNull)
					bgLayout.setBackgroundResource(R.drawable.no_net);
				else
					findViewById(R.id.null_data).setVisibility(View.VISIBLE);
			} else {
				loadCinema();
			}

			// Cleared last so that a new checkTask can be started.
			isCTask = false;

			super.onPostExecute(result);
		}

	}

	/**
	 * Handles "refresh_cinema" broadcasts; isSuccess in the extras chooses between a failure toast
	 * and a reload.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			System.out.println("Receive refresh_cinema broadcast");

			Bundle bundle = intent.getExtras();
			boolean result = bundle.getBoolean("isSuccess");

			if (!result) {

				// Toasts appear only while MainActivity's tab host is on tab 1; the reload on
				// success happens whatever the tab.
				if (MainActivity.mHost.getCurrentTab() == 1)
					Toast.makeText(CinemasActivity.this, "影院更新失败!",
							Toast.LENGTH_SHORT).show();

			} else {
				if (MainActivity.mHost.getCurrentTab() == 1)
					Toast.makeText(CinemasActivity.this, "影院已更新!",
							Toast.LENGTH_SHORT).show();
				loadCinema();
			}

		}

	};

	/**
	 * Reloads the film and cinema files for curCityId into the cache, queues a download of each
	 * with its stored ETag, and on success hands over to checkTask to wait for those downloads.
	 */
	public class reGetTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				if (DataCacheManagement.curCityId == null
						&& DataCacheManagement.cinemaFileList == null)
					return "error";
				String[] data = null;
				// getFileEtag returns the stored ETag and the local path; an ETag of "-1" skips
				// reading the local file, but the download is queued either way.
				data = FileControl.getFileEtag(0,
						DataCacheManagement.curCityId, "", "", "");
				String Etag = data[0];
				String path = data[1];

				if (!Etag.equals("-1")) {
					try {
						JSONObject jObject = new JSONObject(
								FileControl.readFile(path));

						DataCacheManagement.hitFilmList = jObject
								.getJSONArray("FILMIN");
						DataCacheManagement.comingSoonList = jObject
								.getJSONArray("FILMWILL");
					} catch (Exception e) {
						return "error";
					}
				}

				List<String> down = new ArrayList<String>();
				// With city "c1" and ETag "e1" this queues FILENET + "c1/c1_filmList.TXT.zip,e1".
				down.add(BusinessManagementModule.FILENET
						+ DataCacheManagement.curCityId + "/"
						+ DataCacheManagement.curCityId + "_filmList"
						+ ".TXT.zip" + "," + Etag);

				// Type 0 here and 1 below match the file types passed to getFileEtag.
				DataManager.downloadInit(down, 0);

				data = FileControl.getFileEtag(1,
						DataCacheManagement.curCityId, "", "", "");
				Etag = data[0];
				path = data[1];
				if (!Etag.equals("-1")) {
					JSONObject jObject = new JSONObject(
							FileControl.readFile(path));

					DataCacheManagement.cinemasList = jObject
							.getJSONArray("AREALIST");
					// isCinemaNull records an empty AREALIST, which checkTask uses to choose its
					// empty-state view.
					if (jObject == null
							|| (DataCacheManagement.cinemasList == null || DataCacheManagement.cinemasList
									.length() == 0))
						DataCacheManagement.isCinemaNull = true;
					else
						DataCacheManagement.isCinemaNull = false;
				}

				List<String> down1 = new ArrayList<String>();
				down1.add(BusinessManagementModule.FILENET
						+ DataCacheManagement.curCityId + "/"
						+ DataCacheManagement.curCityId + "_cinemaList"
						+ ".TXT.zip" + "," + Etag);

				DataManager.downloadInit(down1, 1);

			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// "error" sends the user back to the splash screen and closes this one.
			if (result != null && result.equals("error")) {
				Toast.makeText(CinemasActivity.this, "非常抱歉，客户端发生严重错误，需要重启！",
						Toast.LENGTH_SHORT).show();
				UIManagementModule.startActivity(CinemasActivity.this,
						SplashActivity_New.class, null);
				CinemasActivity.this.finish();
			} else {
				// Success starts a new checkTask, which waits for the queued downloads and then
				// loads the list or shows the empty state again.
				new checkTask().execute();
			}

			super.onPostExecute(result);
		}

	}

	@Override
	public void finish() {
		// The receiver is unregistered here, and in onDestroy when the screen goes without
		// finishing, so it stays live until then.
		if (isRegister) {

			unregisterReceiver(broadcastReceiver);

			isRegister = false;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so the
		// flag is checked here as it is in finish.
		if (isRegister) {
			unregisterReceiver(broadcastReceiver);
			isRegister = false;
		}
		super.onDestroy();
	}

}
