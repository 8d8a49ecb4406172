/*
 * Shows the confirmation screen for the seats passed in the launching intent, places the order,
 * then starts payment. onCreate reads the show and seat extras, initData fills the labels and
 * builds the seats array, initListener wires the buttons, and submitOrder sends the order in the
 * background. The order reply supplies orderId, the service price and the discount pay ways
 * (payData) that fill the pay list. Normal payment and discount ways open child screens or a
 * payment web page. A child result of ISORDERSUCCESS is passed back up and closes this screen.
 */
package com.qualatec.piaolala.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.qualatec.piaolala.ui.custom.AsyncBitmapLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSeatActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private Button delete;
    /**
     * Show details copied from the launching intent's extras; price and markPrice must parse as
     * floats for the totals in initData.
     */
    private String orderId, cinemaId, cinemaName, filmName, filmId, 
        hallName, playtime, playdate, price, markPrice, streakId, filmType;
    private String servicePrice;
    private JSONObject orderData;
    private EditText phone;
    private ListView payList;
    /**
     * Ticket total, price times seat count; it stays 0.0 if parsing fails.
     */
    private float allPrice;
    private ProgressDialog mProgress;
    private ArrayList<String> seatList;
    private ImageButton normalPay;
    /**
     * One {"SEATNO": ...} object per selected seat, filled by initData and sent with the order.
     */
    private JSONArray seats = new JSONArray();
    private TextView serviceprice;
    /**
     * Pay ways from the order reply, indexed by list position in onItemClick; null until an order
     * succeeds.
     */
    private JSONArray payData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the shared isCommodityPay flag before this ticket order begins.
        DataCacheManagement.isCommodityPay = false;
        Bundle bundle = getIntent().getExtras();
        cinemaId = bundle.getString("cinemaId");
        cinemaName = bundle.getString("cinemaName");
        filmName = bundle.getString("filmName");
        filmId = bundle.getString("filmId");
        hallName = bundle.getString("hallName");
        playtime = bundle.getString("playtime");
        playdate = bundle.getString("playdate");
        price = bundle.getString("price");
        markPrice = bundle.getString("markPrice");
        streakId = bundle.getString("streakId");
        filmType=bundle.getString("filmType");
        // Each seat entry is comma-separated text: part 0 is the label shown on screen and part 1
        // becomes SEATNO, so every entry needs both parts.
        seatList = bundle.getStringArrayList("seat");
        setContentView(R.layout.orderseat_confirm);
        // initData must run before initListener, because it sets payList, which initListener
        // attaches the item listener to.
        initData();
        initListener();
        // The order is placed only once, at creation. Without a network it is never placed, and
        // orderId stays null, so normal payment is disabled.
        if (NetUtil.haveInternet(this, true)) {
            new submitOrder().execute();
        } else {
            normalPay.setEnabled(false);
        }
    }

    /**
     * 初始化界面数据
     */
    public void initData() {
        phone = (EditText) findViewById(R.id.telephone);
        phone.setEnabled(PiaolalaRuntime.editTextStatus);
        // The phone field is prefilled only when the account mobile is non-null and non-empty.
        if (DataCacheManagement.accountData.mobile != null
                && !"".equals(DataCacheManagement.accountData.mobile)) {
            phone.setText(DataCacheManagement.accountData.mobile);
        }
        phone.addTextChangedListener(new TextWatcher() {
            /*
             * (non-Javadoc)
             * @see
             * android.text.TextWatcher#afterTextChanged(android.text.Editable)
             */
            @Override
            public void afterTextChanged(Editable s) {

            }

            /*
             * (non-Javadoc)
             * @see
             * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence
             * , int, int, int)
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            /*
             * (non-Javadoc)
             * @see
             * android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
             * int, int, int)
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // The clear button is visible only while the field holds non-whitespace text;
                // delete is assigned in initListener, before any typing can happen.
                if (s.toString().trim().length() == 0) {
                    delete.setVisibility(View.INVISIBLE);
                } else {
                    delete.setVisibility(View.VISIBLE);
                }
            }
        });
        TextView cinemaNameView = (TextView) findViewById(R.id.cinemaname);
        cinemaNameView.setText(cinemaName);

        TextView filmNameView = (TextView) findViewById(R.id.filmname);
        filmNameView.setText(new StringBuilder(String.valueOf(filmName)).append("　(").append(filmType).append(")").toString());
        
        TextView playTimeView = (TextView) findViewById(R.id.playtime);
        playTimeView.setText(new StringBuilder(String.valueOf(playdate)).append("　").append(playtime).toString());
        
        TextView hallNameView = (TextView) findViewById(R.id.hallname);
        hallNameView.setText(hallName);

        TextView seatView1 = (TextView) findViewById(R.id.seat1);
        TextView seatView2 = (TextView) findViewById(R.id.seat2);
        StringBuffer seatBuffer = new StringBuffer();
        for (int i = 0; i < seatList.size(); i++) {
            String[] date = seatList.get(i).split(",");
            seatBuffer.append(new StringBuilder(String.valueOf(date[0])).append("　").toString());
            if (i == 1) {
                seatView1.setText(seatBuffer);
                seatBuffer = new StringBuffer();
            }
            JSONObject seatDate = new JSONObject();
            try {
                seatDate.put("SEATNO", date[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            seats.put(seatDate);
        }

        // One seat leaves its label in the buffer for seatView1. Exactly two seats leave the
        // buffer empty after the reset, so seatView2 is hidden.
        if (seatList.size() < 2) {
            seatView1.setText(seatBuffer);
            seatView2.setVisibility(View.GONE);
        } else {
            if (!"".equals(seatBuffer.toString())) {
                seatView2.setText(seatBuffer);
            } else {
                seatView2.setVisibility(View.GONE);
            }
        }

        TextView orderPriceView = (TextView) findViewById(R.id.orderprice);
        TextView priceView = (TextView) findViewById(R.id.sprice);
        TextView oldPrice = (TextView) findViewById(R.id.oldprice);
        priceView.setText(new StringBuilder(String.valueOf(price)).append("元/张").toString());
        
        try {
           
            // The original total is markPrice times seat count, e.g. "50" with 2 seats shows
            // "100.0元".
            oldPrice.setText(new StringBuilder(String.valueOf(Float.parseFloat(markPrice) * seatList.size())).append("元").toString());
            allPrice = Float.parseFloat(price) * seatList.size();
        } catch (Exception e) {
            Toast.makeText(this, "数据有误！", Toast.LENGTH_SHORT).show();
            finish();
        }
        orderPriceView.setText(new StringBuilder(String.valueOf(allPrice)).append("元").toString());
        payList = (ListView) findViewById(R.id.paytype);
    }

    /**
     * 设置界面监听事件
     */
    public void initListener() {
        payList.setOnItemClickListener(this);
        Button contact = (Button) findViewById(R.id.contact);
        contact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 0 is shared with the payment screens; the picked number comes back
                // in onActivityResult.
                startActivityForResult(new Intent(OrderSeatActivity.this,
                        ContactActivity.class), 0);
            }
        });
        delete = (Button) findViewById(R.id.deletetelephone);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (phone.getText().length() > 0) {
                    phone.setText("");
                }
            }
        });
        normalPay = (ImageButton) findViewById(R.id.normal_pay);
        normalPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkTelephone(phone)) {

                    // The extras of the launching intent are reused, so the show details travel on
                    // to NormalPayActivity along with the order fields added here.
                    Bundle bundle = getIntent().getExtras();
                    bundle.putBoolean("isCoupon", false);
                    bundle.putBoolean("isOrder", true);
                    bundle.putString("marketId", "");
                    bundle.putString("price", String.valueOf(allPrice));
                    bundle.putString("orderId", orderId);
                    bundle.putString("phone", phone.getEditableText().toString());
                    // Passes the pay button's horizontal offset, the same value used to align the
                    // pay list.
                    bundle.putInt("left", normalPay.getLeft());
                    UIManagementModule.startActivityForResult(OrderSeatActivity.this,NormalPayActivity.class, bundle, 0);
                } else {
                    Toast.makeText(OrderSeatActivity.this, "手机号输入有误，请重新输入！",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 验证电话号码
     * 
     * @param edit
     *            填写电话EditText
     * @return
     */
    private boolean checkTelephone(EditText edit) {
        // The number is trimmed before matching, and a mismatch shows this method's own toast as
        // well as the caller's.
        String telephone = edit.getText().toString().trim();
        if (telephone == null) {
            return false;
        } else {
            Pattern p = Pattern
                    .compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
            Matcher m = p.matcher(telephone);
            boolean matchs = m.matches();
            if (!matchs) {
                Toast.makeText(OrderSeatActivity.this, "手机号码不正确",
                        PiaolalaRuntime.TOAST_DURATION).show();
            }
            return m.matches();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes a tip dialog that is still showing, such as the one opened after the order
        // succeeds.
        if (tip != null && tip.isShowing()) {
            tip.dismiss();
        }
        // A cancelled-code result carrying a "telephone" extra comes from the contact picker, and
        // its number replaces the field with the cursor placed at the end.
        if (resultCode == 0 && requestCode == 0) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String telephone = bundle.getString("telephone");
                    
                    phone.setText(telephone);
                    phone.setSelection(phone.length());

                }
            }

        }
        switch (resultCode) {
        // A payment screen reporting success ends this screen with the same result code.
        case DataCacheManagement.ISORDERSUCCESS:
            setResult(DataCacheManagement.ISORDERSUCCESS);
            finish();
            break;

        default:
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (checkTelephone(phone)) {
            // PRETYPE must be numeric text. Type 2 opens the coupon screen, type 3 pays through
            // the server, and other types do nothing.
            switch (Integer.parseInt(payData.optJSONObject(position).optString("PRETYPE"))) {
            case 2:
            {
                MobclickAgent.onEvent(this,"pll_special_discount_voucher");
                Bundle bundle = getIntent().getExtras();
                bundle.putString("orderId", orderId);
                // The way's PREID is sent as marketId, which marks which discount applies.
                bundle.putString("marketId", payData.optJSONObject(position).optString("PREID"));
                bundle.putString("phone", phone.getEditableText().toString());
                bundle.putBoolean("isCoupon", true);
                bundle.putBoolean("isOrder", true);
                bundle.putInt("left", normalPay.getLeft());
                bundle.putString("price", String.valueOf(allPrice));
                UIManagementModule.startActivityForResult(this,CouponPayActivity.class, bundle, 0);
            }
                break;

            case 3:
            {
                if (NetUtil.haveInternet(this, true)) {
                    // Arguments are passed as PREPAYWAY then PREID, the order
                    // payOrder.doInBackground reads them in.
                    new payOrder().execute(payData.optJSONObject(position).optString("PREPAYWAY"),payData.optJSONObject(position).optString("PREID"));
                }
            }
                break;
            default:
                break;
            }
        } else {
            Toast.makeText(this, "手机号输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 下订单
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
                // The seat count goes as a string, and the mobile comes from the account, not from
                // the edited phone field.
                orderData = PaymentOperate.submitOrder(DataCacheManagement.curCityId,
                        cinemaId, streakId,new StringBuilder(String.valueOf(seatList.size())).toString(), DataCacheManagement.accountData.userId,DataCacheManagement.accountData.mobile,
                        "","1", filmId, seats);
            } catch (Exception e) {
                // 失败提示在 onPostExecute 中显示
                e.printStackTrace();
            }
            // The reply is kept in orderData, not returned, and onPostExecute reads it from there.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled()) {
               
                // Only RESULTCODE "0" counts as success; a null reply or any other code takes the
                // failure branch.
                if (orderData != null && "0".equals(orderData.optString("RESULTCODE"))) {
                    
                    payData = orderData.optJSONArray("PREWAYS");
                    orderId = orderData.optString("ORDERID");
                    DataCacheManagement.orderId = null;
                    // The shared orderId is what PaySuccessActivity compares against the newest
                    // ticket to tell whether it has been issued.
                    DataCacheManagement.orderId = orderId;
                    servicePrice = orderData.optString("SERVICEPRICE");
                    serviceprice=(TextView)findViewById(R.id.serviceprice);
                    serviceprice.setText("（含服务费"+servicePrice+"元）");
                    if(payData != null){
                        System.out.println("payData=="+payData);
                        for(int i=0; i<payData.length(); i++){
                            // A bitmap load starts only for URLs that contain ".jpg" after their
                            // first two characters.
                            if(payData.optJSONObject(i).optString("URL").length() >0 && payData.optJSONObject(i).optString("URL").indexOf(".jpg") >1){
                                AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
                                asyncBitmapLoader.loadBitmap(null, payData.optJSONObject(i).optString("URL"), new AsyncBitmapLoader.ImageCallBack() {

                                    @Override
                                    public void imageLoad(ImageView imageView, Bitmap bitmap) {

                                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                                        drawable.setBounds(0, 0, 190, 50);
                                        
                                    }
                                });
                            }
                        }
                        CheapPayAdapter cPayAdapter = new CheapPayAdapter(payData, OrderSeatActivity.this, payList);
                        payList.setAdapter(cPayAdapter);
                        // The list height is density × (ways × 50 − 6) pixels, e.g. 3 ways at
                        // density 2 gives 288 px. The left margin lines it up with the normal pay
                        // button.
                        float height = getResources().getDisplayMetrics().density;
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int) (height*(payData.length()*50-6)));
                        lp.topMargin = 10;
                        lp.leftMargin = normalPay.getLeft();
                        payList.setLayoutParams(lp);
                    }else{
                        // With no pay ways in the reply, the whole pay-type section is hidden.
                        OrderSeatActivity.this.findViewById(R.id.paytypeFrame).setVisibility(View.GONE);
                    }
                   
                    dismissNetDialog();
                    showTipDialog(getResources()
                    .getString(R.string.orderseat_tipmsg),"");
                    super.onPostExecute(result);
                }else {

                    dismissNetDialog();
                    // On failure, normal payment is disabled because no orderId exists to pay for.
                    ImageButton normalPay = (ImageButton) findViewById(R.id.normal_pay);
                    normalPay.setEnabled(false);
                    Toast.makeText(OrderSeatActivity.this,
                            orderData != null ? orderData.optString("RESULTDESC") : "下订单失败！",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * 按所选优惠方式提交支付
     */
    private class payOrder extends AsyncTask<String, String, String> {

        String payWay;
        String marketId;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNetDialog(this);
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the pay way and params[1] the market id.
            payWay = params[0];
            marketId = params[1];
            JSONObject data = PaymentOperate.payOrder(DataCacheManagement.curCityId, orderId, "", "", "",
                    marketId, phone.getEditableText().toString(), payWay);
            return data.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Unlike submitOrder, the progress dialog is closed even when the task was cancelled.
            dismissNetDialog();
            if (!isCancelled()) {
                JSONObject order = null;
                try {
                    order = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A successful reply opens PayWebActivity on the returned URL with request code 0,
                // so a success result from it closes this screen too.
                if ("0".equals(order.optString("RESULTCODE"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("URL", order.optString("URL"));
                    UIManagementModule.startActivityForResult(OrderSeatActivity.this,PayWebActivity.class, bundle, 0);
                }else{
                    Toast.makeText(OrderSeatActivity.this, order.optString("RESULTDESC"), PiaolalaRuntime.TOAST_DURATION).show();
                }
                super.onPostExecute(result);
            }
        }

    }
}
