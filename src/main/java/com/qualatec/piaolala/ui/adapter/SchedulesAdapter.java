/*
 * Lists showtimes from a JSON array and greys out any showing that starts less than 2 h 15 min
 * after the adapter was created. The clock is read once in the constructor into sysTime, so the
 * cutoff does not move while the adapter lives. getGTime turns a row's "HH:mm" time into epoch
 * milliseconds using selectDate, which callers must set before rows are bound. In reset mode the
 * text is white and the row at selectP is shaded; otherwise the text is black.
 */
package com.qualatec.piaolala.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.piaolala.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulesAdapter extends BaseAdapter {

	private JSONArray schedulesList;

	private Context context;

	/**
	 * Chooses the light-on-dark text colours and turns on the selectP highlight in getView.
	 */
	private boolean isReset = false;

	public String selectDate;

	long sysTime;
	String sysTimeString;
	/**
	 * Defaults to 0 with the three-argument constructor, so row 0 is highlighted in reset mode
	 * until setSelectP is called.
	 */
	private int selectP;

	public SchedulesAdapter(JSONArray jsonArray, Context context, boolean isReset) {
		// A null array becomes empty, so getCount returns 0 instead of throwing.
		if (jsonArray == null)
			jsonArray = new JSONArray();
		this.schedulesList = jsonArray;
		this.context = context;
		this.isReset = isReset;
		sysTime = System.currentTimeMillis();
		// getGTime uses only the weekday prefix of this string.
		SimpleDateFormat Gmt = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
		sysTimeString = Gmt.format(new Date(sysTime));
	}

	public SchedulesAdapter(JSONArray jsonArray, Context context, boolean isReset, int selectP) {
		if (jsonArray == null)
			jsonArray = new JSONArray();
		this.schedulesList = jsonArray;
		this.context = context;
		this.isReset = isReset;
		this.selectP = selectP;
		sysTime = System.currentTimeMillis();
		SimpleDateFormat Gmt = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
		sysTimeString = Gmt.format(new Date(sysTime));
	}

	public long getGTime(String gtime) {
		long time = 0;
		try {
			SimpleDateFormat Gmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
			// Keeps everything up to and including the first comma, such as "Mon,". selectDate
			// must then supply "d MMM yyyy" in English and gtime must be "HH:mm", giving "Mon, " +
			// selectDate + " 19:30:00".
			String sysYmd = sysTimeString.substring(0,sysTimeString.indexOf(",")+1);			
			String visitTimeString = sysYmd + " " + selectDate + " " + gtime + ":00";
			
			// Any parse failure, including a null selectDate, leaves 0, which checkTime treats as
			// past.
			time = Gmt.parse(visitTimeString).getTime();
		} catch (Exception ex) {
		}
		return time;
	}

	public void setSelectP(int selectP) {
		this.selectP = selectP;
	}

	public JSONArray getSchedulesList() {
		return schedulesList;
	}

	public void setSchedulesList(JSONArray schedulesList) {
		this.schedulesList = schedulesList;
	}

	public int getCount() {
		return schedulesList.length();
	}

	public JSONObject getItem(int position) {
		return schedulesList.optJSONObject(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.schedules_item, null);
			holder = new ViewHolder();
			holder.playtime = (TextView) convertView.findViewById(R.id.playtime);
			holder.playtype = (TextView) convertView.findViewById(R.id.playtype);
			holder.hallname = (TextView) convertView.findViewById(R.id.hallname);
			holder.markprice = (TextView) convertView.findViewById(R.id.markprice);
			holder.saleprice = (TextView) convertView.findViewById(R.id.saleprice);
			holder.salepriceStr = (TextView) convertView.findViewById(R.id.saleprice_start);
			holder.salepriceEnd = (TextView) convertView.findViewById(R.id.saleprice_end);
			holder.overdue = (View) convertView.findViewById(R.id.overdue);
			holder.next = (ImageView) convertView.findViewById(R.id.next);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing STREAKPLAYTIME gives "", which fails to parse and marks the row overdue.
		String timeString=getItem(position).optString("STREAKPLAYTIME");
		if (!checkTime(timeString)) {
			holder.playtime.setTextColor(0xff777777);
			holder.playtype.setTextColor(0xff777777);
			holder.hallname.setTextColor(0xff777777);
			holder.markprice.setTextColor(0xff777777);
			holder.saleprice.setTextColor(0xff777777);
			holder.salepriceStr.setTextColor(0xff777777);
			holder.salepriceEnd.setTextColor(0xff777777);
			holder.overdue.setVisibility(View.VISIBLE);
			holder.isOverDue = true;
			// 0 is fully transparent, which clears any highlight left on a recycled view.
			convertView.setBackgroundColor(0);
		} else {
			holder.playtime.setTextColor(0xfffa3245);
			if (isReset) {
				holder.playtype.setTextColor(Color.WHITE);
				holder.hallname.setTextColor(Color.WHITE);
				holder.markprice.setTextColor(0xfffa3245);
				// Only active rows can be highlighted; overdue rows always get a transparent
				// background.
				if (selectP == position) {
					convertView.setBackgroundColor(0xe1444444);
				} else
					convertView.setBackgroundColor(0);
			} else {
				holder.playtype.setTextColor(Color.BLACK);
				holder.hallname.setTextColor(Color.BLACK);
				holder.markprice.setTextColor(0xfffa3245);
			}
			holder.saleprice.setTextColor(0xfffa3245);
			holder.salepriceStr.setTextColor(0xfffa3245);
			holder.salepriceEnd.setTextColor(0xfffa3245);
			holder.overdue.setVisibility(View.GONE);
			holder.isOverDue = false;
		}
		holder.playtime.setText(timeString);
		holder.playtype.setText(getItem(position).optString("FILMTYPE"));

		holder.hallname.setText(getItem(position).optString("HALLNAME"));
		holder.markprice.setText(getItem(position).optString("SALEPRICE") + "元");
		return convertView;
	}

	public class ViewHolder {
		TextView playtime;
		TextView playtype;
		TextView hallname;
		TextView markprice;
		TextView saleprice;
		TextView salepriceStr;
		TextView salepriceEnd;
		View overdue;
		/**
		 * Lets code holding the row view learn, through its tag, whether the row was greyed out.
		 */
		public boolean isOverDue = false;
		ImageView next;
	}

	// 场次开始时间需晚于当前时间 2 小时 15 分钟
	public boolean checkTime(String gtime) {		
		// 8100000 ms is 2 h 15 min. With sysTime at 18:00, a 20:15 show is still active because
		// the test is <=, while a 20:14 show is overdue.
		return (sysTime+8100000L)<=getGTime(gtime);
	}

}
