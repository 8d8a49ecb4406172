/*
 * Shows an order's price, reduced by a coupon when there is one, and lets the user pay online
 * through the server, pay by card in CustomerActivity, or place a zero-price order when the coupon
 * covers the whole price. onCreate reads the order from the intent extras before initData and
 * initListener run, because both use those fields. Each network route runs in an AsyncTask that
 * shows the shared net dialog, calls PaymentOperate off the UI thread, and then acts on the
 * RESULTCODE of the JSON reply. The isUPay flag links goToUnionpay to onResume, which reads the
 * plugin's result when the user comes back. A success on the zero-price, plugin or card route sets
 * the result ISORDERSUCCESS and finishes.
 */
package com.qualatec.piaolala.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.alipay.AlipayHandler;
import com.qualatec.piaolala.ability.alipay.BaseHelper;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.adapter.ListItemClickHelp;
import com.qualatec.piaolala.ui.adapter.NormalPayAdapter;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.upomp.bypay.util.UPOMP;
import com.unionpay.upomp.bypay.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Row taps can arrive both as ListView item clicks and through the adapter's ListItemClickHelp
 * callback, and both go to the same payment routes.
 */
public class NormalPayActivity extends BaseActivity implements AdapterView.OnItemClickListener, ListItemClickHelp{

	private String price;
	private String phone;
	private String orderId;
	private ListView payList;
	/**
	 * Left margin in pixels, taken from the extras and applied to the payment list's layout
	 * params.
	 */
	private int left;
	private String marketId = "";
	/**
	 * Set only while a UnionPay plugin launch is pending, so onResume acts only on a result that
	 * this activity started.
	 */
	private boolean isUPay = false;
	private boolean isCoupon = false;
	private boolean isOrder = false;
	private String coupon = "";
	private String couponCode = "";
	private String couponPrice = "";
	private String customerId;
	private String customerPwd;
	private ProgressDialog mProgress;
	TextView priceView;
	Button zeroP;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.normal_pay);
		Bundle bundle = this.getIntent().getExtras();
		price = bundle.getString("price");
		phone = bundle.getString("phone");
		orderId = bundle.getString("orderId");
		isCoupon = bundle.getBoolean("isCoupon");
		isOrder = bundle.getBoolean("isOrder");
		left = bundle.getInt("left");
		marketId = bundle.getString("marketId");
		// Extras that are missing become "", so the coupon and customer values sent to the server
		// are never null.
		marketId = (marketId == null)?"":marketId;
		coupon = bundle.getString("couponName");
		coupon = (coupon == null)?"":coupon;
		couponCode = bundle.getString("couponCode");
		couponCode = (couponCode == null)?"":couponCode;
		couponPrice = bundle.getString("couponPrice");
		couponPrice = (couponPrice == null)?"":couponPrice;
		customerId = bundle.getString("customId");
		customerId = (customerId == null)?"":customerId;
		customerPwd = bundle.getString("customPassword");
		customerPwd = (customerPwd == null)?"":customerPwd;
		
		initData();
		initListener();
	}
	
	public void initData() {
		priceView = (TextView)findViewById(R.id.orderprice);
		payList = (ListView)findViewById(R.id.pay_listview);
		zeroP = (Button)findViewById(R.id.zero_purchase);
		if (isCoupon) {
			LinearLayout couponFrame = (LinearLayout) findViewById(R.id.couponFrame);
			couponFrame.setVisibility(View.VISIBLE);
			
			TextView couponName = (TextView)findViewById(R.id.couponId);
			couponName.setText(coupon);
			TextView couponPrice = (TextView)findViewById(R.id.couponprice);
			couponPrice.setText(this.couponPrice + "元");
			
			// This overwrites price with the price after the coupon, rounded to cents, and later
			// code uses that value. For example "35" minus "10" gives "25.0". Either value failing
			// to parse as a float throws a NumberFormatException out of onCreate.
			price = (Math.round((Float.parseFloat(price) - Float.parseFloat(this.couponPrice)) * 100) / 100f) +"";
			priceView.setText(price + "元");
		} else {
			priceView.setText(price+"元");
		}
		// The zero-price view is chosen only for coupon orders whose reduced price rounds to
		// exactly 0, for example "10" minus "10" gives 0.0.
		if (isCoupon && Float.parseFloat(price) == 0) {
			payList.setVisibility(View.GONE);
			zeroP.setVisibility(View.VISIBLE);
			findViewById(R.id.payway_text).setVisibility(View.GONE);
		} else {
			// The three rows map by position to the cases in onItemClick and onClick: 0 and 1 are
			// online routes and 2 is the card route.
			String[] commodities = new String[]{"0","1","2"};
			NormalPayAdapter normalPayAdapter = new NormalPayAdapter(commodities,this,this);
			payList.setAdapter(normalPayAdapter);
			// The cast requires the list's parent to be a LinearLayout, or a ClassCastException is
			// thrown here.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) payList.getLayoutParams();
			lp.leftMargin = left;
			payList.setLayoutParams(lp);
			payList.setVisibility(View.VISIBLE);
			zeroP.setVisibility(View.GONE);
			findViewById(R.id.payway_text).setVisibility(View.VISIBLE);
		}
		
	}

	public void initListener() {
		payList.setOnItemClickListener(this);
		zeroP.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (NetUtil.haveInternet(NormalPayActivity.this,true)) {
					// The zero-price order goes straight to the server and no payment method is
					// chosen.
					new PayZeroOrder().execute();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 and 1 request a payment order with pay way "105" or "104", which
		// PayOrder.onPostExecute sends to Alipay or the UnionPay plugin. Position 2 opens the card
		// screen.
		switch (position) {
		case 0:
			MobclickAgent.onEvent(this, "pll_alipay");
			if (NetUtil.haveInternet(this,true)) {
				new PayOrder().execute("105");
			}
			break;
			
		case 1:
			//银联支付
			MobclickAgent.onEvent(this, "pll_unionpay");
			if (NetUtil.haveInternet(this,true)) {
				new PayOrder().execute("104");
			}
			break;
		case 2:
			//实体卡支付
			MobclickAgent.onEvent(this, "pll_film_card");
			Bundle bundle = this.getIntent().getExtras();
			if (isCoupon) {
				// The card screen gets the reduced price, so it charges the same amount shown
				// here.
				bundle.putString("price", price);
			}
			// Request code 0. onActivityResult only looks at the result code, so a success there
			// closes this screen as well.
			UIManagementModule.startActivityForResult(this, CustomerActivity.class, bundle, 0);
			break;
			
		default:
			Toast.makeText(this, "对不起暂不支持该支付方式,敬请期待！", Toast.LENGTH_SHORT).show();
			break;
		}

	}
	
	private class PayOrder extends AsyncTask<String, String, String> {
	
		/**
		 * Written in doInBackground and read in onPostExecute, which runs after it on the UI
		 * thread, so the reply is routed by the pay way that was requested.
		 */
		private String payWay;
		
		@Override
		protected String doInBackground(String... params) {
			payWay = params[0];
			JSONObject json = PaymentOperate.payOrder(DataCacheManagement.curCityId,orderId, customerId, customerPwd, coupon, marketId, phone, payWay);
			// A null reply becomes "", which the JSONObject constructor rejects, so onPostExecute
			// shows the generic failure toast.
			String result = "";
			if (json != null) {
				result = json.toString();
			}
			return  result;
		}
		@Override
		protected void onPostExecute(String result) {
			// Dismissed before the cancel check, so the dialog does not stay up when the task was
			// cancelled.
			dismissNetDialog();
			if (isCancelled()) {
				return;
			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				if ("0".equals(jsonObject.optString("RESULTCODE"))) {
					if ("105".equals(payWay)) {
						AlipayHandler alipayHandler = new AlipayHandler(mProgress, NormalPayActivity.this);
						// The server's URL value is handed to the Alipay flow, and AlipayHandler's
						// handler receives its callbacks.
						PaymentOperate.payAlipay(jsonObject.optString("URL"), alipayHandler.mHandler, mProgress,NormalPayActivity.this);
					} else if ("104".equals(payWay)){
						// Any other code with a "0" result shows nothing, because only "105" and
						// "104" are routed.
						NormalPayActivity.this.goToUnionpay(jsonObject.optString("URL"));
					}
				} else {
					Toast.makeText(NormalPayActivity.this, jsonObject.optString("RESULTDESC"), PiaolalaRuntime.TOAST_DURATION).show();
				}
			} catch (Exception e) {
				Toast.makeText(NormalPayActivity.this,"支付失败！", PiaolalaRuntime.TOAST_DURATION).show();
			}
			dismissNetDialog();
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}
	}
	
	private class PayZeroOrder extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// Sends the coupon code, while PayOrder sends the coupon name.
			JSONObject json = PaymentOperate.zeroPayOrder(DataCacheManagement.curCityId, orderId, couponCode , marketId, phone);
			String result = "";
			if (json != null) {
				result = json.toString();
			}
			return  result;
		}
		@Override
		protected void onPostExecute(String result) {
			dismissNetDialog();
			if (isCancelled()) {
				return;
			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				if ("0".equals(jsonObject.optString("RESULTCODE"))) {
					UIManagementModule.startActivity(NormalPayActivity.this, PaySuccessActivity.class, null);
					// The result is set before finish so the caller receives ISORDERSUCCESS.
					NormalPayActivity.this.setResult(DataCacheManagement.ISORDERSUCCESS);
					NormalPayActivity.this.finish();
				} else {
					Toast.makeText(NormalPayActivity.this, jsonObject.optString("RESULTDESC"), PiaolalaRuntime.TOAST_DURATION).show();
				}
			} catch (Exception e) {
				Toast.makeText(NormalPayActivity.this,"支付失败！", PiaolalaRuntime.TOAST_DURATION).show();
			}
			dismissNetDialog();
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}
	}

	private void goToUnionpay(String url){
		//启动银联支付插件
		isUPay = true;
		try {
			Utils.setPackageName("com.qualatec.piaolala");
			UPOMP.init();
			Intent intent =new  Intent("com.unionpay.upomp.bypay.paymain");
			Bundle mBundle=new Bundle();
			// The server's URL value is passed to the plugin under the "xml" key as the order
			// data.
			mBundle.putString("xml", url); //订单的XML信息
			intent.putExtras(mBundle);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			isUPay = false;
			Toast.makeText(this, "银联支付插件启动失败！", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, and the result is read before isUPay is checked, so returning from
		// other screens does nothing when no plugin payment is pending.
		String resultXmlStr=com.unionpay.upomp.bypay.util.UPOMP.getPayResult();
		if(resultXmlStr!=null&&isUPay){
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			try{
				// Turns off DOCTYPE declarations in the plugin's reply. A parser without this
				// feature throws, and the empty catch keeps the default settings.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}catch (Exception e) {}
			DocumentBuilder builder = null;
			InputStream is = null;
			try{
				builder=factory.newDocumentBuilder();
				// getBytes uses the platform default charset to turn the reply back into bytes for
				// the parser.
				is=new ByteArrayInputStream(resultXmlStr.getBytes());
			}catch (Exception e) {
				return;
			}
			try{
				Document  doc= builder.parse(is);
				Element root=doc.getDocumentElement();
				Node nodeChild=root.getElementsByTagName("respCode").item(0);
				// The first respCode element's text is the status. If the element or its text is
				// missing, this throws into the silent catch below.
				String	status = nodeChild.getFirstChild().getNodeValue();
				// 处理交易结果
				if(("0000").equals(status)){
				//支付成功
				UIManagementModule.startActivity(NormalPayActivity.this, PaySuccessActivity.class, null);
				// Same success path as PayZeroOrder: open PaySuccessActivity, report
				// ISORDERSUCCESS and close.
				setResult(DataCacheManagement.ISORDERSUCCESS);
				finish();
				}
				else{
					BaseHelper.showDialog(this, "提示", "操作未成功！",
							R.drawable.infoicon);//操作未成功
				}
				// Cleared only after a status was read. If parsing throws, the flag stays set and
				// the next resume reads the result again.
				isUPay = false;
			}catch (Exception e) {}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only ISORDERSUCCESS is handled, and it is passed up to the caller. Any other result code
		// leaves this screen open.
		switch (resultCode) {
		case DataCacheManagement.ISORDERSUCCESS:
			setResult(DataCacheManagement.ISORDERSUCCESS);
			finish();
			break;
		}
	}


	@Override
	public void onClick(View item, View widget, int position, int which) {
		// The adapter calls this with the row position and uses the same position-to-route mapping
		// as onItemClick, so a change to a route has to be made in both.
		switch (position) {
		case 0:
			MobclickAgent.onEvent(this, "pll_alipay");
			if (NetUtil.haveInternet(this,true)) {
				new PayOrder().execute("105");
			}
			break;
			
		case 1:
			//银联支付
			MobclickAgent.onEvent(this, "pll_unionpay");
			if (NetUtil.haveInternet(this,true)) {
				new PayOrder().execute("104");
			}
			break;
		case 2:
			//实体卡支付
			MobclickAgent.onEvent(this, "pll_film_card");
			Bundle bundle = this.getIntent().getExtras();
			if (isCoupon) {
				bundle.putString("price", price);
			}
			UIManagementModule.startActivityForResult(this, CustomerActivity.class, bundle, 0);
			break;
			
		default:
			Toast.makeText(this, "对不起暂不支持该支付方式,敬请期待！", Toast.LENGTH_SHORT).show();
			break;
		}
		
	}
	
}
