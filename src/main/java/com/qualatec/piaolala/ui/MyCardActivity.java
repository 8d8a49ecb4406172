/*
 * Shows a card login form and, after a successful login, swaps in a screen with the card number
 * and remaining points. The login button checks the inputs, then starts CardLoginTask, which calls
 * UserOperate.cardLogin in the background and stores the JSON reply in the shared result field.
 * onPostExecute reads that field: RESULTCODE "0" switches to the info layout, and any other code
 * shows RESULTDESC in the notice view. A successful login writes the card ID into
 * DataCacheManagement.accountData.customerCard, and the login form uses that value to prefill the
 * number field.
 */
package com.qualatec.piaolala.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.Third_partyCapacity;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName:        MyCardActivity 
 * @Description:      个人中心of影卡
 */

public class MyCardActivity extends BaseActivity{

	private TextView cardNumTextView;
	private TextView cardMoneyTextView;
	
	/**
	 * Reply of the latest card login, written by the background task and read by onPostExecute and
	 * initCardInfoView; null means no reply came back.
	 */
	private JSONObject result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Always starts on the login layout; the info layout replaces it only after a successful
		// login.
		initCardLoginView();
	}

	/**
	 * 初始化影卡登陆页面
	 */
	private void initCardLoginView() {
		setContentView(R.layout.my_card_login);
		noticeTextView=(TextView) findViewById(R.id.card_notice);
		cardLoginbButton=(Button) findViewById(R.id.card_login);
		cardNumText=(EditText) findViewById(R.id.card_num);
		cardPasswordText=(EditText) findViewById(R.id.card_password);
		cardLoginbButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The number is only checked for being blank after trimming; the password check is
				// left to Third_partyCapacity.checkPassword, which also receives the notice view.
				if(cardNumText.getText().toString().trim().length()==0)
				{
					noticeTextView.setText("请输入正确的会员卡号");
					noticeTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					if(Third_partyCapacity.checkPassword(cardPasswordText.getText().toString().trim(),noticeTextView))
					{
						noticeTextView.setVisibility(View.INVISIBLE);
						// The task starts only when NetUtil.haveInternet reports a connection.
						if (NetUtil.haveInternet(MyCardActivity.this, true)){
							new CardLoginTask().execute();
						}	
					}
					else
					{
						noticeTextView.setText("请输入正确的密码");
						noticeTextView.setVisibility(View.VISIBLE);
					}
					
				}
			}
		});
		// Prefills the card number cached by an earlier successful login.
		cardNumText.setText(DataCacheManagement.accountData.customerCard);
	}

	/**
	 * 初始化影卡显示页面
	 */
	private void initCardInfoView()
	{
		// Replaces the whole content view, so the login widgets stay referenced but are no longer
		// shown.
		setContentView(R.layout.my_card);
		cardNumTextView=(TextView) findViewById(R.id.card_number);
		cardMoneyTextView=(TextView) findViewById(R.id.card_money);
		try
		{
			cardNumTextView.setText("电影卡号：" + result.getString("CUSTOMERID"));
			cardMoneyTextView.setText("剩余点数：" + result.getString("CUSTOMERPRICE") + "点");
			DataCacheManagement.accountData.customerCard = result.getString("CUSTOMERID");
		} 
		catch (JSONException e)
		{
			// If a key is missing, views set before the failing key keep their new text and the
			// cached card number is not updated.
			e.printStackTrace();
		}
	}
	/**
	 * 影卡登陆请求
	 * @ClassName:        CardLoginTask 
	 */
	class CardLoginTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(String... param)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			// The reply goes into the outer field rather than the return value; onPostExecute's
			// parameter shadows that field, hence MyCardActivity.this.result below.
			result=UserOperate.cardLogin(cardNumText.getText().toString(),
					cardPasswordText.getText().toString());
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// All handling, including dismissing the dialog, runs only when the task was not
			// cancelled.
			if (!isCancelled()){
				if (MyCardActivity.this.result != null){
					noticeTextView.setText("");
					try {
						if(MyCardActivity.this.result.getString("RESULTCODE").equals("0")){
							initCardInfoView();
						}
						else{
							String errorMessage = MyCardActivity.this.result.getString("RESULTDESC");
							noticeTextView.setText(errorMessage);
							noticeTextView.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					Toast.makeText(MyCardActivity.this, "请求失败", PiaolalaRuntime.TOAST_DURATION).show();
				}
				dismissNetDialog();
				super.onPostExecute(result);
			}
		}	
	}
	
	/**
	 * Login-form widgets, bound in initCardLoginView and read by both the click listener and the
	 * task.
	 */
	private EditText cardNumText;
	private EditText cardPasswordText;
	private Button cardLoginbButton;
	private TextView noticeTextView;
}
