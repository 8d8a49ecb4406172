/*
 * Hosts the now-showing and coming-soon film lists as two ViewPager pages, each being the window
 * of a child activity started through the local activity manager. The two radio buttons and the
 * pager keep each other in step. Selecting a page checks the matching button, and checking a
 * button switches the page, swaps the button backgrounds and records the page in
 * DataCacheManagement.curPaper. Touches on the pager go to the now-showing gallery instead of
 * scrolling. The city row opens CitySelectionActivity, and a CHANGE_CITY result rebuilds the
 * now-showing gallery from the cached list.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.FilmInformationOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.base.BaseActivityGroup;

import java.util.ArrayList;

/**
 * 电影单元:当前热映电影，即将上映电影
 */
public class FilmActivity extends BaseActivityGroup implements
		CompoundButton.OnCheckedChangeListener {
	private ViewPager pager = null;
	private ArrayList<View> pageViews = null;

	private RadioButton hitFilmButton;
	private RadioButton comingSoonButton;
	private ImageView filmNearbutton; // “电影在哪里”接口
	public static loadImageFromCity downTask; // 后台图片加载任务
	TextView city;
	LinearLayout cityLayout;
	public static TabHost mHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.film);

		pager = (ViewPager) findViewById(R.id.vp_contains);
		filmNearbutton = (ImageView) findViewById(R.id.filmNearbutton);
		// 选项卡初始化
		Init();
		if (pageViews.size() != 0) {
			pager.setAdapter(new myPagerView());
			pager.setCurrentItem(0);
			pager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					// Returning true consumes every touch, so the pager's own swipe handling never
					// runs and pages change only through the radio buttons. On the first page the
					// events are passed to the now-showing gallery when it exists.
					if (pager.getCurrentItem() == 0)
						if (HitFilmActivity.hitGallery != null)
							HitFilmActivity.hitGallery.onTouchEvent(arg1);
					return true;
				}
			});
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// setChecked here also fires onCheckedChanged, which sets the same page again
					// and updates curPaper and the backgrounds.
					if (position == 0) { // 当前为热映电影
						hitFilmButton.setChecked(true);
						comingSoonButton.setChecked(false);
					} else {
						hitFilmButton.setChecked(false);
						comingSoonButton.setChecked(true);
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
			/** 初始化按钮 */
			initRadios();
			/** 城市选择 */
			city = (TextView) findViewById(R.id.city_select);
			cityLayout = (LinearLayout) findViewById(R.id.city_layout);
			cityLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIManagementModule.startActivityForResult(FilmActivity.this,
							CitySelectionActivity.class, null, 0);
				}
			});
		}
		filmNearbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("FilmAct","Near"); //表示是从电影界面点击进入的
				UIManagementModule.startActivity(FilmActivity.this,CinemasActivity.class, bundle);
			}
		});
	}

	/**
	 * 初始化选项卡
	 */
	void Init() {
		pageViews = new ArrayList<View>();
		// Each child activity is started under a fixed id, and its decor view becomes a page. The
		// order of adding makes page 0 the now-showing list and page 1 the coming-soon list.
		Intent hitIntent = new Intent(this, HitFilmActivity.class);
		View view01 = getLocalActivityManager()
				.startActivity("activity01", hitIntent).getDecorView();
		Intent comingIntent = new Intent(this, ComingSoonActivity.class);
		View view02 = getLocalActivityManager()
				.startActivity("activity02", comingIntent).getDecorView();
		pageViews.add(view01);
		pageViews.add(view02);
	}

	private void initRadios() {
		hitFilmButton = (RadioButton) findViewById(R.id.film_R1);
		hitFilmButton.setOnCheckedChangeListener(this);
		// These starting backgrounds stay in place when onCheckedChanged finds either cached film
		// list empty.
		hitFilmButton.setBackgroundResource(R.drawable.now_screen_blur);

		comingSoonButton = (RadioButton) findViewById(R.id.film_R2);
		comingSoonButton.setOnCheckedChangeListener(this);
		comingSoonButton.setBackgroundResource(R.drawable.soon_screen);
		// The listeners are attached before setChecked, so this call already goes through
		// onCheckedChanged, which sets both buttons' backgrounds.
		hitFilmButton.setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a newly checked button acts, and only when both cached film lists are non-empty.
		// Otherwise the check mark changes, but the page, backgrounds and curPaper stay as they
		// were. Unchecking callbacks are ignored, so each switch is handled once.
		if (isChecked)
			if (DataCacheManagement.hitFilmList != null
					&& DataCacheManagement.hitFilmList.length() != 0)
				if (DataCacheManagement.comingSoonList != null
						&& DataCacheManagement.comingSoonList.length() != 0)
					switch (buttonView.getId()) {
					case R.id.film_R1:
						hitFilmButton
								.setBackgroundResource(R.drawable.now_screen_blur);
						comingSoonButton
								.setBackgroundResource(R.drawable.soon_screen);
						pager.setCurrentItem(0);
						DataCacheManagement.curPaper = 0;
						break;
					case R.id.film_R2:
						hitFilmButton
								.setBackgroundResource(R.drawable.now_screen);
						comingSoonButton
								.setBackgroundResource(R.drawable.soon_screen_blur);
						pager.setCurrentItem(1);
						DataCacheManagement.curPaper = 1;
						break;
					}
	}

	/*
	 * 载入当前城市数据
	 */
	@Override
	protected void onResume() {
		// Duration 0 below is Toast.LENGTH_SHORT. After the relaunch from SplashActivity_New and
		// close(), the rest of this method still runs.
		String curcity = DataCacheManagement.curCity;
		
		if (DataCacheManagement.appContext == null) {
			Toast.makeText(this, "非常抱歉，客户端发生严重错误，需要重启！", 0).show();
			UIManagementModule.startActivity(this, SplashActivity_New.class, null); //关闭当前一切，重新进入程序
			close();
		}
		city.setText(curcity);
		super.onResume();
	}

	/*
	 * 重新选择城市后的回调方法，重新加载图片资源
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		// The gallery is rebuilt through the static HitFilmActivity.mContext; the coming-soon page
		// is not reloaded here.
		case DataCacheManagement.CHANGE_CITY:
			if (DataCacheManagement.hitFilmList != null) {// 把城市的热映电影数据加载进来
				HitFilmActivity.hitFilmArray = DataCacheManagement.hitFilmList;
				HitFilmActivity.mContext.initGallery();
			} else {
				Toast.makeText(this, "数据出错，请重试！", 0).show();
			}
			break;
		}
	}
	/**
	 * 后台加载图片
	 */
	class loadImageFromCity extends AsyncTask<String, String, String> {
		/**
		 * Runs FilmInformationOperate.loadImageNew off the UI thread. With no onPostExecute, it
		 * reports nothing back.
		 */
		@Override
		protected String doInBackground(String... args) {
			FilmInformationOperate.loadImageNew(FilmActivity.this);
			return null;
		}
	}

	class myPagerView extends PagerAdapter {
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough here.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// The default keeps every page at its position, so notifyDataSetChanged never makes
			// the pager rebuild pages.
			return super.getItemPosition(object);
		}
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}
		/**
		 * The same cached views are added back rather than recreated, so each child activity's
		 * window keeps its state while its page is off screen.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}
	}
}
