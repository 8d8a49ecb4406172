/*
 * Fills a Gallery with fixed 110x160 film posters that are read only from files already on
 * external storage, falling back to the default_movie drawable. Each poster path is built from the
 * external storage root, the folder piaolala_new/image/, the entry's FILMID and the last path
 * segment of FILMPICURL. Nothing is downloaded here.
 */
package com.qualatec.piaolala.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.qualatec.piaolala.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 滑动列表条目适配器
 */
public class CinemaHitfilmAdapter extends BaseAdapter {
    JSONArray hitfilmList; //电影列表内容
    Context context;
    boolean isSdCardExist;          //是否存在SD卡
    LayoutInflater inflater;

    public CinemaHitfilmAdapter(JSONArray hitfilmList, Context context) {
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.hitfilmList = hitfilmList == null ? new JSONArray() : hitfilmList;
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The mount state is read once here; a card mounted or removed later is not seen until a
        // new adapter is built.
        isSdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断是否存在sdcard卡
    }

    public int getCount() {
        return hitfilmList.length();
    }

    public JSONObject getItem(int position) {
        return hitfilmList.optJSONObject(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Every view this adapter creates is an ImageView, so a recycled one is cast and
            // reused without checks.
            convertView = new ImageView(context);
            try{
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
                ((ImageView) convertView).setLayoutParams(new Gallery.LayoutParams( 110, 160));
            } catch(Exception e){
                
            }

        }

        String filmSrc = getItem(position).optString("FILMPICURL");
        if (filmSrc == null || filmSrc.length() == 0)
            ((ImageView) convertView).setImageResource(R.drawable.default_movie);
        else {


            // The segment keeps its leading slash: FILMPICURL ".../p/a.jpg" with FILMID "12" gives
            // ".../piaolala_new/image/12/a.jpg". A URL with no '/' makes lastIndexOf return -1 and
            // substring throw, and this line is outside the try below.
            String filmName = filmSrc.substring(filmSrc.lastIndexOf("/"));
            String sdDir = Environment.getExternalStorageDirectory() + "/piaolala_new/image/";
            String filmSrcPath = sdDir + getItem(position).optString("FILMID") + filmName;
            try {
                if (isSdCardExist && new File(filmSrcPath).exists()) {
                    Uri uri = Uri.parse(filmSrcPath);
                    ((ImageView) convertView).setImageURI(uri);
                } else
                    ((ImageView) convertView).setImageResource(R.drawable.default_movie);
            } catch (Exception e) {
                ((ImageView) convertView).setImageResource(R.drawable.default_movie);
            }
        }
        return convertView;
    }
}
