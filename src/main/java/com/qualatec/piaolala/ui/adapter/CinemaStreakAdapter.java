/*
 * Lists the showtimes of one selected date and styles each row by whether it can still be booked.
 * The constructor fixes the current time once. getGTime turns a row's "HH:mm" time into
 * milliseconds on selectDate, and checkTime compares that against the fixed time. A seat show
 * (STREAKTYPE "1") starting at least 135 minutes later gets a selector background and its price. A
 * later show that fails that test gets a plain frame. A past or unparsable one gets a grey
 * unavailable look. Rows styled as not bookable are tagged "over" so they are never recycled.
 */
package com.qualatec.piaolala.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualatec.piaolala.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CinemaStreakAdapter extends BaseAdapter {
    public JSONArray streaksList;
    Context context;
    LayoutInflater inflater;
    public String selectDate;                    //当前选择的要访问的日期
    long sysTime;                                //系统当前时间
    String sysTimeString;                        //系统时间字符串

    // 将选择日期下的给定时间解析为毫秒时间戳
    public long getGTime(String gtime) {
        // Stays 0 when parsing fails, which makes checkTime treat the show as already past.
        long gTimeLong = 0;
        try {
            // The parsed text is today's weekday prefix up to the comma, then selectDate, then the
            // time plus ":00". selectDate must therefore read as "d MMM yyyy" in English, and
            // gtime as "HH:mm". The default time zone applies.
            SimpleDateFormat testDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
            System.out.println(sysTimeString.substring(0, sysTimeString.indexOf(",") + 1) + " " + selectDate + " " + gtime + ":00" + "==============");
            gTimeLong = testDate.parse(sysTimeString.substring(0, sysTimeString.indexOf(",") + 1) + " " + selectDate + " " + gtime + ":00").getTime();
        } catch (Exception e) {
            System.out.println(e);
        }
        return gTimeLong;
    }

    public CinemaStreakAdapter(JSONArray streaksList, Context context, String selectDate) {   //第三个参数是选择日期
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0.
        this.streaksList = streaksList == null ? new JSONArray() : streaksList;
        inflater = LayoutInflater.from(this.context);
        this.selectDate = selectDate;

        // Captured only once, so each row's status is judged against the moment the adapter was
        // built, not the moment it is drawn.
        sysTime = System.currentTimeMillis();
        SimpleDateFormat ti = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
        sysTimeString = ti.format(new Date(sysTime));
    }

    public int getCount() {
        return streaksList.length();
    }

    public JSONObject getItem(int position) {
        return streaksList.optJSONObject(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder;
        try {
            JSONObject data = getItem(position);

            if (convertView == null || "over".equals(convertView.getTag())) {
                convertView = inflater.inflate(R.layout.streake_item, null);
                mHolder = new Holder();
                mHolder.streakePlaytime = (TextView) convertView.findViewById(R.id.streakplaytime);
                mHolder.filmType = (TextView) convertView.findViewById(R.id.filmtype);
                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }
            
            // Text is reset to black first because a recycled row may still carry grey text from
            // an unavailable show.
            mHolder.streakePlaytime.setTextColor(Color.BLACK);
		    mHolder.filmType.setTextColor(Color.BLACK);
            
            String timeString = getItem(position).optString("STREAKPLAYTIME");
            // For type "1" the show must start at least 135 minutes after sysTime; for any other
            // type it only needs to be not yet started. A non-"1" show that passes still gets the
            // plain frame and the "over" tag in the else below.
            if (this.checkTime(timeString, "1".equals(data.optString("STREAKTYPE")))) { //有影片可以订、影片还未到时间
                if ("1".equals(data.optString("STREAKTYPE"))) {
                    convertView.setEnabled(true);
                    if ("普通".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.normal_selector);
                    } else if ("3D".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.td_selector);
                    } else if ("IMAX".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.imax_selector);
                    }
                } else {
                	// Tagging the view "over" replaces the Holder tag, so a recycled view
                	// with that tag is inflated anew above.
                	convertView.setTag("over");
                    if ("普通".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.schedule_frame);
                    } else if ("3D".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.td_schedule_frame);
                    } else if ("IMAX".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.imax_schedule_frame);
                    }
                }
                mHolder.streakePlaytime.setTextColor(Color.BLACK);
                mHolder.filmType.setTextColor(Color.BLACK);
            } else {  //有影片可以订、影片已过时间 ;无影片可订
            	convertView.setTag("over");
                // Type "1" shows starting within 135 minutes but not yet started get the plain
                // frame in black. Past shows of any type, including those whose time failed to
                // parse, get the grey unavailable look.
                if ("1".equals(data.optString("STREAKTYPE")) && checkTime(timeString, false)) {
                    if ("普通".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.schedule_frame);
                    } else if ("3D".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.td_schedule_frame);
                    } else if ("IMAX".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.imax_schedule_frame);
                    }
                    mHolder.streakePlaytime.setTextColor(Color.BLACK);
                    mHolder.filmType.setTextColor(Color.BLACK);
                } else {
                    if ("普通".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.unavaiable_frame);
                    } else if ("3D".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.unavaiable_3d);
                    } else if ("IMAX".equals(data.optString("FILMTYPE"))) {
                        convertView.setBackgroundResource(R.drawable.unavaiable_imax);
                    }
                    mHolder.streakePlaytime.setTextColor(0xffAAAAAA);
                    mHolder.filmType.setTextColor(0xffAAAAAA);
                }
            }

            // The font is loaded from assets again on every call.
            mHolder.streakePlaytime.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Time.TTF"));
            mHolder.streakePlaytime.setText(timeString);

            // The tag is still the Holder only in the bookable branch, so only bookable shows get
            // "/" plus SALEPRICE plus "元" appended to the language.
            if ("1".equals(data.optString("STREAKTYPE")) && !convertView.getTag().equals("over")) {
                mHolder.filmType.setText(getItem(position).optString("FILMLANGUAGE") + "/" + getItem(position).optString("SALEPRICE") + "元");
            } else {
                mHolder.filmType.setText(getItem(position).optString("FILMLANGUAGE"));
            }
        } catch (Exception e) {
        }

        return convertView;
    }

    //检查时间 是否过期
    public boolean checkTime(String time, boolean isSeat) {              //time:格式 "14:50"  isSeat可以订票时需加135分钟
        boolean timeFlag = false;
        if (isSeat) {
            // 15*60*1000*9 is 8,100,000 ms, which is 135 minutes. For a show at "14:50", a sysTime
            // of 12:40 gives 14:55, which is later than 14:50, so the result is false.
            timeFlag = sysTime + 15 * 60 * 1000 * 9 <= getGTime(time);        //增加相差时间
        } else {
            timeFlag = sysTime <= getGTime(time);
        }
        return timeFlag;
    }

    /**
     * Row views cached once per inflation and stored as the row's tag, unless the row is later
     * re-tagged "over".
     */
    class Holder {
        TextView streakePlaytime;  //上映时间
        TextView filmType;         //语言/价格
    }
}
