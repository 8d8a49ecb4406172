/*
 * Shows the details of a ticket order. When the intent has extras, the ticketInformation JSON is
 * parsed into fields in onCreate and initData draws them at once. Without extras, getOrder asks
 * the server for ticket information for the current user and fills the same views when the reply
 * arrives. The listener in the field name dials the customer-service number from a string
 * resource. It is attached to the phone frame and, when there is no valid code, to the error
 * frame's phone button.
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

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderResultActivity extends BaseActivity{
	private boolean isMyticket = false;
	private String cinemaName;
	private String hallName;
	private String filmName;
	private String playTime;
	private String orderId;
	private String phone;
	private String code;
	private String orderTime;
	private String price;
	private String filmType;
	private JSONArray seatList;
	private JSONObject filmData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getIntent().getExtras();
		// With extras, isMyticket is set even when parsing fails, so no server request is made.
		// Fields that were never set stay null, and initData stops at the first one it needs.
		if (bundle != null) {
			try {
				JSONObject resultData = new JSONObject(bundle.getString("ticketInformation"));
				orderId = resultData.optString("ORDERID");
				code = resultData.optString("VALIDCODE");
				filmName = resultData.optString("FILMNAME");
				cinemaName = resultData.optString("CINEMANAME");
				hallName = resultData.optString("HALLNAME");
				orderTime = resultData.optString("ORDERDATE");
				playTime = resultData.optString("FILMTIME");
				price = resultData.optString("TOTALPRICE");
				filmType = resultData.optString("TICKETNAME");
				seatList = resultData.optJSONArray("SEATS");
				phone = resultData.optString("MOBILEPHONE");
				isMyticket = true;
				
			} catch (Exception e) {
				isMyticket = true;
			}
		} 
		
		// The layout must be set before initData, because initData looks its views up with
		// findViewById.
		setContentView(R.layout.orderseat_success);
		initData();
		initListener();
		// Without extras, the order is fetched only if NetUtil reports a connection. Otherwise the
		// layout keeps its default texts.
		if (!isMyticket) {
	 		if (NetUtil.haveInternet(OrderResultActivity.this,true)) {
				new getOrder().execute();
			}
		}
	}

	public void initData() {
		// Any exception, such as a null code when parsing failed, ends the method quietly and
		// leaves the views after that point at their layout defaults.
		try {
		if (isMyticket) {
		TextView view = (TextView)findViewById(R.id.orderid);
		TextView codeView = (TextView)findViewById(R.id.code);

		// optString returns "" rather than null for a missing key, which shows the error frame.
		if (code.length() > 0) {
			codeView.setText(code.trim());
			findViewById(R.id.ok_frame).setVisibility(View.VISIBLE);
			findViewById(R.id.error_frame).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ok_frame).setVisibility(View.GONE);
			findViewById(R.id.error_frame).setVisibility(View.VISIBLE);
			findViewById(R.id.phone_button).setOnClickListener(name);
		}

		TextView cinemaNameView = (TextView)findViewById(R.id.cinemaname);
		System.out.println(cinemaName);
		cinemaNameView.setText(cinemaName);
		TextView filmNameView = (TextView)findViewById(R.id.filmname);
		filmNameView.setText(filmName);
		TextView playTimeView = (TextView)findViewById(R.id.playtime);
		playTimeView.setText(playTime);
		TextView orderTimeView = (TextView)findViewById(R.id.ordertime);
		orderTimeView.setText(orderTime);
		TextView hallNameView = (TextView)findViewById(R.id.hallname);
		hallNameView.setText(hallName);
		TextView ordernoTextView = (TextView)findViewById(R.id.orderno);
		ordernoTextView.setText(orderId);
		TextView phoneTextView = (TextView)findViewById(R.id.receivephone);
		phoneTextView.setText(phone);
		TextView seatView = (TextView)findViewById(R.id.seat);
		StringBuffer seatBuffer = new StringBuffer();
		// A null seatList, meaning SEATS is absent, leaves the seat field empty.
		for (int i = 0; seatList != null && i < seatList.length(); i++) {
			JSONObject seatObject = seatList.optJSONObject(i);
			seatBuffer.append(seatObject.opt("SEATRX")+"排"+seatObject.opt("SEATRY")+"座");
			if (seatList.length()!=1&&i!=(seatList.length()-1)) {
				seatBuffer.append("　");
			}
		}
		seatView.setText(seatBuffer);
		TextView orderPriceView = (TextView)findViewById(R.id.orderprice);
		orderPriceView.setText(price+"元");
		}
	
		} catch (Exception e) {
		}
	}
	

	public void initListener() {
		RelativeLayout phoneLayout = (RelativeLayout)findViewById(R.id.phone_frame);
		// The phone frame always gets the dial listener. The error frame's button gets it only
		// when there is no valid code.
		phoneLayout.setOnClickListener(name);
	}
	
	
	private class getOrder extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}
		@Override
		protected String doInBackground(String... params) {
			JSONObject json = null;
			// A null userId is sent as "", so the request is still made for a user who is not
			// logged in.
			json = PaymentOperate.loadTicketInformation(DataCacheManagement.accountData.userId == null?"":DataCacheManagement.accountData.userId, 1, 1);
			// Unlike NormalPayActivity's tasks, a missing reply stays null here, and the
			// constructor below rejects it.
			String result = null;
			if (json != null) {
				result = json.toString();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
				if (isCancelled()) {
					return;
				}
			
				try {
					// A null result makes the JSONObject constructor throw, and the catch says so.
					// The dialog is still dismissed below.
					JSONObject resultData = new JSONObject(result);
					filmName = resultData.optString("FILMNAME");
					cinemaName = resultData.optString("CINEMANAME");
					hallName = resultData.optString("HALLNAME");
					playTime = resultData.optString("FILMTIME");
					orderTime = resultData.optString("ORDERDATE");
					price = resultData.optString("TOTALPRICE");
					filmType = resultData.optString("TICKETNAME");
					seatList = resultData.optJSONArray("SEATS");
					orderId = resultData.optString("ORDERID");
					code = resultData.optString("VALIDCODE");
					phone = resultData.optString("MOBILEPHONE");
					TextView codeView = (TextView)findViewById(R.id.code);
					// optString returns "" rather than null, so this check always passes. Unlike
					// initData, this path never switches between the ok and error frames.
					if (code != null) {
						codeView.setText(code);
					}
					TextView cinemaNameView = (TextView)findViewById(R.id.cinemaname);
					System.out.println(cinemaName);
					cinemaNameView.setText(cinemaName);
					TextView filmNameView = (TextView)findViewById(R.id.filmname);
					filmNameView.setText(filmName);
					TextView playTimeView = (TextView)findViewById(R.id.playtime);
					playTimeView.setText(playTime);
					TextView orderTimeView = (TextView)findViewById(R.id.ordertime);
					orderTimeView.setText(orderTime);
					TextView hallNameView = (TextView)findViewById(R.id.hallname);
					hallNameView.setText(hallName);
					TextView ordernoTextView = (TextView)findViewById(R.id.orderno);
					ordernoTextView.setText(orderId);
					TextView seatView = (TextView)findViewById(R.id.seat);
					TextView phoneTextView = (TextView)findViewById(R.id.receivephone);
					phoneTextView.setText(phone);
					StringBuffer seatBuffer = new StringBuffer();
					// Same seat formatting as in initData, so a change to one should be made in
					// both.
					for (int i = 0; seatList != null && i < seatList.length(); i++) {
						JSONObject seatObject = seatList.optJSONObject(i);
						seatBuffer.append(seatObject.opt("SEATRX")+"排"+seatObject.opt("SEATRY")+"座");
						if (seatList.length()!=1&&i!=(seatList.length()-1)) {
							seatBuffer.append("　");
						}
					}
					seatView.setText(seatBuffer);
					TextView orderPriceView = (TextView)findViewById(R.id.orderprice);
					orderPriceView.setText(price+"元");
					
				} catch (Exception e) {
					Toast.makeText(OrderResultActivity.this, "获取订单信息失败！", Toast.LENGTH_SHORT).show();
				}
			// Reached after both success and failure, but not when the task was cancelled, because
			// that case returns earlier.
			dismissNetDialog();
			super.onPostExecute(result);
		}
	}
	
	// 拨打客服电话
	View.OnClickListener name = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String strMobile = OrderResultActivity.this.getString(R.string.telephone_num);
			// ACTION_CALL dials the number at once instead of opening the dialer, and it needs the
			// CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strMobile));
			startActivity(intent);
		}
	};
}
