/*
 * Shows one showing's seat map, lets the user pick up to four seats under rules against leaving a
 * lone empty seat, and passes the picks to the order screen. On resume, or when another showing is
 * chosen, all seat state is wiped and loadCinemaSeat fetches the hall layout (from a cached file
 * or a download) and the seats still for sale; its onPostExecute then calls drawSeats to build a
 * padded grid of buttons. A tap on the touch area is mapped to a grid cell and handed to
 * ViewListener, which updates the seat's tag array, chooseSeats and count, then calls
 * getSelectedSeats to rebuild the result bar, seatList and price. Two-finger moves resize the
 * three frames through scaleView. The grid arrays and their sizes are static, so they are cleared
 * before every reload.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.business.BusinessManagementModule;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.service.DataManager;
import com.qualatec.piaolala.ui.adapter.SchedulesAdapter;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.qualatec.piaolala.ui.custom.HVScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own confirm and reset button clicks and the schedule list's item clicks; seat
 * buttons are handled by ViewListener instead.
 */
public class SeatSelectionActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	private LinearLayout hFrame;
	private LinearLayout vFrame;
	private LinearLayout hvFrame;
	private Button confirmButton;
	private String filmName;
	private String hallId;
	private String shownum;
	private String hallName;
	private String playtime;
	private String playdate;
	private String price;
	private String streakId;
	private String filmType;
	private String markPrice;
	/**
	 * Index of the highlighted showing in the schedule list, read from the "selectP" extra and
	 * replaced in onItemClick.
	 */
	private int scheduleP;
	private int selectItem;
	private String url;
	/**
	 * Hall layout object holding MAXROW, MAXCOL and the SEATS array; it comes from the seat cache
	 * filled by loadCinemaSeat.
	 */
	private JSONObject hallSeat;
	private JSONArray hArray;
	/**
	 * Result of PaymentOperate.loadESeatsByHall; the SEATNO values in its SEATS array (hSArray)
	 * mark which seats can still be sold.
	 */
	private JSONObject hallSeatBySale;
	private JSONArray hSArray;
	private int seatW;
	private int seatH;
	private JSONObject schedulesByFilm;
	private SchedulesAdapter schedulesAdapter;
	private String cinemaName;
	private String cinemaId;
	private String filmId;
	/**
	 * Selects the schedule day: true sends "1" to loadCinemaSeat (TODAYSTREAKS), false sends "3",
	 * which falls to TOMOSTREAKS.
	 */
	private boolean isToday;
	private ListView reset_listview;
	private LinearLayout reset_listframe;
	private Button reSelectButton;
	/**
	 * True means the schedule list is hidden and the next reset tap shows it; it starts false, so
	 * the first tap takes the hide branch.
	 */
	private boolean isExpand;
	/**
	 * Showings of the chosen day taken from schedulesByFilm; positions match the schedule list
	 * rows used in onItemClick.
	 */
	private JSONArray sArray = new JSONArray();
	String[] months = new String[] {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

	/**
	 * Seat grid indexed [x-1][y-1]. Each button's tag is a String[7]: [0] seat number n, [1]
	 * selected "0"/"1", [2] row label c, [3] seat label r, [4] sale state, [5] x, [6] y. Cells no
	 * seat reached keep "#" in every slot, which ViewListener's neighbour checks read as no seat
	 * there.
	 */
	private static Button[][] place = null;
	/**
	 * Same shape as place; a cell holds the button only while that seat is selected and is null
	 * otherwise, so its non-null entries are what getSelectedSeats lists.
	 */
	private static Button[][] chooseSeats = null;
	private static TextView[] vplace = null;
	/**
	 * Hall size from the server plus four spare rows and columns added in drawSeats.
	 */
	private static int maxRow = 0;
	private static int maxCol = 0;
	private TextView hCenter;
	private TextView ticketprice;

	/**
	 * Number of selected seats; ViewListener refuses new picks once it exceeds three, and the
	 * price is count times price.
	 */
	public int count = 0;
	private TableLayout tbMain = null;
	private TextView preSelect;
	private LinearLayout seatsResultLayout;

	/**
	 * Selected seats in the form "RR排SS座,n" with two-digit labels, sent to the order screen under
	 * the "seat" key.
	 */
	private ArrayList<String> seatList = new ArrayList<String>();
	/**
	 * When true, the confirm button reloads the seats instead of placing an order.
	 */
	private boolean isReloadSeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_seat);
		Bundle bundle = this.getIntent().getExtras();
		selectItem = bundle.getInt("selectItem");
		cinemaId = bundle.getString("cinemaId");
		cinemaName = bundle.getString("cinemaName");
		filmName = bundle.getString("filmName");
		filmId = bundle.getString("filmId");
		hallId = bundle.getString("hallId");
		shownum = bundle.getString("shownum");
		hallName = bundle.getString("hallName");
		playtime = bundle.getString("playtime");
		playdate = bundle.getString("playdate");
		price = bundle.getString("price");
		streakId = bundle.getString("streakId");
		filmType = bundle.getString("filmType");
		url = bundle.getString("url");
		isToday = bundle.getBoolean("isToday");
		markPrice = bundle.getString("markPrice");
		scheduleP = bundle.getInt("selectP");
		// If the extra is missing or not JSON, schedulesByFilm stays null; the lookup in
		// doInBackground then fails into its outer catch, and with hArray still null the error
		// area is shown.
		try {
			schedulesByFilm = new JSONObject(bundle.getString("schedules"));
		} catch (Exception e) {
		}
		// initData must run before initListener, which attaches listeners to views found there;
		// onResume also relies on these views.
		initData();
		initListener();
	}

	protected void onResume() {
		// Wipes all seat state, including the static grids, so coming back from the order screen
		// redraws the hall from scratch and earlier picks are dropped.
		super.onResume();
		hallSeat = null;
		hArray = null;
		hallSeatBySale = null;
		hSArray = null;
		place = null;
		chooseSeats = null;
		vplace = null;
		maxRow = 0;
		maxCol = 0;
		count = 0;
		ticketprice.setText("0.0" + "元");
		// Removes the old row labels and table rows so drawSeats can add a fresh set.
		vFrame.removeAllViewsInLayout();
		if (tbMain != null) {
			tbMain.removeAllViewsInLayout();
		}
		clear();
		removeResultView();

		// Without a connection the load is skipped and the confirm button turns into a retry that
		// repeats the load in onClick.
		if (NetUtil.haveInternet(SeatSelectionActivity.this, true)) {
			new loadCinemaSeat().execute(isToday ? "1" : "3");
		} else {
			isReloadSeat = true;
			confirmButton.setText("重试");
			findViewById(R.id.errorarea).setVisibility(View.VISIBLE);
		}
	}

	public void initData() {
		TextView filmName = (TextView) findViewById(R.id.filmname);
		filmName.setText(this.filmName);
		TextView cinema = (TextView) findViewById(R.id.cinemaname);
		cinema.setText(cinemaName + this.hallName);
		TextView playTime = (TextView) findViewById(R.id.filmdate);
		playTime.setText(playdate + "　" + this.playtime);
		this.ticketprice = (TextView) findViewById(R.id.ticketprice);
		try {
			// Multiplying by zero only checks that price parses; for "35" it shows "0.0元". A price
			// that does not parse closes the screen.
			this.ticketprice.setText(Float.parseFloat(this.price) * 0 + "元");
		} catch (Exception e) {
			Toast.makeText(this, "价格数据有误！", Toast.LENGTH_SHORT).show();
			finish();
		}
		hCenter = (TextView) findViewById(R.id.hcenter);
		HVScrollView hView = (HVScrollView) this.findViewById(R.id.hview);
		HVScrollView vView = (HVScrollView) this.findViewById(R.id.vview);
		final HVScrollView hvScrollView = (HVScrollView) this
				.findViewById(R.id.hvview);

		// Links the header strip, the row-label strip and the seat area to one another, so
		// scrolling the seat area also moves both strips.
		hView.setScrollView(hvScrollView, null);
		vView.setScrollView(null, hvScrollView);
		hvScrollView.setScrollView(hView, vView);

		hFrame = (LinearLayout) findViewById(R.id.hframe);
		vFrame = (LinearLayout) findViewById(R.id.vframe);
		hvFrame = (LinearLayout) findViewById(R.id.hvframe);
		seatsResultLayout = (LinearLayout) findViewById(R.id.seatresult);

		confirmButton = (Button) findViewById(R.id.confirm);
		reSelectButton = (Button) findViewById(R.id.reset);

		tbMain = (TableLayout) this.findViewById(R.id.tbMain);

		preSelect = (TextView) findViewById(R.id.preSelect);

		reset_listview = (ListView) findViewById(R.id.reset_listview);
		reset_listframe = (LinearLayout) findViewById(R.id.reset_listframe);
	}

	public void initListener() {
		confirmButton.setOnClickListener(this);
		reSelectButton.setOnClickListener(this);
		reset_listview.setOnItemClickListener(this);
		touchLayout = (LinearLayout) findViewById(R.id.toucharea);

		touchLayout.setOnTouchListener(new OnTouchListener() {
			// Touch mode: ZOOM while a second finger is down, NULL otherwise.
			private final int NULL = 0;
			private final int ZOOM = 1;
			private int mode;

			public boolean onTouch(View v, MotionEvent event) {

				// The seat area's scroll view is hvFrame's parent; events it should scroll are
				// forwarded to it by hand because this listener consumes all of them.
				HVScrollView hvScrollView = (HVScrollView) hvFrame.getParent();
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					hvScrollView.onTouchEvent(event);
					// 结束滑动判断是否点击(即移动距离小于10像素)。
					float xLength = event.getX() - lastDownXY[0];
					float yLength = event.getY() - lastDownXY[1];
					if (FloatMath.sqrt(xLength * xLength + yLength * yLength) < 10
							&& place != null) {
						// Cell pitch is the first button's size plus its 2 px margins on both
						// sides. With 50 px cells, scrollX 100 and a tap at x 20, column index is
						// 120 / 54 = 2.
						Button button = place[0][0];
						int x = (int) (hvScrollView.getScrollX() + event.getX());
						int y = (int) (hvScrollView.getScrollY() + event.getY());
						int xN = x / (button.getWidth() + 4);
						int yN = y / (button.getHeight() + 4);
						ViewListener vl = new ViewListener();
						// Tag index 4 is the sale state: "1" when the seat number appears in the
						// for-sale list, otherwise "". Cells that never received a seat keep "#".
						// Only sellable seats respond to a tap, and a tap beside the grid hits none.
						String state = yN < place.length && xN < place[yN].length
								? ((String[]) place[yN][xN].getTag())[4] : "";
						if (state.equals("1")) {
							vl.onClick(place[yN][xN]);
						}

					}
					break;
				case MotionEvent.ACTION_DOWN:
					hvScrollView.onTouchEvent(event);
					// The down point is kept so the up event can tell a tap from a drag.
					lastDownXY[0] = event.getX();
					lastDownXY[1] = event.getY();
					break;
				// No break: after leaving zoom mode this falls into the move case, where mode is
				// NULL and the event goes to the scroll view.
				case MotionEvent.ACTION_POINTER_2_UP:
					mode = NULL;
					oldXY = null;
					newXY = null;
					DataCacheManagement.toNext = false;

				case MotionEvent.ACTION_MOVE:
					// Zoom factor is the ratio of the current finger distance to the distance at
					// the previous event, as the sizes already carry the earlier steps. The /20
					// inside offSet cancels out in the ratio, so only the relative spread matters.
					if (ZOOM == mode) {
						newXY = offSet(event);
					
						float oldDis = FloatMath.sqrt(oldXY[0] * oldXY[0]
								+ oldXY[1] * oldXY[1]);
						float newDis = FloatMath.sqrt(newXY[0] * newXY[0]
								+ newXY[1] * newXY[1]);
						scaleView(hvFrame, newDis / oldDis);
						scaleView(vFrame, newDis / oldDis);
						scaleView(hFrame, newDis / oldDis);
						oldXY = newXY;
					} else {
						// With one finger the move only scrolls the seat area.
						hvScrollView.onTouchEvent(event);
					}
					break;
				case MotionEvent.ACTION_POINTER_2_DOWN:
					mode = ZOOM;
					// Spread of the two fingers at the start, the base for the first zoom ratio.
					oldXY = offSet(event);
					break;
				default:
					mode = NULL;
					oldXY = null;
					newXY = null;
					hvScrollView.onTouchEvent(event);
					break;
				}
				return true;
			}
		});
	}
	/**
	 * Finger spreads from offSet for the current and previous events while zooming.
	 */
	private float[] newXY;
	private float[] oldXY;


	/**
	 * Needs hallSeat, hArray and hSArray set by loadCinemaSeat; it is called only from
	 * onPostExecute when both seat lists are non-empty.
	 */
	private void drawSeats() {
		// get seats number
		seatW = 50;
		seatH = 50;
		// A MAXROW or MAXCOL that is not an integer throws here, outside the try blocks below.
		maxRow = Integer.parseInt(hallSeat.optString("MAXROW").toString());
		maxCol = Integer.parseInt(hallSeat.optString("MAXCOL").toString());

		try {
			// The four spare rows and columns keep the lookups one and two columns right of a
			// seat, made in ViewListener, inside the array as long as y does not exceed MAXCOL.
			maxRow += 4;
			maxCol += 4;
			place = new Button[maxRow][maxCol];
			chooseSeats = new Button[maxRow][maxCol];
			vplace = new TextView[maxRow];
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			isReloadSeat = true;
		}

		try {
			// Each cell is 50 px plus 4 px of margin; with MAXCOL 10 the grid is 14 columns and
			// 756 px wide.
			setSeatFrame(maxCol * (seatW + 4), maxRow * (seatH + 4));
			// draw seat plan
			for (int w = 0; w < maxRow; w++) {
				TableRow tr = new TableRow(this);
				// create vertical textview
				TextView vText = new TextView(this);
				// Labels are 30 px wide with 2 px top and bottom margins, so each label row has
				// the same 54 px pitch as the seat rows.
				LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(
						30, seatH);
				vparams.topMargin = 2;
				vparams.bottomMargin = 2;
				vText.setLayoutParams(vparams);
				vText.setTextColor(0xFF434343);
				vText.setTextSize(15);
				vText.setGravity(Gravity.CENTER);
				vplace[w] = vText;

				for (int k = 0; k < maxCol; k++) {
					// create cubic
					Button cBox = new Button(this);
					TableRow.LayoutParams params = new TableRow.LayoutParams(
							seatW, seatH);
					params.topMargin = 2;
					params.bottomMargin = 2;
					params.leftMargin = 2;
					params.rightMargin = 2;
					cBox.setLayoutParams(params);
					// Every cell starts invisible, gray and tagged "#"; only cells named in SEATS
					// are shown below.
					cBox.setVisibility(View.INVISIBLE);
					cBox.setTextColor(0xFFFFFFFF);
					cBox.setTextSize(12);
					cBox.setPadding(10, 10, 10, 10);
					cBox.setBackgroundResource(R.drawable.gray_cubic);
					String[] arryParas = { "#", "#", "#", "#", "#", "#", "#" };
					cBox.setTag(arryParas);

					// Seats also get a click listener, though taps on the touch area reach
					// ViewListener through the ACTION_UP mapping.
					ViewListener vl = new ViewListener();
					cBox.setOnClickListener(vl);

					tr.addView(cBox);

					place[w][k] = cBox;
				}
				vFrame.addView(vText);
				tbMain.addView(tr);
			}
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			isReloadSeat = true;
		}

		// mark the seats still for sale
		try {
			if (hSArray == null || hSArray.length() <= 0) {
				// With nothing for sale no cell is made visible, so the grid stays empty.
				Toast.makeText(this, "已没有座位可销售.",
						PiaolalaRuntime.TOAST_DURATION).show();
			} else {
				// 排数
				int row = 0;
				// row always ends up equal to x-1, so each row label goes to vplace[x-1]. It is
				// set on the first seat of each new x, and on every seat while x-1 is 0; for seats
				// at x 1, 1, 3, 3 the labels are written at rows 0, 0 and 2.
				int now = 0;
				for (int i = 0; i < hArray.length(); i++) {
					// x 屏幕上的排
					// y 屏幕上的列
					// c 编码
					// r 编号
					JSONObject item = (JSONObject) hArray.get(i);
					String x = item.getString("x");
					String y = item.getString("y");
					String c = item.getString("c");
					String r = item.getString("r");
					int rNet = Integer.parseInt(x) - 1;
					if (now != rNet || now == 0) {
						row += (rNet - now);
						now = rNet;
						SpannableString sp = new SpannableString(c);
						// 强制为斜体
						sp.setSpan(new StyleSpan(Typeface.ITALIC), 0, c.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						vplace[row].setText(sp);
					}
					// x and y are 1-based screen positions, so 1 is taken off for the array index.
					place[Integer.parseInt(x) - 1][Integer.parseInt(y) - 1]
							.setVisibility(View.VISIBLE);
					place[Integer.parseInt(x) - 1][Integer.parseInt(y) - 1]
							.setText(r);
					String N = item.getString("n");
					// Linear scan of the for-sale list for every seat; the state stays "" when the
					// seat number is not found.
					String seatState = "";
					for (int u = 0; u < hSArray.length(); u++) {
						JSONObject joSeatItem = hSArray.optJSONObject(u);
						String SEATNO = joSeatItem.optString("SEATNO");
						if (N.equals(SEATNO)) {
							seatState = "1";
						}

					}
					// Every drawn seat starts unselected ("0") and keeps its screen position in
					// slots 5 and 6 for the neighbour lookups.
					String[] arryParas = { N, "0", c, r, seatState, x, y };
					place[Integer.parseInt(x) - 1][Integer.parseInt(y) - 1]
							.setTag(arryParas);

					if (seatState.equals("1")) {
						place[Integer.parseInt(x) - 1][Integer.parseInt(y) - 1]
								.setBackgroundResource(R.drawable.green_cubic);
					} else {
						// Seats not for sale are disabled and gray; the ACTION_UP path also skips
						// them because their sale state is "".
						place[Integer.parseInt(x) - 1][Integer.parseInt(y) - 1]
								.setEnabled(false);
						place[Integer.parseInt(x) - 1][Integer.parseInt(y) - 1]
								.setBackgroundResource(R.drawable.gray_cubic);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isReloadSeat = true;
		}
	}

	/**
	 * Static so ViewListener, an inner class, reads the shared grid through it.
	 */
	public static Button[][] getPlace() {
		return place;
	}

	/**
	 * Rebuilds the result bar and seatList from chooseSeats, then sets the price to count times
	 * price; with count 3 and price "35" it shows "105.0元". ViewListener calls it after every tap,
	 * accepted or refused, and discards the returned text. Any exception makes it return null.
	 */
	public String getSelectedSeats() {
		try {
			String s = "";
			removeResultView();
			preSelect.setVisibility(View.VISIBLE);
			for (Button[] b : chooseSeats) {
				for (Button e : b) {
					if (e != null) {
						String n = ((String[]) e.getTag())[0];
						String c = ((String[]) e.getTag())[2];
						String r = ((String[]) e.getTag())[3];
						s += (c + "排" + r + "座 ");
						// The placeholder is hidden as soon as one selected seat is found.
						if (preSelect.isShown())
							preSelect.setVisibility(View.GONE);

						addResultView(c, r, "1", n);
					}
				}

			}
			this.ticketprice.setText(String.valueOf((count * Float.parseFloat(this.price))) + "元");
			return s;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void removeResultView() {
		// removeAllViews also detaches preSelect, so it is added back as the bar's first child,
		// and seatList is cleared so it holds only the seats re-added afterwards.
		seatsResultLayout.removeAllViews();
		seatsResultLayout.addView(preSelect);
		preSelect.setVisibility(View.VISIBLE);
		seatList.clear();
	}

	// Shows a selected seat in the result bar and records it for the order.
	private void addResultView(String c, String r, String choosed, String n) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.select_seat_item, null);
		TextView resultView = (TextView) view.findViewById(R.id.seatresulttext);
		if ("1".equals(choosed)) {
			resultView.setText(c + "排" + r + "座");
		}
		resultView.setTag(new String[] { c, r, choosed });
		// One-digit labels get a leading zero: row "5", seat "12", number n give "05排12座,n".
		String s = c.length() == 1 ? "0" + c : c;
		String s1 = r.length() == 1 ? "0" + r : r;
		String seatNum = s + "排" + s1 + "座" + "," + n;
		seatList.add(seatNum);
		// Tapping an entry deselects that seat through resultViewListener.
		resultView.setOnClickListener(resultViewListener);
		seatsResultLayout.addView(view);
	}

	/**
	 * The header and label strips are 36 px thick; the header label and the table span the full
	 * grid width.
	 */
	public void setSeatFrame(int width, int height) {
		FrameLayout.LayoutParams params_h = new FrameLayout.LayoutParams(width,
				36);
		hFrame.setLayoutParams(params_h);
		FrameLayout.LayoutParams params_v = new FrameLayout.LayoutParams(36,
				height);
		vFrame.setLayoutParams(params_v);
		FrameLayout.LayoutParams params_hh = new FrameLayout.LayoutParams(
				width, height);
		hvFrame.setLayoutParams(params_hh);
		LinearLayout.LayoutParams params_hc = new LinearLayout.LayoutParams(
				width, 36);
		params_hc.gravity = Gravity.CENTER;
		hCenter.setLayoutParams(params_hc);
		hCenter.setText(hallName + "荧幕所在方向");
		LinearLayout.LayoutParams params_hvc = new LinearLayout.LayoutParams(
				width, height);
		tbMain.setLayoutParams(params_hvc);
	}

	/**
	 * Resets count and nulls each selected entry at the cell given by its own tag, which is the
	 * cell it was stored in.
	 */
	private void clear() {
		if (chooseSeats == null) {
			return;
		} else {
			count = 0;
			for (Button[] b : chooseSeats) {
				for (Button e : b) {
					if (e != null) {
						int rx = Integer.parseInt(((String[]) e.getTag())[5]);
						int ry = Integer.parseInt(((String[]) e.getTag())[6]);
						chooseSeats[rx - 1][ry - 1] = null;
					}
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// In reload mode the confirm button repeats the seat load instead of ordering.
			if (isReloadSeat) {
				if (NetUtil.haveInternet(SeatSelectionActivity.this, true)) {
					vFrame.removeAllViewsInLayout();
					if (tbMain != null) {
						tbMain.removeAllViewsInLayout();
					}
					clear();
					new loadCinemaSeat().execute(isToday ? "1" : "3");
				} else {
					isReloadSeat = true;
					confirmButton.setText("重试");
					findViewById(R.id.errorarea).setVisibility(View.VISIBLE);
				}
			} else {
				if (count == 0) {
					Toast.makeText(SeatSelectionActivity.this, "请选择座位后再提交订单！",
							PiaolalaRuntime.TOAST_DURATION).show();
				} else {
					// Analytics event for a reservation attempt, sent before the order screen
					// opens.
					MobclickAgent.onEvent(SeatSelectionActivity.this,
							"pll_ticket_reservation");
					Bundle bundle = new Bundle();
					bundle.putInt("selectItem", selectItem);
					bundle.putString("playdate", playdate);
					bundle.putString("cinemaId", cinemaId);
					bundle.putString("cinemaName", cinemaName);
					bundle.putString("filmName", filmName);
					bundle.putString("filmId", filmId);
					bundle.putString("hallId", hallId);
					bundle.putString("shownum", shownum);
					bundle.putString("hallName", hallName);
					bundle.putString("price", price);
					bundle.putString("playtime", playtime);
					bundle.putString("streakId", streakId);
					bundle.putString("filmType", filmType);
					bundle.putString("markPrice", markPrice);
					bundle.putStringArrayList("seat", seatList);
					// The order screen's result comes back to onActivityResult.
					UIManagementModule.startActivityForResult(this,
							OrderSeatActivity.class, bundle, 0);
				}
			}
			break;
		case R.id.reset:
			// Toggles the schedule list and the arrow on the reset button, then scrolls the list
			// to the current showing.
			if (isExpand) {
				reset_listframe.setVisibility(View.VISIBLE);
				reSelectButton
						.setBackgroundResource(R.drawable.change_field_up);
				isExpand = false;
			} else {
				reset_listframe.setVisibility(View.GONE);
				reSelectButton
						.setBackgroundResource(R.drawable.change_field_down);
				isExpand = true;
			}
			reset_listview.setSelection(scheduleP);
			break;
		}
	}

	/**
	 * sc is the zoom ratio since the last move. The table cells, clamped to 30..60 px, set the
	 * grid size; the label column and header are matched to the seat area. Children are handled
	 * recursively.
	 */
	public void scaleView(ViewGroup rootGroup, float sc) {
		int width = rootGroup.getWidth();
		int height = rootGroup.getHeight();
		int newWidth = (int) (width * sc);
		int newHeight = (int) (height * sc);
		if (rootGroup.getId() == R.id.hvframe || rootGroup.getId() == R.id.tbMain) {
			if (rootGroup.getId() == R.id.hvframe) {
				ViewGroup tGroup = (ViewGroup) rootGroup.getChildAt(0);
				ViewGroup trGroup = (ViewGroup) tGroup.getChildAt(0);
				View tView = trGroup.getChildAt(0);
				// New grid size is the first cell's scaled size plus 4 px margin, times the count;
				// a 50 px cell at sc 1.1 gives 59 px per column.
				newWidth = ((int) (tView.getWidth() * sc) + 4) * maxCol;
				newHeight = ((int) (tView.getHeight() * sc) + 4) * maxRow;
			} else {
				ViewGroup trGroup = (ViewGroup) rootGroup.getChildAt(0);
				View tView = trGroup.getChildAt(0);
				newWidth = ((int) (tView.getWidth() * sc) + 4) * maxCol;
				newHeight = ((int) (tView.getHeight() * sc) + 4) * maxRow;
			}
			// 34 and 64 are the 30 and 60 px cell limits plus margin, so the grid stays in step
			// with the button clamp below.
			if (newWidth < maxCol * 34) {
				newWidth = maxCol * 34;
				newHeight = maxRow * 34;
			} else if (newWidth > maxCol * 64) {
				newWidth = maxCol * 64;
				newHeight = maxRow * 64;
			}
		} else if (rootGroup.getId() == R.id.vframe) {
			// The label column keeps its width and follows the seat area's height.
			newWidth = width;
			newHeight = hvFrame.getHeight();
		} else if (rootGroup.getId() == R.id.hframe) {
			// The header keeps its height and follows the seat area's width; its label is resized
			// too, and the method returns without the generic pass.
			newHeight = height;
			newWidth = hvFrame.getWidth();
			ViewGroup.LayoutParams params = checkParent(rootGroup, newWidth,
					newHeight);
			rootGroup.setLayoutParams(params);
			TextView child = (TextView) rootGroup.getChildAt(0);
			ViewGroup.LayoutParams cparams = checkParent(child, newWidth,
					newHeight);
			child.setLayoutParams(cparams);
			return;
		}
		if (rootGroup.getChildCount() != 0) {
			// Rows take their size from their cells, so only other groups get new params.
			if (!(rootGroup instanceof TableRow)) {
				ViewGroup.LayoutParams params = checkParent(rootGroup,
						newWidth, newHeight);
				rootGroup.setLayoutParams(params);
			}
			for (int i = 0; i < rootGroup.getChildCount(); i++) {
				View child = rootGroup.getChildAt(i);
				if (child instanceof ViewGroup) {
					scaleView((ViewGroup) child, sc);
				} else {
					int cWidth = child.getWidth();
					int cHeight = child.getHeight();
					int newChildWidth = (int) (cWidth * sc);
					int newChildHeight = (int) (cHeight * sc);
					ViewGroup.LayoutParams cparams = null;
					if (child instanceof Button) {
						// Cells stay square between 30 and 60 px. Text size follows (w/10 - 3)*4 +
						// 4: 30 px gives 4, 50 px gives 12 (the starting size), 60 px gives 16.
						if (newChildWidth < 30) {
							newChildWidth = 30;
							newChildHeight = 30;
						} else if (newChildWidth > 60) {
							newChildWidth = 60;
							newChildHeight = 60;
						}
						cparams = checkParent(child, newChildWidth,
								newChildHeight);
						Button childButton = (Button) child;
						childButton
								.setTextSize((newChildWidth / 10 - 3) * 4 + 4);
						// The cast holds because a seat button's parent is a TableRow, for which
						// checkParent returns TableRow params.
						TableRow.LayoutParams cbParams = (TableRow.LayoutParams) cparams;
						cbParams.topMargin = 2;
						cbParams.bottomMargin = 2;
						cbParams.leftMargin = 2;
						cbParams.rightMargin = 2;
					} else if (child instanceof TextView) {
						// Row labels keep their width; height is clamped to 30..60 and text
						// follows (h/10 - 3)*2 + 9, so 30 px gives 9 and 60 px gives 15.
						newChildWidth = cWidth;
						if (newChildHeight < 30) {
							newChildHeight = 30;
						} else if (newChildHeight > 60) {
							newChildHeight = 60;
						}
						cparams = checkParent(child, newChildWidth,
								newChildHeight);
						TextView childButton = (TextView) child;
						LinearLayout.LayoutParams cbParams = (LinearLayout.LayoutParams) cparams;
						childButton
								.setTextSize((newChildHeight / 10 - 3) * 2 + 9);
						cbParams.topMargin = 2;
						cbParams.bottomMargin = 2;
					}
					child.setLayoutParams(cparams);
				}
			}
		}
		rootGroup.invalidate();
	}

	/**
	 * Creates layout params of the type the view's parent expects.
	 */
	private android.view.ViewGroup.LayoutParams checkParent(View child,
			int width, int height) {
		ViewGroup.LayoutParams cparams = null;
		ViewGroup pGroup = (ViewGroup) child.getParent();
		if (pGroup instanceof LinearLayout) {
			// TableRow and TableLayout both extend LinearLayout, so they must be checked inside
			// this branch to get their own params type.
			if (pGroup instanceof TableRow)
				cparams = new TableRow.LayoutParams(width, height);
			else if (pGroup instanceof TableLayout)
				cparams = new TableLayout.LayoutParams(width, height);
			else
				cparams = new LinearLayout.LayoutParams(width, height);
		} else if (pGroup instanceof FrameLayout) {
			cparams = new FrameLayout.LayoutParams(width, height);
		} else {
			cparams = new ViewGroup.LayoutParams(width, height);
		}
		return cparams;
	}

	/**
	 * Applies the selection rules to one seat. Neighbours are read through tag slot 1: "1"
	 * selected, "0" free seat, "#" no seat. Selecting is refused when it would leave a single free
	 * seat between picks or beside a gap, and deselecting may also clear a neighbour so no lone
	 * pick is left. Every path ends in getSelectedSeats, and any exception is swallowed.
	 */
	class ViewListener implements OnClickListener {
		public void onClick(View v) {
			try {
				Button cBox = (Button) v;
				String[] arryParas = (String[]) v.getTag();
				String selectedState = arryParas[1];
				int SEATRX = Integer.parseInt(arryParas[5]);
				int SEATRY = Integer.parseInt(arryParas[6]);
				// With 1-based y, index y is the seat just right and y+1 the one after it.
				Button tagR1 = getPlace()[SEATRX - 1][SEATRY];
				Button tagR2 = getPlace()[SEATRX - 1][SEATRY + 1];
				String tagR1SelectedState = ((String[]) tagR1.getTag())[1];
				String tagR2SelectedState = ((String[]) tagR2.getTag())[1];
				// Four seats are already chosen, so only deselection is allowed here.
				if (count > 3) {
					if ("1".equals(selectedState)) {
						// In the first column with a free seat to the right, only the tapped seat
						// is cleared.
						boolean cond2 = (1 == SEATRY && "0"
								.equals(tagR1SelectedState)) ? true : false;
						if (cond2) {
							arryParas[1] = "0";
							cBox.setTag(arryParas);
							cBox.setBackgroundResource(R.drawable.green_cubic);
							chooseSeats[SEATRX - 1][SEATRY - 1] = null;
							count--;
							getSelectedSeats();
						} else {
							// In the first column with the right neighbour selected, both are
							// cleared and count drops by 2.
							boolean cond = (1 == SEATRY && "1"
									.equals(tagR1SelectedState)) ? true : false;
							if (cond) {
								arryParas[1] = "0";
								cBox.setTag(arryParas);
								cBox.setBackgroundResource(R.drawable.green_cubic);
								chooseSeats[SEATRX - 1][SEATRY - 1] = null;
								count--;
								String[] arryParasR1 = (String[]) tagR1.getTag();
								String selectedStateR1 = arryParasR1[1];
								if ("1".equals(selectedStateR1)) {
									arryParasR1[1] = "0";
								}
								tagR1.setTag(arryParasR1);
								tagR1.setBackgroundResource(R.drawable.green_cubic);
								chooseSeats[SEATRX - 1][SEATRY] = null;
								count--;
								getSelectedSeats();
							} else {
								Button tagL1 = getPlace()[SEATRX - 1][SEATRY - 2];
								String tagL1SelectedState = ((String[]) tagL1
										.getTag())[1];
								// With both neighbours selected, the tapped seat and its left
								// neighbour are cleared: picks at 4, 5, 6 and a tap on 5 leave
								// only 6.
								if ("1".equals(tagL1SelectedState)
										&& "1".equals(tagR1SelectedState)) {
									arryParas[1] = "0";
									cBox.setTag(arryParas);
									cBox.setBackgroundResource(R.drawable.green_cubic);
									chooseSeats[SEATRX - 1][SEATRY - 1] = null;
									count--;
									String[] arryParasL1 = (String[]) tagL1
											.getTag();
									String selectedStateL1 = arryParasL1[1];
									if ("1".equals(selectedStateL1)) {
										arryParasL1[1] = "0";
									}
									tagL1.setTag(arryParasL1);
									tagL1.setBackgroundResource(R.drawable.green_cubic);
									chooseSeats[SEATRX - 1][SEATRY - 2] = null;
									count--;
									getSelectedSeats();
								} else {
									// At a right edge ("#") with the left neighbour selected, the
									// tapped seat and its left neighbour are cleared.
									boolean rightCond = ("#"
											.equals(tagR1SelectedState) && "1"
											.equals(tagL1SelectedState)) ? true
											: false;
									if (rightCond) {
										arryParas[1] = "0";
										cBox.setTag(arryParas);
										cBox.setBackgroundResource(R.drawable.green_cubic);
										chooseSeats[SEATRX - 1][SEATRY - 1] = null;
										count--;
										String[] arryParasL1 = (String[]) tagL1
												.getTag();
										String selectedStateL1 = arryParasL1[1];
										if ("1".equals(selectedStateL1)) {
											arryParasL1[1] = "0";
										}
										tagL1.setTag(arryParasL1);
										tagL1.setBackgroundResource(R.drawable.green_cubic);
										chooseSeats[SEATRX - 1][SEATRY - 2] = null;
										count--;
										getSelectedSeats();
									} else {
										arryParas[1] = "0";
										cBox.setTag(arryParas);
										cBox.setBackgroundResource(R.drawable.green_cubic);
										chooseSeats[SEATRX - 1][SEATRY - 1] = null;
										count--;
										getSelectedSeats();
									}
								}
							}
						}
					} else {
						Toast.makeText(SeatSelectionActivity.this,
								"抱歉，您一次最多只能选四个座位！",
								PiaolalaRuntime.TOAST_DURATION).show();
					}

				} else {
					// Same deselection rules as the branch for four seats.
					if ("1".equals(selectedState)) {
						boolean cond2 = (1 == SEATRY && "0"
								.equals(tagR1SelectedState)) ? true : false;
						if (cond2) {
							arryParas[1] = "0";
							cBox.setTag(arryParas);
							cBox.setBackgroundResource(R.drawable.green_cubic);
							chooseSeats[SEATRX - 1][SEATRY - 1] = null;
							count--;
							getSelectedSeats();
						} else {
							boolean cond = (1 == SEATRY && "1"
									.equals(tagR1SelectedState)) ? true : false;
							if (cond) {
								arryParas[1] = "0";
								cBox.setTag(arryParas);
								cBox.setBackgroundResource(R.drawable.green_cubic);
								chooseSeats[SEATRX - 1][SEATRY - 1] = null;
								count--;
								String[] arryParasR1 = (String[]) tagR1.getTag();
								String selectedStateR1 = arryParasR1[1];
								if ("1".equals(selectedStateR1)) {
									arryParasR1[1] = "0";
								}
								tagR1.setTag(arryParasR1);
								tagR1.setBackgroundResource(R.drawable.green_cubic);
								chooseSeats[SEATRX - 1][SEATRY] = null;
								count--;
								getSelectedSeats();
							} else {
								Button tagL1 = getPlace()[SEATRX - 1][SEATRY - 2];
								String tagL1SelectedState = ((String[]) tagL1
										.getTag())[1];
								if ("1".equals(tagL1SelectedState)
										&& "1".equals(tagR1SelectedState)) {
									arryParas[1] = "0";
									cBox.setTag(arryParas);
									cBox.setBackgroundResource(R.drawable.green_cubic);
									chooseSeats[SEATRX - 1][SEATRY - 1] = null;
									count--;
									String[] arryParasL1 = (String[]) tagL1
											.getTag();
									String selectedStateL1 = arryParasL1[1];
									if ("1".equals(selectedStateL1)) {
										arryParasL1[1] = "0";
									}
									tagL1.setTag(arryParasL1);
									tagL1.setBackgroundResource(R.drawable.green_cubic);
									chooseSeats[SEATRX - 1][SEATRY - 2] = null;
									count--;
									getSelectedSeats();
								} else {
									boolean rightCond = ("#"
											.equals(tagR1SelectedState) && "1"
											.equals(tagL1SelectedState)) ? true
											: false;
									if (rightCond) {
										arryParas[1] = "0";
										cBox.setTag(arryParas);
										cBox.setBackgroundResource(R.drawable.green_cubic);
										chooseSeats[SEATRX - 1][SEATRY - 1] = null;
										count--;
										String[] arryParasL1 = (String[]) tagL1
												.getTag();
										String selectedStateL1 = arryParasL1[1];
										if ("1".equals(selectedStateL1)) {
											arryParasL1[1] = "0";
										}
										tagL1.setTag(arryParasL1);
										tagL1.setBackgroundResource(R.drawable.green_cubic);
										chooseSeats[SEATRX - 1][SEATRY - 2] = null;
										count--;
										getSelectedSeats();
									} else {
										arryParas[1] = "0";
										cBox.setTag(arryParas);
										cBox.setBackgroundResource(R.drawable.green_cubic);
										chooseSeats[SEATRX - 1][SEATRY - 1] = null;
										count--;
										getSelectedSeats();
									}
								}
							}
						}
					} else {
						// The first column has no left neighbour, so the seat is selected at once.
						if (1 == SEATRY) {
							arryParas[1] = "1";
							cBox.setTag(arryParas);
							cBox.setBackgroundResource(R.drawable.red_cubic);
							chooseSeats[SEATRX - 1][SEATRY - 1] = cBox;
							count++;
							getSelectedSeats();
						} else {
							Button tagL1 = getPlace()[SEATRX - 1][SEATRY - 2];
							String tagL1SelectedState = ((String[]) tagL1
									.getTag())[1];
							// Taking column 2 while column 1 is a free seat would strand it,
							// unless the right neighbour is already selected.
							boolean leftSingle = (2 == SEATRY && "0"
									.equals(tagL1SelectedState)) ? true : false;
							if (leftSingle && !"1".equals(tagR1SelectedState)) {
								Toast.makeText(SeatSelectionActivity.this,
										"请不要空出单独的座位！",
										PiaolalaRuntime.TOAST_DURATION).show();
								getSelectedSeats();
							} else {
								// A free right neighbour followed by "#" would be stranded, e.g.
								// picking 5 with 6 free and no seat at 7; allowed only when the
								// left neighbour is selected.
								boolean rightSingle = ("#"
										.equals(tagR2SelectedState) && "0"
										.equals(tagR1SelectedState)) ? true
										: false;
								if (rightSingle && !"1".equals(tagL1SelectedState)) {
									Toast.makeText(SeatSelectionActivity.this,
											"请不要空出单独的座位！",
											PiaolalaRuntime.TOAST_DURATION)
											.show();
									getSelectedSeats();
								} else {
									// Collects up to three distances from the tapped seat to
									// selected seats in the same row; later matches overwrite
									// tempSp3.
									int tempSp1 = 0;
									int tempSp2 = 0;
									int tempSp3 = 0;
									for (Button[] b : chooseSeats) {
										for (Button e : b) {
											if (e != null) {
												String[] t = (String[]) e
														.getTag();
												int x = Integer.parseInt(t[5]);
												int y = Integer.parseInt(t[6]);
												if (SEATRX == x) {
													int n = Math.abs(SEATRY - y);
													if (tempSp1 == 0) {
														tempSp1 = n;	
													} else if (tempSp2 == 0)
														tempSp2 = n;
													else
														tempSp3 = n;
												}
											}
										}
										// Only row SEATRX-1 can match, so the scan stops after the
										// first row that gave a distance.
										if (tempSp1 != 0 || tempSp2 != 0
												|| tempSp3 != 0)
											break;
									}
									// minSp starts at tempSp1 and moves to tempSp2, then tempSp3,
									// only while each is smaller; distances 3 then 2 give 2.
									int minSp = 0;
									if (tempSp1 != 0) {
										minSp = tempSp1;
										if (tempSp2 != 0 && tempSp2 < tempSp1) {
											minSp = tempSp2;
											if (tempSp3 != 0
													&& tempSp3 < tempSp2) {
												minSp = tempSp3;
											}
										}
									}
									// A distance of 2 leaves one free seat between picks: with 5
									// chosen, 7 is refused while 6 or 8 are accepted.
									if (minSp == 2) {
										Toast.makeText(
												SeatSelectionActivity.this,
												"请不要空出单独的座位！",
												PiaolalaRuntime.TOAST_DURATION)
												.show();
										getSelectedSeats();
									} else {
										// Both branches select the seat the same way.
										if (("1".equals(tagL1SelectedState) && "1"
												.equals(tagR1SelectedState))
												|| "#".equals(tagL1SelectedState)
												|| "#".equals(tagR1SelectedState)) {
											arryParas[1] = "1";
											cBox.setTag(arryParas);
											cBox.setBackgroundResource(R.drawable.red_cubic);
											chooseSeats[SEATRX - 1][SEATRY - 1] = cBox;
											count++;
											getSelectedSeats();
										} else {
											arryParas[1] = "1";
											cBox.setTag(arryParas);
											cBox.setBackgroundResource(R.drawable.red_cubic);
											chooseSeats[SEATRX - 1][SEATRY - 1] = cBox;
											count++;
											getSelectedSeats();
										}
									}
								}
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tapping an entry in the result bar finds the selected seat with the same row and seat labels
	 * and runs ViewListener on it.
	 */
	private OnClickListener resultViewListener = new OnClickListener() {
		public void onClick(View v) {
			LinearLayout rLayout = (LinearLayout) v.getParent();
			TextView resultView = (TextView) rLayout.getChildAt(0);
			String[] resultViewtag = (String[]) resultView.getTag();
			String choosed = resultViewtag[2];
			// Entries added in this class always carry "1", so they take the deselect path below.
			if ("0".equals(choosed)) {
				seatsResultLayout.removeView(rLayout);
			} else {
				String c1 = resultViewtag[0];
				String r1 = resultViewtag[1];
				for (Button[] b : chooseSeats) {
					for (Button e : b) {
						if (e != null) {
							String[] chooseSeatTag = (String[]) e.getTag();
							String c = chooseSeatTag[2];
							String r = chooseSeatTag[3];
							if (c1.equals(c) && r1.equals(r)) {
								ViewListener vl = new ViewListener();
								// Deselection follows ViewListener's rules, so one tap here can
								// clear a neighbouring seat too; the break only ends the inner
								// loop.
								vl.onClick(e);
								break;
							}
						}
					}
				}
			}
		}
	};

	private class loadCinemaSeat extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is tied to this task and closed in onPostExecute.
			SeatSelectionActivity.this.showNetDialog(this);
		}

		protected String doInBackground(String... params) {
			String s=null;
			String date = "";
			// Cleared at the start; onPostExecute sets it again when either seat list comes back
			// empty.
			isReloadSeat = false;
			try {
				if ("1".equals(params[0])) {
					date = "TODAYSTREAKS";
				} else {
					date = "TOMOSTREAKS";
				}
				// Done first so the schedule list can be filled even when the seat load fails.
				sArray = schedulesByFilm.optJSONArray(date);

				// The seat cache is emptied before the fetch, so needUpdate and cinemaSeatByHall
				// below describe only this hall.
				DataCacheManagement.cinemaSeats.clearAll(true);
				String resourceName;
				try {
					// data[0] is the resource name used in the download entry and data[1] the
					// local file path read below.
					String[] data = FileControl.getFileEtag(4,
							DataCacheManagement.curCityId, cinemaId, "", hallId);
					DataCacheManagement.cinemaSeats.cinemaID = cinemaId;
					DataCacheManagement.cinemaSeats.cityID = DataCacheManagement.curCityId;
					DataCacheManagement.cinemaSeats.hallID = hallId;
					resourceName = data[0];
					String path = data[1];
					if (!resourceName.equals("-1")) {
						List<String> down = new ArrayList<String>();

						// Entry format is FILENET_SEAT + "city_cinema_hall.TXT.zip," + resource
						// name.
						down.add(BusinessManagementModule.FILENET_SEAT
								+ DataCacheManagement.curCityId + "_" + cinemaId
								+ "_" + hallId + ".TXT"+".zip," + resourceName);
						DataManager.downloadInit(down, 4);
						if (DataCacheManagement.cinemaSeats.needUpdate) {
							// When the cache was refilled, its hall object is used; otherwise the
							// first HALL entry of the local file is parsed and stored in the
							// cache.
							hallSeat = DataCacheManagement.cinemaSeats.cinemaSeatByHall;
						} else {
							JSONObject jObject = new JSONObject(
									FileControl.readFile(path));

							JSONArray originalSeats = jObject
									.optJSONArray("HALL");
							DataCacheManagement.cinemaSeats.cinemaSeatByHall = originalSeats
									.optJSONObject(0);
							hallSeat = DataCacheManagement.cinemaSeats.cinemaSeatByHall;
						}
					} else {
						List<String> down = new ArrayList<String>();
						
						down.add(BusinessManagementModule.FILENET_SEAT
								+ DataCacheManagement.curCityId + "_" + cinemaId
								+ "_" + hallId + ".TXT"+".zip," + resourceName);
						DataManager.downloadInit(down, 4);
						DownloadTaskManager downloadTaskMananger = DownloadTaskManager
								.getInstance();

						// wait until all download tasks have finished
						while (true) {
							synchronized (this) {

								wait(100);

							}

							if (downloadTaskMananger.getTaskIdSet().isEmpty()) {
								break;
							}
						}
						if (DataCacheManagement.cinemaSeats.needUpdate) {
							hallSeat = DataCacheManagement.cinemaSeats.cinemaSeatByHall;
						} else {
							// If the download did not refill the cache there is no layout, and
							// null is returned.
							return s;
						}
					}
				} catch (Exception e) {
					// Any failure while getting the layout also returns null; onPostExecute then
					// finds hArray empty and shows the error area.
					System.out.println(e);
					return s;
				}

				if (hallSeat == null || hallSeat.length() == 0 || isCancelled()) {
					return s;
				}

				hArray = hallSeat.optJSONArray("SEATS");

				// The for-sale seats are fetched for this hall and showing number on every load.
				hallSeatBySale = PaymentOperate.loadESeatsByHall(cinemaId,
						hallId, shownum);
				if (isCancelled()) {
					return s;
				}
				hSArray = hallSeatBySale.optJSONArray("SEATS");
			} catch (Exception e) {
				System.out.println(e);
			}
			s=date;
			return s;
		}

		protected void onPostExecute(String result) {
			SeatSelectionActivity.this.dismissNetDialog();
			if (!isCancelled()) {
				// Both the layout and the for-sale list must be non-empty to draw; otherwise the
				// touch area is hidden and confirm turns into a retry.
				if (hArray == null || hArray.length() <= 0||hSArray == null||hSArray.length() <= 0) {
					touchLayout.setVisibility(View.GONE);
					findViewById(R.id.errorarea).setVisibility(View.VISIBLE);
					
					isReloadSeat = true;
				} else {
					findViewById(R.id.errorarea).setVisibility(View.GONE);
					touchLayout.setVisibility(View.VISIBLE);
					drawSeats();
				}
				
				if (sArray != null && sArray.length() > 0) {
					if (schedulesAdapter != null) {
						String[] tempStrings = playdate.split("-");
						// playdate is split on "-" into year, month, day; a month part "03" gives
						// months[2] "Mar", so the text reads day, "Mar", year.
						schedulesAdapter.selectDate = tempStrings[2] + " " + months[Integer.parseInt(tempStrings[1])-1] + " " + tempStrings[0];
						schedulesAdapter.setSchedulesList(sArray);
						schedulesAdapter.setSelectP(scheduleP);
						schedulesAdapter.notifyDataSetChanged();
						reset_listview.setSelection(scheduleP);
					} else {
						schedulesAdapter = new SchedulesAdapter(sArray,
								SeatSelectionActivity.this, true, scheduleP);
						String[] tempStrings = playdate.split("-");
						schedulesAdapter.selectDate = tempStrings[2] + " " + months[Integer.parseInt(tempStrings[1])-1] + " " + tempStrings[0];
						reset_listview.setAdapter(schedulesAdapter);
						reset_listview.setSelection(scheduleP);
					}

				}
				
				// With only one showing in the day there is nothing to switch to, so the reset bar
				// is hidden.
				if(sArray!=null && sArray.length()!=0 && sArray.length()==1)
				{
					LinearLayout resetLayout = (LinearLayout)findViewById(R.id.resetframe);
					resetLayout.setVisibility(View.GONE);
				}
				if (isReloadSeat) {
					confirmButton.setText("重试");
				} else {
					confirmButton.setText("确定");
				}
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Needs a second pointer; returns the absolute x and y spread divided by 20, e.g. fingers 200
	 * px apart horizontally give 10.
	 */
	public float[] offSet(MotionEvent event) {
		float offx = event.getX(0) - event.getX(1);
		float offy = event.getY(0) - event.getY(1);
		return new float[] { Math.abs(offx / 20.0F), Math.abs(offy / 20.0F) };
	}

	/**
	 * Position of the last ACTION_DOWN, used to tell a tap from a drag.
	 */
	private float[] lastDownXY = new float[2];
	private LinearLayout touchLayout;

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows marked overdue by the adapter are ignored.
		boolean isOverDue = ((SchedulesAdapter.ViewHolder) view.getTag()).isOverDue;
		if (!isOverDue) {
			reset_listframe.setVisibility(View.GONE);
			reSelectButton.setBackgroundResource(R.drawable.change_field_down);
			isExpand = true;
			scheduleP = position;
			schedulesAdapter.setSelectP(scheduleP);
			reset_listview.setSelection(position);
			// The showing's fields are taken from sArray at the tapped position; playdate and
			// markPrice keep their old values.
			hallId =sArray.optJSONObject(position).optString("HALLID");
			shownum = sArray.optJSONObject(position).optString("SHOWNUM");
			hallName = sArray.optJSONObject(position).optString("HALLNAME");
			playtime = sArray.optJSONObject(position).optString("STREAKPLAYTIME");
			price = sArray.optJSONObject(position).optString("SALEPRICE");
			streakId = sArray.optJSONObject(position).optString("STREAKID");
			filmType = sArray.optJSONObject(position).optString("FILMTYPE");
			
			TextView filmName = (TextView) findViewById(R.id.filmname);
			filmName.setText(this.filmName);
			TextView cinema = (TextView) findViewById(R.id.cinemaname);
			cinema.setText(cinemaName + this.hallName);
			TextView playTime = (TextView) findViewById(R.id.filmdate);
			playTime.setText(playdate + "　" + this.playtime);
			ticketprice = (TextView) findViewById(R.id.ticketprice);
			ticketprice.setText("0.0"+ "元");
			
			// Same wipe as onResume, after which the seats for the new showing are loaded.
			hallSeat = null;
			hArray = null;
			hallSeatBySale = null;
			hSArray = null;
			place = null;
			chooseSeats = null;
			vplace = null;
			maxRow = 0;
			maxCol = 0;
			count = 0;
			vFrame.removeAllViewsInLayout();
			if (tbMain != null) {
				tbMain.removeAllViewsInLayout();
			}
			clear();
			removeResultView();

			if (NetUtil.haveInternet(SeatSelectionActivity.this, true)) {
				new loadCinemaSeat().execute(isToday ? "1" : "3");
			} else {
				isReloadSeat = true;
				confirmButton.setText("重试");
				findViewById(R.id.errorarea).setVisibility(View.VISIBLE);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful order is handled: it is passed on to the caller and this screen
		// closes; any other result leaves it open, and onResume reloads the seats.
		switch (resultCode) {
		case DataCacheManagement.ISORDERSUCCESS:
			setResult(DataCacheManagement.ISORDERSUCCESS);
			finish();
			break;
		}

	}
}
