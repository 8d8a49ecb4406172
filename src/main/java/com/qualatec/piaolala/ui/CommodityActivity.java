/*
 * Lets the user pick one of a cinema's exchange-ticket types, set a quantity and go on to a
 * confirmation screen. onCreate reads the certificate data passed in the intent extras, builds one
 * tappable fare view per certificate, and preselects one by sending a synthetic click through
 * onClick. onClick is the single handler for the fare views, the quantity buttons and submit.
 * Selecting a fare sets certificater, which the quantity and submit cases then use to recompute
 * totals and fill the outgoing bundle. The confirmation screen is started for a result, and a
 * success result is passed back up before this activity closes.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommodityActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts empty and is replaced by the CERTIFICATESLIST array from the extras. The index tagged
     * on each fare view points into this array.
     */
    private JSONArray certificatesList;
    
    private TextView cinemaTip;
    private LinearLayout cinemaTipLayout;

    private Button delete;

    private Button add;

    private LinearLayout fare;

    private TextView ticketNum;

    private TextView ticketAmount;

    private TextView oldAmount;

    /**
     * The quantity starts at 2, and the add and delete cases keep it between 1 and 4.
     */
    private int ticketNumber = 2;

    /**
     * Set once any fare view has been chosen, either by a real tap or by the preselection in
     * initData.
     */
    private boolean isSelectedStreak;

    /**
     * The currently selected certificate. While it is null, the quantity buttons change the count
     * but leave the totals alone.
     */
    private JSONObject certificater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commodity);

        // initData must run first because it looks up add and delete, which initListener then
        // uses.
        initData();
        initListener();

    }

    /**
     * The whole JSON object from the CERTIFICATESINFO extra. Submit reads the cinema name and code
     * from it.
     */
    private JSONObject certificatesInfo;

    private void initData() {

        certificatesList = new JSONArray();

        TextView cinemaName = (TextView) findViewById(R.id.cinema_title);
        TextView validateTime = (TextView) findViewById(R.id.validatetime);
        ticketAmount = (TextView) findViewById(R.id.ticketamount);
        fare = (LinearLayout) findViewById(R.id.fare);
        ticketNum = (TextView) findViewById(R.id.ticketnum);
        add = (Button) findViewById(R.id.add);
        delete = (Button) findViewById(R.id.delete);
        oldAmount = (TextView) findViewById(R.id.oldprice);
        
        cinemaTipLayout = (LinearLayout) findViewById(R.id.cinema_tip_layout);
        cinemaTip = (TextView) findViewById(R.id.cinema_tip);
        
        Bundle bundle = null;
        try {
            bundle = getIntent().getExtras();
            if (bundle != null) {
                // A malformed extra makes the JSONObject constructor throw JSONException, which
                // skips the rest of this block.
                certificatesInfo = new JSONObject(bundle.getString("CERTIFICATESINFO"));
                certificatesList = certificatesInfo.optJSONArray("CERTIFICATESLIST");

                String name = certificatesInfo.optString("CINEMANAME");
                // Names longer than 7 characters are cut to their first 6 plus "...". A
                // 10-character name therefore shows 6 characters and the dots, while a 7-character
                // name shows whole.
                if (name.length() > 7) {
                    name = name.substring(0, 6) + "...";
                }
                cinemaName.setText(name);

                if (certificatesList != null && certificatesList.length() > 0) {
                    // The validity range shown comes from the first certificate only.
                    validateTime.setText(certificatesList.optJSONObject(0).optString("VALIDDATEBEGIN") + "至"
                            + certificatesList.optJSONObject(0).optString("VALIDDATEEND"));
                    // The fare row is built only when it is empty, so a repeat call does not add a
                    // second set of views.
                    if (fare.getChildCount() == 0) {
                        setupFare();
                    }
                }

                ticketNum.setText(String.valueOf(ticketNumber));
                
                String tempStr = bundle.getString("CINEMATIP");
                // With no tip text, the whole tip area is hidden. Otherwise the text is shown
                // between fixed notes on validity and special screenings.
                if(tempStr==null || tempStr.length()==0){
                    cinemaTipLayout.setVisibility(View.GONE);
                }else{
                    cinemaTipLayout.setVisibility(View.VISIBLE);
                    
                    cinemaTip.setText("兑换券有效期30天，可观看该影院任意场次该类型影片。"+
                            tempStr+
                            "\n\n见面会、首映式、情人节、平安夜、圣诞节晚场及VIP厅等特殊场次兑换规则，以影院公告为准。");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        String tempStr = bundle.getString("ISFILIMTYPE");
        // For 3D, the second fare view is preselected when there are at least two, and the first
        // otherwise; other types preselect the first. Preselection calls onClick directly, so the
        // highlight and totals are set up just as for a tap.
        if("3D".equals(tempStr)){
            System.out.print("3D==========");
            if(fare.getChildCount()>1){
                if (fare.getChildCount() != 0 && fare.getChildCount()>1) {
                    onClick(fare.getChildAt(1));
                }
            }else{
                if (fare.getChildCount() != 0 && !isSelectedStreak) {
                    onClick(fare.getChildAt(0));
                }
            }
            
        }else{
            System.out.print("2D==========");
            if (fare.getChildCount() != 0 && !isSelectedStreak) {
                onClick(fare.getChildAt(0));
            }
        }
        System.out.print("[][][][][][");    
        
    }

    private void initListener() {
        add.setOnClickListener(this);
        delete.setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
    }

    /**
     * Fare buttons carry the fixed ids 1, 2 and 3 set in setupFare, and these select the
     * certificate whose index the button's tag holds; these cases must stay in step with those
     * ids. The chosen button gets n_frame and red text, and the others get d_frame and green text.
     */
    public void onClick(View v) {
        // Fare views are told apart from the buttons by their id alone, and their tag then holds
        // the certificate index.
        int vid = v.getId();
        switch (vid) {
            case 1:
            case 2:
            case 3:
                int index = (Integer) v.getTag();
                for (int i = 0; i < fare.getChildCount(); i++) {
                    View view = fare.getChildAt(i);
                    // Every fare view is restyled on each selection, so exactly one shows as
                    // chosen.
                    view.setBackgroundResource(i == index ? R.drawable.n_frame : R.drawable.d_frame);
                    ((TextView) view.findViewById(R.id.typeName)).setTextColor(i == index ? 0xffee4b3f : 0xff00633a);
                    ((TextView) view.findViewById(R.id.price2)).setTextColor(i == index ? 0xffee4b3f : 0xff00633a);
                }

                isSelectedStreak = true;
                // optJSONObject returns null for an index out of range, and the check below guards
                // against that.
                certificater = certificatesList.optJSONObject(index);

                if (certificatesList != null && certificatesList.length() > 0 && certificater != null
                        && certificater.length() > 0) {
                    try {
                        // Each total is the unit price times the quantity, rounded to cents. A
                        // price of "35" with 2 tickets shows "70.0元". If parsing fails, the
                        // previous text stays.
                        ticketAmount.setText(total("COMMODITYPRICE"));
                        oldAmount.setText(total("COMMODITYMARKPRICE"));
                    } catch (Exception e) {
                    }

                }

                break;
            case R.id.delete:
                // Decrements only from 2 or more, so the quantity never drops below 1.
                if (ticketNumber >= 2)
                    ticketNumber--;
                ticketNum.setText(String.valueOf(ticketNumber));
                // Totals are refreshed only once a certificate has been selected; before that,
                // only the count changes.
                if (certificater != null && certificater.length() > 0) {
                    try {
                        ticketAmount.setText(total("COMMODITYPRICE"));
                        oldAmount.setText(total("COMMODITYMARKPRICE"));
                    } catch (Exception e) {
                    }

                }
                break;
            case R.id.add:
                // Increments only from 3 or less, so the quantity tops out at 4. For example, a
                // tap at 4 leaves it at 4.
                if (ticketNumber <= 3)
                    ticketNumber++;
                ticketNum.setText(String.valueOf(ticketNumber));
                if (certificater != null && certificater.length() > 0) {
                    try {
                        ticketAmount.setText(total("COMMODITYPRICE"));
                        oldAmount.setText(total("COMMODITYMARKPRICE"));
                    } catch (Exception e) {
                    }

                }
                break;

            case R.id.submit:
                try {
                    // The new values are added to the incoming extras bundle, so the confirmation
                    // screen also receives everything this screen was started with.
                    Bundle bundle = getIntent().getExtras();
                    String price = ticketAmount.getText().toString();
                    String oldprice = oldAmount.getText().toString();
                    // Each total ends in the single character 元, which is cut off here, so "70.0元"
                    // is passed as "70.0".
                    bundle.putString("price", price.substring(0, price.length() - 1));
                    bundle.putString("oldprice", oldprice.substring(0, oldprice.length() - 1));
                    bundle.putInt("num", ticketNumber);
                    bundle.putString("cinemaName", certificatesInfo.optString("CINEMANAME"));
                    bundle.putString("cinemaId", certificatesInfo.optString("CINEMACODE"));
                    // Any exception in this block shows the toast and keeps the user on this
                    // screen. One example is certificater still being null because no fare was
                    // chosen.
                    bundle.putString("certificater", certificater.toString());
                    bundle.putString("validateTime",
                            ((TextView) findViewById(R.id.validatetime)).getText().toString());
                    // Request code 0; the result comes back in onActivityResult.
                    UIManagementModule.startActivityForResult(this, CommodityConfirmActivity.class, bundle, 0);
                } catch (Exception e) {
                    Toast.makeText(CommodityActivity.this, "数据有误，请重试！", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The selected certificate's price under the given key times the quantity, rounded to cents.
     */
    private String total(String key) throws JSONException {
        // Rounding multiplies by 100 before Math.round. For example, "35.5" with 3 tickets gives
        // 106.5 × 100 = 10650, which divided by 100f is 106.5 and shows as "106.5元". Float.valueOf
        // throws NumberFormatException on a non-numeric price, and every caller catches it.
        return Math.round(Float.valueOf(certificater.getString(key)) * ticketNumber * 100) / 100f + "元";
    }

    /**
     * 初始化兑换类型
     * 
     */
    private void setupFare() {
        // Certificates are laid out in pairs: index 2i gets id 1, index 2i+1 gets id 2, and an odd
        // last one gets id 3, each tagged with its own index. With 5 certificates, the ids run 1,
        // 2, 1, 2, 3 and the tags run 0 to 4.
        int fareLength = certificatesList.length();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height of each fare view: 205 by 85 by default, and 137 by 57 at densities
        // 120, 160 and 240.
        int m = 205;
        int n = 85;
        if (dm.densityDpi == 240) {
            m = 137;
            n = 57;

        } else if (dm.densityDpi == 160) {
            m = 137;
            n = 57;

        } else if (dm.densityDpi == 120) {
            m = 137;
            n = 57;

        }

        int size = fareLength / 2;
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                JSONObject data = certificatesList.optJSONObject(2 * i);
                String priceTagStr1;
                String oldPriceTag1;
                LayoutInflater inflater1 = LayoutInflater.from(this);
                View s1 = inflater1.inflate(R.layout.ticket_type, null);

                TextView typeName1 = (TextView) s1.findViewById(R.id.typeName);
                // The type label shows the first two characters of COMMODITYNAME. price1 shows the
                // mark price and price2 the selling price, each followed by 元.
                typeName1.setText(data.optString("COMMODITYNAME").substring(0, 2));
                typeName1.setTextColor(0xff00633a);

                TextView price1 = (TextView) s1.findViewById(R.id.price1);
                oldPriceTag1 = data.optString("COMMODITYMARKPRICE") + "元";
                price1.setText(oldPriceTag1);

                TextView price2 = (TextView) s1.findViewById(R.id.price2);
                priceTagStr1 = data.optString("COMMODITYPRICE") + "元";
                price2.setText(priceTagStr1);
                price2.setTextColor(0xff00633a);

                RadioGroup.LayoutParams lp1 = new RadioGroup.LayoutParams(m, n);
                lp1.gravity = Gravity.CENTER;
                lp1.rightMargin = 10;
                s1.setLayoutParams(lp1);
                s1.setTag(2 * i);
                s1.setId(1);
                s1.setOnClickListener(this);
                // Views are added in certificate order, so a view's child index in fare equals its
                // tag. onClick relies on this when it compares i to index.
                fare.addView(s1);

                JSONObject data2 = certificatesList.optJSONObject(2 * i + 1);
                String priceTagStr2;
                String oldPriceTag2;
                LayoutInflater inflater2 = LayoutInflater.from(this);
                View s2 = inflater2.inflate(R.layout.ticket_type, null);

                TextView typeName2 = (TextView) s2.findViewById(R.id.typeName);
                typeName2.setText(data2.optString("COMMODITYNAME").substring(0, 2));
                typeName2.setTextColor(0xff00633a);

                TextView price21 = (TextView) s2.findViewById(R.id.price1);
                oldPriceTag2 = data2.optString("COMMODITYMARKPRICE") + "元";
                price21.setText(oldPriceTag2);

                TextView price22 = (TextView) s2.findViewById(R.id.price2);
                priceTagStr2 = data2.optString("COMMODITYPRICE") + "元";
                price22.setText(priceTagStr2);
                price22.setTextColor(0xff00633a);

                RadioGroup.LayoutParams lp2 = new RadioGroup.LayoutParams(m, n);
                lp2.gravity = Gravity.CENTER;
                lp2.rightMargin = 10;
                s2.setTag(2 * i + 1);
                s2.setId(2);
                s2.setOnClickListener(this);
                s2.setLayoutParams(lp1);
                fare.addView(s2);
            }
            if (fareLength % 2 != 0) {
                JSONObject data = certificatesList.optJSONObject(fareLength - 1);
                String priceTagStr1;
                String oldPriceTag1;
                LayoutInflater inflater = LayoutInflater.from(this);
                View s = inflater.inflate(R.layout.ticket_type, null);

                TextView typeName = (TextView) s.findViewById(R.id.typeName);
                typeName.setText(data.optString("COMMODITYNAME").substring(0, 2));
                typeName.setTextColor(0xff00633a);

                TextView price1 = (TextView) s.findViewById(R.id.price1);
                oldPriceTag1 = data.optString("COMMODITYMARKPRICE") + "元";
                price1.setText(oldPriceTag1);

                TextView price2 = (TextView) s.findViewById(R.id.price2);
                priceTagStr1 = data.optString("COMMODITYPRICE") + "元";
                price2.setText(priceTagStr1);
                price2.setTextColor(0xff00633a);

                RadioGroup.LayoutParams lp1 = new RadioGroup.LayoutParams(m, n);
                lp1.gravity = Gravity.CENTER;
                lp1.rightMargin = 10;
                s.setLayoutParams(lp1);
                s.setTag(fareLength - 1);
                s.setId(3);
                s.setOnClickListener(this);
                fare.addView(s);
            }

        } else {
            // Reached only with a single certificate, because setupFare is called only for a
            // non-empty list. Its view gets id 1 and tag 0.
            JSONObject data = certificatesList.optJSONObject(0);
            String priceTagStr2;
            String oldPriceTag2;
            LayoutInflater inflater2 = LayoutInflater.from(this);
            View s2 = inflater2.inflate(R.layout.ticket_type, null);

            TextView typeName1 = (TextView) s2.findViewById(R.id.typeName);
            typeName1.setText(data.optString("COMMODITYNAME").substring(0, 2));
            typeName1.setTextColor(0xff00633a);

            TextView price1 = (TextView) s2.findViewById(R.id.price1);
            oldPriceTag2 = data.optString("COMMODITYMARKPRICE") + "元";
            price1.setText(oldPriceTag2);

            TextView price2 = (TextView) s2.findViewById(R.id.price2);
            priceTagStr2 = data.optString("COMMODITYPRICE") + "元";
            price2.setText(priceTagStr2);
            price2.setTextColor(0xff00633a);

            RadioGroup.LayoutParams lp2 = new RadioGroup.LayoutParams(m, n);
            lp2.gravity = Gravity.CENTER;
            lp2.rightMargin = 10;
            s2.setLayoutParams(lp2);
            s2.setTag(0);
            s2.setId(1);
            s2.setOnClickListener(this);
            fare.addView(s2);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // tip comes from the base activity, and it is closed if still showing before the result is
        // handled.
        if (tip != null && tip.isShowing()) {
            tip.dismiss();
        }
        
        switch (resultCode) {
            // A successful order passes the same result code back to the screen that started this
            // one and then closes this screen; any other result leaves it open.
            case DataCacheManagement.ISORDERSUCCESS:
                setResult(DataCacheManagement.ISORDERSUCCESS);
                finish();
                break;
            default:
                break;
        }
    }

}
