/*
 * Shows the detail of one commodity voucher order. Views are bound once in onCreate, but data and
 * listeners are applied again on every onResume. With intent extras, it parses the
 * "ticketInformation" JSON and fills the views, showing either the code frame or an error frame
 * with a call button. Without extras, it runs LoadOrder, which fetches the order for the current
 * user in the background and fills the same views. Both paths treat ORDERSTATE "1" as not yet
 * redeemed.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONObject;

/**
 * 商品详情展示
 * 
 */
public class CommodityDetailActivity extends BaseActivity {

	private TextView orderId;
	private TextView validCode;
	private TextView validays;
	private TextView cinemaName;
	private TextView orderType;
	private TextView orderDate;
	private TextView orderState;
	private TextView totolPrice;
	private JSONObject ticketInformation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commodity_ticketdetail);
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so the extras are parsed again and the views refilled every time
		// the screen returns.
		initData();
		initListener();
	}

	private void findViews() {
		orderId = (TextView) findViewById(R.id.orderid);
		validCode = (TextView) findViewById(R.id.validcode);
		validays = (TextView) findViewById(R.id.validdays);
		cinemaName = (TextView) findViewById(R.id.cinemaname);
		orderType = (TextView) findViewById(R.id.tickettype);
		orderDate = (TextView) findViewById(R.id.orderdate);
		orderState = (TextView) findViewById(R.id.orderstate);
		totolPrice = (TextView) findViewById(R.id.totalprice);
	}

	private void initData() {
		try {
			Bundle bundle = getIntent().getExtras();
			if (null != bundle) {

				// A missing or malformed extra throws, and the empty catch below swallows it, so
				// the views keep their layout defaults.
				ticketInformation = new JSONObject(bundle
						.getString("ticketInformation"));
				if (null != ticketInformation && ticketInformation.length() > 0) {
					orderId.setText(ticketInformation.optString("ORDERID"));

					String code = ticketInformation.optString("VALIDCODE");
					// optString gives "" for a missing code, which shows the error frame.
					if (code.length() > 0) {
						validCode.setText(code);
						this.findViewById(R.id.code_frame).setVisibility(
								View.VISIBLE);
						this.findViewById(R.id.error_frame).setVisibility(
								View.GONE);
					} else {
						// Without a code, the ok frame is hidden and the error frame offers a
						// button that dials the number from R.string.telephone_num using
						// ACTION_CALL.
						this.findViewById(R.id.ok_frame).setVisibility(
								View.GONE);
						this.findViewById(R.id.error_frame).setVisibility(
								View.VISIBLE);
						this.findViewById(R.id.phone_button)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										String strMobile = getString(R.string.telephone_num);
										Intent intent = new Intent(
												Intent.ACTION_CALL,
												Uri.parse("tel:" + strMobile));
										startActivity(intent);
									}
								});
					}

					validays.setText("有效期至"
							+ ticketInformation.optString("VALIDDAYS"));

					// ORDERSTATE "1" shows "未兑换" in opaque red; any other value, including a
					// missing one, shows "已兑换" in opaque blue.
					if (ticketInformation.optString("ORDERSTATE").equals("1")) {
						orderState.setText("未兑换");

						orderState.setTextColor(0xfffa3245);
					} else {
						orderState.setText("已兑换");

						orderState.setTextColor(0xff009cd0);
					}
					cinemaName.setText(ticketInformation.optString("CINEMANAME"));
					orderType.setText(ticketInformation.optString("TICKETNAME"));
					orderDate.setText(ticketInformation.optString("ORDERDATE"));
					totolPrice.setText(String.valueOf(ticketInformation
							.optString("TOTALPRICE")) + "元");

				}

			} else {
				// With no extras, the order is loaded from the server instead.
				LoadOrder lo = new LoadOrder();
				lo.execute();

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Makes the phone frame dial the same support number; it is re-registered on each resume.
	 */
	public void initListener() {
		RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone_frame);
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String strMobile = getString(R.string.telephone_num);
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + strMobile));
				startActivity(intent);
			}
		});
	}

	/**
	 * 加载用户订单信息
	 * 
	 */
	class LoadOrder extends AsyncTask<String, String, String> {

		/**
		 * A null user ID is sent as "". The response is stored in the shared ticketInformation
		 * field for onPostExecute.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			ticketInformation = PaymentOperate.loadTicketInformation(
					DataCacheManagement.accountData.userId == null ? ""
							: DataCacheManagement.accountData.userId, 1, 1);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				return;
			}

			try {
				// Unlike the extras path, this path writes VALIDCODE directly and never switches
				// between the code and error frames.
				if (null != ticketInformation && ticketInformation.length() > 0) {
					orderId.setText(ticketInformation.optString("ORDERID"));

					validCode.setText(ticketInformation.optString("VALIDCODE"));
					validays.setText("有效期至"
							+ ticketInformation.optString("VALIDDAYS"));
					cinemaName.setText(ticketInformation.optString("CINEMANAME"));
					orderDate.setText(ticketInformation.optString("ORDERDATE"));
					orderType.setText(ticketInformation.optString("TICKETNAME"));
					totolPrice.setText(String.valueOf(ticketInformation
							.optString("TOTALPRICE")) + "元");

					if (ticketInformation.optString("ORDERSTATE").equals("1")) {
						orderState.setText("未兑换");
						orderState.setTextColor(0xfffa3245);
					} else {
						orderState.setText("已兑换");
						orderState.setTextColor(0xff009cd0);
					}
				} else {
					// A null or empty response is reported as a failure to get the redemption
					// code.
					Toast.makeText(CommodityDetailActivity.this,
							"抱歉，获取兑换码失败",
							PiaolalaRuntime.TOAST_DURATION).show();
				}
			} catch (Exception e) {

			}
			// Also runs after a swallowed exception, because the catch above is empty.
			dismissNetDialog();
		}
	}

}
