/*
 * Base for the app's plain activities: creation records each activity with the application and
 * AppManager and sets up analytics, and a loading dialog and a tip dialog are provided for
 * subclasses. A "close" receiver is registered from onResume to onPause, so close() finishes every
 * base screen that is resumed when the broadcast arrives. onResume also stores the activity in the
 * static bContext. The static handler reads bContext when a cancelable loading dialog is
 * cancelled, so the cancel acts on the most recently resumed screen. showNetDialog and
 * dismissNetDialog share the loading field.
 */
package com.qualatec.piaolala.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.alipay.AppManager;
import com.qualatec.piaolala.ui.CinemasByFilmActivity;
import com.qualatec.piaolala.ui.MyTicketActivity;
import com.qualatec.piaolala.ui.SeatSelectionActivity;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	public AlertDialog tip,loading;
	/**
	 * Shared by all BaseActivity subclasses and overwritten on each onResume; it is never cleared,
	 * so it keeps the last resumed screen even after that screen pauses.
	 */
	private static Context bContext=null;
	public static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		
			// Reached only through the cancel message built in showNetDialog, whose obj is the
			// task passed there. The task is cancelled first, then the resumed screen reacts:
			// CinemasByFilmActivity is flagged, SeatSelectionActivity finishes and
			// MyTicketActivity stops its load.
			AsyncTask task=(AsyncTask) msg.obj;
			task.cancel(true);
			if(bContext instanceof CinemasByFilmActivity){
				((CinemasByFilmActivity) bContext).isTaskCancel=true;
			}
			
			if(bContext instanceof SeatSelectionActivity){
				((SeatSelectionActivity) bContext).finish();
			}
			if(bContext instanceof MyTicketActivity){
				((MyTicketActivity) bContext).cancelLoad();
			}
		}
		
	};
	/**
	 * Keeps onResume from registering twice and lets onPause unregister only what was registered.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	public void close() {

		// Every base screen registered for "close" finishes when the broadcast reaches it, and
		// this one finishes directly.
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
		bContext=this;
	}
	
	public void showNetDialog(Object task) {
		// 定制Alert.builder
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final View view = LayoutInflater.from(this).inflate(
						R.layout.loading_dialog, null);
				loading = builder.create();
				// With a task, a back-key cancel sends msg to the static handler, which cancels
				// that task; without a task the dialog cannot be cancelled at all.
				if (task != null) {
					loading.setCancelable(true);
					Message msg=new Message();
					msg.obj=task;
					msg.setTarget(handler);
					loading.setCancelMessage(msg);
				}else{
					loading.setCancelable(false);	
				}
				// 使设置的view生效
				loading.show();
				// show() runs first so the window exists; these default attributes reset it before
				// the custom layout is installed and resized below.
				WindowManager.LayoutParams lParams = new WindowManager.LayoutParams();
				loading.getWindow().setAttributes(lParams);
				loading.getWindow().setContentView(view);
				Window w = loading.getWindow();
				// Colour value 0 is fully transparent, so only the inflated layout is visible.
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
	public void showTipDialog(String msg,String title){
		PiaolalaRuntime.initTipConfig(this);
		// The flag is refreshed by initTipConfig and checked on every call; when it is false, no
		// dialog is built.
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
					// Checking the box stores false and unchecking stores true, so the choice is
					// saved as soon as it changes, not when the dialog closes.
					if (isChecked) {
						PiaolalaRuntime.saveDialogShow(BaseActivity.this, false);
					}else {
						PiaolalaRuntime.saveDialogShow(BaseActivity.this, true);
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
			// Not cancelable, so the back key leaves the dialog open and only the button dismisses
			// it.
			tip.setCancelable(false);
			
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PiaolalaRuntime application = (PiaolalaRuntime) getApplication();
		// Runs on every creation, marking this screen as the application's current activity and
		// handing it to AppManager.
		application.curActivity = this;
		AppManager.getInstance().addActivity(this);
		MobclickAgent.setDebugMode(false);
		// Pauses shorter than 30 * 1000 ms, i.e. 30 seconds, count as the same analytics session.
		MobclickAgent.setSessionContinueMillis(30*1000); 
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);
		

		
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Pairs with the registration in onResume, so a paused screen does not hear "close"
		// broadcasts.
		if (isRegister) {
			unregisterReceiver(broadcastReceiver);
			isRegister = false;
		}
	}
	
		
}
