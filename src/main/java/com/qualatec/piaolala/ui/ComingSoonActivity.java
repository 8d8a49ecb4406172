/*
 * Shows the cached list of upcoming films and opens a film's detail screen when a row is tapped.
 * Each resume copies the shared cached list into the activity, builds a new InfoAdapter over it
 * and wires the click listener, and the adapter reads that same array for its count and its rows.
 * Posters load through getItem, which leaves its result in drawableTemp for getView to read right
 * after. The static mHandler lets other code ask the current adapter to redraw after the cached
 * data changes.
 */
package com.qualatec.piaolala.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.LoadImage;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.base.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComingSoonActivity extends BaseActivity {

	/**
	 * Taken by reference from the shared cache in initList. getCount, getItem and getView all read
	 * it, so a null array yields no rows and a shorter one leaves later rows unfilled.
	 */
	private JSONArray comingSoonArray;
	
	/**
	 * Static so the static mHandler can reach it. Each resume that finds data replaces it with a
	 * fresh adapter, which also starts a fresh poster cache.
	 */
	public static InfoAdapter infoAdapter;

	private boolean isRegister = false;

	public static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a static field so code outside the activity can reach this instance.
		mContext = this;		
		setContentView(R.layout.coming_soon);
	}

	public void initList() {
		comingSoonArray = DataCacheManagement.comingSoonList;
		
		// With a null or empty list, the view keeps whatever adapter it already had and no click
		// listener is set.
		if (comingSoonArray != null && 0 != comingSoonArray.length()) {
			
			ListView listView = (ListView) findViewById(R.id.future_movie_listview);
			
			infoAdapter = new InfoAdapter(this);
			listView.setAdapter(infoAdapter);

			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.i("position", "position is  " + position);
					Bundle bundle = new Bundle();
					// The row position is passed as the index into the cached list, and filmType 2
					// tells the detail screen it was opened from this list.
					bundle.putInt("selectItem", position);
					bundle.putInt("filmType", 2);
					UIManagementModule.startActivity(ComingSoonActivity.this, FilmDetailActivity.class, bundle);
				}
			};
			listView.setOnItemClickListener(listener);
			
		}
	}

	@Override
	protected void onResume() {
		// The list is rebuilt before super.onResume, so data cached while the activity was paused
		// shows as soon as it returns.
		initList();

		super.onResume();
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 0 refreshes the rows from the current array. It does nothing until the first
			// adapter exists, and every other code is ignored.
			case 0:
				if (infoAdapter != null){
					infoAdapter.notifyDataSetChanged();
				}

				break;

			default:
				break;
			}
		}
	};

	class ViewHolder {
		ImageView filmImage;

		TextView filmName;

		TextView filmTime;

		TextView filmCommend;
		
		TextView filmVid;
	}

	/**
	 * 初始化电影列表
	 */
	public class InfoAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		/**
		 * Poster cache keyed by file name. It lives only as long as this adapter.
		 */
		public HashMap<String, BitmapDrawable> cache = new HashMap<String, BitmapDrawable>();

		public BitmapDrawable drawableTemp;

		public InfoAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);

		}

		public int getCount() {
			return comingSoonArray == null ? 0 : comingSoonArray.length();
		}

		/**
		 * Returns whether a poster is available and leaves that poster in drawableTemp, so callers
		 * must read drawableTemp right after this call. Posters are cached by the URL tail from
		 * the last '/', so ".../img/a.jpg" is cached under "a.jpg". Failed loads are not cached
		 * and are retried on the next call.
		 */
		public Boolean getItem(int position) {
			String filmpicurl;
			BitmapDrawable tDrawable;
			try {
				filmpicurl = ((JSONObject) comingSoonArray.get(position))
						.optString("FILMPICURL");
				int last = filmpicurl.lastIndexOf('/');
				filmpicurl = filmpicurl.substring(last + 1);

				if (cache.containsKey(filmpicurl)) {
					drawableTemp = cache.get(filmpicurl);
					return true;
				} else {
					// A load counts only when it returns a drawable that holds a bitmap; anything
					// else falls back to the default image.
					tDrawable = LoadImage.createBitmap(position, comingSoonArray, ComingSoonActivity.this);
					if(tDrawable!=null && tDrawable.getBitmap()!=null){
						cache.put(filmpicurl, tDrawable);
						drawableTemp = tDrawable;
						return true;	
					}else{
						drawableTemp=null;
						return false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				drawableTemp=null;
			}
			return false;

		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new view is inflated and its child views looked up once, and
			// after that the holder kept in the tag is reused.
			if (convertView == null) {
				// 通过填充器将布局转换为View对象
				convertView = mInflater.inflate(R.layout.coming_soon_list_items,
						null);
				holder = new ViewHolder();
				holder.filmImage = (ImageView) convertView
						.findViewById(R.id.film_image);
				holder.filmName = (TextView) convertView
						.findViewById(R.id.film_name);
				holder.filmTime = (TextView) convertView
						.findViewById(R.id.film_time);
				holder.filmCommend = (TextView) convertView
						.findViewById(R.id.film_commend);
				holder.filmVid = (TextView) convertView
						.findViewById(R.id.film_vid);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Guards against the array shrinking or being cleared after the count was reported;
			// the view is then returned as it is.
			if (comingSoonArray == null || comingSoonArray.length() <= position) {
				return convertView;
			}
			try {
				JSONObject jsonObject = (JSONObject) comingSoonArray.get(position);
				// getString throws when a key is missing. A row lacking FILMNAME, PLAYDATE,
				// COMMEND or FILMPOINT skips its remaining fields, the poster included, and those
				// fields keep whatever they held before.
				String filmName = jsonObject.getString("FILMNAME");
				holder.filmName.setText(filmName);
				holder.filmTime.setText("上映: "
						+ jsonObject.getString("PLAYDATE"));
				holder.filmCommend.setText(jsonObject.getString("COMMEND"));
				String pointStr = jsonObject.getString("FILMPOINT");
				if(getItem(position)){
					holder.filmImage.setImageDrawable(drawableTemp);
				}else{
					holder.filmImage.setImageResource(R.drawable.default_movie);
				}
				try {
					Float.parseFloat(pointStr);

				} catch (NumberFormatException e) {
				}
				
				// optString gives an empty string when FILMVID is missing, so only the prefix
				// shows.
				holder.filmVid.setText("主演: " + jsonObject.optString("FILMVID"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
