/*
 * Lets the user change the password. A button click checks the length of both entered passwords on
 * the main thread, then a ModifyTask sends them to UserOperate.modifyPassword in the background
 * while a loading dialog shows. Results and length errors travel as messages to mHandler. A what 0
 * message toasts success and closes the screen, and a what 1 message shows its error text in
 * noticeTextView.
 */
package com.qualatec.piaolala.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * lets the user change the password
 */

public class ModifyPasswordActivity extends BaseActivity {

	private EditText oldPasswordEditText, newPasswordEditText;
	private Button modifyPasswordButton;
	private TextView noticeTextView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		initView();
	}

	public void initView() {
		oldPasswordEditText = (EditText) findViewById(R.id.old_password);
		newPasswordEditText = (EditText) findViewById(R.id.new_password);
		// Both fields follow the shared PiaolalaRuntime.editTextStatus flag, so they can start
		// disabled.
		oldPasswordEditText.setEnabled(PiaolalaRuntime.editTextStatus);
		newPasswordEditText.setEnabled(PiaolalaRuntime.editTextStatus);

		modifyPasswordButton = (Button) findViewById(R.id.modify_password);
		noticeTextView = (TextView) findViewById(R.id.modify_notice);

		modifyPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPassword = oldPasswordEditText.getText().toString().trim();
				String newPassword = newPasswordEditText.getText().toString().trim();

				// check the length of both passwords
				if (checkPassword(oldPassword) && checkPassword(newPassword)) {
					// Reaching this line means both lengths passed. Because of the &&, the new
					// password is checked only after the old one passes, so at most one length
					// error shows. The task then reads both fields again itself.
					ModifyTask modifyTask = new ModifyTask();
					modifyTask.execute();
				}
			}
		});

	}

	public void modifyPassword() {
		String oldPassword = oldPasswordEditText.getText().toString().trim();
		String newPassword = newPasswordEditText.getText().toString().trim();
		// Runs inside ModifyTask.doInBackground. The soft keyboard is hidden with the focused
		// view's window token before the request.
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// A blocking server call. A null result sends no message, so the screen stays as it was
		// once the loading dialog closes.
		JSONObject result = UserOperate.modifyPassword(oldPassword, newPassword); // connect
		if (result != null) {
			noticeTextView.setVisibility(View.INVISIBLE);
			try {
				// RESULTCODE '0' sends what 0 for success. Any other code sends what 1 with
				// RESULTDESC as the text to show, and a JSONException from a missing key is only
				// printed.
				if (result.getString("RESULTCODE").equals("0")) {
					/***************************************************************************** 
					 * password modification is OK
					 *****************************************************************************/
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				} else { // modification fails and show the error message
					String errorMessage = result.getString("RESULTDESC");
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("errorMessage", errorMessage);
					msg.setData(bundle);
					msg.what = 1;
					System.out.println(errorMessage);
					mHandler.sendMessage(msg); // 显示错误的提示
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * to check if the password length is 6-16
	 * 
	 * @return true,the password length is right
	 */
	private boolean checkPassword(String password) {
		boolean notice = true;
		// Bounds are inclusive and apply to the trimmed text: 5 characters fail, 6 and 16 pass,
		// and 17 fail. A failure is reported through mHandler as what 1, the same path as a server
		// error.
		if ((password.length() < 6) || (password.length() > 16)) {
			notice = false;
			String errorMessage = "密码长度应为6~16个字符";
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("errorMessage", errorMessage);
			msg.setData(bundle);
			msg.what = 1;
			mHandler.sendMessage(msg); // 显示错误的提示
		} else {
			noticeTextView.setVisibility(View.INVISIBLE);
		}
		return notice;
	}

	/**
	 * Moves the server call off the main thread. onPreExecute shows the loading dialog, and
	 * onPostExecute closes it after modifyPassword returns, whatever the outcome.
	 */
	class ModifyTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(String... params) {
			modifyPassword();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissNetDialog();
			super.onPostExecute(result);
		}

	}

	// the handler of modify password
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created with the activity on the main thread, so these branches run
			// there. what 0 toasts and closes the screen, and what 1 puts the errorMessage text
			// into noticeTextView and makes it visible.
			switch (msg.what) {
			case 0: {
				/***************************************************************************** 
				 * modification success，close this screen
				 *****************************************************************************/
				Toast.makeText(ModifyPasswordActivity.this, "恭喜，您的密码修改成功", PiaolalaRuntime.TOAST_DURATION).show();
				finish();
			}
				break;
			case 1: { // modification fail
				String errorMessage = msg.getData().getString("errorMessage");
				noticeTextView.setText(errorMessage); // show the result
				noticeTextView.setVisibility(View.VISIBLE);
			}
				break;
			default:
				break;
			}
		}

	};

}
