/*
 * Pays for a booked order along each route the app offers and checks what the server records.
 * order(showing(n)) gives an OrderSeatActivity, and each screen started from it is built with
 * Robolectric.buildActivity from the Intent returned by waitForStart, chaining the pay screen, the
 * card or coupon screen and the result screen. The payment plug-ins are steered through
 * AlixPay.setAnswer and UPOMP.setPayResult, while card points and order states are read back from
 * StandInServer's state JSON. In these tests, a successful payment ends with result code 999 on
 * the paying screen.
 */
package com.qualatec.piaolala.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.android.app.AlixPay;
import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.StandInServer;
import com.unionpay.upomp.bypay.util.UPOMP;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying an order: Alipay, UnionPay, film card, coupon, the offer's web page, and the issued ticket. */
public class PaymentTest extends AppTest {

	/**
	 * Clears any answer a test gave AlixPay, so it does not carry into the next test.
	 */
	@After
	public void unpaidPlugins() {
		AlixPay.setAnswer(null);
	}

	/** The pay screen that the order's pay button opens. */
	private ActivityController<NormalPayActivity> payScreen(OrderSeatActivity order) throws Exception {
		// Returns the controller rather than the activity, so a test can pause and resume the pay
		// screen as if coming back from a plug-in.
		order.findViewById(R.id.normal_pay).performClick();
		return Robolectric.buildActivity(NormalPayActivity.class, waitForStart(order, NormalPayActivity.class)).setup();
	}

	/**
	 * Builds the pay-way row with getView and clicks its payname view, not the list item; the
	 * tests use row 0 for Alipay, row 1 for UnionPay and row 2 for the film card.
	 */
	private static void tapPayWay(NormalPayActivity pay, int row) {
		ListView ways = (ListView) pay.findViewById(R.id.pay_listview);
		ways.getAdapter().getView(row, null, ways).findViewById(R.id.payname).performClick();
	}

	/**
	 * Fetches the server's state on every call and scans orders for a matching ORDERID, returning
	 * null when none matches.
	 */
	private static JSONObject serverOrder(String orderId) throws Exception {
		JSONArray orders = new JSONObject(StandInServer.call("GET", "/stand-in/state", null)).getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			if (orders.getJSONObject(i).getString("ORDERID").equals(orderId)) {
				return orders.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Returns the CUSTOMERPRICE field of the card at the given index in the server's cards array,
	 * read as a string.
	 */
	private static String cardPoints(int card) throws Exception {
		return new JSONObject(StandInServer.call("GET", "/stand-in/state", null)).getJSONArray("cards")
				.getJSONObject(card).getString("CUSTOMERPRICE");
	}

	/**
	 * Gives null before any dialog exists, so a waitFor condition can run before the plug-in has
	 * answered.
	 */
	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void alipayAnswersUnpaidAndABadSignatureIsRefused() throws Exception {
		NormalPayActivity pay = payScreen(order(showing(0))).get();
		tapPayWay(pay, 0);
		// Without a preset answer, the Alipay plug-in's reply leads to the unpaid message.
		waitFor("the plug-in's answer", () -> "操作未成功！".equals(dialogMessage()));
		// This answer reports success but carries a signature that does not verify, so the screen
		// shows check_sign_failed and stays open.
		AlixPay.setAnswer("resultStatus={9000};memo={};result={partner=\"YOUR_PARTNER_ID\"&success=\"true\""
				+ "&sign_type=\"RSA\"&sign=\"bm90IGEgc2lnbmF0dXJl\"}");
		tapPayWay(pay, 0);
		waitFor("the refused signature", () -> pay.getString(R.string.check_sign_failed).equals(dialogMessage()));
		assertFalse(pay.isFinishing());
	}

	@Test
	public void unionPayAnswersUnpaidUnlessItsResultIsPaid() throws Exception {
		ActivityController<NormalPayActivity> controller = payScreen(order(showing(0)));
		NormalPayActivity pay = controller.get();
		// Clearing earlier starts means the wait below can only pass on the UnionPay plug-in's
		// start.
		shadowOf(app).clearNextStartedActivities();
		tapPayWay(pay, 1);
		waitFor("the plug-in", () -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent plugin = shadowOf(pay).getNextStartedActivity();
		assertEquals("com.unionpay.upomp.bypay.paymain", plugin.getAction());
		// 7000 is the order's 70.0 yuan price in cents.
		assertTrue(plugin.getStringExtra("xml").contains("<merchantOrderAmt>7000</merchantOrderAmt>"));
		// Pausing and resuming stands for coming back from the plug-in; with no pay result set,
		// the unpaid message is shown.
		controller.pause().resume();
		assertEquals("操作未成功！", dialogMessage());

		tapPayWay(pay, 1);
		waitFor("the plug-in", () -> shadowOf(pay).peekNextStartedActivity() != null);
		shadowOf(pay).getNextStartedActivity();
		// A respCode of 0000 set before the resume turns the return into a payment, which starts
		// PaySuccessActivity and finishes the screen with 999.
		UPOMP.setPayResult("<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp><respCode>0000</respCode></upomp>");
		controller.pause().resume();
		assertNotNull(waitForStart(pay, PaySuccessActivity.class));
		assertEquals(999, shadowOf(pay).getResultCode());
		assertTrue(pay.isFinishing());
	}

	/** The card screen that the pay screen's film card row opens. */
	private CustomerActivity cardScreen(NormalPayActivity pay) throws Exception {
		// Row 2 of the pay ways opens the card screen.
		tapPayWay(pay, 2);
		return Robolectric.buildActivity(CustomerActivity.class, waitForStart(pay, CustomerActivity.class)).setup().get();
	}

	private CustomerResultActivity card(CustomerActivity screen, String id, String password) throws Exception {
		((EditText) screen.findViewById(R.id.customer_id)).setText(id);
		((EditText) screen.findViewById(R.id.customer_password)).setText(password);
		// Every call waits for a newly started result screen, so the same card screen can be
		// submitted more than once.
		screen.findViewById(R.id.submit).performClick();
		return Robolectric.buildActivity(CustomerResultActivity.class,
				waitForStart(screen, CustomerResultActivity.class)).setup().get();
	}

	@Test
	public void payWithAFilmCard() throws Exception {
		OrderSeatActivity order = order(showing(0));
		CustomerActivity screen = cardScreen(payScreen(order).get());
		// Checked with no wait, so an empty card number is refused on the screen before any
		// request is made.
		screen.findViewById(R.id.submit).performClick();
		assertEquals("请输入正确的会员卡号", text(screen, R.id.customer_notice));
		((EditText) screen.findViewById(R.id.customer_id)).setText("88880001");
		((EditText) screen.findViewById(R.id.customer_password)).setText("654321");
		screen.findViewById(R.id.submit).performClick();
		// A wrong password needs the server's answer, hence the wait.
		waitFor("the server's answer", () -> "会员卡号或密码错误".equals(text(screen, R.id.customer_notice)));

		// A card with 5 points cannot cover the 70.0 price, so the tip is shown and the button
		// reads 返回.
		CustomerResultActivity poor = card(screen, "88880002", "123456");
		assertEquals("5点", text(poor, R.id.customerremain));
		assertEquals("提示：点数不足，请选择其他的支付方式！", text(poor, R.id.tip1));
		assertEquals("返回", text(poor, R.id.pay));

		CustomerResultActivity rich = card(screen, "88880001", "123456");
		assertEquals("70.0元", text(rich, R.id.orderprice));
		assertEquals("200点", text(rich, R.id.customerremain));
		rich.findViewById(R.id.pay).performClick();
		waitFor("the payment", rich::isFinishing);
		assertEquals(999, shadowOf(rich).getResultCode());
		assertNotNull(waitForStart(rich, PaySuccessActivity.class));
		// 200 points less the 70 paid leaves 130 on the server.
		assertEquals("130", cardPoints(0));
	}

	/** Applies a coupon through the order's coupon pay way; returns the coupon screen. */
	private CouponPayActivity couponScreen(OrderSeatActivity order) throws Exception {
		ListView ways = (ListView) order.findViewById(R.id.paytype);
		// Row 0 of the order's pay types opens the coupon screen.
		ways.performItemClick(null, 0, 0);
		return Robolectric.buildActivity(CouponPayActivity.class, waitForStart(order, CouponPayActivity.class)).setup().get();
	}

	private NormalPayActivity useCoupon(CouponPayActivity screen, String code) throws Exception {
		((EditText) screen.findViewById(R.id.coupon_password)).setText(code);
		screen.findViewById(R.id.submit).performClick();
		return Robolectric.buildActivity(NormalPayActivity.class, waitForStart(screen, NormalPayActivity.class)).setup().get();
	}

	@Test
	public void payWithACoupon() throws Exception {
		OrderSeatActivity order = order(showing(0));
		CouponPayActivity coupon = couponScreen(order);
		coupon.findViewById(R.id.submit).performClick();
		assertEquals("优惠券号不能为空", text(coupon, R.id.coupon_notice));
		((EditText) coupon.findViewById(R.id.coupon_password)).setText("NOPE");
		coupon.findViewById(R.id.submit).performClick();
		waitFor("the server's answer", () -> "优惠券无效".equals(text(coupon, R.id.coupon_notice)));

		// a coupon worth cents leaves the price to the cent
		StandInServer.call("POST", "/stand-in/state", "{\"coupons\": [{\"COUPON\": \"PLL6\", \"COUPONID\": \"六元券\", \"PRICE\": \"6.01\"},"
				+ " {\"COUPON\": \"PLL10\", \"COUPONID\": \"十元优惠券\", \"PRICE\": \"10\"},"
				+ " {\"COUPON\": \"PLLFREE\", \"COUPONID\": \"免单券\", \"PRICE\": \"1000\"}]}");
		// 70 less 6.01 is 63.99, so the subtraction keeps the cents.
		assertEquals("63.99元", text(useCoupon(coupon, "PLL6"), R.id.orderprice));
		// The same coupon screen is used again with a whole-yuan coupon: 70 less 10 shows as 60.0.
		NormalPayActivity pay = useCoupon(coupon, "PLL10");
		assertEquals(View.VISIBLE, pay.findViewById(R.id.couponFrame).getVisibility());
		assertEquals("60.0元", text(pay, R.id.orderprice));
		// the card pays the price that the coupon leaves
		CustomerResultActivity card = card(cardScreen(pay), "88880001", "123456");
		assertEquals("60.0元", text(card, R.id.orderprice));
		card.findViewById(R.id.pay).performClick();
		waitFor("the payment", card::isFinishing);
		// The card is charged the 60 the coupon leaves: 200 less 60 leaves 140.
		assertEquals("140", cardPoints(0));

		OrderSeatActivity free = order(showing(1));
		// A 1000 coupon is more than the second showing's price, so the pay screen shows the
		// zero-price button instead of a charge.
		NormalPayActivity zero = useCoupon(couponScreen(free), "PLLFREE");
		assertEquals(View.VISIBLE, zero.findViewById(R.id.zero_purchase).getVisibility());
		zero.findViewById(R.id.zero_purchase).performClick();
		waitFor("the zero-price payment", zero::isFinishing);
		assertEquals(999, shadowOf(zero).getResultCode());
		// The paid order's state on the server becomes "1", the same value the web-page payment
		// leaves.
		assertEquals("1", serverOrder(com.qualatec.piaolala.business.Data.DataCacheManagement.orderId).getString("ORDERSTATE"));
	}

	@Test
	public void payOnTheOffersWebPage() throws Exception {
		OrderSeatActivity order = order(showing(0));
		((ListView) order.findViewById(R.id.paytype)).performItemClick(null, 1, 1);
		Intent request = waitForStart(order, PayWebActivity.class);
		PayWebActivity web = Robolectric.buildActivity(PayWebActivity.class, request).setup().get();
		WebView page = (WebView) web.findViewById(R.id.webView);
		String url = request.getStringExtra("URL");
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// The host is cut from the URL so StandInServer.call can fetch the same path; the page
		// must offer the 确认支付 link.
		assertTrue(StandInServer.call("GET", url.replace("http://client.ticketservice.example", ""), null).contains("确认支付"));
		// the page's "确认支付" link leads to its completion
		String done = url.replace("/pay/offer?", "/pay/offer/paysuccess?");
		// The server completes the order at this address first; only then does the page start on
		// it, which finishes the screen with 999.
		StandInServer.call("GET", done.replace("http://client.ticketservice.example", ""), null);
		shadowOf(page).getWebViewClient().onPageStarted(page, done, null);
		assertEquals(999, shadowOf(web).getResultCode());
		assertTrue(web.isFinishing());
		// The order id is whatever follows "order=" in the page's URL.
		assertEquals("1", serverOrder(request.getStringExtra("URL").replaceAll(".*order=", "")).getString("ORDERSTATE"));
	}

	@Test
	public void theIssuedTicketOrWhileItIsIssuedSaysSo() throws Exception {
		OrderSeatActivity order = order(showing(0));
		CustomerResultActivity card = card(cardScreen(payScreen(order).get()), "88880001", "123456");
		card.findViewById(R.id.pay).performClick();
		waitFor("the payment", card::isFinishing);
		PaySuccessActivity done = Robolectric.buildActivity(PaySuccessActivity.class,
				waitForStart(card, PaySuccessActivity.class)).setup().get();
		// The success screen's check button opens the issued ticket, whose code must equal the
		// order's VALIDCODE on the server.
		done.findViewById(R.id.check).performClick();
		OrderResultActivity ticket = Robolectric.buildActivity(OrderResultActivity.class,
				waitForStart(done, OrderResultActivity.class)).setup().get();
		assertEquals(serverOrder(com.qualatec.piaolala.business.Data.DataCacheManagement.orderId).getString("VALIDCODE"),
				text(ticket, R.id.code));
		assertEquals("1排1座　1排2座", text(ticket, R.id.seat));

		// A second order is placed for showing 1 and left unpaid; tapping check on the earlier
		// success screen then gets the still-issuing toast instead of a ticket.
		order(showing(1));
		done.findViewById(R.id.check).performClick();
		waitFor("the answer", () -> "正在出票中，请稍后再试!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
