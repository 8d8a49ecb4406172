package com.qualatec.piaolala.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.StandInServer;
import com.qualatec.piaolala.business.PaymentOperate;
import com.qualatec.piaolala.ui.custom.HVScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Booking: choosing seats, the ticket order, exchange vouchers. */
public class BookingTest extends AppTest {

	/**
	 * Marks seats of one showing as sold by posting them as a JSON array under that show number in
	 * the server's sold object.
	 */
	private static void sell(String shownum, String... seats) {
		StandInServer.call("POST", "/stand-in/state", "{\"sold\": {\"" + shownum + "\": " + new JSONArray(
				java.util.Arrays.asList(seats)) + "}}");
	}

	/**
	 * Reads the labels of the chosen seats from the seatresult row, skipping its first child, and
	 * joins them with spaces. The result is empty when no seat is chosen.
	 */
	private static String chosen(SeatSelectionActivity screen) {
		LinearLayout result = (LinearLayout) screen.findViewById(R.id.seatresult);
		StringBuilder s = new StringBuilder();
		for (int i = 1; i < result.getChildCount(); i++) {
			s.append(((TextView) result.getChildAt(i).findViewById(R.id.seatresulttext)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	/** A touch on the seat map, with one point per finger. */
	private static void touch(View map, int action, float... xy) {
		// Each x, y pair in xy is one finger, so four values make a two-finger event, with pointer
		// ids numbered from zero in that order.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Idling the main looper runs whatever the touch posted before the test reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chooseSeats() throws Exception {
		Intent showing = showing(0);
		// Selling seat 10103 makes the third seat of row one grey and disabled, while an open seat
		// stays green.
		sell(showing.getStringExtra("shownum"), "10103");
		SeatSelectionActivity screen = seats(showing);
		Button[][] place = SeatSelectionActivity.getPlace();
		assertFalse(place[0][2].isEnabled());
		assertEquals(R.drawable.gray_cubic, shadowOf(place[0][2].getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.green_cubic, shadowOf(place[0][0].getBackground()).getCreatedFromResId());
		assertEquals("1", ((TextView) ((LinearLayout) screen.findViewById(R.id.vframe)).getChildAt(0)).getText().toString());

		screen.findViewById(R.id.confirm).performClick();
		assertEquals("请选择座位后再提交订单！", ShadowToast.getTextOfLatestToast());

		place[0][0].performClick();
		place[0][1].performClick();
		assertEquals("1排1座 1排2座", chosen(screen));
		// Two seats cost 70.0, so one seat at this showing costs 35, the same unit price the order
		// screen shows.
		assertEquals("70.0元", text(screen, R.id.ticketprice));
		// the fourth seat of the row would leave the fifth alone before the aisle
		place[0][3].performClick();
		assertEquals("请不要空出单独的座位！", ShadowToast.getTextOfLatestToast());
		// These two clicks bring the choice to four seats, the limit, so the fifth click is
		// refused and the choice stays as it was.
		place[1][0].performClick();
		place[1][1].performClick();
		place[2][0].performClick();
		assertEquals("抱歉，您一次最多只能选四个座位！", ShadowToast.getTextOfLatestToast());
		assertEquals("1排1座 1排2座 2排1座 2排2座", chosen(screen));

		// the screen strip and the row numbers follow the map
		HVScrollView map = (HVScrollView) screen.findViewById(R.id.hvview);
		// Scrolling the map moves the screen strip horizontally and the row numbers vertically by
		// the same amounts.
		map.scrollTo(40, 30);
		assertEquals(40, screen.findViewById(R.id.hview).getScrollX());
		assertEquals(30, screen.findViewById(R.id.vview).getScrollY());
		// a tap beside the grid picks no seat; a pinch follows the fingers' spread
		View touchArea = screen.findViewById(R.id.toucharea);
		// An x of 5000 lies beside the grid, so this tap leaves the choice unchanged.
		touch(touchArea, MotionEvent.ACTION_DOWN, 5000, 10);
		touch(touchArea, MotionEvent.ACTION_UP, 5000, 10);
		assertEquals("1排1座 1排2座 2排1座 2排2座", chosen(screen));
		// The second finger starts 100 away from the first and moves to 110 away. The seat width
		// that results is then checked as 55.
		touch(touchArea, MotionEvent.ACTION_POINTER_2_DOWN, 0, 0, 100, 0);
		touch(touchArea, MotionEvent.ACTION_MOVE, 0, 0, 110, 0);
		touch(touchArea, MotionEvent.ACTION_MOVE, 0, 0, 110, 0);
		assertEquals(55, place[0][0].getLayoutParams().width);

		screen.findViewById(R.id.reset).performClick();
		screen.findViewById(R.id.reset).performClick();
		ListView others = (ListView) screen.findViewById(R.id.reset_listview);
		// Choosing the second entry of the other-halls list reloads the screen for the IMAX hall,
		// which clears both the choice and the price.
		others.performItemClick(others.getAdapter().getView(1, null, others), 1, 1);
		waitFor("the other hall", () -> "星光国际影城IMAX厅".equals(text(screen, R.id.cinemaname)));
		waitFor("its seat map", () -> SeatSelectionActivity.getPlace() != null);
		assertEquals("", chosen(screen));
		assertEquals("0.0元", text(screen, R.id.ticketprice));
	}

	@Test
	public void aHallWithNoSeatForSaleSaysSo() throws Exception {
		Intent showing = showing(0);
		ArrayList<String> all = new ArrayList<String>();
		// Sells all eight rows of ten seats, codes 10101 to 10810, so the hall has no seat for
		// sale and the confirm button turns into a retry.
		for (int row = 1; row <= 8; row++) {
			for (int seat = 1; seat <= 10; seat++) {
				all.add(String.format("1%02d%02d", row, seat));
			}
		}
		sell(showing.getStringExtra("shownum"), all.toArray(new String[0]));
		SeatSelectionActivity screen = seats(showing);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.errorarea).getVisibility());
		assertEquals("重试", text(screen, R.id.confirm));
	}

	@Test
	public void submitTheTicketOrder() throws Exception {
		// Seeds two pay ways: a bank offer with an image address and a coupon way without one.
		StandInServer.call("POST", "/stand-in/state", "{\"preways\": [{\"PRETYPE\": \"3\", \"PREID\": \"302\","
				+ " \"PREPAYWAY\": \"201\", \"PRENAME\": \"网银特惠\", \"PRENIK\": \"\", \"URL\": \"http://cache.example/images/way.jpg\"},"
				+ " {\"PRETYPE\": \"2\", \"PREID\": \"301\", \"PREPAYWAY\": \"\", \"PRENAME\": \"优惠券支付\", \"PRENIK\": \"\", \"URL\": \"\"}]}");
		Intent showing = showing(0);
		OrderSeatActivity order = order(showing);
		assertEquals("星光国际影城", text(order, R.id.cinemaname));
		assertEquals("星际快递　(普通)", text(order, R.id.filmname));
		// The two seats ordered are shown with two-digit row and seat numbers.
		assertEquals("01排01座　01排02座　", text(order, R.id.seat1));
		assertEquals("35元/张", text(order, R.id.sprice));
		assertEquals("70.0元", text(order, R.id.orderprice));
		assertEquals("（含服务费3元）", text(order, R.id.serviceprice));
		ListView ways = (ListView) order.findViewById(R.id.paytype);
		assertEquals(2, ways.getAdapter().getCount());
		// a recycled row shows only the way that it is bound to
		View row = ways.getAdapter().getView(1, ways.getAdapter().getView(0, null, ways), ways);
		assertNull(row.findViewById(R.id.payname).getTag());
		assertEquals("优惠券支付", ((TextView) row.findViewById(R.id.payname)).getText().toString());
		assertEquals("", ((TextView) ways.getAdapter().getView(0, row, ways).findViewById(R.id.payname)).getText().toString());
		// When asked for the seats still for sale, the server leaves out 10101, which this order
		// took, and still lists 10103.
		JSONObject forSale = PaymentOperate.loadESeatsByHall("43010001", "1", showing.getStringExtra("shownum"));
		assertFalse(forSale.toString().contains("\"10101\""));
		assertTrue(forSale.toString().contains("\"10103\""));

		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(order.getString(R.string.orderseat_tipmsg),
				((TextView) tip.getWindow().findViewById(R.id.msgcontent)).getText().toString());
		((CheckBox) tip.getWindow().findViewById(R.id.notip)).setChecked(true);
		// Ticking notip before dismissing is what keeps the tip from appearing on the second order
		// at the end.
		tip.getWindow().findViewById(R.id.ikonw).performClick();

		EditText phone = (EditText) order.findViewById(R.id.telephone);
		assertEquals("13800138000", phone.getText().toString());
		// Ten digits starting with 2 are refused. Two toasts follow, and the second one is the
		// latest.
		phone.setText("2380013800");
		order.findViewById(R.id.normal_pay).performClick();
		assertTrue(ShadowToast.showedToast("手机号码不正确"));
		assertEquals("手机号输入有误，请重新输入！", ShadowToast.getTextOfLatestToast());

		// the address book gives the number
		ContentProvider contacts = new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(projection);
				c.addRow(new Object[] { 1, "张三", "+86 138-0013-8001", "zhang san" });
				return c;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
		order.findViewById(R.id.contact).performClick();
		Intent pick = shadowOf(order).getNextStartedActivityForResult().intent;
		ContactActivity book = Robolectric.buildActivity(ContactActivity.class, pick).setup().get();
		ListView people = (ListView) book.findViewById(R.id.contactlist);
		assertEquals("张三", ((TextView) people.getAdapter().getView(0, null, people).findViewById(R.id.name)).getText().toString());
		// Picking the contact ends ContactActivity with result code 0, and +86 138-0013-8001
		// reaches the phone field as 13800138001, without the country code, spaces and dashes.
		people.performItemClick(null, 0, 1);
		assertEquals(0, shadowOf(book).getResultCode());
		shadowOf(order).receiveResult(pick, 0, shadowOf(book).getResultIntent());
		assertEquals("13800138001", phone.getText().toString());

		// a second order: the tip is not shown again
		ShadowAlertDialog.reset();
		OrderSeatActivity second = order(showing(1));
		assertNotNull(second);
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(latest.getWindow().findViewById(R.id.msgcontent));
	}

	@Test
	public void aRefusedOrderShowsTheServersAnswerAndCannotBePaid() throws Exception {
		Intent showing = showing(0);
		SeatSelectionActivity screen = seats(showing);
		SeatSelectionActivity.getPlace()[0][0].performClick();
		// Seat 10101 is chosen while still free and sold on the server before confirming, so the
		// order screen receives a refusal, disables paying and shows a toast.
		sell(showing.getStringExtra("shownum"), "10101");
		screen.findViewById(R.id.confirm).performClick();
		OrderSeatActivity order = Robolectric.buildActivity(OrderSeatActivity.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		waitFor("the refusal", () -> !order.findViewById(R.id.normal_pay).isEnabled());
		assertEquals("所选座位已售出，请重新选座", ShadowToast.getTextOfLatestToast());
	}

	/** Logged in, the first cinema's voucher button opens the voucher screen. */
	private CommodityActivity vouchers() throws Exception {
		logIn();
		cinema = openCinema(startApp("长沙"), 0, 0);
		cinema.findViewById(R.id.buycertificater).performClick();
		// The voucher screen is built from the intent that the voucher button started for a
		// result.
		return Robolectric.buildActivity(CommodityActivity.class,
				shadowOf(cinema).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void buyExchangeVouchers() throws Exception {
		CommodityActivity pick = vouchers();
		LinearLayout fare = (LinearLayout) pick.findViewById(R.id.fare);
		assertEquals(2, fare.getChildCount());
		assertEquals("2D", ((TextView) fare.getChildAt(0).findViewById(R.id.typeName)).getText().toString());
		assertEquals("60.0元", text(pick, R.id.ticketamount));
		for (int i = 0; i < 3; i++) {
			pick.findViewById(R.id.add).performClick();
		}
		assertEquals("4", text(pick, R.id.ticketnum));
		// 120.0 over four vouchers gives 30 per 2D voucher. The four deletes that follow stop at a
		// count of 1, not 0.
		assertEquals("120.0元", text(pick, R.id.ticketamount));
		for (int i = 0; i < 4; i++) {
			pick.findViewById(R.id.delete).performClick();
		}
		assertEquals("1", text(pick, R.id.ticketnum));
		fare.getChildAt(1).performClick();
		pick.findViewById(R.id.add).performClick();
		// After choosing the second kind and adding one, there are two vouchers: 90.0 and 160.0
		// are 45 each and a marked price of 80 each.
		assertEquals("90.0元", text(pick, R.id.ticketamount));
		assertEquals("160.0元", text(pick, R.id.oldprice));
		pick.findViewById(R.id.submit).performClick();
		CommodityConfirmActivity confirm = Robolectric.buildActivity(CommodityConfirmActivity.class,
				shadowOf(pick).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("3D兑换券兑换券(2张)", text(confirm, R.id.tickettype));
		assertEquals("90.0元", text(confirm, R.id.ticketamount));
		waitFor("the voucher order", () -> ((ListView) confirm.findViewById(R.id.paytype)).getAdapter() != null);
		// By the time the pay ways load, the voucher order is the first order in the server state,
		// with ORDERTYPE 1 as for vouchers in the ticket list.
		JSONObject state = new JSONObject(StandInServer.call("GET", "/stand-in/state", null));
		JSONObject placed = state.getJSONArray("orders").getJSONObject(0);
		assertEquals("3D兑换券", placed.getString("TICKETNAME"));
		assertEquals("2", placed.getString("ORDERNUM"));
		assertEquals("1", placed.getString("ORDERTYPE"));

		((EditText) confirm.findViewById(R.id.telephone)).setText("2380013800");
		confirm.findViewById(R.id.normal_pay).performClick();
		assertTrue(ShadowToast.showedToast("手机号码不正确"));
	}

	@Test
	public void fourVoucherKindsEachSelectedAndPricedToTheCentOnADayWithoutShowings() throws Exception {
		// Seeds four kinds and an empty showtimes list, so the voucher screen must load on a day
		// with nothing showing.
		StandInServer.call("POST", "/stand-in/state", "{\"vouchers\": ["
				+ "{\"KIND\": \"2D\", \"COMMODITYNAME\": \"2D兑换券\", \"COMMODITYPRICE\": \"30\", \"COMMODITYMARKPRICE\": \"60\"},"
				+ "{\"KIND\": \"3D\", \"COMMODITYNAME\": \"3D兑换券\", \"COMMODITYPRICE\": \"45\", \"COMMODITYMARKPRICE\": \"80\"},"
				+ "{\"KIND\": \"IM\", \"COMMODITYNAME\": \"IMAX兑换券\", \"COMMODITYPRICE\": \"33.3\", \"COMMODITYMARKPRICE\": \"50\"},"
				+ "{\"KIND\": \"4D\", \"COMMODITYNAME\": \"4D兑换券\", \"COMMODITYPRICE\": \"55\", \"COMMODITYMARKPRICE\": \"90\"}],"
				+ " \"showtimes\": []}");
		CommodityActivity pick = vouchers();
		LinearLayout fare = (LinearLayout) pick.findViewById(R.id.fare);
		assertEquals(4, fare.getChildCount());
		assertEquals("4D", ((TextView) fare.getChildAt(3).findViewById(R.id.typeName)).getText().toString());
		fare.getChildAt(3).performClick();
		// Selecting the fourth kind gives 110.0, which is two vouchers at 55, so the count carries
		// over the change of kind. The chosen kind's frame uses n_frame.
		assertEquals("110.0元", text(pick, R.id.ticketamount));
		assertEquals(R.drawable.n_frame, shadowOf(fare.getChildAt(3).getBackground()).getCreatedFromResId());
		fare.getChildAt(2).performClick();
		pick.findViewById(R.id.add).performClick();
		// The IMAX kind at 33.3 with one more voucher makes three, and 3 × 33.3 must read 99.9 to
		// the cent rather than a floating-point remainder.
		assertEquals("99.9元", text(pick, R.id.ticketamount));
	}
}
