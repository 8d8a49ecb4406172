/*
 * Gives an ActivityGroup host the same base duties as the plain activities. Creation registers the
 * group with the application and AppManager and enables analytics error reporting. onResume and
 * onPause pair the "close" receiver with the analytics calls, and close() broadcasts "close"
 * before finishing. Its loading dialog is never cancelable and stretches over the whole display at
 * half opacity, with no task or handler tied to it.
 */
package com.qualatec.piaolala.ui.base;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.alipay.AppManager;
import com.umeng.analytics.MobclickAgent;

public class BaseActivityGroup extends ActivityGroup {
	public AlertDialog tip,loading,timeOut;
	private boolean isRegister = false;
	/**
	 * Finishes this group whenever a "close" broadcast arrives while the receiver is registered.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	public void close() {

		// The plain activities and tab hosts register for the same action, so any of them that is
		// resumed finishes as well.
		Intent intent = new Intent();
		intent.setAction("close");
		sendBroadcast(intent);
		super.finish();
	}

	public void finish() {

		super.finish();
	}
	protected void onResume() {
		super.onResume();
		if (!isRegister) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("close");
			registerReceiver(broadcastReceiver, filter);
			isRegister = true;
		}
		MobclickAgent.onResume(this);
	}
	public void showNetDialog() {
		// 定制Alert.builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = LayoutInflater.from(this).inflate(
				R.layout.loading_dialog, null);
		loading = builder.create();
		// Not cancelable and with no cancel message, so only dismissNetDialog removes it.
		loading.setCancelable(false);
		// 使设置的view生效
		loading.show();
		loading.getWindow().setContentView(view);
		Window w = loading.getWindow();
		w.setBackgroundDrawable(null);

		WindowManager.LayoutParams lp = w.getAttributes();
		Display display = getWindowManager().getDefaultDisplay();

		// 可以用代码，也可用通过style指定
		lp.gravity = Gravity.CENTER;
		// 设置对话框的大小
		lp.width = display.getWidth();
		lp.height = display.getHeight();
		// 设置透明度
		lp.alpha = 0.5f;

		w.setAttributes(lp);
		// 设置弹出消失的动画效果
		w.setWindowAnimations(R.anim.fade);
	
	}
	/**
	 * showNetDialog must have run first, because loading is used here directly.
	 */
	public void dismissNetDialog() {
		loading.dismiss();
	}
	public void showTipDialog(String msg,String title){
		PiaolalaRuntime.initTipConfig(this);
		// Shown only while the flag refreshed by initTipConfig is true; the checkbox below stores
		// false when checked.
		boolean dialogShow = PiaolalaRuntime.dialogShow;
		if (dialogShow) {
			// 定制Alert.builder
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view = LayoutInflater.from(this).inflate(
					R.layout.tipdialog, null);
			TextView msgContent=(TextView) view.findViewById(R.id.msgcontent);
			msgContent.setText(msg);
			CheckBox notip=(CheckBox) view.findViewById(R.id.notip);
			notip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						PiaolalaRuntime.saveDialogShow(BaseActivityGroup.this, false);
					}else {
						PiaolalaRuntime.saveDialogShow(BaseActivityGroup.this, true);
					}
				}
			});
			Button ikonw=(Button) view.findViewById(R.id.ikonw);
			ikonw.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tip.dismiss();
				}
			});
			tip = builder.create();
			tip.show();
			// 使设置的view生效
			tip.getWindow().setContentView(view);
			// The back key does not close this dialog; only the button does.
			tip.setCancelable(false);
			
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PiaolalaRuntime application = (PiaolalaRuntime) getApplication();
		application.curActivity = this;
		AppManager.getInstance().addActivity(this);
		// Analytics debug mode is switched on here, and no online config update is requested.
		MobclickAgent.setDebugMode(true);
		MobclickAgent.setSessionContinueMillis(30*1000); 
		MobclickAgent.onError(this);
	

	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Pairs with the registration in onResume, so only a resumed group receives "close".
		if (isRegister) {
			unregisterReceiver(broadcastReceiver);
			isRegister = false;
		}
	}
	
		
}
