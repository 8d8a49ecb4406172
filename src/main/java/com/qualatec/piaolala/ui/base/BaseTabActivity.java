/*
 * Serves as the base for tab hosts and uses the same "close" receiver pairing as the other bases.
 * close() also calls AppManager's AppExit with the application context before finishing. The
 * loading dialog here is always cancelable. Cancelling sends an empty message to a static handler,
 * which calls init() on the last resumed tab host if that host is a MainActivity. onResume sets
 * bContext, which links the two.
 */
package com.qualatec.piaolala.ui.base;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.alipay.AppManager;
import com.qualatec.piaolala.ui.MainActivity;

public class BaseTabActivity extends TabActivity {
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	private boolean isRegister = false;
	public void close() {
		Intent intent = new Intent();
		intent.setAction("close");
		sendBroadcast(intent);
		// Called after the broadcast has been sent and before this host finishes itself.
		AppManager.getInstance().AppExit(getApplicationContext());
		
		super.finish();
		
	}

	public void finish() {

		super.finish();
	}

	protected void onPause() {
		// The receiver is removed before super.onPause runs, so a paused host never hears "close".
		if (isRegister) {
			unregisterReceiver(broadcastReceiver);
			isRegister = false;
		}
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		if (!isRegister) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("close");
			registerReceiver(broadcastReceiver, filter);
			isRegister = true;
		}
		// This bContext is separate from BaseActivity's and holds the most recently resumed tab
		// host.
		bContext=this;
	}
	public AlertDialog loading; 
	protected void onCreate(Bundle savedInstanceState) {
		// curActivity is assigned here before super.onCreate runs.
		final PiaolalaRuntime application = (PiaolalaRuntime) getApplication();
		application.curActivity = this;
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
	}
	private static Context bContext=null;
	public static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		
		// The message carries no data, so the reaction depends only on which host bContext holds.
		if(bContext instanceof MainActivity){
			((MainActivity) bContext).init();
		}
		}
		
	};
	public void showNetDialog() {

		// 定制Alert.builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = LayoutInflater.from(this).inflate(
				R.layout.loading_dialog, null);

		loading = builder.create();
		// A back-key cancel posts msg to the handler, which calls init() on MainActivity when that
		// is the resumed host; touches outside do not cancel, as set at the end.
		loading.setCancelable(true);
		Message msg=new Message();
		msg.setTarget(handler);
		loading.setCancelMessage(msg);
		// 使设置的view生效
		loading.show();
		// Default attributes reset the window after show() and before the layout is installed and
		// sized below.
		WindowManager.LayoutParams lParams = new WindowManager.LayoutParams();

		loading.getWindow().setAttributes(lParams);
		loading.getWindow().setContentView(view);
		Window w = loading.getWindow();
		w.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams lp = w.getAttributes();

		// 可以用代码，也可用通过style指定
		lp.gravity = Gravity.CENTER;
		// 设置对话框的大小
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		final ImageView pBar = (ImageView) view.findViewById(R.id.pbar);
		final AnimationDrawable animationDrawable = (AnimationDrawable) pBar
				.getBackground();

		// 控制框中animation
		pBar.post(new Runnable() {
			public void run() {
				animationDrawable.start();
			}
		});

		w.setAttributes(lp);
		// 设置弹出消失的动画效果
		w.setWindowAnimations(R.anim.fade);
		// 设置是否可以点击屏幕空白消失
		loading.setCanceledOnTouchOutside(false);
	}
	
	public void dismissNetDialog() {
	
		// Does nothing when showNetDialog was never called.
		if (loading!=null) {
			loading.dismiss();
		}
	}

}
