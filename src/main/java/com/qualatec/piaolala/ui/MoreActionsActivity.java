/*
 * Shows the More tab: five rows that either open another screen or check for a new version, plus a
 * label with the app version. The update row runs CheckUpdateTask, which calls
 * ScalableOperate.checkUpdate in the background and passes it mHandler. mHandler then either shows
 * the update dialog for the url in a message or toasts that no update exists.
 */
package com.qualatec.piaolala.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.BasicCapabilities;
import com.qualatec.piaolala.ability.network.DialogUtil;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.ScalableOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.base.BaseActivity;

public class MoreActionsActivity extends BaseActivity implements View.OnClickListener {

	RelativeLayout softwareUpdate;
	RelativeLayout softwareShare;
	RelativeLayout ticketGuide;
	RelativeLayout feedback;
	RelativeLayout aboutUs;
	
	TextView versionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		softwareUpdate = (RelativeLayout) findViewById(R.id.software_update);
		softwareUpdate.setOnClickListener(this);
		softwareShare = (RelativeLayout) findViewById(R.id.software_share);
		softwareShare.setOnClickListener(this);
		ticketGuide = (RelativeLayout) findViewById(R.id.ticket_guide);
		ticketGuide.setOnClickListener(this);
		feedback = (RelativeLayout) findViewById(R.id.feedback);
		feedback.setOnClickListener(this);
		aboutUs = (RelativeLayout) findViewById(R.id.about_us);
		aboutUs.setOnClickListener(this);
		
		
		versionId = (TextView) findViewById(R.id.version_id);
		// The label reads 'V' followed by the version name from BasicCapabilities, drawn in red.
		versionId.setText("V" + BasicCapabilities.getAppVersionName(this));
		versionId.setTextColor(Color.RED);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.software_update:
			// The update check runs only when NetUtil.haveInternet reports a connection.
			if (NetUtil.haveInternet(this, true)) {

				CheckUpdateTask checkUpdateTask = new CheckUpdateTask();
				checkUpdateTask.execute();
			}
			break;
		case R.id.software_share:
			// The other rows open their screens through UIManagementModule with no extras.
			UIManagementModule.startActivity(this, SoftwareShareActivity.class, null);
			break;
		case R.id.feedback:
			UIManagementModule.startActivity(this, FeedbackActivity.class, null);
			break;
		case R.id.ticket_guide:
			UIManagementModule.startActivity(this, TicketGuideActivity.class, null);
			break;
		case R.id.about_us:
			UIManagementModule.startActivity(this, AboutUsActivity.class, null);
			break;
		}
	}

	class CheckUpdateTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(String... params) {
			// checkUpdate receives mHandler so it can post its own message. This task posts
			// needUpdate false only when checkUpdate returns false and the task has not been
			// cancelled.
			boolean needUpdate = ScalableOperate.checkUpdate(MoreActionsActivity.this, false, mHandler);
			if (!needUpdate && !isCancelled()) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("needUpdate", false);// 暂无版本更新
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the loading dialog opened in onPreExecute once the check has returned.
			dismissNetDialog();
			super.onPostExecute(result);
		}

	}

	// the updating thread handle
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message without the key defaults to false and gets the no-update toast. A true
			// message must also carry url for the update dialog.
			Boolean needUpdate = msg.getData().getBoolean("needUpdate", false);
			/*****************************************************************************
			 * need upgrade show the update dialog else give the hint
			 ****************************************************************************/
			if (needUpdate) {
				String url = msg.getData().getString("url");

				DialogUtil.showUpdateDialog(MoreActionsActivity.this, url);
			} else {

				Toast.makeText(MoreActionsActivity.this, "暂无版本更新", PiaolalaRuntime.TOAST_DURATION).show();
			}
		}
	};
}
