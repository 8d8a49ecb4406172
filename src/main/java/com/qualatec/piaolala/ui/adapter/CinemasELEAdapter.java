/*
 * Binds a list of area groups, each a JSON object with AREANAME and a CINEMAS array, into an
 * expandable list, and grows one chosen cinema row into a detail panel with feature labels,
 * voucher prices and a today/tomorrow showtime grid. The hosting activity sets expandGroup,
 * selectChild, cinemaSchedule, cinemaInformation and cinemaCertificates, then refreshes the list;
 * getChildView reads those shared fields only for the row at that position. Taps come back to this
 * adapter: onClick handles feature descriptions, switching days and buying vouchers, and
 * onItemClick turns a showtime tap into a login or seat-selection screen. The context must be a
 * CinemasByFilmActivity, because binding and clicks cast it and read its fields. Several view
 * fields are reassigned on each bind or click, so they hold whichever row was touched last.
 */
package com.qualatec.piaolala.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.alipay.BaseHelper;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.CinemasByFilmActivity;
import com.qualatec.piaolala.ui.CommodityActivity;
import com.qualatec.piaolala.ui.LoginActivity;
import com.qualatec.piaolala.ui.SeatSelectionActivity;
import com.qualatec.piaolala.ui.custom.AsyncBitmapLoader;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the click and item-click listener, so the handlers read the same shared
 * schedule and cinema fields that drive binding.
 */
public class CinemasELEAdapter extends BaseExpandableListAdapter implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	/**
	 * Each entry is an area group; never null after the constructor, so group counts fall back to
	 * zero rather than failing.
	 */
	private JSONArray cinemasList;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * -1 matches no position, so no row shows the detail panel until the activity sets both this
	 * and selectChild.
	 */
	public int expandGroup = -1;	//展开的组标签
	public int selectChild = -1;	//子标签被选择状态
	public JSONObject cinemaSchedule;	//影院被选部分的详细情况
	/**
	 * Read by onClick for the FEATS descriptions and for CINEMATIP, CINEMANAME and CINEMACODE in
	 * the purchase flow; nothing in this class assigns it.
	 */
	public JSONObject cinemaInformation;
	/**
	 * Each entry supplies COMMODITYNAME and COMMODITYPRICE for the price line, and the whole array
	 * is passed on as CERTIFICATESLIST when buying.
	 */
	public JSONArray cinemaCertificates;
	private LinearLayout cinemanamelinearlayout;
	/**
	 * The six feature labels are tagged 0 to 5, and each shows the FEATS entry at its own index.
	 */
	private TextView cinemanameimax,cinemanametingchechang,cinemanamekeshuaka,cinemanamexianshangtaocan,cinemanameertongpiao,cinemanameqingyuzuo,cinemanamedetail,purchaseDetial;
	/**
	 * CURRENTDATE and TOMODATE split on "-" into year, month and day parts; filled while binding
	 * the expanded row and reused later by the date buttons.
	 */
	String[] todayStrings;
	String[] tomorrowStrings;
	public String selectDate;
	private GridView scheduleGridview;
	private CinemaStreakAdapter scheduleAdapter;
	/**
	 * True after the last tapped showtime had STREAKTYPE "1"; the purchase button resets it to
	 * false.
	 */
	public boolean isReservation = false;
	private RelativeLayout childframe;
	/**
	 * One loader serves every row: it returns a bitmap it can supply at once, or null, and then
	 * calls back with the image later.
	 */
	private AsyncBitmapLoader asyncBitmapLoader;
	private ImageView nullSchedule;

	/**
	 * Indexed by month number minus one, so month part "03" gives index 2, "Mar".
	 */
	String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
			  "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	public CinemasELEAdapter(Context context,JSONArray cinemaslist){
		this.context = context;
		// A null list becomes an empty array, so getGroupCount returns 0 and no row is built.
		this.cinemasList = cinemaslist ==null ? new JSONArray():cinemaslist;
		inflater = LayoutInflater.from(this.context);
		asyncBitmapLoader = new AsyncBitmapLoader();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// No null checks here; callers must pass positions inside a group that has a CINEMAS
		// array, which getChildrenCount keeps true for the list.
		return cinemasList.optJSONObject(groupPosition).optJSONArray("CINEMAS").optJSONObject(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which hasStableIds below reports as stable.
		return childPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View childView, ViewGroup groupView) {
		// Reuses the holder of a recycled row, binds the base texts and icons, then draws either
		// the expanded panel when both positions match expandGroup and selectChild, or the
		// collapsed style.
		final ChildHolder holder;
		if(childView == null){
			childView = inflater.inflate(R.layout.cinemas_byfilm_childitem, null);
			holder = new ChildHolder();
			holder.cinemaName = (TextView)childView.findViewById(R.id.cinemaname);
			// The original ColorStateList is kept in each tag so collapsing can restore it after
			// the selected row paints the text white.
			holder.cinemaName.setTag(holder.cinemaName.getTextColors());
			holder.address = (TextView)childView.findViewById(R.id.address);
			holder.address.setTag(holder.address.getTextColors());
			holder.stateTextView = (TextView)childView.findViewById(R.id.buystate);
			holder.buyContentTextView = (TextView)childView.findViewById(R.id.buycontent);
			holder.image2 = (ImageView)childView.findViewById(R.id.imageView2);
			holder.sign = (ImageView)childView.findViewById(R.id.sign);
			holder.image3 = (ImageView)childView.findViewById(R.id.imageView3);
			holder.cLayout = (LinearLayout)childView.findViewById(R.id.certificateslayout);
			holder.showLayout = (LinearLayout)childView.findViewById(R.id.showschedule);
			holder.locationAddress = (TextView)childView.findViewById(R.id.locationAddress);
			holder.locationAddress.setTag(holder.locationAddress.getTextColors());
			holder.cinemaDetail = (TextView)childView.findViewById(R.id.cinemanameDetail);
			holder.cinemaDetail.setTag(holder.cinemaDetail.getTextColors());
			holder.frameLayout = (RelativeLayout)childView.findViewById(R.id.childframe);
			// These fields are assigned only when a new row is inflated. When a row is recycled
			// they still point at the most recently inflated row, not necessarily the one being
			// bound, so the row being bound is looked up below where it matters.
			childframe = (RelativeLayout)childView.findViewById(R.id.childframe);
			// Collapses the panel directly in the view tree, with no adapter refresh. It relies on
			// layout order: the frame's parent holds the text block at child 0 (name, address,
			// detail and distance at 0 to 3, another view at 4) and the panel at child 1. The
			// touch is consumed only while the panel is showing; otherwise false lets the list
			// handle the tap.
			holder.frameLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ViewGroup group = (ViewGroup)v.getParent();
					ViewGroup child = (ViewGroup)group.getChildAt(0);
					ViewGroup childPlus = (ViewGroup)group.getChildAt(1);
					if(childPlus.isShown()){
						childPlus.setVisibility(View.GONE);
						child.setBackgroundResource(R.drawable.cinemachilditem);
						TextView cn = (TextView)child.getChildAt(0);
						TextView ad = (TextView)child.getChildAt(1);
						TextView cd = (TextView)child.getChildAt(2);
						TextView la = (TextView)child.getChildAt(3);
						cn.setTextColor((ColorStateList)cn.getTag());
						ad.setTextColor((ColorStateList)ad.getTag());
						cd.setTextColor((ColorStateList)cd.getTag());
						la.setTextColor((ColorStateList)la.getTag());
						child.getChildAt(4).setVisibility(View.GONE);
						return true;
					}
					return false;
				}
			});
			holder.checkedDate = (LinearLayout)childView.findViewById(R.id.checkedDate);
			childView.setTag(holder);
			// These fields are set only when a new row is inflated and are rebound to the current
			// row further down.
			cinemanamedetail = (TextView)childView.findViewById(R.id.cinemanamedetail);
			purchaseDetial =  (TextView)childView.findViewById(R.id.purchaseDetial);
		}else{
			holder = (ChildHolder)childView.getTag();
		}
		// Every getChild call walks the JSON again, so each value is read fresh for this position.
		holder.cinemaName.setText(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMANAME"));
		holder.address.setText(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMAADDREDSS"));
		holder.cinemaDetail.setText("票啦啦价："+((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMAPRICE")+"元起");
		((TextView)childView.findViewById(R.id.purchaseDetial)).setText("兑换券有效期30天，可观看该影院任意场次该类型影片。"+((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMATIP"));
		try{
			// A distance appears only when both coordinates are non-empty and not the literal
			// "null" and the user latitude is non-zero. A coordinate that Double.valueOf cannot
			// parse lands in the catch and leaves a single space. The arguments go in as user
			// latitude, user longitude, then CINEMAMAPX and CINEMAMAPY.
			if(!"".equals(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMAMAPX"))&&!"".equals(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMAMAPY"))
					&&!"null".equals(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMAMAPX"))&&!"null".equals(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMAMAPY"))&&
					PiaolalaRuntime.getUserIdLatitude() != 0){
				double cinmeamapx = Double.valueOf(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMAMAPX"));
				double cinmeamapy = Double.valueOf(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMAMAPY"));
				holder.locationAddress.setText("距离: "+BaseHelper.DistanceOfTwoPoints(PiaolalaRuntime.getUserIdLatitude(), PiaolalaRuntime.getUserIdLongitude(), cinmeamapx, cinmeamapy));
			}else{
				holder.locationAddress.setText(" ");
			}
		}catch(Exception e){
			holder.locationAddress.setText(" ");
		}
		// CINEMASEATSTATUS drives both icons: "1" shows the seat and ticket icons, "2" shows
		// neither, and any other value shows only the ticket icon.
		if("1".equals(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMASEATSTATUS"))){
			holder.image2.setImageResource(R.drawable.seat_icon);
			holder.image2.setVisibility(View.VISIBLE);
		}else{
			holder.image2.setVisibility(View.GONE);
		}
		if(!"2".equals(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMASEATSTATUS"))){
			holder.sign.setImageResource(R.drawable.ticket_icon);
			holder.sign.setVisibility(View.VISIBLE);
		}else{
			holder.sign.setVisibility(View.GONE);
		}
		
		// Rebound on every call so later code and onClick work on this row's views.
		cinemanamelinearlayout = (LinearLayout)childView.findViewById(R.id.cinemanamelinearlayout);
		cinemanamedetail = (TextView)childView.findViewById(R.id.cinemanamedetail);
		if(groupPosition == expandGroup && childPosition == selectChild){
			if(!"1".equals(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMASEATSTATUS"))){
				holder.image2.setVisibility(View.GONE);
			}
			// Status "2" hides the voucher block, matching the hidden ticket icon above.
			if("2".equals(((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMASEATSTATUS"))){
				holder.cLayout.setVisibility(View.GONE);
			}else{
				holder.cLayout.setVisibility(View.VISIBLE);	
			}
			holder.cinemaName.setTextColor(Color.WHITE);
			holder.address.setTextColor(Color.WHITE);
			holder.cinemaDetail.setTextColor(Color.WHITE);
			holder.locationAddress.setTextColor(Color.WHITE);
			holder.frameLayout.setBackgroundResource(R.drawable.green_down);
			holder.showLayout.setVisibility(View.VISIBLE);
			scheduleGridview = (GridView)childView.findViewById(R.id.schedules);
			nullSchedule = (ImageView)childView.findViewById(R.id.nullschedule);
			// The panel and grid are built only when the schedule has a non-empty TODAYSTREAKS
			// array; otherwise the date row and grid are hidden and the empty placeholder is
			// shown.
			if(cinemaSchedule != null && !cinemaSchedule.equals("") && cinemaSchedule.optJSONArray("TODAYSTREAKS") != null && cinemaSchedule.optJSONArray("TODAYSTREAKS").length() > 0){
				//若影院今天排期后面否为预订排期
				if("1".equals(cinemaSchedule.optJSONArray("TODAYSTREAKS").optJSONObject(0).optString("STREAKTYPE"))){
					// Only the first today showtime decides whether the whole grid takes taps; a
					// disabled grid ignores item clicks.
					scheduleGridview.setEnabled(true);
					holder.stateTextView.setText("订座票选购");
					holder.buyContentTextView.setText("点击下方场次购买");
				}else{
					scheduleGridview.setEnabled(false);
					holder.stateTextView.setText("影院排期");
					holder.buyContentTextView.setText("暂不支持在线选座");
				}
				TextView certificateName = (TextView)childView.findViewById(R.id.pricetext);
				Button purchase = (Button)childView.findViewById(R.id.purchasebutton);
				try {
					// getJSONArray throws when FEATS is missing, and the catch below then hides
					// the feature row and description.
					JSONArray featsArr = ((JSONObject)getChild(groupPosition, childPosition)).getJSONArray("FEATS");
					System.out.println("name"+((JSONObject)getChild(groupPosition, childPosition)).optString("CINEMANAME")+"featsArr===="+featsArr);
					// All six labels are first reset to invisible with their index tags and this
					// listener, so a recycled row shows no labels left over from another cinema.
					// Entries past the sixth are never shown.
					if(featsArr.length() > 0){
						cinemanameimax = (TextView)childView.findViewById(R.id.cinemanameimax);
						cinemanameimax.setTag(0);
						cinemanameimax.setVisibility(View.INVISIBLE);
						cinemanameimax.setOnClickListener(this);
						cinemanametingchechang = (TextView)childView.findViewById(R.id.cinemanametingchechang);
						cinemanametingchechang.setTag(1);
						cinemanametingchechang.setVisibility(View.INVISIBLE);
						cinemanametingchechang.setOnClickListener(this);
						cinemanamekeshuaka = (TextView)childView.findViewById(R.id.cinemanamekeshuaka);
						cinemanamekeshuaka.setTag(2);
						cinemanamekeshuaka.setVisibility(View.INVISIBLE);
						cinemanamekeshuaka.setOnClickListener(this);
						cinemanamexianshangtaocan = (TextView)childView.findViewById(R.id.cinemanamexianshangtaocan);
						cinemanamexianshangtaocan.setTag(3);
						cinemanamexianshangtaocan.setVisibility(View.INVISIBLE);
						cinemanamexianshangtaocan.setOnClickListener(this);
						cinemanameertongpiao = (TextView)childView.findViewById(R.id.cinemanameertongpiao);
						cinemanameertongpiao.setTag(4);
						cinemanameertongpiao.setVisibility(View.INVISIBLE);
						cinemanameertongpiao.setOnClickListener(this);
						cinemanameqingyuzuo = (TextView)childView.findViewById(R.id.cinemanameqingyuzuo);
						cinemanameqingyuzuo.setTag(5);
						cinemanameqingyuzuo.setVisibility(View.INVISIBLE);
						cinemanameqingyuzuo.setOnClickListener(this);
						
						for(int i = 0;i < featsArr.length(); i ++){
							final JSONObject feat = featsArr.getJSONObject(i);
							if(i == 0){
								cinemanameimax.setText(feat.optString("FEATNAME"));
								cinemanameimax.setVisibility(View.VISIBLE);
								// The loader gets no ImageView, so the image goes in through the
								// callback; it is set as a 40 by 39 pixel top compound drawable,
								// either at once when a bitmap is returned or later in imageLoad.
								Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"),new AsyncBitmapLoader.ImageCallBack() {
									
									@Override
									public void imageLoad(ImageView imageView, Bitmap bitmap) {
										BitmapDrawable bd = new BitmapDrawable(bitmap);
										bd.setBounds(0, 0, 40, 39);
										cinemanameimax.setCompoundDrawables(null, bd, null, null);
									}
								});
								if (bitmap != null) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanameimax.setCompoundDrawables(null, bd, null, null);
								}
							}
							// Indexes 1 to 5 repeat the same steps for their own labels.
							if(i == 1){
								cinemanametingchechang.setText(feat.optString("FEATNAME"));
								cinemanametingchechang.setVisibility(View.VISIBLE);
								Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"),new AsyncBitmapLoader.ImageCallBack() {
									
									@Override
									public void imageLoad(ImageView imageView, Bitmap bitmap) {
										BitmapDrawable bd = new BitmapDrawable(bitmap);
										bd.setBounds(0, 0, 40, 39);
										cinemanametingchechang.setCompoundDrawables(null, bd, null, null);
									}
								});
								if (bitmap != null) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanametingchechang.setCompoundDrawables(null, bd, null, null);
								}
							}
							if(i == 2){
								cinemanamekeshuaka.setText(feat.optString("FEATNAME"));
								cinemanamekeshuaka.setVisibility(View.VISIBLE);
								Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"),new AsyncBitmapLoader.ImageCallBack() {
									
									@Override
									public void imageLoad(ImageView imageView, Bitmap bitmap) {
										BitmapDrawable bd = new BitmapDrawable(bitmap);
										bd.setBounds(0, 0, 40, 39);
										cinemanamekeshuaka.setCompoundDrawables(null, bd, null, null);
									}
								});
								if (bitmap != null) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanamekeshuaka.setCompoundDrawables(null, bd, null, null);
								}
							}
							if(i == 3){
								cinemanamexianshangtaocan.setText(feat.optString("FEATNAME"));
								cinemanamexianshangtaocan.setVisibility(View.VISIBLE);
								Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"),new AsyncBitmapLoader.ImageCallBack() {
									
									@Override
									public void imageLoad(ImageView imageView, Bitmap bitmap) {
										BitmapDrawable bd = new BitmapDrawable(bitmap);
										bd.setBounds(0, 0, 40, 39);
										cinemanamexianshangtaocan.setCompoundDrawables(null, bd, null, null);
									}
								});
								if (bitmap != null) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanamexianshangtaocan.setCompoundDrawables(null, bd, null, null);
								}
							}
							if(i == 4){
								cinemanameertongpiao.setText(feat.optString("FEATNAME"));
								cinemanameertongpiao.setVisibility(View.VISIBLE);
								Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"),new AsyncBitmapLoader.ImageCallBack() {
									
									@Override
									public void imageLoad(ImageView imageView, Bitmap bitmap) {
										BitmapDrawable bd = new BitmapDrawable(bitmap);
										bd.setBounds(0, 0, 40, 39);
										cinemanameertongpiao.setCompoundDrawables(null, bd, null, null);
									}
								});
								if (bitmap != null) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanameertongpiao.setCompoundDrawables(null, bd, null, null);
								}
							}
							if(i == 5){
								cinemanameqingyuzuo.setText(feat.optString("FEATNAME"));
								cinemanameqingyuzuo.setVisibility(View.VISIBLE);
								Bitmap bitmap = asyncBitmapLoader.loadBitmap(null, feat.optString("URL"),new AsyncBitmapLoader.ImageCallBack() {
									
									@Override
									public void imageLoad(ImageView imageView, Bitmap bitmap) {
										BitmapDrawable bd = new BitmapDrawable(bitmap);
										bd.setBounds(0, 0, 40, 39);
										cinemanameqingyuzuo.setCompoundDrawables(null, bd, null, null);
									}
								});
								if (bitmap != null) {
									BitmapDrawable bd = new BitmapDrawable(bitmap);
									bd.setBounds(0, 0, 40, 39);
									cinemanameqingyuzuo.setCompoundDrawables(null, bd, null, null);
								}
							}
						}
						// The feature row and its description line show only when at least one
						// feature exists.
						cinemanamelinearlayout.setVisibility(View.VISIBLE);
						cinemanamedetail.setVisibility(View.VISIBLE);
					}else{
						cinemanamelinearlayout.setVisibility(View.GONE);
						cinemanamedetail.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cinemanamelinearlayout.setVisibility(View.GONE);	
					cinemanamedetail.setVisibility(View.GONE);
				}
				
				// While the activity is still loading vouchers, an animated indicator replaces the
				// price text.
				ImageView pbar_in = (ImageView)childView.findViewById(R.id.pbar);
				if(((CinemasByFilmActivity)context).isloadcertificater){
					certificateName.setVisibility(View.GONE);
					pbar_in.setVisibility(View.VISIBLE);
					// The tag marks the animation as started, so rebinding the row does not start
					// it again.
					if(pbar_in.getTag() == null){
						
						final AnimationDrawable animationDrawable = (AnimationDrawable) pbar_in.getBackground(); 
						// Posted so the animation starts after the view is attached and laid out,
						// not during binding.
						pbar_in.post(new Runnable() {     
						     @Override     
						     public void run() {     
						          animationDrawable.start();     
						     }
						   });
						pbar_in.setTag(true);
					}
					
				}else{
					// Builds "name price元  /  " for each voucher. For two vouchers A at 30 and B
					// at 40 this gives "A30元  /  B40元  /  ", and cutting at the last "/" leaves
					// "A30元  /  B40元  ". An empty array gives an empty string, which shows the
					// no-voucher message and disables the button.
					if(cinemaCertificates != null && !cinemaCertificates.equals("")){
						int leng = cinemaCertificates.length();
						JSONObject certificater;
						StringBuffer certificateStbur = new StringBuffer();
						for(int i=0;i<leng;i++){
							certificater = cinemaCertificates.optJSONObject(i);
							certificateStbur.append(certificater.optString("COMMODITYNAME")).append(certificater.optString("COMMODITYPRICE")).
							append("元").append("  /  ");
						}
						
						String certificatestr = certificateStbur.toString();
						if(certificatestr != null && !certificatestr.equals("")){
							certificateName.setText(certificatestr.substring(0,certificatestr.lastIndexOf("/")));
							// Only a non-empty voucher list enables purchase and sends its click
							// to onClick.
							purchase.setEnabled(true);
							purchase.setOnClickListener(this);
						}else{
							certificateName.setText("本影院暂不提供兑换券购买！");
							purchase.setEnabled(false);
						}
					}else{
						certificateName.setText("本影院暂不提供兑换券购买！");
						purchase.setEnabled(false);
					}
					pbar_in.setVisibility(View.GONE);
					certificateName.setVisibility(View.VISIBLE);
				}
				holder.checkedDate.setVisibility(View.VISIBLE);
				scheduleGridview.setVisibility(View.VISIBLE);
				nullSchedule.setVisibility(View.GONE);
				// The date parts are kept in fields because the today and tomorrow buttons rebuild
				// selectDate from them later.
				todayStrings=cinemaSchedule.optString("CURRENTDATE").split("-");
				tomorrowStrings=cinemaSchedule.optString("TOMODATE").split("-");
				
				if(todayStrings.length == 3){
					// Needs exactly three parts and a numeric month from 1 to 12: parts year,
					// "03", day give "day Mar year". Any other part count leaves selectDate empty.
					selectDate = todayStrings[2]+" "+months[Integer.parseInt(todayStrings[1])-1]+" "+todayStrings[0];
				}else{
					selectDate = "";
				}
				
				// A new grid adapter is made on each bind; the date buttons later reuse it by
				// swapping its list and date.
				scheduleAdapter = new CinemaStreakAdapter(cinemaSchedule.optJSONArray("TODAYSTREAKS"),context,selectDate);
				// The grid shows three per row, so its height is the row count times 48dp. For
				// example, 7 showtimes make ceil(7/3.0) = 3 rows, and at density 2.0 that is
				// 3*48*2 = 288 pixels. The margins are raw pixels.
				int tline = (int) Math.ceil(cinemaSchedule.optJSONArray("TODAYSTREAKS").length()/3.0);
				int line = tline;
				float scale = context.getResources().getDisplayMetrics().density;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (line*48*scale));
				params.topMargin = 20;
				params.leftMargin = 22;
				params.rightMargin = 22;
				scheduleGridview.setLayoutParams(params);
				scheduleGridview.setAdapter(scheduleAdapter);
				// Each bind resets the date selector to its today look, matching the white today
				// button and the "today" grid tag set below.
				childView.findViewById(R.id.checkedDate).setBackgroundResource(R.drawable.select_date1);
				
				Button today = (Button)childView.findViewById(R.id.today);
				Button tomorrow = (Button)childView.findViewById(R.id.tomorrow);
				

				
				if(todayStrings.length == 3){
					today.setText(todayStrings[1]+"月"+todayStrings[2]+"日");
				}
				
				today.setTextColor(Color.WHITE);
				today.setOnClickListener(this);
				// Each date button holds the other in its tag, so a click can turn the other one
				// black.
				today.setTag(tomorrow);
				
				if(tomorrowStrings.length == 3){
					tomorrow.setText(tomorrowStrings[1]+"月"+tomorrowStrings[2]+"日");
				}
				
				tomorrow.setOnClickListener(this);
				tomorrow.setTextColor(Color.BLACK);
				tomorrow.setTag(today);
				
				scheduleGridview.setOnItemClickListener(this);
				// The grid tag tells onItemClick which streak array the tapped position indexes.
				scheduleGridview.setTag("today");
			}else{
				holder.checkedDate.setVisibility(View.GONE);
				scheduleGridview.setVisibility(View.GONE);
				nullSchedule.setVisibility(View.VISIBLE);
			}
			
		}else{
			// The collapsed style restores the saved colors and background, so a recycled row that
			// was expanded does not keep the white text.
			holder.showLayout.setVisibility(View.GONE);
			holder.frameLayout.setBackgroundResource(R.drawable.cinemachilditem);
			holder.cinemaName.setTextColor((ColorStateList)holder.cinemaName.getTag());
			holder.address.setTextColor((ColorStateList)holder.address.getTag());
			holder.cinemaDetail.setTextColor((ColorStateList)holder.cinemaDetail.getTag());
			holder.locationAddress.setTextColor((ColorStateList)holder.locationAddress.getTag());
			holder.image3.setVisibility(View.GONE);
		}
		return childView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 when the group object or its CINEMAS array is missing.
		return cinemasList.optJSONObject(groupPosition)==null || cinemasList.optJSONObject(groupPosition).optJSONArray("CINEMAS") ==null ?
				0 : cinemasList.optJSONObject(groupPosition).optJSONArray("CINEMAS").length();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return cinemasList.optJSONObject(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return cinemasList != null ?cinemasList.length() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.cinemas_byfilm_groupitem, null);
			holder = new GroupHolder();
			holder.arreaName = (TextView)convertView.findViewById(R.id.areaname);
			holder.image = (ImageView)convertView.findViewById(R.id.imageView1);
			convertView.setTag(holder);
		}else{
			holder = (GroupHolder)convertView.getTag();
		}
		holder.arreaName.setText(((JSONObject)getGroup(groupPosition)).optString("AREANAME"));
		// Down arrow when expanded, left arrow when collapsed.
		if(isExpanded)
			holder.image.setImageResource(R.drawable.arrow_down);
		else
			holder.image.setImageResource(R.drawable.arrow_left);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Safe to claim because ids are positions and the list is only replaced through the
		// constructor.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Caches the row's views on first inflate so recycled rows skip findViewById.
	 */
	class ChildHolder{
		TextView cinemaName;
		TextView address ;
		TextView buyContentTextView;
		TextView stateTextView;
		ImageView image2;
		ImageView sign;
		ImageView image3;
		LinearLayout cLayout;
		LinearLayout showLayout;
		TextView locationAddress;
		TextView cinemaDetail;
		RelativeLayout frameLayout;
		LinearLayout checkedDate;
	}
	class GroupHolder{
		TextView arreaName;
		ImageView image;
	}
	
	@Override
	public void onClick(View v) {
		// Feature labels show a description from the FEATS entry at their own index, taken from
		// cinemaInformation rather than the row's JSON. The description view is found from the
		// window's root view. Any exception, such as a missing FEATS array or an unset
		// cinemaInformation, is swallowed and the text stays as it was.
		int vid = v.getId();
		CinemasByFilmActivity cb = (CinemasByFilmActivity)context;
		switch(vid){
			case R.id.cinemanameimax:
				cinemanamedetail =  (TextView)v.getRootView().findViewById(R.id.cinemanamedetail);
				try {
					JSONArray featsArr = cinemaInformation.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(0).optString("FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				break;
			
			case R.id.cinemanametingchechang:
				cinemanamedetail = (TextView)v.getRootView().findViewById(R.id.cinemanamedetail);
				try {
					JSONArray featsArr = cinemaInformation.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(1).optString("FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				break;
			case R.id.cinemanamekeshuaka:
				cinemanamedetail =  (TextView)v.getRootView().findViewById(R.id.cinemanamedetail);
				try {
					JSONArray featsArr = cinemaInformation.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(2).optString("FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				break;
			case R.id.cinemanamexianshangtaocan:
				cinemanamedetail = (TextView)v.getRootView().findViewById(R.id.cinemanamedetail);
				try {
					JSONArray featsArr = cinemaInformation.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(3).optString("FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				break;
			case R.id.cinemanameertongpiao:
				cinemanamedetail = (TextView)v.getRootView().findViewById(R.id.cinemanamedetail);
				try {
					JSONArray featsArr = cinemaInformation.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(4).optString("FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				break;
			case R.id.cinemanameqingyuzuo:
				cinemanamedetail =  (TextView)v.getRootView().findViewById(R.id.cinemanamedetail);
				try {
					JSONArray featsArr = cinemaInformation.getJSONArray("FEATS");
					cinemanamedetail.setText(featsArr.optJSONObject(5).optString("FEATDESC"));
					cinemanamedetail.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				break;
			// Switches the expanded row to today's showtimes and reuses the grid's adapter rather
			// than making a new one.
			case R.id.today:
				((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.select_date1);
				((Button)v).setTextColor(Color.WHITE);
				((Button)v.getTag()).setTextColor(Color.BLACK);
				// Found by position in the layout: the third ancestor of the button holds the grid
				// at child 4 and the placeholder at child 5, so reordering that layout breaks both
				// casts.
				scheduleGridview = (GridView)((LinearLayout)v.getParent().getParent().getParent()).getChildAt(4);
				scheduleAdapter = (CinemaStreakAdapter) scheduleGridview.getAdapter();
				nullSchedule = (ImageView)((LinearLayout)v.getParent().getParent().getParent()).getChildAt(5);
				scheduleGridview.setTag("today");
				
				// An absent or empty schedule shows the placeholder instead of the grid.
				if(cinemaSchedule == null || !(cinemaSchedule.length()>0)){
					scheduleGridview.setVisibility(View.GONE);
					nullSchedule.setVisibility(View.VISIBLE);
				}else{
					JSONArray todayArray = cinemaSchedule.optJSONArray("TODAYSTREAKS");
					
					if(todayArray == null || todayArray.length() == 0){
						scheduleGridview.setVisibility(View.GONE);
						nullSchedule.setVisibility(View.VISIBLE);
					}else{
						// Uses the date parts saved during the last bind of the expanded row.
						if(todayStrings.length == 3){
							selectDate = todayStrings[2]+" "+months[Integer.parseInt(todayStrings[1])-1]+" "+todayStrings[0];
						}else{
							selectDate = "";
						}
						
						scheduleAdapter.selectDate = selectDate;
						scheduleAdapter.streaksList = todayArray;
						// The adapter's list and date are replaced in place before the refresh,
						// and the grid is then resized with the same three-per-row rule used while
						// binding.
						scheduleAdapter.notifyDataSetChanged();
						scheduleGridview.setVisibility(View.VISIBLE);
						int tline = (int) Math.ceil(cinemaSchedule.optJSONArray("TODAYSTREAKS").length()/3.0);
						int line = tline;
						float scale = context.getResources().getDisplayMetrics().density;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (line*48*scale));
						params.topMargin = 20;
						params.leftMargin = 22;
						params.rightMargin = 22;
						scheduleGridview.setLayoutParams(params);
						nullSchedule.setVisibility(View.GONE);
					}
				}
				
				// Selects the child at the activity's poi group and child positions again after
				// the grid changes size.
				cb.cinemasListView.setSelectedChild(cb.poi[0], cb.poi[1], true);
				
				break;
			// Same as today, but it reads TOMOSTREAKS and TOMODATE's parts, uses the second
			// selector background and tags the grid "tomorrow".
			case R.id.tomorrow:
				((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.select_date2);
				((Button)v).setTextColor(Color.WHITE);
				((Button)v.getTag()).setTextColor(Color.BLACK);
				
				scheduleGridview = (GridView)((LinearLayout)v.getParent().getParent().getParent()).getChildAt(4);
				scheduleAdapter = (CinemaStreakAdapter) scheduleGridview.getAdapter();
				nullSchedule = (ImageView)((LinearLayout)v.getParent().getParent().getParent()).getChildAt(5);
				scheduleGridview.setTag("tomorrow");
				
				if(cinemaSchedule == null || !(cinemaSchedule.length()>0)){
					scheduleGridview.setVisibility(View.GONE);
					nullSchedule.setVisibility(View.VISIBLE);
				}else{
					JSONArray tomArray = cinemaSchedule.optJSONArray("TOMOSTREAKS");
					
					if(tomArray == null || tomArray.length() == 0){
						scheduleGridview.setVisibility(View.GONE);
						nullSchedule.setVisibility(View.VISIBLE);
					}else{
						if(tomorrowStrings.length == 3){
							selectDate = tomorrowStrings[2]+" "+months[Integer.parseInt(tomorrowStrings[1])-1]+" "+tomorrowStrings[0];
						}else{
							selectDate = "";
						}
						
						scheduleAdapter.selectDate = selectDate;
						scheduleAdapter.streaksList = tomArray;
						scheduleAdapter.notifyDataSetChanged();
						scheduleGridview.setVisibility(View.VISIBLE);
						int mline = (int) Math.ceil(cinemaSchedule.optJSONArray("TOMOSTREAKS").length()/3.0);
						int line = mline;
						float scale = context.getResources().getDisplayMetrics().density;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (line*48*scale));
						params.topMargin = 20;
						params.leftMargin = 22;
						params.rightMargin = 22;
						scheduleGridview.setLayoutParams(params);
						nullSchedule.setVisibility(View.GONE);
					}
				}
				cb.cinemasListView.setSelectedChild(cb.poi[0], cb.poi[1], true);

				break;
			// Records an analytics event first. A user who is not logged in is sent to login with
			// isLogin and the tip. Otherwise the voucher screen gets the cinema name, code and
			// voucher list as one JSON string. Its film type comes from the first today showtime,
			// which is present because the button is wired only when TODAYSTREAKS is non-empty.
			// Both screens start with request code 0.
			case R.id.purchasebutton:
				MobclickAgent.onEvent(context, "pll_coin_certificate");
				isReservation = false;
				if(!DataCacheManagement.accountData.hasLogin){
					Bundle bundle0 = new Bundle();
					bundle0.putBoolean("isLogin", true);
					bundle0.putString("CINEMATIP", cinemaInformation.optString("CINEMATIP"));
					UIManagementModule.startActivityForResult(context, LoginActivity.class, bundle0, 0);
				}else{
					Bundle bundle = new Bundle();
					JSONObject certificatersListInfo = new JSONObject();
					try {
						certificatersListInfo.put("CINEMANAME",cinemaInformation.optString("CINEMANAME"));
						certificatersListInfo.put("CERTIFICATESLIST",cinemaCertificates);
						certificatersListInfo.put("CINEMACODE",cinemaInformation.optString("CINEMACODE"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					bundle.putString("CERTIFICATESINFO",  certificatersListInfo.toString());
					bundle.putString("CINEMATIP", cinemaInformation.optString("CINEMATIP"));
					bundle.putString("ISFILIMTYPE", cinemaSchedule.optJSONArray("TODAYSTREAKS").optJSONObject(0).optString("FILMTYPE"));
					UIManagementModule.startActivityForResult(context, CommodityActivity.class, bundle, 0);
				}
				break;
			default:
					break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// The grid tag chooses today's or tomorrow's array, and the tapped position indexes it
		// directly.
		JSONArray selectSchedule;
		if(parent.getTag().equals("today")){
			selectSchedule = cinemaSchedule.optJSONArray("TODAYSTREAKS");
		}else{
			selectSchedule = cinemaSchedule.optJSONArray("TOMOSTREAKS");
		}
		// Only STREAKTYPE "1" counts as bookable.
		if("1".equals(selectSchedule.optJSONObject(position).optString("STREAKTYPE")))
			isReservation = true;
		else
			isReservation = false;
		
		// A cell whose tag is "over" does nothing even when bookable.
		if(isReservation && !view.getTag().equals("over")){
			// A user who is not logged in goes to login with the tapped position and the day tag.
			if(!DataCacheManagement.accountData.hasLogin){
				Bundle bundle = new Bundle();
				bundle.putBoolean("isLogin", true);
				bundle.putInt("position",position);
				bundle.putString("tag", parent.getTag().toString());
				UIManagementModule.startActivityForResult(context, LoginActivity.class, bundle, 0);
			}else{
				// A logged-in user goes to seat selection with the showtime's ids, hall, price and
				// time, the film details read from the activity, the play date for the chosen day,
				// the full schedule as JSON and the tapped position.
				Bundle bundle1 = new Bundle();
				bundle1.putInt("selectItem", ((CinemasByFilmActivity)context).selectItem);
				try{
					if(parent.getTag().equals("today")){
						bundle1.putString("playdate", cinemaSchedule.optString("CURRENTDATE"));
					}else{
						bundle1.putString("playdate", cinemaSchedule.optString("TOMODATE"));
					}
				}catch(Exception e){
					
				}
				bundle1.putString("cinemaId", selectSchedule.optJSONObject(position).optString("CINEMAID"));
				bundle1.putString("cinemaName", selectSchedule.optJSONObject(position).optString("CINEMANAME"));
				bundle1.putString("hallId", selectSchedule.optJSONObject(position).optString("HALLID"));
				bundle1.putString("shownum", selectSchedule.optJSONObject(position).optString("SHOWNUM"));
				bundle1.putString("hallName", selectSchedule.optJSONObject(position).optString("HALLNAME"));
				bundle1.putString("price", selectSchedule.optJSONObject(position).optString("SALEPRICE"));
				bundle1.putString("playtime", selectSchedule.optJSONObject(position).optString("STREAKPLAYTIME"));
				bundle1.putString("streakId", selectSchedule.optJSONObject(position).optString("STREAKID"));
				bundle1.putString("filmType", selectSchedule.optJSONObject(position).optString("FILMTYPE"));
				bundle1.putString("filmName", ((CinemasByFilmActivity)context).filmName);
				bundle1.putString("filmId", ((CinemasByFilmActivity)context).filmId);
				bundle1.putString("url", ((CinemasByFilmActivity)context).url);
				bundle1.putBoolean("isToday", parent.getTag().toString().equals("today"));
				bundle1.putString("markPrice",selectSchedule.optJSONObject(position).optString("MARKPRICE"));
				bundle1.putString("schedules", cinemaSchedule.toString());
				bundle1.putInt("selectP", position);
				
				 UIManagementModule.startActivityForResult(context, SeatSelectionActivity.class,
		                   bundle1, 0);
			}
		}
	}
}
