/*
 * Hosts the app's four tab screens in a TabHost that four radio buttons switch between. On
 * creation it also starts Baidu location updates and handles a push alert that launched it.
 * onCreate registers the push message receiver, then init builds the tabs, offers an update dialog
 * when DataCacheManagement holds version info, and shows a dialog for the launching alert. The
 * location listener writes each good fix into PiaolalaRuntime, and a load_finished broadcast
 * registered in onResume can rerun init during the first load. The back key is intercepted for an
 * exit dialog, and finish and onDestroy undo the registrations and stop location.
 */
package com.qualatec.piaolala.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.JPushUtils;
import com.qualatec.piaolala.ability.network.DialogUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.ui.base.BaseTabActivity;

public class MainActivity extends BaseTabActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Static so other classes can reach the tab host through the class; it is assigned in
	 * initTabHost, so it stays null until init has run.
	 */
	public static TabHost mHost;
	/**
	 * Tracks whether broadcastR is currently registered. It is set in onResume and cleared
	 * wherever the receiver is unregistered, so registration and unregistration each happen at
	 * most once.
	 */
	private boolean isR = false;
	private boolean isRefresh = false;

	// for push
	private MessageReceiver mMessageReceiver;
	/**
	 * Action string that MessageReceiver filters on; KEY_MESSAGE and KEY_EXTRAS name the string
	 * extras it reads from such an intent.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.qualatec.piaolala.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	/**
	 * Static flag that is true between onResume and onPause, so other code can tell whether this
	 * screen is showing.
	 */
	public static boolean isForeground = false;
	// for push

	// for baiducoordinates
	private LocationClient mLocationClient = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Registered before init, and onDestroy unregisters it without a check because it relies
		// on this call having run.
		registerMessageReceiver(); // used for receive msg
		init();
		mLocationClient = new LocationClient(this);
		// Asks for GPS and bd09ll coordinates, with priority 2 and a scan span of 5000, so the
		// listener keeps receiving fixes until it stops the client itself.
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
				System.out.println("location.getLongitude()==" + location.getLongitude());
				// A longitude of Double.MIN_VALUE counts as a failed fix. Coordinates are zeroed
				// only while no latitude has been stored, so a fix kept from earlier survives a
				// failure; the client is then asked again if it is still running.
				if (location.getLongitude() == Double.MIN_VALUE) {
					// 定位失败
					if (PiaolalaRuntime.getUserIdLatitude() == 0) {
						PiaolalaRuntime.setUserIdLongitude(0);
						PiaolalaRuntime.setUserIdLatitude(0);
					}
					if (mLocationClient != null && mLocationClient.isStarted())
						mLocationClient.requestLocation();
				} else {
					// 定位成功
					mLocationClient.stop();
					PiaolalaRuntime.setUserIdLongitude(location.getLongitude());
					PiaolalaRuntime.setUserIdLatitude(location.getLatitude());
					PiaolalaRuntime.saveLocationState(MainActivity.this, String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
				}
			}

			@Override
			public void onReceivePoi(BDLocation location) {

			}
		});

		// Stopping first means start always begins from a stopped client.
		if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
		mLocationClient.start();

	}

	/**
	 * Besides onCreate, broadcastR also calls this when load_finished arrives during the first
	 * load.
	 */
	public void init() {
		JPushInterface.init(getApplicationContext());
		initTabHost();
		initRadios();
		// The tabs must exist before one can be selected, so this runs after initTabHost; tab1 is
		// the film screen.
		mHost.setCurrentTabByTag("tab1");
		/** version update * */
		if (DataCacheManagement.versionInfo != null) {
			DialogUtil.showUpdateDialog(this, DataCacheManagement.versionInfo.url);
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString(JPushInterface.EXTRA_ALERT) != null) {
			final String data = bundle.getString(JPushInterface.EXTRA_ALERT);
			System.out.println("init main===" + data);
			// A link in "[...]" anywhere in the alert, even at its start, gets the link dialog.
			if (data.indexOf("[") >= 0 && data.indexOf("]") > 0) {
				// The text between the first '[' and the first ']' becomes the target. For 'Sale
				// [abc] now', indexOf gives 5 and 9, so substring(6, 9) yields 'abc', which the
				// 打开详情 button hands to an ACTION_VIEW intent.
				final String substr = data.substring(data.indexOf("[") + 1, data.indexOf("]"));

				// The dialog is not cancelable, so it closes only through a button; 知道了 just
				// dismisses it.
				AlertDialog alerDialog = new AlertDialog.Builder(this).setTitle("推送消息提示").setMessage(data).setIcon(android.R.drawable.btn_star).setNeutralButton("打开详情", new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(substr);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						dialog.dismiss();
					}
				}).setNegativeButton("知道了", new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				}).setCancelable(false).show();
			} else {
				// An alert without brackets gets the same non-cancelable dialog showing its full
				// text, and 知道了 closes it.
				AlertDialog alerDialog = new AlertDialog.Builder(this).setTitle("推送消息提示").setMessage(data).setIcon(android.R.drawable.btn_star).setNeutralButton("", new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("知道了", new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				}).setCancelable(false).show();
			}
		}
	}

	private TabHost.TabSpec buildTabSpec(String tag, String label, int resIcon, Intent content) {
		// Each tab gets its tag, label and resource icon, plus an intent whose activity becomes
		// the tab content.
		return mHost.newTabSpec(tag).setIndicator(label, this.getResources().getDrawable(resIcon)).setContent(content);
	}

	private void initTabHost() {
		// onCheckedChanged switches between the tags tab1 to tab4 added here. All four tabs share
		// an empty label and the same icon.
		mHost = this.getTabHost();
		mHost.addTab(buildTabSpec("tab1", "", R.drawable.tab_selected_triangle, new Intent(this, FilmActivity.class)));
		mHost.addTab(buildTabSpec("tab2", "", R.drawable.tab_selected_triangle, new Intent(this, CinemasActivity.class)));
		mHost.addTab(buildTabSpec("tab3", "", R.drawable.tab_selected_triangle, new Intent(this, LoginActivity.class)));
		mHost.addTab(buildTabSpec("tab4", "", R.drawable.tab_selected_triangle, new Intent(this, MoreActionsActivity.class)));
	}

	private void initRadios() {

		final RadioButton radio_R1 = (RadioButton) findViewById(R.id.home_R1);
		radio_R1.setOnCheckedChangeListener(this);
		radio_R1.getPaint().setFakeBoldText(true);
		// Checking R1 after its listener is attached fires onCheckedChanged, which selects tab1.
		radio_R1.setChecked(true);

		final RadioButton radio_R2 = (RadioButton) findViewById(R.id.home_R2);
		radio_R2.setOnCheckedChangeListener(this);
		radio_R2.getPaint().setFakeBoldText(true);
		final RadioButton radio_R3 = (RadioButton) findViewById(R.id.home_R3);
		radio_R3.setOnCheckedChangeListener(this);
		radio_R3.getPaint().setFakeBoldText(true);
		final RadioButton radio_R4 = (RadioButton) findViewById(R.id.home_R4);
		radio_R4.setOnCheckedChangeListener(this);
		radio_R4.getPaint().setFakeBoldText(true);
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Only the newly checked button acts. The uncheck event of the previously checked button
		// is ignored, so each switch changes the tab once.
		if (isChecked)
			switch (buttonView.getId()) {
				case R.id.home_R1:
					mHost.setCurrentTabByTag("tab1");
					break;
				case R.id.home_R2:
					mHost.setCurrentTabByTag("tab2");
					break;
				case R.id.home_R3:
					mHost.setCurrentTabByTag("tab3");
					break;
				case R.id.home_R4:
					mHost.setCurrentTabByTag("tab4");
					break;
				default:
					break;
			}
	}

	/**
	 * Back shows the exit dialog and counts as handled; other keys go on to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog alerDialog = new AlertDialog.Builder(this).setTitle("退出提示").setMessage("退出").setNeutralButton("确定", new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("取消", new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			}).setCancelable(false).show();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both ACTION_DOWN and ACTION_UP and is never passed to super. The
		// exit dialog opens once, on release, and every other key goes through the normal
		// dispatch.
		boolean flag = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {

				DialogUtil.showExitDialog(this);
			}

		} else {
			flag = super.dispatchKeyEvent(event);
		}

		return flag;
	}

	private BroadcastReceiver broadcastR = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("Receive broadcast");
			// Fired by the load_finished action registered in onResume. The loading dialog is
			// closed and the tabs rebuilt only while PiaolalaRuntime.isFirstLoad holds.
			isRefresh = true;
			if (PiaolalaRuntime.isFirstLoad) {
				dismissNetDialog();
				init();
			}
		}
	};

	protected void onResume() { // for push
		isForeground = true;
		// isR stops a second registration on later resumes. The receiver stays registered across
		// pauses until finish or onDestroy.
		if (!isR) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("load_finished");
			registerReceiver(broadcastR, filter);
			isR = true;
		}
		super.onResume();

	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	public void finish() {
		// Unregisters the receiver and stops location before super.finish. isR is cleared so
		// onDestroy skips a second unregister, and any exception is swallowed so finish always
		// completes.
		try {
			if (isR && broadcastR != null) {
				unregisterReceiver(broadcastR);
				isR = false;
			}
			if (mLocationClient != null && mLocationClient.isStarted()) {
				mLocationClient.stop();
			}
		} catch (Exception e) {
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// mMessageReceiver is always registered in onCreate, so it is unregistered
		// unconditionally; broadcastR is unregistered only if finish has not already done it.
		unregisterReceiver(mMessageReceiver);
		if (isR) {
			unregisterReceiver(broadcastR);
			isR = false;
		}
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
		super.onDestroy();

	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 on the app's own action. The receiver lives from onCreate until onDestroy.
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}



	private void setCostomMsg(String msg) {
		// Only prints the text; nothing appears on screen.
		System.out.println("msg==" + msg);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				// Builds 'message : ' plus the message, followed by an 'extras : ' line only when
				// JPushUtils.isEmpty reports extras as non-empty.
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				if (!JPushUtils.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
				setCostomMsg(showMsg.toString());
			}
		}
	}
}
