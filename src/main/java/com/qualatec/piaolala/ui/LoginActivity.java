/*
 * Switches one screen between a login form and an account menu according to
 * DataCacheManagement.accountData.hasLogin. LoginTask sends either a phone number and password, or
 * a token from the authorization screen, to UserOperate; on success it saves the account through
 * PiaolalaRuntime and calls loginSuccess. Registration and authorization both start with request
 * code 0 and are told apart by result code. Logout clears the cached account, the saved
 * credentials and the ticket list, and both login and logout set isLoginStateChange.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.Third_partyCapacity;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONObject;

/**
 * 我的账户（第三个标签）：未登录时显示登录，已登录时显示账户。
 * 带 isLogin 打开时为“请先登录”，登录成功后以 102 返回，并带回收到的参数。
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/** 新浪微博授权页，授权后转到含 www.tickets.example/ 的回调地址 */
	private static final String SINA_AUTH_URL = "https://api.t.sina.com.cn/oauth/authorize?oauth_callback=http://www.tickets.example/sina";
	/**
	 * Result codes expected back from RegisteredActivity and SinaAuthActivity.
	 */
	private static final int REGISTER_SUCCESS = 1;
	private static final int SINA_AUTH_SUCCESS = 2;

	private EditText userNameEditText;
	private EditText passwordEditText;
	private TextView noticeTextView;
	/** 当前显示的是否为账户界面 */
	private Boolean accountShown;

	@Override
	protected void onResume() {
		super.onResume();
		// accountShown starts null, so the first resume always builds a view; later resumes
		// rebuild only when hasLogin no longer matches the view on screen.
		if (!Boolean.valueOf(DataCacheManagement.accountData.hasLogin).equals(accountShown)) {
			if (DataCacheManagement.accountData.hasLogin) {
				initAccountView();
			} else {
				initLoginView();
			}
		}
	}

	private void initLoginView() {
		accountShown = false;
		// setContentView replaces the account layout, so the fields are looked up again each time
		// the form is shown.
		setContentView(R.layout.login);
		userNameEditText = (EditText) findViewById(R.id.user_name);
		passwordEditText = (EditText) findViewById(R.id.user_password);
		noticeTextView = (TextView) findViewById(R.id.login_notice);
		findViewById(R.id.user_login).setOnClickListener(this);
		findViewById(R.id.user_register).setOnClickListener(this);
		findViewById(R.id.find_pwd).setOnClickListener(this);
		findViewById(R.id.sina_login).setOnClickListener(this);
	}

	private void initAccountView() {
		accountShown = true;
		setContentView(R.layout.myaccount);
		((TextView) findViewById(R.id.my_account)).setText(DataCacheManagement.accountData.userName);
		findViewById(R.id.my_ticket).setOnClickListener(this);
		findViewById(R.id.my_card).setOnClickListener(this);
		findViewById(R.id.modify_line).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login:
			String userName = userNameEditText.getText().toString().trim();
			String password = passwordEditText.getText().toString().trim();
			// The checks short-circuit in order, so the notice shows the first failure and the
			// network check runs only for valid input.
			if (Third_partyCapacity.checkUserName(userName, noticeTextView)
					&& Third_partyCapacity.checkPassword(password, noticeTextView)
					&& NetUtil.haveInternet(this, true)) {
				new LoginTask(false).execute(userName, password);
			}
			break;
		case R.id.user_register:
			UIManagementModule.startActivityForResult(this, RegisteredActivity.class, null, 0);
			break;
		case R.id.find_pwd:
			Bundle bundle = new Bundle();
			// Prefills the recovery screen with whatever was typed, even if empty.
			bundle.putString("userName", userNameEditText.getText().toString().trim());
			UIManagementModule.startActivity(this, GetPasswordActivity.class, bundle);
			break;
		case R.id.sina_login:
			Bundle auth = new Bundle();
			auth.putString("auth_url", SINA_AUTH_URL);
			UIManagementModule.startActivityForResult(this, SinaAuthActivity.class, auth, 0);
			break;
		case R.id.my_ticket:
			UIManagementModule.startActivity(this, MyTicketActivity.class, null);
			break;
		case R.id.my_card:
			UIManagementModule.startActivity(this, MyCardActivity.class, null);
			break;
		case R.id.modify_line:
			UIManagementModule.startActivity(this, ModifyPasswordActivity.class, null);
			break;
		case R.id.logout:
			logout();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result codes are compared, since both launched screens use request code 0.
		if (resultCode == REGISTER_SUCCESS) {
			// 注册界面已完成登录并保存了账号
			loginSuccess();
		} else if (resultCode == SINA_AUTH_SUCCESS && data != null && NetUtil.haveInternet(this, true)) {
			Uri callback = data.getData();
			// The token becomes the login name and the fixed nickname the secret; both are saved
			// as the third-party account on success.
			new LoginTask(true).execute(callback.getQueryParameter("oauth_token"), "新浪用户");
		}
	}

	private void loginSuccess() {
		// Raised before either branch, so the flag is set even when this screen finishes at once.
		DataCacheManagement.isLoginStateChange = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getBoolean("isLogin")) {
			// Returns LOGIN_SUCCESS with the same extras this screen was opened with.
			setResult(DataCacheManagement.LOGIN_SUCCESS, new Intent().putExtras(extras));
			finish();
		} else {
			initAccountView();
		}
	}

	private void logout() {
		// Memory and saved state are both cleared; saving "" for the tickets makes the next
		// initconfig load null.
		DataCacheManagement.accountData.clear();
		PiaolalaRuntime.saveUserInfo(this, null, null);
		PiaolalaRuntime.saveUnionUserInfo(this, null, null);
		PiaolalaRuntime.saveUserInfoObject(this, null);
		PiaolalaRuntime.saveMyTicket(this, "");
		DataCacheManagement.myTicketDataArray = null;
		DataCacheManagement.isLoginStateChange = true;
		initLoginView();
	}

	/**
	 * 登录（OP 1302），或第三方账号登录（OP 1801）
	 */
	class LoginTask extends AsyncTask<String, String, JSONObject> {
		private final boolean union;
		/**
		 * Kept from doInBackground so onPostExecute can save the exact credentials that succeeded.
		 */
		private String name, secret;

		LoginTask(boolean union) {
			this.union = union;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			name = params[0];
			secret = params[1];
			return union ? UserOperate.unionLogin(name, secret) : UserOperate.login(name, secret);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			dismissNetDialog();
			// Success needs RESULTCODE "0" and a LOGININFO object; a "0" without LOGININFO falls
			// through to the failure branches.
			JSONObject loginInfo = result != null && "0".equals(result.optString("RESULTCODE"))
					? result.optJSONObject("LOGININFO") : null;
			if (loginInfo != null) {
				if (union) {
					UserOperate.readUnionUserInfo(loginInfo);
					PiaolalaRuntime.saveUnionUserInfo(LoginActivity.this, name, secret);
				} else {
					UserOperate.readUserInfo(loginInfo);
					PiaolalaRuntime.saveUserInfo(LoginActivity.this, name, secret);
				}
				PiaolalaRuntime.saveUserInfoObject(LoginActivity.this, loginInfo.toString());
				loginSuccess();
			} else if (result == null || union) {
				Toast.makeText(LoginActivity.this, result == null ? "请求失败" : result.optString("RESULTDESC"),
						PiaolalaRuntime.TOAST_DURATION).show();
			} else {
				noticeTextView.setText(result.optString("RESULTDESC"));
				noticeTextView.setVisibility(View.VISIBLE);
			}
		}
	}
}
