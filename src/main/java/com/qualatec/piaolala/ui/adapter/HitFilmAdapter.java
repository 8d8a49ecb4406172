/*
 * Binds a JSON array of films to grid cells that show a poster, a name cut to eight characters and
 * an italic score. getItem(position) acts as the image loader. It reads FILMPICURL, keys a cache
 * by the last path segment of the URL, and loads through LoadImage on a miss. It leaves its result
 * in drawableTemp, which getView reads right after a true return. The first usable height, taken
 * from the parent or from the poster's aspect ratio, is kept in imageHeight and also sizes the
 * activity's static gallery.
 */
package com.qualatec.piaolala.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.LoadImage;
import com.qualatec.piaolala.ui.HitFilmActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 影院热映影片 */
public class HitFilmAdapter extends BaseAdapter {	
	LayoutInflater mInflater;
	Context mContext;
	// 数据
	public JSONArray dataArray;
	// 图片宽度
	int imageWidth = 0;
	int imageHeight = 0;
	public HitFilmAdapter(Context context, JSONArray data) {
		mContext = context;
		dataArray = data;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return dataArray.length();
	}

	/**
	 * Side output of getItem: the drawable for the last position asked for, or null when it
	 * returned false; it is only valid until the next getItem call.
	 */
	BitmapDrawable drawableTemp;
	public HashMap<String, BitmapDrawable> cache = new HashMap<String, BitmapDrawable>();
	/**
	 * Returns whether a drawable is available, not the row itself. An empty URL gives false. A
	 * null row or a URL with no '/' throws inside the try (substring(-1)) and also gives false.
	 */
	public Boolean getItem(int position) {
		String imageName;
		try {
			String url = dataArray.optJSONObject(position).optString("FILMPICURL");
			if (url == null || url.length() == 0) {
				drawableTemp = null;
				return false;
			}
			int lastIndex = url.lastIndexOf('/');
			imageName = url.substring(lastIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
			drawableTemp = null;
			return false;
		}

		Boolean isDrawable = false;
		if (cache.containsKey(imageName)) {
			drawableTemp = cache.get(imageName);
			isDrawable = true;
			// 从缓存加载
		} else {
			// A failed load is not cached, so the next bind of this position tries the load again.
			BitmapDrawable drawable = LoadImage.createBitmap(position, dataArray, mContext);
			if (drawable == null || drawable.getBitmap() == null) {
				drawableTemp = null;
				isDrawable = false;
			} else {
				// 缓存
				cache.put(imageName, drawable);
				drawableTemp = drawable;
				isDrawable = true;
			}
		}
		return isDrawable;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The parent's height on the first bind becomes the fixed image height; the aspect-ratio
		// branches below only run while it is still 0.
		if(imageHeight==0)imageHeight=parent.getHeight();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.hit_film_grid_items, null);
			holder = new ViewHolder();
			holder.filmImage = (ImageView) convertView.findViewById(R.id.hit_film_image);
			holder.filmName = (TextView) convertView.findViewById(R.id.hit_film_name);
			holder.filmPoint = (TextView) convertView.findViewById(R.id.hit_film_point);
			holder.titleLayout=(RelativeLayout) convertView.findViewById(R.id.title_layout);
			// The side margin depends on screen width: 720 px gives 520, and 480 px gives 380.
			if (mContext.getResources().getDisplayMetrics().widthPixels > 600){
				// 计算图片宽度
				imageWidth = mContext.getResources().getDisplayMetrics().widthPixels - 200;
			}else {
				// 计算图片宽度
				imageWidth = mContext.getResources().getDisplayMetrics().widthPixels - 100;
			}

			holder.filmPoint.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			convertView.setTag(holder);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (dataArray != null && dataArray.length() > position) {
			try {
				JSONObject hitFilm = dataArray.optJSONObject(position);
				String point = hitFilm.getString("FILMPOINT");
				String filmNameStr = hitFilm.getString("FILMNAME");
				// "ABCDEFGHIJ" (10 chars) becomes "ABCDEFGH...".
				if(filmNameStr.length()>8)filmNameStr=filmNameStr.substring(0, 8)+"...";
				holder.filmName.setText(filmNameStr);
				// An unparseable score shows as "0.0"; "8.5" shows as "8.5".
				float p = 0.00f;
				try {
					p = Float.parseFloat(point);
				} catch (NumberFormatException e) {
				}
				holder.filmPoint.setText(p + "");
				if (getItem(position)) {
					// 按原图比例计算图片高度
					if (imageHeight == 0) {
						Bitmap checkBitmap = drawableTemp.getBitmap();
						// Multiplies before dividing in int arithmetic: width 520 with a 200x300
						// bitmap gives 520*300/200 = 780.
						imageHeight = imageWidth * checkBitmap.getHeight() / checkBitmap.getWidth();
					}
					holder.filmImage.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
					// set image
					holder.filmImage.setBackgroundDrawable(drawableTemp);
				} else {
					if (imageHeight == 0) {
						Bitmap checkBitmap = ((BitmapDrawable) mContext.getResources()
								.getDrawable(R.drawable.default_movie)).getBitmap();
						imageHeight = imageWidth * checkBitmap.getHeight() / checkBitmap.getWidth();
					}

					holder.filmImage.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
					holder.filmImage.setBackgroundResource(R.drawable.default_movie);
				}
				// Static views of the activity; the gallery is resized to the image height on
				// every bind.
				HitFilmActivity.hitGallery.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
				FrameLayout.LayoutParams lParams=new FrameLayout.LayoutParams(imageWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				lParams.gravity=Gravity.BOTTOM;
				holder.titleLayout.setLayoutParams(lParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		HitFilmActivity.shadowView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 10));

		return convertView;
	}

	class ViewHolder {			
		ImageView filmImage;
		TextView filmName;
		TextView filmPoint;
		RelativeLayout titleLayout;
	}

}
