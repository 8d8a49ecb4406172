/*
 * Asks for a membership card number and password, verifies them with the server in the background,
 * and on success opens CustomerResultActivity with the card reply. onClick checks the number, then
 * the password through Third_partyCapacity.checkPassword, then connectivity, and stops at the
 * first failure. Only after all three pass is CheckCustomer started. The raw JSON reply travels on
 * as the "result" extra with the typed number and password. An ISORDERSUCCESS result coming back
 * is forwarded to this screen's caller before this screen finishes.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.Third_partyCapacity;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员,获取会员卡信息
 */
public class CustomerActivity extends BaseActivity implements View.OnClickListener {
	private TextView noticeTextView;
	private EditText customId;
	private EditText customPassword;
	private Button submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer);
		initData();
		initListener();
	}
	
	public void initData(){
		noticeTextView = (TextView) findViewById(R.id.customer_notice);
		customId = (EditText) findViewById(R.id.customer_id);
		customPassword = (EditText) findViewById(R.id.customer_password);
		submit = (Button) findViewById(R.id.submit);
	}
	public void initListener(){
		submit.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case DataCacheManagement.ISORDERSUCCESS:
			setResult(DataCacheManagement.ISORDERSUCCESS);
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			// The number is trimmed only for this test, so a blank entry is refused, but
			// CheckCustomer sends the untrimmed text.
			if (customId.getText().toString().trim().length() == 0) {
				noticeTextView.setText("请输入正确的会员卡号");
				noticeTextView.setVisibility(View.VISIBLE);
				break;
			} 
			// The notice view is handed to checkPassword as well. A passing password hides the
			// notice, so an earlier number error disappears.
			if (Third_partyCapacity.checkPassword(customPassword.getText().toString().trim(),noticeTextView)) {
				noticeTextView.setVisibility(View.INVISIBLE);
			} else {
				noticeTextView.setText("请输入正确的密码");
				noticeTextView.setVisibility(View.VISIBLE);
				break;
			}
			// Without a connection the click just ends; the task is never created.
			if (!NetUtil.haveInternet(this, true)) {
				break;
			}
			new CheckCustomer().execute();
			break;
		}
	}
	private class CheckCustomer extends AsyncTask<String,String,String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}
		@Override
		protected String doInBackground(String... arg0) {
			JSONObject temp = PaymentOperate.checkCustomer(customId.getText().toString(),customPassword.getText().toString());
			// A null reply from checkCustomer becomes a null result, which onPostExecute skips
			// without showing anything.
			if(temp!=null){
				return temp.toString();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the cancellation check, so it closes even for a
			// cancelled task.
			dismissNetDialog();
			if(!isCancelled()){
				JSONObject rObject = null;
				// This unbraced if guards only the try block. A null result leaves rObject null,
				// and nothing is shown.
				if(result!=null)
				try {
					rObject = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (rObject != null) {
					if ("0".equals(rObject.optString("RESULTCODE"))) {
						// The extras that launched this screen are passed on with the card fields.
						// CustomerResultActivity reads price, phone, orderId, marketId and
						// couponName from them.
						Bundle bundle = getIntent().getExtras();
						bundle.putString("customId", customId.getText().toString());
						bundle.putString("customPassword",customPassword.getText().toString());
						bundle.putString("result",result);
						UIManagementModule.startActivityForResult(CustomerActivity.this, CustomerResultActivity.class, bundle, 0);
					} else {
						noticeTextView.setText(rObject.optString("RESULTDESC"));
						noticeTextView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
