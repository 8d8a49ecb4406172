/*
 * Renders a JSON array of offers as ListView rows, each showing either a remote image or the
 * PRENAME text, plus an optional PRENIK line. getView inflates and sizes a row once, caches its
 * views in a ViewHolder stored as the view tag, then fills the row for each position. For image
 * rows it asks AsyncBitmapLoader for the bitmap. A bitmap returned at once is applied directly;
 * otherwise the callback later looks the row up through the ListView by the tag "url"+position, so
 * a row recycled for another position no longer matches.
 */
package com.qualatec.piaolala.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ui.custom.AsyncBitmapLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Funcation 套票的adaptor
 */
public class CheapPayAdapter extends BaseAdapter{
    private Context context; 
    private JSONArray payList;
    /**
     * One loader per adapter, created in the constructor and shared by every row.
     */
    private   AsyncBitmapLoader asyncBitmapLoader;
    
    class ViewHolder{
    	LinearLayout linelayout;
        TextView paytype;
        TextView payContent;
    }
    
    /**
     * Kept so the load callback can search the list's rows by tag instead of holding a holder that
     * may have been recycled.
     */
    private ListView lv;
    /**
     * payList must not be null, because getCount and getItem call it directly; context must be an
     * Activity, because getView casts it to read the display metrics.
     */
    public CheapPayAdapter(JSONArray payList,Context context,ListView lv){
        this.payList = payList;
        this.context = context;
        this.lv=lv;
        asyncBitmapLoader = new AsyncBitmapLoader();
    }

    public int getCount() {
        return payList.length();
    }

    /**
     * optJSONObject gives null for an index out of range or a non-object entry, and getView calls
     * methods on the result, so every entry must be a JSON object.
     */
    public JSONObject getItem(int position) {
        return payList.optJSONObject(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {     
    	ViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.cheap_pay_item,null);
            holder = new ViewHolder();
            holder.paytype = (TextView)convertView.findViewById(R.id.payname);
            holder.payContent = (TextView)convertView.findViewById(R.id.payNik);
            holder.linelayout=(LinearLayout)convertView.findViewById(R.id.itemframe);
            convertView.setTag(holder);
            
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);
            int densityDPI = dm.densityDpi;
            // Row size is set in pixels by exact density: 240 dpi gets 300x60, 160 and 120 dpi get
            // no size here, and every other density gets 400x80.
            if (densityDPI == 240) {
                convertView.setLayoutParams(new AbsListView.LayoutParams(300, 60));
            } else if (densityDPI == 160||densityDPI == 120) {
               
            } else {
                convertView.setLayoutParams(new AbsListView.LayoutParams(400,80));
            }

        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        //加载图片数据
        if(getItem(position).optString("URL").length()>0&&getItem(position).optString("URL").indexOf(".jpg")>1){
            String url = getItem(position).optString("URL");
            // A recycled row drops the text and image of the way that it showed before.
            holder.paytype.setText("");
            holder.paytype.setBackgroundDrawable(null);
            holder.linelayout.setBackgroundDrawable(null);
            // Marks this view with its position so the callback below only touches a view still
            // bound to that position.
            holder.paytype.setTag("url"+position);
           Bitmap  bitmap = asyncBitmapLoader.loadBitmap(null,url,new AsyncBitmapLoader.ImageCallBack() {
                
                public void imageLoad(ImageView imageView, Bitmap bitmap) {
                    BitmapDrawable bd= new BitmapDrawable(bitmap);
                    // The drawable gets fixed 190x50 pixel bounds, both here and in the immediate
                    // case below.
                    bd.setBounds(0, 0, 190, 50);
                    TextView ttv=( TextView)lv.findViewWithTag("url"+position);
                    if (ttv != null) {
                    	ttv.setBackgroundDrawable(bd);
                    }
                }
            });
            
            if(bitmap!=null){
            	BitmapDrawable bd= new BitmapDrawable(bitmap);
                bd.setBounds(0, 0, 190, 50);
              holder.paytype.setBackgroundDrawable(bd);
            }

        }else{
        	// Clearing the tag stops a pending image callback from an earlier use of this view
        	// from matching it again.
        	holder.paytype.setTag(null);
        	holder.paytype.setBackgroundDrawable(null);
            holder.paytype.setText(getItem(position).optString("PRENAME"));
            holder.linelayout.setBackgroundResource(R.drawable.large_btn_selector);
        }

        // optString gives "" for a missing key, so a missing PRENIK hides the line just as an
        // empty one does.
        if("".equals(getItem(position).optString("PRENIK"))){
            holder.payContent.setVisibility(View.GONE);
        }else{
            holder.payContent.setText(getItem(position).optString("PRENIK"));
            holder.payContent.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

}
