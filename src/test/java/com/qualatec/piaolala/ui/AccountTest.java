/*
 * Drives the account screens in Robolectric against the server that StandInServer runs, whose
 * state tests read and set through call. Each test builds its activities directly, fills in fields
 * and clicks buttons. It uses waitFor wherever the answer comes back from the server rather than
 * from a local check. A result between two activities is handed over by hand with receiveResult,
 * because each activity here is built separately. The checks read on-screen texts, toasts, result
 * codes and the static DataCacheManagement.accountData.
 */
package com.qualatec.piaolala.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.StandInServer;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.Data.MyAccountData;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The account: log in, log out, register, passwords, my tickets, the film card, Sina sign-in. */
public class AccountTest extends AppTest {

	/**
	 * Builds a login screen and logs in with the account the server accepts. Success is taken to
	 * be the my_account view appearing.
	 */
	private LoginActivity loggedIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "13800138000", "123456");
		waitFor("the account view", () -> login.findViewById(R.id.my_account) != null);
		return login;
	}

	@Test
	public void logInRefusesBadInputShowsTheServersAnswerAndIsRemembered() throws Exception {
		MainActivity main = startApp("长沙");
		LoginActivity login = tab(main, "tab3", LoginActivity.class);
		// A ten-digit number fails the phone check and a five-character password fails the length
		// check, so both notices are read without waiting.
		logIn(login, "1380013800", "123456");
		assertEquals("请输入正确的手机号码", text(login, R.id.login_notice));
		logIn(login, "13800138000", "12345");
		assertEquals("密码长度应为6~16个字符", text(login, R.id.login_notice));
		// A well-formed but wrong password passes the local checks, so the notice changes only
		// once the server's refusal arrives.
		logIn(login, "13800138000", "654321");
		waitFor("the server's answer", () -> "用户名或密码错误".equals(text(login, R.id.login_notice)));
		logIn(login, "13800138000", "123456");
		waitFor("the account view", () -> login.findViewById(R.id.my_account) != null);
		assertEquals("影迷小王", text(login, R.id.my_account));

		// Replacing accountData with an empty object and starting the app again shows that the
		// login is restored, not kept from the replaced in-memory object.
		DataCacheManagement.accountData = new MyAccountData();
		startApp(null);
		assertTrue(DataCacheManagement.accountData.hasLogin);
		assertEquals("10001", DataCacheManagement.accountData.userId);
	}

	@Test
	public void logInFirstReturnsWithTheCallersExtras() throws Exception {
		// These extras come from the screen that asked for the login, and they are expected back
		// unchanged in the result.
		Intent intent = new Intent(app, LoginActivity.class).putExtra("isLogin", true).putExtra("position", 3)
				.putExtra("tag", "today").putExtra("CINEMATIP", "兑换券不可用于IMAX影片。");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		logIn(login, "13800138000", "123456");
		waitFor("the login", login::isFinishing);
		// The flow finishes with result code 102, and the caller's position, tag and CINEMATIP
		// extras come back in the result intent.
		assertEquals(102, shadowOf(login).getResultCode());
		Bundle back = shadowOf(login).getResultIntent().getExtras();
		assertEquals(3, back.getInt("position"));
		assertEquals("today", back.getString("tag"));
		assertEquals("兑换券不可用于IMAX影片。", back.getString("CINEMATIP"));
	}

	@Test
	public void logOutShowsTheLoginViewAndTheNextStartIsLoggedOut() throws Exception {
		LoginActivity login = loggedIn();
		// Logging out brings back the user_login form at once and clears hasLogin, and the next
		// start of the app does not restore the login.
		login.findViewById(R.id.logout).performClick();
		assertNotNull(login.findViewById(R.id.user_login));
		assertFalse(DataCacheManagement.accountData.hasLogin);
		startApp("长沙");
		assertFalse(DataCacheManagement.accountData.hasLogin);
	}

	@Test
	public void registerChecksTheCodeAgreementNameAndPasswordThenLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.user_register).performClick();
		// The register button starts RegisteredActivity for a result. Its intent is used to build
		// that screen and, at the end, to hand the result back.
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisteredActivity register = Robolectric.buildActivity(RegisteredActivity.class, request).setup().get();
		register.findViewById(R.id.service_content).performClick();
		assertEquals(ServiceContentActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		type(register, R.id.register_name, "139001390");
		register.findViewById(R.id.get_verification_code).performClick();
		assertEquals("请输入正确的手机号码", text(register, R.id.reg_notice));
		type(register, R.id.register_name, "13900139000");
		Button getCode = (Button) register.findViewById(R.id.get_verification_code);
		getCode.performClick();
		// The button is disabled as soon as a code is requested. The server records the code under
		// the phone number in the codes object of its state, which the test polls and then reads.
		assertFalse(getCode.isEnabled());
		waitFor("the code", () -> new JSONObject(StandInServer.call("GET", "/stand-in/state", null))
				.optJSONObject("codes") != null);
		String code = new JSONObject(StandInServer.call("GET", "/stand-in/state", null)).getJSONObject("codes")
				.getString("13900139000");
		// idleFor advances the main looper's clock. After 30 seconds the countdown is still
		// running, and after 61 seconds in total the button shows its normal label and is enabled
		// again, so the countdown ends somewhere in between.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(getCode.getText().toString().endsWith("秒后重新获取"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("获取验证码", getCode.getText().toString());
		assertTrue(getCode.isEnabled());

		type(register, R.id.register_password, "abc123");
		// This picks a code that is sure to differ from the real one: 111111 when the real code is
		// 000000, otherwise 000000.
		type(register, R.id.verification_code, "000000".equals(code) ? "111111" : "000000");
		register.findViewById(R.id.register).performClick();
		assertEquals("请输入正确的验证码", text(register, R.id.reg_notice));
		((CheckBox) register.findViewById(R.id.check_service)).setChecked(false);
		// The code is still wrong here, yet the agreement notice is shown, so the agreement is
		// checked before the code.
		register.findViewById(R.id.register).performClick();
		assertEquals("请勾选服务协议", text(register, R.id.reg_notice));
		((CheckBox) register.findViewById(R.id.check_service)).setChecked(true);
		type(register, R.id.register_password, "abc");
		// The code is still wrong, yet the short password is reported, so the password length is
		// also checked before the code.
		register.findViewById(R.id.register).performClick();
		assertEquals("密码长度应为6~16个字符", text(register, R.id.reg_notice));

		type(register, R.id.register_password, "abc123");
		type(register, R.id.verification_code, code);
		register.findViewById(R.id.register).performClick();
		waitFor("the registration", register::isFinishing);
		assertEquals("恭喜，您的账户注册成功", ShadowToast.getTextOfLatestToast());
		// The register screen's result code is passed back by hand, after which the login screen
		// shows the new number as the account name.
		shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), null);
		assertEquals("13900139000", text(login, R.id.my_account));
	}

	@Test
	public void recoverAPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The number typed on the login screen is carried into the name field of
		// GetPasswordActivity.
		type(login, R.id.user_name, "13900000000");
		login.findViewById(R.id.find_pwd).performClick();
		GetPasswordActivity find = startedBy(login, GetPasswordActivity.class);
		assertEquals("13900000000", text(find, R.id.find_username));
		find.findViewById(R.id.find_comfirm).performClick();
		// A number the server does not know gets its refusal in the notice, while a known number
		// finishes the screen with a toast.
		waitFor("the server's answer", () -> "该用户不存在".equals(text(find, R.id.get_notice)));
		type(find, R.id.find_username, "13800138000");
		find.findViewById(R.id.find_comfirm).performClick();
		waitFor("the new password", find::isFinishing);
		assertEquals("系统将下发新密码至手机，请用新密码重新进行登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changeThePasswordThenLogInWithTheNewOne() throws Exception {
		LoginActivity login = loggedIn();
		login.findViewById(R.id.modify_line).performClick();
		ModifyPasswordActivity modify = startedBy(login, ModifyPasswordActivity.class);
		type(modify, R.id.old_password, "123456");
		type(modify, R.id.new_password, "12345");
		modify.findViewById(R.id.modify_password).performClick();
		// Idling the main looper runs any posted work before the notice is read. Here the
		// five-character new password fails locally.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("密码长度应为6~16个字符", text(modify, R.id.modify_notice));
		type(modify, R.id.old_password, "111111");
		type(modify, R.id.new_password, "654321");
		modify.findViewById(R.id.modify_password).performClick();
		// A wrong old password with a valid new one gets past the local checks, so the notice
		// shows the server's answer.
		waitFor("the server's answer", () -> "原密码错误".equals(text(modify, R.id.modify_notice)));
		// Only the old password is retyped, because the new-password field still holds 654321.
		type(modify, R.id.old_password, "123456");
		modify.findViewById(R.id.modify_password).performClick();
		waitFor("the change", modify::isFinishing);
		assertEquals("恭喜，您的密码修改成功", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.logout).performClick();
		// Logging in with 654321 after logging out shows that the server kept the changed
		// password.
		logIn(login, "13800138000", "654321");
		waitFor("the account view", () -> login.findViewById(R.id.my_account) != null);
	}

	@Test
	public void myTicketsNewestFirstAndKeptForWhenTheServerIsDown() throws Exception {
		// Seeds three orders for user 10001: ticket order T1 with two seats, voucher V1 with a
		// code, and voucher V2 with no code and no film fields. Their PAIDSEQ values are 1, 2 and
		// 0, and the list shows them as V1, T1, V2.
		StandInServer.call("POST", "/stand-in/state", "{\"orders\": ["
				+ "{\"ORDERID\": \"T1\", \"USERID\": \"10001\", \"ORDERTYPE\": \"0\", \"ORDERSTATE\": \"1\", \"PAIDSEQ\": 1,"
				+ " \"FILMNAME\": \"星际快递\", \"CINEMANAME\": \"星光国际影城\", \"TICKETNAME\": \"电影票\", \"HALLNAME\": \"1号厅\","
				+ " \"TOTALPRICE\": \"73\", \"ORDERNUM\": \"2\", \"VALIDDAYS\": \"\", \"FILMTIME\": \"20261213 19:30\","
				+ " \"VALIDCODE\": \"\", \"ORDERDATE\": \"2026-12-12 10:00\", \"MOBILEPHONE\": \"13800138000\","
				+ " \"SEATS\": [{\"SEATRX\": \"5\", \"SEATRY\": \"6\"}, {\"SEATRX\": \"5\", \"SEATRY\": \"7\"}]},"
				+ "{\"ORDERID\": \"V1\", \"USERID\": \"10001\", \"ORDERTYPE\": \"1\", \"ORDERSTATE\": \"1\", \"PAIDSEQ\": 2,"
				+ " \"FILMNAME\": \"\", \"CINEMANAME\": \"星光国际影城\", \"TICKETNAME\": \"2D兑换券\", \"TOTALPRICE\": \"63\","
				+ " \"ORDERNUM\": \"2\", \"VALIDDAYS\": \"2027-06-10\", \"FILMTIME\": \"\", \"VALIDCODE\": \"87654321\","
				+ " \"ORDERDATE\": \"2026-12-12 11:00\", \"MOBILEPHONE\": \"13800138000\", \"SEATS\": []},"
				+ "{\"ORDERID\": \"V2\", \"USERID\": \"10001\", \"ORDERTYPE\": \"1\", \"ORDERSTATE\": \"1\", \"PAIDSEQ\": 0,"
				+ " \"CINEMANAME\": \"星光国际影城\", \"TICKETNAME\": \"2D兑换券\", \"TOTALPRICE\": \"30\", \"ORDERNUM\": \"1\","
				+ " \"VALIDDAYS\": \"2027-06-10\", \"VALIDCODE\": \"\", \"ORDERDATE\": \"2026-12-11 11:00\"}]}");
		LoginActivity login = loggedIn();
		login.findViewById(R.id.my_ticket).performClick();
		MyTicketActivity tickets = startedBy(login, MyTicketActivity.class);
		ListView list = (ListView) tickets.findViewById(R.id.my_ticket_listview);
		waitFor("the tickets", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View voucher = list.getAdapter().getView(0, null, list);
		assertEquals("星光国际影城", ((TextView) voucher.findViewById(R.id.film_name)).getText().toString());
		assertEquals("未兑换", ((TextView) voucher.findViewById(R.id.order_status)).getText().toString());
		// The unit price is derived: TOTALPRICE 63 divided by ORDERNUM 2 gives 31.5. A voucher row
		// shows the cinema name in its film name field.
		assertEquals("31.5元x2张", ((TextView) voucher.findViewById(R.id.film_price)).getText().toString());
		list.performItemClick(null, 0, 0);
		CommodityDetailActivity exchange = startedBy(tickets, CommodityDetailActivity.class);
		assertEquals("87654321", text(exchange, R.id.validcode));
		// an order without a code offers the service phone
		list.performItemClick(null, 1, 1);
		OrderResultActivity ticket = startedBy(tickets, OrderResultActivity.class);
		assertEquals(View.VISIBLE, ticket.findViewById(R.id.error_frame).getVisibility());
		// Each SEATRX and SEATRY pair becomes a row and a seat, and the pairs are joined by a
		// full-width space.
		assertEquals("5排6座　5排7座", text(ticket, R.id.seat));
		list.performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, startedBy(tickets, CommodityDetailActivity.class).findViewById(R.id.error_frame).getVisibility());

		// With the server stopped, a new ticket screen still shows the three orders from the
		// earlier load and says so in a toast. The finally block starts the server again so later
		// tests can reach it.
		StandInServer.stop();
		try {
			MyTicketActivity offline = Robolectric.buildActivity(MyTicketActivity.class).setup().get();
			ListView kept = (ListView) offline.findViewById(R.id.my_ticket_listview);
			waitFor("the kept tickets", () -> kept.getAdapter() != null && kept.getAdapter().getCount() == 3);
			assertEquals("网络数据有误，显示本地历史数据！", ShadowToast.getTextOfLatestToast());
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void filmCardBalance() throws Exception {
		MyCardActivity card = Robolectric.buildActivity(MyCardActivity.class).setup().get();
		type(card, R.id.card_num, "88880001");
		type(card, R.id.card_password, "654321");
		card.findViewById(R.id.card_login).performClick();
		TextView notice = (TextView) card.findViewById(R.id.card_notice);
		// A wrong card password puts the server's refusal into the notice and makes the notice
		// visible.
		waitFor("the server's answer", () -> "会员卡号或密码错误".equals(notice.getText().toString()));
		assertEquals(View.VISIBLE, notice.getVisibility());
		type(card, R.id.card_password, "123456");
		card.findViewById(R.id.card_login).performClick();
		// With the right password the card view appears, showing the card number and the 200
		// points from the server.
		waitFor("the card", () -> card.findViewById(R.id.card_money) != null);
		assertEquals("电影卡号：88880001", text(card, R.id.card_number));
		assertEquals("剩余点数：200点", text(card, R.id.card_money));
	}

	@Test
	public void logInWithSina() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sina_login).performClick();
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		// The Sina button starts SinaAuthActivity for a result and passes the sign-in address in
		// auth_url.
		assertNotNull(request.getStringExtra("auth_url"));
		SinaAuthActivity sina = Robolectric.buildActivity(SinaAuthActivity.class, request).setup().get();
		// The page's WebView is the first child of the content view.
		WebView page = (WebView) ((ViewGroup) sina.findViewById(android.R.id.content)).getChildAt(0);
		// the sign-in page ends at its callback, as the Weibo page would
		String callback = "http://www.tickets.example/sina?oauth_token=weibo42&oauth_verifier=123456";
		// Starting to load the callback address is enough: the activity finishes with result code
		// 2 and the callback as its data, which the login screen turns into a logged-in account.
		shadowOf(page).getWebViewClient().onPageStarted(page, callback, null);
		assertTrue(sina.isFinishing());
		assertEquals(2, shadowOf(sina).getResultCode());
		assertEquals(Uri.parse(callback), shadowOf(sina).getResultIntent().getData());
		shadowOf(login).receiveResult(request, 2, shadowOf(sina).getResultIntent());
		waitFor("the account view", () -> login.findViewById(R.id.my_account) != null);
		assertEquals("新浪用户", text(login, R.id.my_account));
	}
}
