/*
 * Confirms a commodity voucher order and lets the user pay for it. onCreate fills the summary
 * views from the launching intent's extras, then, if a network is available, submits the order in
 * the background with submitOrder. On success, the returned order ID and the PREWAYS discount list
 * are stored in fields, and the list is shown. Tapping a list entry or the normal pay button first
 * checks the phone number. It then starts a coupon or normal pay activity, or runs payOrder, which
 * opens a web payment page at the returned URL. onActivityResult takes a phone number back from
 * the contact picker and passes an order-success result up to the caller.
 */
package com.qualatec.piaolala.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.adapter.CheapPayAdapter;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品订单确认页面
 * 
 */
public class CommodityConfirmActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private String cinemaCode;
	public ProgressDialog mProgress;
	private TextView cinemaName, validateTime, ticketType, ticketPrice,
			ticketAmount, oldpPrice, serviceprice;
	private int ticketNumber;
	private ListView payList;
	private ImageButton normalPay;
	private Button contact;
	private Button deletetelephone;
	private EditText telephone;
	private JSONObject orderData, certificater;
	private JSONArray payData;
	private String servicePrice;
	private boolean isSelectedStreak;

	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets a shared static flag to mark the payment now under way as a commodity payment.
		DataCacheManagement.isCommodityPay = true;
		setContentView(R.layout.commodity_confirm);
		// findViews must run before initData, because initData writes into the views it binds.
		findViews();

		initData();
		if (NetUtil.haveInternet(this, true)) {
			new submitOrder().execute();
		}

	}

	private void findViews() {
		cinemaName = (TextView) findViewById(R.id.cinemaname);
		validateTime = (TextView) findViewById(R.id.validatetime);
		ticketType = (TextView) findViewById(R.id.tickettype);
		ticketPrice = (TextView) findViewById(R.id.ticketprice);
		ticketAmount = (TextView) findViewById(R.id.ticketamount);
		oldpPrice = (TextView) findViewById(R.id.oldprice);
		serviceprice = (TextView) findViewById(R.id.serviceprice);
		contact = (Button) findViewById(R.id.contact);
		deletetelephone = (Button) findViewById(R.id.deletetelephone);
		telephone = (EditText) findViewById(R.id.telephone);
		// Whether the number can be edited comes from a global runtime flag, not from this screen.
		telephone.setEnabled(PiaolalaRuntime.editTextStatus);
		telephone
				.setText("".equals(DataCacheManagement.accountData.mobile) ? ""
						: DataCacheManagement.accountData.mobile);
		// Puts the cursor after the prefilled number; an 11-character number leaves it at index
		// 11.
		telephone
				.setSelection(telephone.getText() == null ? 0
						: telephone.getText().length());

		telephone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start,
					int before, int count) {
				// The clear button follows the trimmed text, so a field holding only spaces hides
				// it.
				if (s.toString().trim().length() == 0) {
					deletetelephone.setVisibility(View.INVISIBLE);
				} else {
					deletetelephone.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

	}

	/**
	 * certificater starts as an empty object, so its later optString calls in submitOrder return
	 * "" when there are no extras or parsing fails.
	 */
	private void initData() {
		certificater = new JSONObject();
		try {
			Bundle bundle = getIntent().getExtras();
			if (null != bundle) {
				cinemaCode = bundle.getString("cinemaId");

				cinemaName.setText(bundle.getString("cinemaName"));
				validateTime.setText(bundle.getString("validateTime"));
				ticketNumber = bundle.getInt("num");
				// A malformed "certificater" extra throws here and skips the remaining setText
				// calls; the listeners below are still wired because they sit after the try.
				certificater = new JSONObject(bundle.getString("certificater"));
				// For example, COMMODITYNAME "X" and num 2 display as "X兑换券(2张)".
				ticketType
						.setText(String.valueOf(certificater
								.optString("COMMODITYNAME"))
								+ "兑换券(" + String.valueOf(ticketNumber) + "张)");
				ticketPrice.setText(String.valueOf(certificater
						.optString("COMMODITYPRICE")) + "元/张");
				servicePrice = certificater.optString("SERVICEPRICE");

				serviceprice.setText("（含服务费" + servicePrice + "元）");
				ticketAmount.setText(String.valueOf(bundle.getString("price"))
						+ "元");
				oldpPrice.setText(String.valueOf(bundle.getString("oldprice"))
						+ "元");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		telephone
				.setText("".equals(DataCacheManagement.accountData.mobile) ? ""
						: DataCacheManagement.accountData.mobile);

		contact.setOnClickListener(this);
		deletetelephone.setOnClickListener(this);
		payList = (ListView) findViewById(R.id.paytype);
		payList.setOnItemClickListener(this);
		normalPay = (ImageButton) findViewById(R.id.normal_pay);
		normalPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reuses the launching extras and adds the pay flags (isCoupon false, empty
				// marketId), the orderId from submitOrder and the button's left offset for the
				// next screen's layout.
				if (checkTelephone()) {
					Bundle bundle = getIntent().getExtras();
					bundle.putBoolean("isCoupon", false);
					bundle.putBoolean("isOrder", false);
					bundle.putString("marketId", "");
					bundle.putString("orderId", orderId);
					bundle.putString("phone", telephone.getEditableText()
							.toString());
					bundle.putInt("left", normalPay.getLeft());
					UIManagementModule.startActivityForResult(
							CommodityConfirmActivity.this,
							NormalPayActivity.class, bundle, 0);
				} else {
					Toast.makeText(CommodityConfirmActivity.this,
							"手机号输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Valid only when the trimmed text starts with "1" and is exactly 11 characters; ten
	 * characters, or a leading "0", fails. On failure it also shows its own toast.
	 */
	private boolean checkTelephone() {
		boolean validate = true;
		String telephoneNumber = telephone.getText().toString().trim();
		if (null == telephoneNumber || !telephoneNumber.startsWith("1")
				|| !(telephoneNumber.length() == 11)) {
			Toast.makeText(CommodityConfirmActivity.this, "手机号码不正确",
					PiaolalaRuntime.TOAST_DURATION).show();
			validate = false;
		}
		return validate;
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.deletetelephone:
			if (telephone.getText().length() > 0) {
				telephone.setText("");
			}
			break;
		case R.id.contact:
			// Request code 0 routes the chosen contact back through onActivityResult.
			this.startActivityForResult(new Intent(this, ContactActivity.class),
					0);
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes the tip dialog that submitOrder opened, if it is still up, when any child
		// activity returns.
		if (null != tip && tip.isShowing())
			tip.dismiss();
		// A bundle returned with both codes 0 is taken as the contact picker's answer; its
		// "telephone" value replaces the field and the cursor moves to the end.
		if (resultCode == 0
				&& requestCode == 0) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (null != bundle) {
					String phone = bundle.getString("telephone");
					telephone.setText(phone);
					telephone.setSelection(telephone.length());
				}
			}
		}
		// An order-success code from any child is passed to this activity's caller, and this
		// screen closes.
		switch (resultCode) {
		case DataCacheManagement.ISORDERSUCCESS:
			setResult(DataCacheManagement.ISORDERSUCCESS);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (checkTelephone()) {
			// PRETYPE selects the path: 2 opens the coupon pay screen with PREID as marketId, 3
			// pays online with PREPAYWAY and PREID, and other values do nothing. A missing or
			// non-numeric PRETYPE makes parseInt throw.
			switch (Integer.parseInt(payData.optJSONObject(position).optString(
					"PRETYPE"))) {
			case 2:
				MobclickAgent.onEvent(CommodityConfirmActivity.this,
						"pll_special_discount_voucher");
				Bundle bundle = getIntent().getExtras();
				bundle.putString("orderId", orderId);
				bundle.putString("marketId", payData.optJSONObject(position)
						.optString("PREID"));
				bundle.putString("phone", telephone.getEditableText()
						.toString());
				bundle.putBoolean("isCoupon", true);
				bundle.putBoolean("isOrder", false);
				bundle.putInt("left", normalPay.getLeft());

				UIManagementModule.startActivityForResult(
						CommodityConfirmActivity.this, CouponPayActivity.class,
						bundle, 0);

				break;
			case 3:
				if (NetUtil.haveInternet(this, true)) {
					new payOrder()
							.execute(payData.optJSONObject(position).optString(
									"PREPAYWAY"), payData.optJSONObject(
									position).optString("PREID"));

				}
				break;
			default:
				break;
			}
		} else {
			Toast.makeText(CommodityConfirmActivity.this, "手机号输入有误，请重新输入！",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Pays the submitted order in the background; params[0] is the pay way and params[1] the
	 * market ID, both taken from a PREWAYS entry.
	 */
	private class payOrder extends AsyncTask<String, String, String> {
		String payWay, marketId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(String... params) {
			payWay = params[0];
			marketId = params[1];
			JSONObject result = PaymentOperate.payOrder(
					DataCacheManagement.curCityId, orderId, "", "", "",
					marketId, telephone.getEditableText().toString(), payWay);

			return result.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			dismissNetDialog();
			if (!isCancelled()) {
				JSONObject order = null;
				try {
					order = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// RESULTCODE "0" means success and opens PayWebActivity at the returned URL; any
				// other code shows the server's RESULTDESC.
				if ("0".equals(order.optString("RESULTCODE"))) {
					Bundle bundle = new Bundle();
					bundle.putString("URL", order.optString("URL"));
					UIManagementModule.startActivityForResult(
							CommodityConfirmActivity.this,
							PayWebActivity.class, bundle, 0);
				} else {
					Toast.makeText(CommodityConfirmActivity.this,
							order.optString("RESULTDESC"),
							PiaolalaRuntime.TOAST_DURATION).show();
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Submits the order. The response is stored in the orderData field rather than returned, so
	 * doInBackground always returns null and onPostExecute reads the field.
	 */
	private class submitOrder extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Sends the ticket count as text, the current user's ID and mobile, the voucher's
				// COMMODITYID and order type "2".
				orderData = PaymentOperate.submitOrder(
						DataCacheManagement.curCityId, cinemaCode, "",
						String.valueOf(ticketNumber),
						DataCacheManagement.accountData.userId,
						DataCacheManagement.accountData.mobile,
						certificater.optString("COMMODITYID"), 2 + "", "",
						null);
			} catch (Exception e) {
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CommodityConfirmActivity.this, "下订单失败！",
								PiaolalaRuntime.TOAST_DURATION).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {

				// If the call threw, orderData stays unset (null on this screen's first run), and
				// the else branch shows the no-response toast.
				if (null != orderData
						&& "0".equals(orderData.optString("RESULTCODE"))) {
					payData = orderData.optJSONArray("PREWAYS");
					orderId = orderData.optString("ORDERID");
					// Publishes the new order ID through shared static state as well as the local
					// field used by the click handlers.
					DataCacheManagement.orderId = null;
					DataCacheManagement.orderId = orderId;

					if (payData != null) {
						System.out.println("payData==" + payData);

						CheapPayAdapter cPayAdapter = new CheapPayAdapter(
								payData, CommodityConfirmActivity.this,
								payList);
						payList.setAdapter(cPayAdapter);
						// The list is sized to hold every entry at 50dp each, minus 6dp; 3 entries
						// at density 2.0 give (150 - 6) * 2 = 288 px.
						float factor = getResources().getDisplayMetrics().density;
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								(int) ((payData.length() * 50
										- 6) * factor));
						lp.topMargin = 10;
						// Lines the list's left edge up with the normal pay button.
						lp.leftMargin = normalPay.getLeft();
						payList.setLayoutParams(lp);
						payList.invalidateViews();

					} else {
						// With no PREWAYS the whole discount section is hidden, leaving only
						// normal pay.
						CommodityConfirmActivity.this.findViewById(
								R.id.paytypeFrame).setVisibility(View.GONE);
					}
					dismissNetDialog();
					// 弹提示框
					String tipString = CommodityConfirmActivity.this
							.getResources().getString(R.string.commodity_tipmsg);

					showTipDialog(tipString, "");

					super.onPostExecute(result);
				} else {
					dismissNetDialog();
					// A failed submission leaves no order to pay, so the normal pay button is
					// disabled.
					ImageButton normalPay = (ImageButton) findViewById(R.id.normal_pay);
					normalPay.setEnabled(false);
					if (null != orderData) {
						Toast.makeText(CommodityConfirmActivity.this,
								orderData.optString("RESULTDESC"),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CommodityConfirmActivity.this,
								"网络无响应，请重试！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
}
