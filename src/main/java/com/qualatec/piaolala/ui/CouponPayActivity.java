/*
 * Collects a coupon code, checks it with the server in the background, and on success hands the
 * order on to NormalPayActivity with the coupon's details added. The order's marketId, price,
 * phone and orderId arrive as launch extras in onCreate. onClick validates the input and starts
 * CheckCoupon, whose onPostExecute either shows the server's message or opens the next screen for
 * a result. When that screen ends with ISORDERSUCCESS, onActivityResult passes the same code back
 * to this screen's caller and closes.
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
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券
 */
public class CouponPayActivity extends BaseActivity implements View.OnClickListener {
	private TextView noticeTextView;
	private EditText couponPassword;
	private Button submit;
	private String marketId;
	private String price;
	private String phone;
	private String orderId;
	private int resultCode = -1;
	private TextView timeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		// An intent with no extras leaves bundle null, so callers must supply these keys when
		// launching this screen.
		Bundle bundle = getIntent().getExtras();
		marketId = bundle.getString("marketId");
		price = bundle.getString("price");
		phone = bundle.getString("phone");
		orderId = bundle.getString("orderId");
		initData();
		initListener();
	}

	public void initData(){
		noticeTextView = (TextView)findViewById(R.id.coupon_notice);
		couponPassword = (EditText)findViewById(R.id.coupon_password);
		submit = (Button)findViewById(R.id.submit);
	}
	public void initListener(){
		submit.setOnClickListener(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a plain back from the payment screen, leaves this screen
		// open so another coupon can be tried.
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
			// Only an empty field is rejected here; any non-empty code, even one of spaces, is
			// sent to the server.
			if (couponPassword.getText().length() == 0) {
				noticeTextView.setText("优惠券号不能为空");
			} else {
				if (NetUtil.haveInternet(this, true))
					new CheckCoupon().execute();
			}
			break;
		}
	}
	private class CheckCoupon extends AsyncTask<String,String,String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}
		@Override
		protected String doInBackground(String... params) {
			JSONObject result = PaymentOperate.checkCoupon(
					couponPassword.getText().toString(), marketId,
					orderId);
			return result.toString();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				dismissNetDialog();
				JSONObject rObject = null;
				try {
					rObject = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The old notice is cleared first so a stale error is not left beside a new
				// result. If the reply could not be parsed, the notice simply stays blank.
				noticeTextView.setText("");
				if (rObject != null) {
					// RESULTCODE "0" counts as success. A missing code reads as "" through
					// optString and is treated as a failure.
					if ("0".equals(rObject.optString("RESULTCODE"))) {
						// Starting from the launch extras forwards orderId and price along with
						// the coupon fields. couponName carries the server's COUPONID, which
						// CustomerResultActivity reads as its coupon number.
						Bundle bundle = getIntent().getExtras();
						bundle.putString("couponName",rObject.optString("COUPONID"));
						bundle.putString("couponPrice",rObject.optString("PRICE"));
						bundle.putString("couponCode",couponPassword.getText().toString());
						bundle.putString("phone",phone);
						bundle.putString("marketId",marketId);
						UIManagementModule.startActivityForResult(CouponPayActivity.this,NormalPayActivity.class, bundle, 0);
					} else {
						noticeTextView.setText(rObject.optString("RESULTDESC"));
					}
				}
			}
		}
	}
}
