/*
 * Shows a membership card's balance against the order cost and, when the balance covers it, pays
 * the order with the card. onCreate gathers order and card fields from the extras and parses the
 * card reply passed as "result". initData works out the remaining balance in payPrice, and its
 * sign decides whether the button pays or just closes. PayCustomer sends the payment in the
 * background and, on success, reports ISORDERSUCCESS so the screens that opened this one close
 * too. A failed payment sets isPayError, which changes what the back key reports.
 */
package com.qualatec.piaolala.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员卡查询结果页面：显示会员卡余额并用会员卡支付
 */
public class CustomerResultActivity extends BaseActivity {

	private float payPrice; // 支付后会员卡剩余的点数
	private String marketId = ""; // 影院编号
	private String coupon = ""; // 优惠券编号
	private String phone;
	private String price; // 订单费用
	private TextView orderprice;
	private TextView customerN;
	private String customId;
	private String customPassword;
	private JSONObject rObject;
	private String orderId;
	private int resultCode = -1;
	private Button payButton;
	private boolean isPayError = false; // 支付错误的时候，默认为没有支付错误，单击返回键，就直接关闭了

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		price = bundle.getString("price");
		phone = bundle.getString("phone");
		customId = bundle.getString("customId");
		customPassword = bundle.getString("customPassword");
		marketId = bundle.getString("marketId");
		// marketId and coupon fall back to empty strings, so payOrder receives a non-null value
		// for both.
		marketId = (marketId != null) ? marketId : "";
		coupon = bundle.getString("couponName");
		coupon = (coupon != null) ? coupon : "";
		try {
			// This is the JSON string CustomerActivity stored under "result" after a successful
			// card check.
			rObject = new JSONObject(bundle.getString("result"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		orderId = bundle.getString("orderId");
		// The layout is set after the extras are read but before initData, whose findViewById
		// calls need it.
		setContentView(R.layout.customer_result);
		initData();
		initListener();
	}

	public void initData(){
		// A blank or "null" balance and a blank price count as 0 before the subtraction; otherwise
		// both must be numeric strings for Float.parseFloat. Example: CUSTOMERPRICE "50" and price
		// "35.5" give payPrice 14.5 and a confirm button. A balance of "30" gives -5.5 and a back
		// button.
		String cPrice = rObject.optString("CUSTOMERPRICE");
		cPrice = (cPrice.equals("") || cPrice == null || cPrice.equals("null") ? "0" : cPrice);
		price = (price == null || price.equals("")) ? "0" : price;
		payPrice = Float.parseFloat(cPrice) - Float.parseFloat(price);
		orderprice = (TextView) findViewById(R.id.orderprice);
		orderprice.setText(price + "元"); // 显示订单费用
		customerN = (TextView) findViewById(R.id.customerprice);
		// The same price figure is shown again with the points unit, matching the plain
		// subtraction used for payPrice.
		customerN.setText(price + "点");
		TextView customerid = (TextView) findViewById(R.id.customerid);
		customerid.setText(customId); // 显示会员卡号
		TextView customerRemain = (TextView) findViewById(R.id.customerremain);
		customerRemain.setText(cPrice + "点"); // 显示会员卡剩余点数
		TextView tip1 = (TextView) findViewById(R.id.tip1);
		payButton = (Button) findViewById(R.id.pay);
		// 显示积分卡的折算情况
        if(payPrice < 0){
            tip1.setText("提示：点数不足，请选择其他的支付方式！");
            payButton.setText("返回");
        }else {
            payButton.setText("确认");
        }
	}

	public void initListener(){
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// payPrice is fixed in initData, so with an insufficient balance this button only
				// closes the screen.
				if (payPrice < 0) {
					finish();
				} else {
					// The card number and password are passed as task parameters and arrive in
					// doInBackground as arg0[0] and arg0[1].
					if (NetUtil.haveInternet(CustomerResultActivity.this, true))
						new PayCustomer().execute(customId, customPassword);
				}
			}
		});
	}

	//按下的物理键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After a failed payment, Back reports ISORDERSUCCESS. CustomerActivity's onActivityResult
        // then finishes and forwards the same code to its own caller.
        if (KeyEvent.KEYCODE_BACK == keyCode && isPayError) {
            setResult(DataCacheManagement.ISORDERSUCCESS);
        }
        return super.onKeyDown(keyCode, event);
    }

	private class PayCustomer extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(String... arg0) {
			// payOrder receives the current city id, the order, the card credentials, the coupon,
			// the cinema and the phone, with the constant "107" passed unchanged as the last
			// argument.
			JSONObject temp = PaymentOperate
					.payOrder(DataCacheManagement.curCityId, orderId, arg0[0], arg0[1],
							coupon, marketId, phone, "107");
			return temp.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				dismissNetDialog();
				// This local rObject shadows the field, so the card reply parsed in onCreate is
				// left untouched.
				JSONObject rObject = null;
				try {
					rObject = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (rObject != null) {
					if ("0".equals(rObject.optString("RESULTCODE"))) {
						UIManagementModule.startActivity(CustomerResultActivity.this, PaySuccessActivity.class,null);
						// The success code is set before finish, so CustomerActivity and the
						// screens before it close in turn.
						CustomerResultActivity.this.setResult(DataCacheManagement.ISORDERSUCCESS);
						finish();
					} else {
						isPayError = true; // 购票过程中出现了错误
						Toast.makeText(CustomerResultActivity.this,rObject.optString("RESULTDESC"), PiaolalaRuntime.TOAST_DURATION).show();
					}
				}
			}
		}
	}
}
