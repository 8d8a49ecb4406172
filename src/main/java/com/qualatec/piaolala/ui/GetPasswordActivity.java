/*
 * Lets a user ask for a new password by user name. onCreate fills the name field from the
 * "userName" extra. When the name check and the network check pass, the confirm button runs
 * GetPasswordTask, which calls UserOperate.getPassword off the UI thread and keeps the reply in
 * the result field. onPostExecute then either shows a toast and closes on RESULTCODE "0", or shows
 * RESULTDESC in the notice view.
 */
package com.qualatec.piaolala.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.Third_partyCapacity;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPasswordActivity extends BaseActivity{
	
	private EditText userNameEditText;

	private Button comfirmButton;
	
	private JSONObject result;
	
	private TextView noticeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password);
		
		userNameEditText = (EditText) this.findViewById(R.id.find_username);
		comfirmButton = (Button) this.findViewById(R.id.find_comfirm);
		String userName = this.getIntent().getExtras().getString("userName");
		if(userName!=null)
		{
			userNameEditText.setText(userName);
		}
		
		comfirmButton.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String userName =  userNameEditText.getText().toString().trim();
						// noticeTextView is set after this listener is registered, but still
						// within onCreate, before any click can arrive.
						if(Third_partyCapacity.checkUserName(userName, noticeTextView)&&NetUtil.haveInternet(GetPasswordActivity.this, true))
						{
							new GetPasswordTask().execute();
						}
					}
				});
		
		noticeTextView = (TextView) this.findViewById(R.id.get_notice);

	}
	
	class GetPasswordTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(String... params) {
			
			//找回密码
			result = UserOperate.getPassword(userNameEditText.getText().toString());
			
			// The reply reaches onPostExecute through the result field, not through this return
			// value.
			return null;
		}

		@Override
		protected void onPostExecute(String value) {
			if (!isCancelled()) {
				if (result != null) {
					noticeTextView.setText("");
					try {
						// getString throws JSONException for a missing key; it is printed, and the
						// dialog is still dismissed below.
						if (result.getString("RESULTCODE").equals("0")) {
							Toast.makeText(
									GetPasswordActivity.this, 
									"系统将下发新密码至手机，请用新密码重新进行登录", 
									PiaolalaRuntime.TOAST_DURATION).show();
							GetPasswordActivity.this.finish();
						}
						else {
							noticeTextView.setText(result.getString("RESULTDESC"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null result means the request gave no reply.
					Toast.makeText(GetPasswordActivity.this, "请求失败", PiaolalaRuntime.TOAST_DURATION).show();
				}
				dismissNetDialog();
				super.onPostExecute(value);
			}

		}
	}

}
