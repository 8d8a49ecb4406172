/*
 * Shows a ticket animation after payment and lets the user go back or check for the issued ticket.
 * The animation plays once and runs only while the window has focus. The check button fetches the
 * user's tickets in the background. If the first voucher's ORDERID equals the shared
 * DataCacheManagement.orderId, it opens a detail screen with the voucher JSON; otherwise it
 * reports that issuing is still in progress.
 */
package com.qualatec.piaolala.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONObject;

public class PaySuccessActivity extends BaseActivity implements View.OnClickListener{

	AnimationDrawable animation;
	Button backButton;
	Button checkButton;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paysuccess);
		initData();
		initListener();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// animation is set in initData from onCreate, before any focus change can reach this
		// method.
		if(hasFocus){
			animation.start();
		}else {
			animation.stop();
		}	
	}
	
	
	public void initData(){
		backButton = (Button)findViewById(R.id.back);
		checkButton = (Button)findViewById(R.id.check);
		ImageView tp = (ImageView)findViewById(R.id.ticket_progress);
		// The image's drawable in the layout must be an AnimationDrawable, or this cast fails.
		animation = (AnimationDrawable) tp.getDrawable();
		animation.setOneShot(true);
		
	}
	
    public void initListener(){
    	backButton.setOnClickListener(this);
    	checkButton.setOnClickListener(this);
	}

    @Override
    public void onClick(View v){
    	switch (v.getId()){
    	case R.id.back:
    		finish();
    		break;
    	case R.id.check:
    		if (NetUtil.haveInternet(this, true)) {
                new getOrderTask().execute();
            }
    		break;
    	}
    }
    
    class getOrderTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			JSONObject result=UserOperate.getMyTicket();
			return result != null ? result.toString() : null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissNetDialog();
			if (!isCancelled() && result!=null) {
				try {
					JSONObject rObject = new JSONObject(result);
					if (rObject != null && rObject.getString("RESULTCODE")
							.equals("0")) {
						// Only the first voucher is checked, on the assumption that the newest
						// order comes first.
						JSONObject item = rObject.optJSONArray("VOUCHERS")
								.optJSONObject(0);
						if (item.getString("ORDERID").equals(
								DataCacheManagement.orderId)) {
							String ticket = item.toString();
							Bundle bundle = new Bundle();
							bundle.putString("ticketInformation", ticket);
							Class c ;
							// ORDERTYPE "1" opens the commodity detail screen, and any other type
							// opens the movie ticket result screen.
							if (item.getString("ORDERTYPE").equals("1")){
								c = CommodityDetailActivity.class;
							}else{
								c = OrderResultActivity.class; //影票
							}
							UIManagementModule.startActivity(PaySuccessActivity.this,c,bundle);
						} else {
							// A first voucher for a different order means the ticket just paid for
							// is not listed yet.
							Toast.makeText(
									PaySuccessActivity.this,
									"正在出票中，请稍后再试!",
									Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(PaySuccessActivity.this,
								"查询失败，请重试!", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(PaySuccessActivity.this,
							"查询失败，请重试!", Toast.LENGTH_SHORT)
							.show();
				}
				 super.onPostExecute(result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showNetDialog(this);
		}

	}
}
