/*
 * Shows one cinema's details: its header and feature badges from the "CINEMAINFO" JSON extra, a
 * gallery of films, a grid of today's or tomorrow's showings, and exchange-voucher purchase.
 * onCreate registers a broadcast receiver and fills the header. Each onResume starts
 * LoadHitfilmByCinema, which reads the locally stored schedule file into the static
 * DataCacheManagement fields and queues a download. A "refresh_schedule_cinema" broadcast makes
 * the receiver rebuild the adapters from those same static fields. Selecting a film picks its
 * entry from the per-film schedules built by reLoadData and replays the today button. Tapping a
 * showing or the voucher button opens seat selection or the commodity screen, going through login
 * first when no account is logged in; onActivityResult resumes the chosen flow after login.
 */
package com.qualatec.piaolala.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.business.BusinessManagementModule;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.service.DataManager;
import com.qualatec.piaolala.ui.adapter.CinemaHitfilmAdapter;
import com.qualatec.piaolala.ui.adapter.CinemaStreakAdapter;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.qualatec.piaolala.ui.custom.AsyncBitmapLoader;
import com.qualatec.piaolala.ui.custom.AsyncBitmapLoader.ImageCallBack;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaDetailActivity extends BaseActivity implements
		OnItemSelectedListener, OnItemClickListener, OnClickListener {
	private Button buyCertificate;// 购买兑换券

	/**
	 * Set by the today and tomorrow buttons and sent to seat selection as "isToday".
	 */
	private boolean isToday = true;// 是否是今天的场次

	private Gallery hitfilmsGallery;// 影片画廊

	private GridView streaksGridview;// 场次

	private CinemaHitfilmAdapter hitfilmAdapter;// 影片画廊适配器

	private CinemaStreakAdapter streakAdapter;// 影片播放场次适配器

	/**
	 * Copied from DataCacheManagement.hitFilmListByCinema by the loader or the receiver; gallery
	 * positions, streaksArrayList and filmPosition all index into this array.
	 */
	private JSONArray hitfilmList;// 影片

	/**
	 * Showings of the selected film for the day on display; onItemClick and onActivityResult index
	 * it by grid position.
	 */
	private JSONArray streaksList;// 场次

	/**
	 * Copied from DataCacheManagement.certificatesData, which the loader fills from the file's
	 * "TICKETS" array.
	 */
	private JSONArray certificatesList;// 兑换卷

	private TextView cinemaName;
	private TextView address;
	private TextView telephone;
	private TextView certificateName;
	private Button today;
	private Button tomorrow;
	private TextView filmName;
	private TextView selectStreake;
	private TextView stateTextView;
	private ImageView scheduletag;
	private TextView cinemanamedetail;
	private TextView cinemanameimax;
	private TextView cinemanametingchechang;// 停车场
	private TextView cinemanamekeshuaka;
	private TextView cinemanamexianshangtaocan;
	private TextView cinemanameertongpiao;
	private TextView cinemanameqingyuzuo;

	private TextView purchaseDetial;// 兑换券购买详情信息
	private LinearLayout cinemanamelinearlayout;
	/**
	 * True after tapping a showing whose STREAKTYPE is "1"; false after the voucher button or an
	 * empty day. After a successful login, onActivityResult uses it to choose between seat
	 * selection and voucher purchase.
	 */
	private boolean isReservation;// 是否是在线选座
	/**
	 * One schedule object per film, built by reLoadData in hitfilmList order, so a gallery
	 * position picks the matching film's showings.
	 */
	private ArrayList<JSONObject> streaksArrayList;
	/**
	 * The selected film's entry from streaksArrayList, read by the today and tomorrow buttons and
	 * sent to seat selection as "schedules".
	 */
	private JSONObject streaksR;
	/**
	 * Set by onItemClick when a tap lands on a gallery position other than selectPoi.
	 * onItemSelected skips its refresh only while this is true and the position differs from
	 * selectPoi, then clears the flag.
	 */
	private boolean isItemClick = false;
	private ImageView telphonebutton;
	private Button ticket;
	private Button safa;
	private String isFileType3D;
	private int scrollState;
	private boolean isCertificateLoaded;// 兑换券是否加载过

	private RelativeLayout jump;// 跳转影片详细

	/**
	 * Last gallery position recorded by onItemSelected or onItemClick.
	 */
	private int selectPoi;
	/**
	 * Index in hitfilmList of the film shown in the header; sent as "selectItem" and used to look
	 * up "FILMPICURL".
	 */
	private int filmPosition;
	private String filmId;
	/**
	 * Shown day formatted as "day Mon year" from the split date parts, or "" when the date does
	 * not split into three parts; handed to CinemaStreakAdapter.
	 */
	public String selectDate;
	private JSONObject cinemaInformation;
	private LinearLayout certificateLayout;
	private ScrollView scrollView;
	private ImageView tip;// 无场次提示
	private ImageView pBar;

	/**
	 * Date string of the day on display (CURRENTDATE or TOMODATE), sent to seat selection as
	 * "playdate".
	 */
	private String streakeDate;

	/**
	 * DataCacheManagement.todayString split on "-" into year, month and day; code that formats it
	 * checks for exactly three parts first.
	 */
	String[] todayStrings;// 今天日期
	String[] tomorrowStrings;// 明天日期
	/**
	 * Indexed by the parsed month number minus one, e.g. a month part "03" parses to 3 and picks
	 * months[2], "Mar".
	 */
	String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
			"Aug", "Sep", "Oct", "Nov", "Dec" };
	private AsyncBitmapLoader asyncBitmapLoader;

	/**
	 * Registers the receiver before inflating the layout, clears the shared film list, parses the
	 * cinema JSON and fills the header; schedule loading waits for onResume.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		asyncBitmapLoader = new AsyncBitmapLoader();
		this.registerBroadcast();
		setContentView(R.layout.cinemadetail);
		// Clears the static list so a broadcast arriving before this cinema's file is read does
		// not show a list left over from an earlier screen.
		DataCacheManagement.hitFilmListByCinema = null;
		try {
			// With no extras, or if the JSON fails to parse, cinemaInformation stays null;
			// findViews then reads it with no guard at the CINEMATIP line.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// 影院信息
				cinemaInformation = new JSONObject(bundle.getString("CINEMAINFO"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		findViews();
	}

	/**
	 * Binds the views and fills the header. Feature badge i (0–5) is tagged with its FEATS index
	 * and stays invisible until the loop below finds a feature at that index.
	 */
	private void findViews() {
		ScrollView sView = (ScrollView) findViewById(R.id.scrollView);
		LinearLayout nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
		sView.setVisibility(View.VISIBLE);
		nullLayout.setVisibility(View.GONE);
		cinemaName = (TextView) this.findViewById(R.id.cinema_title);
		address = (TextView) this.findViewById(R.id.address);
		telephone = (TextView) this.findViewById(R.id.telephone);
		certificateName = (TextView) this.findViewById(R.id.certificatername);
		filmName = (TextView) this.findViewById(R.id.filmname);
		selectStreake = (TextView) this.findViewById(R.id.buycontent);
		stateTextView = (TextView) this.findViewById(R.id.buystate);
		scheduletag = (ImageView) this.findViewById(R.id.scheduletag);
		telphonebutton = (ImageView) this.findViewById(R.id.imageViewTel);
		tip = (ImageView) findViewById(R.id.tip);

		hitfilmsGallery = (Gallery) findViewById(R.id.hitfilms);
		streaksGridview = (GridView) findViewById(R.id.streaks);
		buyCertificate = (Button) findViewById(R.id.buycertificater);
		today = (Button) findViewById(R.id.today);
		tomorrow = (Button) findViewById(R.id.tomorrow);
		jump = (RelativeLayout) findViewById(R.id.jump);// 影片详细
		cinemanamelinearlayout = (LinearLayout) findViewById(R.id.cinemanamelinearlayout);
		cinemanameimax = (TextView) findViewById(R.id.cinemanameimax);
		cinemanameimax.setTag(0);
		cinemanameimax.setVisibility(View.INVISIBLE);
		cinemanametingchechang = (TextView) findViewById(R.id.cinemanametingchechang);
		cinemanametingchechang.setTag(1);
		cinemanametingchechang.setVisibility(View.INVISIBLE);
		cinemanamekeshuaka = (TextView) findViewById(R.id.cinemanamekeshuaka);
		cinemanamekeshuaka.setTag(2);
		cinemanamekeshuaka.setVisibility(View.INVISIBLE);
		cinemanamexianshangtaocan = (TextView) findViewById(R.id.cinemanamexianshangtaocan);
		cinemanamexianshangtaocan.setTag(3);
		cinemanamexianshangtaocan.setVisibility(View.INVISIBLE);
		cinemanameertongpiao = (TextView) findViewById(R.id.cinemanameertongpiao);
		cinemanameertongpiao.setTag(4);
		cinemanameertongpiao.setVisibility(View.INVISIBLE);
		cinemanameqingyuzuo = (TextView) findViewById(R.id.cinemanameqingyuzuo);
		cinemanameqingyuzuo.setTag(5);
		cinemanameqingyuzuo.setVisibility(View.INVISIBLE);
		cinemanamedetail = (TextView) findViewById(R.id.cinemanamedetail);
		purchaseDetial = (TextView) findViewById(R.id.purchaseDetial);
		// Fixed voucher rule text followed by the cinema's own CINEMATIP; optString yields "" when
		// the key is absent.
		purchaseDetial.setText("兑换券有效期30天，可观看该影院任意场次该类型影片。"
				+ cinemaInformation.optString("CINEMATIP"));
		// 填充影院信息
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		certificateLayout = (LinearLayout) findViewById(R.id.certificateLayout);
		if (null != cinemaInformation && cinemaInformation.length() > 0) {
			cinemaName.setText(cinemaInformation.optString("CINEMANAME"));
			address.setText(cinemaInformation.optString("CINEMAADDREDSS"));
			telephone.setText("电话：" + cinemaInformation.optString("CINEMAPHONE"));
			// A CINEMASEATSTATUS of "2" hides the voucher block; any other value, including a
			// missing one, shows it.
			if ("2".equals(cinemaInformation.optString("CINEMASEATSTATUS"))) {
				certificateLayout.setVisibility(View.GONE);
			} else {
				certificateLayout.setVisibility(View.VISIBLE);
			}
			// Dials only the first number when CINEMAPHONE lists several separated by "、", e.g.
			// "A、B" dials "A". ACTION_CALL places the call directly and needs the CALL_PHONE
			// permission.
			telphonebutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String s = cinemaInformation.optString("CINEMAPHONE");

					String[] names = cinemaInformation.optString("CINEMAPHONE")
							.split("、");
					if (names.length > 1) {
						s = names[0];
					}
					// 调用系统自带拔打电话功能
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + s));
					startActivity(intent);
				}
			});
			// 影院专属信息
			try {
				// getJSONArray throws when "FEATS" is missing; the catch below then hides the
				// whole feature row, just as an empty array does.
				JSONArray featsArr = cinemaInformation.getJSONArray("FEATS");
				if (featsArr.length() > 0) {
					// Only indexes 0 to 5 have a badge view; features beyond the sixth are
					// skipped.
					for (int i = 0; i < featsArr.length(); i++) {
						JSONObject feat = featsArr.getJSONObject(i);
						if (i == 0) {
							cinemanameimax.setText(feat.optString("FEATNAME"));
							cinemanameimax.setVisibility(View.VISIBLE);
							// A non-null return value is applied at once; the callback applies a
							// bitmap when the loader delivers one. Bounds of 40 by 39 pixels are
							// set because setCompoundDrawables draws a drawable at its own bounds,
							// and a drawable with empty bounds shows nothing.
							Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"), new ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanameimax.setCompoundDrawables(null,
											bd, null, null);
								}
							});
							if(bitmap != null){
								BitmapDrawable bd = new BitmapDrawable(bitmap);
								bd.setBounds(0, 0, 40, 39);
								cinemanameimax.setCompoundDrawables(null,
										bd, null, null);
							}
						}
						if (i == 1) {
							cinemanametingchechang.setText(feat
									.optString("FEATNAME"));
							cinemanametingchechang.setVisibility(View.VISIBLE);
							Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"), new ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanametingchechang.setCompoundDrawables(null,
											bd, null, null);
								}
							});
							if(bitmap != null){
								BitmapDrawable bd = new BitmapDrawable(bitmap);
								bd.setBounds(0, 0, 40, 39);
								cinemanametingchechang.setCompoundDrawables(null,bd, null, null);
							}
							
						}
						if (i == 2) {
							cinemanamekeshuaka.setText(feat.optString("FEATNAME"));
							cinemanamekeshuaka.setVisibility(View.VISIBLE);
							Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"), new ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanamekeshuaka.setCompoundDrawables(null,
											bd, null, null);
								}
							});
							if(bitmap != null){
								BitmapDrawable bd = new BitmapDrawable(bitmap);
								bd.setBounds(0, 0, 40, 39);
								cinemanamekeshuaka.setCompoundDrawables(null,
										bd, null, null);
							}
						}
						if (i == 3) {
							cinemanamexianshangtaocan.setText(feat
									.optString("FEATNAME"));
							cinemanamexianshangtaocan.setVisibility(View.VISIBLE);
							Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"), new ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanamexianshangtaocan.setCompoundDrawables(null,
											bd, null, null);
								}
							});
							if(bitmap != null){
							BitmapDrawable bd = new BitmapDrawable(bitmap);
							bd.setBounds(0, 0, 40, 39);
							cinemanamexianshangtaocan.setCompoundDrawables(null,
									bd, null, null);
							}
						}
						if (i == 4) {
							cinemanameertongpiao.setText(feat
									.optString("FEATNAME"));
							cinemanameertongpiao.setVisibility(View.VISIBLE);
							Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"), new ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanameertongpiao.setCompoundDrawables(null,
											bd, null, null);
								}
							});
							if(bitmap != null){
								BitmapDrawable bd = new BitmapDrawable(bitmap);
								bd.setBounds(0, 0, 40, 39);
								cinemanameertongpiao.setCompoundDrawables(null,
										bd, null, null);
							}
						}
						if (i == 5) {
							cinemanameqingyuzuo.setText(feat
									.optString("FEATNAME"));
							cinemanameqingyuzuo.setVisibility(View.VISIBLE);
							Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"), new ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanameqingyuzuo.setCompoundDrawables(null,
											bd, null, null);
								}
							});
							if(bitmap != null){
							BitmapDrawable bd = new BitmapDrawable(bitmap);
							bd.setBounds(0, 0, 40, 39);
							cinemanameqingyuzuo.setCompoundDrawables(null,
									bd, null, null);
							}
						}
					}
				} else {
					cinemanamelinearlayout.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				cinemanamelinearlayout.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Attaches this activity as click listener to the voucher, date, film-detail and feature
	 * views. It runs only after a load completes, so these controls do nothing until then;
	 * repeated calls just reassign the same listener.
	 */
	private void initData() {

		buyCertificate.setOnClickListener(this);
		today.setOnClickListener(this);
		tomorrow.setOnClickListener(this);
		jump.setOnClickListener(this);
		cinemanameimax.setOnClickListener(this);
		cinemanametingchechang.setOnClickListener(this);
		cinemanamekeshuaka.setOnClickListener(this);
		cinemanamexianshangtaocan.setOnClickListener(this);
		cinemanameertongpiao.setOnClickListener(this);
		cinemanameqingyuzuo.setOnClickListener(this);

	}

	/**
	 * Hides any open feature description and starts a new load on every resume, so returning from
	 * another screen re-reads the local file and queues the download again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		cinemanamedetail.setVisibility(View.GONE);

		new LoadHitfilmByCinema().execute();

	}

	/**
	 * For each film in hitfilmList, keeps only the TODAYSTREAKS and TOMOSTREAKS entries whose
	 * FILMID equals that film's own, e.g. three today entries with two matching give two. Each
	 * result also gets the shared CURRENTDATE and TOMODATE strings. filmId is left holding the
	 * last film's id. On any exception, such as a film without streak arrays, it prints the error
	 * and returns null.
	 */
	public ArrayList<JSONObject> reLoadData() {
		ArrayList<JSONObject> schedueList = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < hitfilmList.length(); i++) {
				JSONObject filmInfo = hitfilmList.optJSONObject(i);
				filmId = filmInfo.optString("FILMID");
				JSONObject filmSchedue = new JSONObject();
				JSONArray todayReload = new JSONArray();
				JSONArray tomorrowReload = new JSONArray();
				JSONArray todayArray = filmInfo.optJSONArray("TODAYSTREAKS");
				JSONArray tomorrowArray = filmInfo.optJSONArray("TOMOSTREAKS");
				// 过滤点击时的那部影片的场次
				for (int j = 0; j < todayArray.length(); j++) {
					JSONObject item = todayArray.optJSONObject(j);
					if (item.optString("FILMID").equals(filmId))
						todayReload.put(item);
				}
				for (int j = 0; j < tomorrowArray.length(); j++) {
					JSONObject item = tomorrowArray.optJSONObject(j);
					if (item.optString("FILMID").equals(filmId))
						tomorrowReload.put(item);
				}
				filmSchedue.put("TODAYSTREAKS", todayReload);
				filmSchedue.put("CURRENTDATE", DataCacheManagement.todayString);
				filmSchedue.put("TOMOSTREAKS", tomorrowReload);
				filmSchedue.put("TOMODATE", DataCacheManagement.tomorrowString);
				schedueList.add(filmSchedue);
			}
			return schedueList;
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Reacts only when the selected view sits in the hitfilms gallery. It updates filmPosition,
	 * filmId and the film name, picks streaksR at the same index, then calls onClick(today) so the
	 * grid shows today's showings for the new film.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View view, int position,
							   long arg3) {
		if(view!=null){
			if (view.getParent() != null) {
				int parentVid = ((View) view.getParent()).getId();
				switch (parentVid) {
					case R.id.hitfilms:
						if (!isItemClick || position == selectPoi) {
							// 影片
							if (hitfilmList != null && hitfilmList.length() > 0) {
								filmPosition = position;
								JSONObject filmInfo = hitfilmList.optJSONObject(position);
								if (filmInfo != null && filmInfo.length() > 0) {
									filmId = filmInfo.optString("FILMID");
									filmName.setText(filmInfo.optString("FILMNAME"));
								}
							}
							// The size check keeps the previous streaksR when reLoadData produced
							// fewer entries than the gallery position.
							if (streaksArrayList != null && !streaksArrayList.isEmpty()
									&& streaksArrayList.size() > position) {
								streaksR = streaksArrayList.get(position);
							}
							onClick(today);
						}
						isItemClick = false;
						selectPoi = position;
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}
	/**
	 * One dispatcher for the feature badges, the voucher button, the film-detail area and the two
	 * date buttons; onItemSelected also calls it directly with the today button.
	 */
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
			// Each badge case shows the FEATDESC of the FEATS entry with the same index as the
			// badge; any exception, such as a missing entry, is swallowed and leaves the
			// description as it was.
			case R.id.cinemanameimax: {
				try {
					JSONArray featsArr = cinemaInformation
							.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(0).optString(
							"FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}
			}
			break;
			case R.id.cinemanametingchechang: {
				try {
					JSONArray featsArr = cinemaInformation
							.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(1).optString(
							"FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}
			}
			break;
			case R.id.cinemanamekeshuaka: {
				try {
					JSONArray featsArr = cinemaInformation
							.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(2).optString(
							"FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}
			}
			break;
			case R.id.cinemanamexianshangtaocan: {
				try {
					JSONArray featsArr = cinemaInformation
							.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(3).optString(
							"FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}
			}
			break;
			case R.id.cinemanameertongpiao: {
				try {
					JSONArray featsArr = cinemaInformation
							.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(4).optString(
							"FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}
			}
			break;
			case R.id.cinemanameqingyuzuo: {
				try {
					JSONArray featsArr = cinemaInformation
							.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(5).optString(
							"FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}
			}
			break;
			// With no vouchers it only shows a toast; the break leaves the feature description as
			// it is.
			case R.id.buycertificater:
				// 友盟统计
				MobclickAgent.onEvent(CinemaDetailActivity.this,"pll_coin_certificate");
				try {
					if (certificatesList == null || certificatesList.length() == 0) {
						Toast.makeText(CinemaDetailActivity.this, "本影院暂不提供兑换券购买",
								PiaolalaRuntime.TOAST_DURATION).show();
						break;
					} else {
						// Cleared so that, if login is needed, onActivityResult continues with
						// voucher purchase rather than seat selection.
						isReservation = false;
						if (DataCacheManagement.accountData != null
								&& DataCacheManagement.accountData.hasLogin) {
							Bundle bundle = new Bundle();
							JSONObject certificatersListInfo = new JSONObject();
							certificatersListInfo.put("CINEMANAME",
									cinemaInformation.optString("CINEMANAME"));
							certificatersListInfo.put("CERTIFICATESLIST",
									certificatesList);
							certificatersListInfo.put("CINEMACODE",
									cinemaInformation.optString("CINEMACODE"));
							bundle.putString("CERTIFICATESINFO",
									certificatersListInfo.toString());
							bundle.putString("CINEMATIP",// 兑换券购买详情信息
									cinemaInformation.optString("CINEMATIP"));
							// "ISFILIMTYPE" is added only when the selected film has at least one
							// showing today, taking FILMTYPE from the first one.
							if (streaksR != null && streaksR.length() > 0
									&& streaksR.optJSONArray("TODAYSTREAKS") != null
									&& streaksR.optJSONArray("TODAYSTREAKS").length() > 0) {
								bundle.putString(
										"ISFILIMTYPE",
										streaksR.optJSONArray("TODAYSTREAKS")
												.optJSONObject(0)
												.optString("FILMTYPE"));
							}
							UIManagementModule.startActivityForResult(
									CinemaDetailActivity.this,
									CommodityActivity.class, bundle, 0);
						} else {
							// Not logged in: opens login with request code 0; onActivityResult
							// finishes the purchase when the result code is LOGIN_SUCCESS.
							Bundle bundle = new Bundle();
							bundle.putBoolean("isLogin", true);
							UIManagementModule.startActivityForResult(
									CinemaDetailActivity.this,
									LoginActivity.class, bundle, 0);
							break;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				cinemanamedetail.setVisibility(View.GONE);
				break;
			// Opens the film detail screen for the film at filmPosition, passing filmType 1, only
			// once the gallery has been filled.
			case R.id.jump:// 进入影片详细
				if (hitfilmList != null && hitfilmAdapter != null
						&& hitfilmList.length() != 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("selectItem", filmPosition);
					bundle.putInt("filmType", 1);
					UIManagementModule.startActivity(CinemaDetailActivity.this,
							FilmDetailActivity.class, bundle);
				}
				cinemanamedetail.setVisibility(View.GONE);
				break;
			case R.id.today:

				// Does nothing until the loader or the receiver has created streakAdapter. The
				// parent layout's background is swapped to mark which date tab is active.
				if (streakAdapter != null) {
					isToday = true;
					((LinearLayout) v.getParent())
							.setBackgroundResource(R.drawable.select_date1);
					tomorrow.setTextColor(Color.BLACK);
					today.setTextColor(Color.WHITE);
					if (streaksR != null && streaksR.length() > 0
							&& today.getText().toString() != null) {
						streaksList = streaksR.optJSONArray("TODAYSTREAKS");
						streakeDate = streaksR.optString("CURRENTDATE");
					}
					if (streaksList != null && streaksList.length() > 0
							&& today.getText().toString() != null) {
						if (todayStrings.length == 3) {
							selectDate = todayStrings[2]
									+ " "
									+ months[Integer.parseInt(todayStrings[1]) - 1]
									+ " " + todayStrings[0];
						} else {
							selectDate = "";
						}
						// Rows are the showing count divided by three, rounded up, e.g. 7 showings
						// give 7 / 3 = 2 remainder 1, so 3 rows. Height is rows × 48 dp converted
						// with the screen density, e.g. 3 rows at density 2.0 give 288 pixels.
						// This sizes the grid to hold every row; the margins are raw pixels.
						int length = streaksList.length();
						int rows;
						if (length % 3 == 0) {
							rows = length / 3;
						} else {
							rows = (length / 3) + 1;
						}
						final float scale = getResources().getDisplayMetrics().density;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, (int) (rows * 48 * scale));
						params.topMargin = 20;
						params.leftMargin = 22;
						params.rightMargin = 22;
						streaksGridview.setLayoutParams(params);
						findViewById(R.id.tip).setVisibility(View.GONE);
						streaksGridview.setVisibility(View.VISIBLE);
						// The first showing's STREAKTYPE sets the header for the whole day: "1"
						// shows the seat-purchase text and icon, anything else shows schedule-only
						// text.
						if ("1".equals(streaksList.optJSONObject(0).optString(
								"STREAKTYPE"))) {
							selectStreake.setText("点击下方场次购买");
							stateTextView.setText("订座票选购");
							scheduletag.setImageResource(R.drawable.seat_icon);
						} else {
							selectStreake.setText("暂不支持在线选座");
							stateTextView.setText("影院排期");
							scheduletag.setImageResource(R.drawable.black_cubic);
						}
						// The adapter's fields are assigned directly, then notifyDataSetChanged
						// and setAdapter rebuild the grid.
						streakAdapter.streaksList = streaksList;
						streakAdapter.selectDate = selectDate;
					} else {
						// Empty day: shows the no-showings tip, hides the grid and gives the
						// adapter an empty array.
						isReservation = false;
						findViewById(R.id.tip).setVisibility(View.VISIBLE);
						streaksGridview.setVisibility(View.GONE);
						streakAdapter.streaksList = new JSONArray();
					}
					streakAdapter.notifyDataSetChanged();
					streaksGridview.setAdapter(streakAdapter);
					// fling(0) gives the scroll view a zero velocity, so any fling already running
					// is replaced.
					scrollView.fling(0);
					cinemanamedetail.setVisibility(View.GONE);
				}
				break;
			// Mirrors the today case using TOMOSTREAKS, TOMODATE, tomorrowStrings and the second
			// tab background.
			case R.id.tomorrow:
				if (streakAdapter != null) {
					isToday = false;
					((LinearLayout) v.getParent())
							.setBackgroundResource(R.drawable.select_date2);
					today.setTextColor(Color.BLACK);
					tomorrow.setTextColor(Color.WHITE);
					if (streaksR != null && streaksR.length() > 0
							&& today.getText().toString() != null) {
						streaksList = streaksR.optJSONArray("TOMOSTREAKS");
						streakeDate = streaksR.optString("TOMODATE");
					}
					if (streaksList != null && streaksList.length() > 0
							&& today.getText().toString() != null) {
						if (tomorrowStrings.length == 3) {
							selectDate = tomorrowStrings[2]
									+ " "
									+ months[Integer
									.parseInt(tomorrowStrings[1]) - 1]
									+ " " + tomorrowStrings[0];
						} else {
							selectDate = "";
						}
						int length = streaksList.length();
						int rows;
						if (length % 3 == 0) {
							rows = length / 3;
						} else {
							rows = (length / 3) + 1;
						}
						final float scale = getResources().getDisplayMetrics().density;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, (int) (rows * 48 * scale));
						params.topMargin = 20;
						params.leftMargin = 22;
						params.rightMargin = 22;
						streaksGridview.setLayoutParams(params);
						findViewById(R.id.tip).setVisibility(View.GONE);
						streaksGridview.setVisibility(View.VISIBLE);
						if ("1".equals(streaksList.optJSONObject(0).optString(
								"STREAKTYPE"))) {
							selectStreake.setText("点击下方场次购买");
							stateTextView.setText("订座票选购");
							scheduletag.setImageResource(R.drawable.seat_icon);
						} else {
							selectStreake.setText("暂不支持在线选座");
							stateTextView.setText("影院排期");
							scheduletag.setImageResource(R.drawable.black_cubic);
						}
						streakAdapter.streaksList = streaksList;
						streakAdapter.selectDate = selectDate;
					} else {
						isReservation = false;
						findViewById(R.id.tip).setVisibility(View.VISIBLE);
						streaksGridview.setVisibility(View.GONE);
						streakAdapter.streaksList = new JSONArray();
					}
					streakAdapter.notifyDataSetChanged();
					streaksGridview.setAdapter(streakAdapter);
					scrollView.fling(0);
					cinemanamedetail.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Tapping a different gallery film marks isItemClick for onItemSelected. Tapping a showing
	 * starts seat selection only for STREAKTYPE "1" cells whose tag is not "over", going through
	 * login first when no account is logged in.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterview, View view,
							int position, long l) {
		int parentVid = ((View) view.getParent()).getId();
		cinemanamedetail.setVisibility(View.GONE);
		switch (parentVid) {
			case R.id.hitfilms:
				if (selectPoi != position) {
					isItemClick = true;
					selectPoi = position;
				} else {
					isItemClick = false;
				}
				break;
			case R.id.streaks:
				if ("1".equals(streaksList.optJSONObject(position).optString(
						"STREAKTYPE"))) {
					isReservation = true;
				} else {
					isReservation = false;
				}

				// view.getTag() must be non-null here; the grid adapter sets the tag.
				if (isReservation == true && !view.getTag().equals("over")) {
					if (DataCacheManagement.accountData != null
							&& DataCacheManagement.accountData.hasLogin) {
						Bundle bundle = new Bundle();
						// Seat selection receives the showing's cinema, film, hall, price and time
						// fields, the film poster URL, the grid position, the date tab, and the
						// whole selected-film schedule as JSON.
						bundle.putInt("selectItem", filmPosition);
						// 日期
						bundle.putString("playdate", streakeDate);
						// 影院名称,影院ID
						bundle.putString("cinemaId", streaksList
								.optJSONObject(position).optString("CINEMAID"));
						bundle.putString("cinemaName", streaksList
								.optJSONObject(position).optString("CINEMANAME"));
						// 影片名称,id
						bundle.putString("filmName", streaksList
								.optJSONObject(position).optString("FILMNAME"));

						bundle.putString("filmId", streaksList
								.optJSONObject(position).optString("FILMID"));
						bundle.putString(
								"url",
								hitfilmList.optJSONObject(filmPosition)
										.optString("FILMPICURL"));
						// 放映厅名称,id
						bundle.putString("hallId", streaksList
								.optJSONObject(position).optString("HALLID"));
						// 影院放映场次
						bundle.putString("shownum", streaksList
								.optJSONObject(position).optString("SHOWNUM"));
						bundle.putString("hallName", streaksList
								.optJSONObject(position).optString("HALLNAME"));
						// 价格
						bundle.putString("price", streaksList
								.optJSONObject(position)
								.optString("SALEPRICE"));
						// 时间
						bundle.putString("playtime", streaksList
								.optJSONObject(position).optString(
										"STREAKPLAYTIME"));
						bundle.putString("streakId", streaksList
								.optJSONObject(position).optString("STREAKID"));
						bundle.putString("filmType", streaksList
								.optJSONObject(position).optString("FILMTYPE"));
						// 原价
						bundle.putString("markPrice", streaksList
								.optJSONObject(position)
								.optString("MARKPRICE"));

						bundle.putInt("selectP", position);// 选中的场次
						bundle.putBoolean("isToday", isToday);
						bundle.putString("schedules", streaksR.toString());
						UIManagementModule.startActivityForResult(
								CinemaDetailActivity.this,
								SeatSelectionActivity.class, bundle, 0);
					} else {
						// The "position" extra is read back from the result intent in
						// onActivityResult to find the tapped showing again.
						Bundle bundle = new Bundle();
						bundle.putBoolean("isLogin", true);
						bundle.putInt("position", position);
						UIManagementModule.startActivityForResult(
								CinemaDetailActivity.this, LoginActivity.class,
								bundle, 0);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Switches on the result code rather than the request code, because every screen here is
	 * started with request code 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case DataCacheManagement.LOGIN_SUCCESS:// 登陆成功返回
				// isReservation still holds what the last tap chose, so after login this rebuilds
				// the seat-selection bundle for the showing at the returned "position", adding
				// pageTag "1". Unlike onItemClick, it sends no "isToday".
				if (isReservation) {
					int position = data.getExtras().getInt("position");
					Bundle bundle = new Bundle();
					bundle.putInt("selectItem", filmPosition);
					// 日期
					bundle.putString("playdate", streakeDate);
					// 影院名称,影院ID
					bundle.putString("cinemaId", streaksList
							.optJSONObject(position).optString("CINEMAID"));
					bundle.putString("cinemaName", streaksList
							.optJSONObject(position).optString("CINEMANAME"));
					// 影片名称,id
					bundle.putString("filmName", streaksList
							.optJSONObject(position).optString("FILMNAME"));

					bundle.putString("filmId", streaksList
							.optJSONObject(position).optString("FILMID"));
					bundle.putString(
							"url",
							hitfilmList.optJSONObject(filmPosition).optString(
									"FILMPICURL"));
					// 放映厅名称,id
					bundle.putString("hallId", streaksList
							.optJSONObject(position).optString("HALLID"));
					// 影院放映场次
					bundle.putString("shownum", streaksList
							.optJSONObject(position).optString("SHOWNUM"));
					bundle.putString("hallName", streaksList
							.optJSONObject(position).optString("HALLNAME"));
					// 价格
					bundle.putString("price", streaksList
							.optJSONObject(position).optString("SALEPRICE"));
					// 时间
					bundle.putString("playtime", streaksList
							.optJSONObject(position)
							.optString("STREAKPLAYTIME"));
					bundle.putString("streakId", streaksList
							.optJSONObject(position).optString("STREAKID"));
					bundle.putString("filmType", streaksList
							.optJSONObject(position).optString("FILMTYPE"));
					// 原价
					bundle.putString("markPrice", streaksList
							.optJSONObject(position).optString("MARKPRICE"));

					bundle.putString("pageTag", "1");// 回调页面
					bundle.putString("schedules", streaksR.toString());
					bundle.putInt("selectP", position);// 选中的场次
					UIManagementModule.startActivityForResult(
							CinemaDetailActivity.this,
							SeatSelectionActivity.class, bundle, 0);
				} else {
					// 兑换券购买
					Bundle bundle = new Bundle();
					JSONObject certificatersListInfo = new JSONObject();
					try {
						certificatersListInfo.put("CINEMANAME",
								cinemaInformation.optString("CINEMANAME"));
						certificatersListInfo.put("CERTIFICATESLIST",
								certificatesList);
						certificatersListInfo.put("CINEMACODE",
								cinemaInformation.optString("CINEMACODE"));
						bundle.putString("CERTIFICATESINFO",
								certificatersListInfo.toString());
						bundle.putString(
								"CINEMATIP",// 兑换券购买详情信息
								cinemaInformation.optString("CINEMATIP"));
						UIManagementModule.startActivityForResult(
								CinemaDetailActivity.this,
								CommodityActivity.class, bundle, 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			// Passes the order-success code back to this screen's caller and closes; finish also
			// unregisters the receiver.
			case DataCacheManagement.ISORDERSUCCESS:
				setResult(DataCacheManagement.ISORDERSUCCESS);
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Guards against registering twice and unregistering twice; unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean isRegister = false;

	/**
	 * Handles the "refresh_schedule_cinema" broadcast. On success it re-reads the static cache and
	 * rebuilds both adapters every time, unlike the loader, which builds them only once. On
	 * failure it adjusts visibility from whatever data is already loaded.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("Receive refresh_cinema_schedule broadcast");
			if (intent.getExtras().getBoolean("isSuccess")) {
				if (CinemaDetailActivity.this.hasWindowFocus()) {
					// A duration of 0 is Toast.LENGTH_SHORT; the toast shows only while this
					// window has focus.
					Toast.makeText(CinemaDetailActivity.this, "排期已更新!", 0)
							.show();
				}
				if (DataCacheManagement.hitFilmListByCinema != null
						&& DataCacheManagement.hitFilmListByCinema.length() != 0) {
					hitfilmList = DataCacheManagement.hitFilmListByCinema;
					certificatesList = DataCacheManagement.certificatesData;
					todayStrings = DataCacheManagement.todayString.split("-");
					tomorrowStrings = DataCacheManagement.tomorrowString
							.split("-");
					if (todayStrings.length == 3) {
						today.setText(todayStrings[1] + "月" + todayStrings[2]
								+ "日");
					}
					if (tomorrowStrings.length == 3) {
						tomorrow.setText(tomorrowStrings[1] + "月"
								+ tomorrowStrings[2] + "日");
					}
				} else {
					DataCacheManagement.hitFilmListByCinema = null;
					hitfilmList = null;
					certificatesList = DataCacheManagement.certificatesData;
				}
				// streakAdapter starts with the current streaksList, which may be null; selecting
				// the first film later fills it through onClick(today).
				if (hitfilmList != null && hitfilmList.length() != 0) {
					hitfilmAdapter = new CinemaHitfilmAdapter(hitfilmList,
							CinemaDetailActivity.this);
					hitfilmsGallery.setAdapter(hitfilmAdapter);
					hitfilmsGallery
							.setOnItemSelectedListener(CinemaDetailActivity.this);
					hitfilmsGallery
							.setOnItemClickListener(CinemaDetailActivity.this);
					hitfilmsGallery.setCallbackDuringFling(false);

					if (todayStrings.length == 3) {
						selectDate = todayStrings[2]
								+ " "
								+ months[Integer.parseInt(todayStrings[1]) - 1]
								+ " " + todayStrings[0];
					} else {
						selectDate = "";
					}

					streakAdapter = new CinemaStreakAdapter(streaksList,
							CinemaDetailActivity.this, selectDate);
					streaksGridview.setAdapter(streakAdapter);
					streaksGridview.setOnItemClickListener(CinemaDetailActivity.this);

					((LinearLayout) findViewById(R.id.scheduleLayout))
							.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.nullschedule))
							.setVisibility(View.GONE);
					ScrollView sView = (ScrollView) findViewById(R.id.scrollView);
					LinearLayout nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
					sView.setVisibility(View.VISIBLE);
					nullLayout.setVisibility(View.GONE);

				} else {
					((LinearLayout) findViewById(R.id.scheduleLayout))
							.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.nullschedule))
							.setVisibility(View.VISIBLE);
				}
				try {
					ScrollView sView = (ScrollView) findViewById(R.id.scrollView);
					LinearLayout nullLayout = (LinearLayout) findViewById(R.id.nullLayout);

					// With neither films nor vouchers it shows the empty layout and returns,
					// skipping reLoadData and initData, so the controls stay without listeners.
					if ((certificatesList == null || certificatesList.length() <= 0)
							&& (hitfilmList == null || hitfilmList.length() == 0)) {
						sView.setVisibility(View.GONE);
						nullLayout.setVisibility(View.VISIBLE);
						return;
					} else {
						isCertificateLoaded = true;
						if (certificatesList != null
								&& certificatesList.length() > 0) {
							buyCertificate.setClickable(true);
							int leng = certificatesList.length();
							// Joins vouchers as name, price, "元" and "  /  ", then cuts at the
							// last "/". For example, (X, 30) and (Y, 40) give "X30元  /  Y40元  /
							// ", which becomes "X30元  /  Y40元  ".
							StringBuffer certificateStbur = new StringBuffer();
							JSONObject certificater = null;
							for (int i = 0; i < leng; i++) {
								certificater = certificatesList.optJSONObject(i);
								certificateStbur.append(
										certificater.optString("COMMODITYNAME"))
										.append(certificater
												.optString("COMMODITYPRICE"))
										.append("元").append("  /  ");
							}
							String certificatestr = certificateStbur.toString();
							certificateName.setText(certificatestr.substring(0,
									certificatestr.lastIndexOf("/")));
						} else {
							// With no vouchers the button's parent row is hidden, not just
							// disabled.
							buyCertificate.setClickable(false);
							((View) buyCertificate.getParent())
									.setVisibility(View.GONE);
							certificateName.setText("本影院暂不提供兑换券购买！");
						}

						pBar.setVisibility(View.GONE);
						certificateName.setVisibility(View.VISIBLE);
						sView.setVisibility(View.VISIBLE);
						nullLayout.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					certificateName.setText("本影院暂不提供兑换券购买！");
					certificateName.setVisibility(View.VISIBLE);
					pBar.setVisibility(View.GONE);
				}
				// Rebuilds the per-film schedules from the new list and moves the gallery to the
				// first film so onItemSelected can load its showings.
				streaksArrayList = reLoadData();
				hitfilmsGallery.setSelection(0);
				initData();
			} else {
				// Failure path: vouchers without films hide only the schedule, films without
				// vouchers hide only the voucher block, and neither shows the empty layout.
				if (certificatesList != null && certificatesList.length() != 0) {
					if (hitfilmList == null || hitfilmList.length() == 0) {
						((LinearLayout) findViewById(R.id.scheduleLayout))
								.setVisibility(View.GONE);
						((ImageView) findViewById(R.id.nullschedule))
								.setVisibility(View.VISIBLE);
					}
				} else if (hitfilmList != null && hitfilmList.length() != 0) {
					certificateLayout.setVisibility(View.GONE);
				} else {
					ScrollView sView = (ScrollView) findViewById(R.id.scrollView);
					LinearLayout nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
					sView.setVisibility(View.GONE);
					nullLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Runs in order: onPreExecute starts the spinner, doInBackground reads the cached file and
	 * queues a download, and onPostExecute fills the UI on the main thread. It writes the static
	 * DataCacheManagement fields that the receiver reads later.
	 */
	public class LoadHitfilmByCinema extends AsyncTask<String, String, String> {
		boolean isFileExist = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pBar = (ImageView) findViewById(R.id.pbar);
			final AnimationDrawable animationDrawable = (AnimationDrawable) pBar.getBackground();
			// start() is posted to the view's queue instead of being called directly, so the
			// animation begins after the current UI pass.
			pBar.post(new Runnable() {
				@Override
				public void run() {
					animationDrawable.start();
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Type 3 with the city and cinema code gives an etag and the local file path. An
				// etag of "-1" is taken to mean there is no local file, so only the download below
				// runs.
				String[] data = FileControl.getFileEtag(3,
						DataCacheManagement.curCityId, cinemaInformation.optString("CINEMACODE"), "", "");
				String Etag = data[0];
				String path = data[1];
				if (!Etag.equals("-1")) {
					System.out.println("读取影片排期信息本地文件--校验下载");
					isFileExist = true;
					try {
						JSONObject jObject = new JSONObject(
								FileControl.readFile(path));
						// The file's FILMS, CURRENTDATE, TOMODATE and TICKETS fill the shared
						// cache; a parse failure clears the film and voucher cache.
						DataCacheManagement.hitFilmListByCinema = jObject
								.optJSONArray("FILMS");
						DataCacheManagement.todayString = jObject
								.optString("CURRENTDATE");
						DataCacheManagement.tomorrowString = jObject
								.optString("TOMODATE");
						DataCacheManagement.certificatesData = jObject
								.optJSONArray("TICKETS");

						todayStrings = DataCacheManagement.todayString.split("-");
						tomorrowStrings = DataCacheManagement.tomorrowString
								.split("-");
					} catch (Exception e) {
						DataCacheManagement.hitFilmListByCinema = null;
						DataCacheManagement.certificatesData = null;
					}
					if (DataCacheManagement.hitFilmListByCinema != null
							&& DataCacheManagement.hitFilmListByCinema.length() != 0) {
						hitfilmList = DataCacheManagement.hitFilmListByCinema;
						certificatesList = DataCacheManagement.certificatesData;
					} else {
						DataCacheManagement.hitFilmListByCinema = null;
						hitfilmList = null;
						certificatesList = DataCacheManagement.certificatesData;
					}
				}

				// A single download entry: the remote zip path built from the city id and cinema
				// code, then a comma and the local etag, queued with type 3 to match the lookup
				// above.
				List<String> down = new ArrayList<String>();
				down.add(BusinessManagementModule.FILENET
						+ DataCacheManagement.curCityId
						+ "/"
						+ DataCacheManagement.curCityId
						+ "_"
						+ cinemaInformation.optString("CINEMACODE")
						+ "_planList.TXT.zip,"
						+ Etag);
				DataManager.downloadInit(down, 3);

			} catch (Exception e) {
				System.out.println(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A cancelled task clears the film data instead of touching the views.
			if (isCancelled()) {
				DataCacheManagement.hitFilmListByCinema = null;
				hitfilmList = null;
			} else {
				if (todayStrings != null && tomorrowStrings != null
						&& todayStrings.length == 3 && tomorrowStrings.length == 3) {
					// Labels the date buttons as month, "月", day, "日", e.g. parts [year, "03",
					// "07"] give "03月07日".
					today.setText(todayStrings[1] + "月" + todayStrings[2] + "日");
					tomorrow.setText(tomorrowStrings[1] + "月"
							+ tomorrowStrings[2] + "日");
				}
				// Adapters are built only when none exists yet, so on later resumes this step is
				// skipped and refreshing is left to the receiver.
				if (hitfilmList != null && hitfilmList.length() != 0
						&& hitfilmAdapter == null) {
					hitfilmAdapter = new CinemaHitfilmAdapter(hitfilmList,
							CinemaDetailActivity.this);
					hitfilmsGallery.setAdapter(hitfilmAdapter);
					hitfilmsGallery
							.setOnItemSelectedListener(CinemaDetailActivity.this);
					hitfilmsGallery
							.setOnItemClickListener(CinemaDetailActivity.this);
					hitfilmsGallery.setCallbackDuringFling(false);

					if (todayStrings.length == 3) {
						selectDate = todayStrings[2]
								+ " "
								+ months[Integer.parseInt(todayStrings[1]) - 1]
								+ " " + todayStrings[0];
					} else {
						selectDate = "";
					}
					System.out.println("dasdasdsadsada");
					streakAdapter = new CinemaStreakAdapter(streaksList,
							CinemaDetailActivity.this, selectDate);
					streaksGridview.setAdapter(streakAdapter);
					streaksGridview.setOnItemClickListener(CinemaDetailActivity.this);

					((LinearLayout) findViewById(R.id.scheduleLayout))
							.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.nullschedule))
							.setVisibility(View.GONE);
					streaksArrayList = reLoadData();
					hitfilmsGallery.setSelection(0);
				} else if (isFileExist
						&& (hitfilmList == null || hitfilmList.length() == 0)) {
					((LinearLayout) findViewById(R.id.scheduleLayout))
							.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.nullschedule))
							.setVisibility(View.VISIBLE);
				}

				// 兑换券
				try {
					// Same voucher text as the receiver builds; here the spinner is hidden only
					// when vouchers exist or an exception occurs.
					isCertificateLoaded = true;
					if (certificatesList != null
							&& certificatesList.length() > 0) {
						buyCertificate.setClickable(true);
						int leng = certificatesList.length();
						StringBuffer certificateStbur = new StringBuffer();
						JSONObject certificater = null;
						for (int i = 0; i < leng; i++) {
							certificater = certificatesList.optJSONObject(i);
							certificateStbur.append(
									certificater.optString("COMMODITYNAME"))
									.append(certificater
											.optString("COMMODITYPRICE"))
									.append("元").append("  /  ");
						}
						String certificatestr = certificateStbur.toString();
						certificateName.setText(certificatestr.substring(0,
								certificatestr.lastIndexOf("/")));
						pBar.setVisibility(View.GONE);
						certificateName.setVisibility(View.VISIBLE);
					} else {
						buyCertificate.setClickable(false);
					}

				} catch (Exception e) {
					e.printStackTrace();
					certificateName.setText("本影院暂不提供兑换券购买！");
					certificateName.setVisibility(View.VISIBLE);
					pBar.setVisibility(View.GONE);
				}
				initData();
			}
		}
	}

	/**
	 * Listens for "refresh_schedule_cinema"; the flag makes a second call a no-op.
	 */
	public void registerBroadcast() {
		if (!isRegister) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("refresh_schedule_cinema");
			this.registerReceiver(broadcastReceiver, filter);
			isRegister = true;
		}
	}

	/**
	 * Unregisters here as well as in onDestroy, whichever runs first; the flag keeps the second
	 * call from unregistering again.
	 */
	@Override
	public void finish() {
		if (isRegister) {
			this.unregisterReceiver(broadcastReceiver);
			isRegister = false;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (isRegister) {
			this.unregisterReceiver(broadcastReceiver);
			isRegister = false;
		}
		super.onDestroy();
	}

}
