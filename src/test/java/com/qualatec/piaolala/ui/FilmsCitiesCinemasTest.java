/*
 * Drives the film, city and cinema screens under Robolectric, from a started app down to the
 * booking of a showing. Each test starts the app, reaches a screen through its tab or the child
 * activity that hosts it, taps views, and then checks the text shown or the Intent the activity
 * asked to start. A screen started for a result is built from that captured Intent with
 * Robolectric.buildActivity, and its result is handed back with receiveResult. State that outlives
 * a screen sits in DataCacheManagement's static fields and in StandInServer, which one test stops
 * and restarts in a finally block so a failed assertion cannot leave it down.
 */
package com.qualatec.piaolala.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.StandInServer;
import com.qualatec.piaolala.business.Data.DataCacheManagement;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A film's detail, choosing a city, a cinema's detail, the cinemas showing a film, and booking a showing. */
public class FilmsCitiesCinemasTest extends AppTest {

	/**
	 * Returns the now-showing Gallery of the HitFilmActivity hosted under the tag activity01. It
	 * returns only once the adapter exists and holds exactly three films, so callers can select or
	 * click positions 0 to 2 without first meeting a null adapter.
	 */
	private static Gallery hitGallery(FilmActivity films) throws Exception {
		Gallery gallery = (Gallery) child(films, "activity01", HitFilmActivity.class).findViewById(R.id.nowmovie_contains);
		waitFor("the films now showing", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3);
		return gallery;
	}

	@Test
	public void aFilmsDetailFromEachList() throws Exception {
		MainActivity main = startApp("长沙");
		FilmActivity films = tab(main, "tab1", FilmActivity.class);
		Gallery gallery = hitGallery(films);
		// Selecting position 1 and then idling the main looper lets the Gallery lay out that item,
		// so getSelectedView is the second film's view when the click is sent.
		gallery.setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		// The detail screen is started by the HitFilmActivity child, not by FilmActivity, so the
		// started Intent is read from the child.
		FilmDetailActivity hit = startedBy(child(films, "activity01", HitFilmActivity.class), FilmDetailActivity.class);
		View detail = hit.getWindow().getDecorView();
		assertEquals("兽首寻踪", text(detail, R.id.film_title));
		assertEquals("导演：刘子健", text(detail, R.id.filmdirector));
		assertEquals("主演：赵刚、孙悦", text(detail, R.id.filmvid));
		assertEquals("语种：国语", text(detail, R.id.filmlanguage));
		assertEquals("类型：动作", text(detail, R.id.filmtype));
		// The trailing space is part of the text the screen builds, and the equality check fails
		// without it.
		assertEquals("片长：120 分钟 ", text(detail, R.id.filmlength));
		assertEquals("上映：2012-12-20", text(detail, R.id.filmdate));
		assertEquals("7.6", text(detail, R.id.filmScore));
		assertTrue(text(detail, R.id.filminfo).contains("寻宝高手"));
		// A film now showing keeps its buy button visible; the coming-soon and cinema routes below
		// expect it to be INVISIBLE.
		assertEquals(View.VISIBLE, hit.findViewById(R.id.buy_ticket).getVisibility());
		waitFor("the poster", () -> hit.findViewById(R.id.filmimage).getBackground() != null);

		ComingSoonActivity soon = child(films, "activity02", ComingSoonActivity.class);
		// a poster that arrives after the screen opened shows at the first touch
		java.io.File poster = new java.io.File("/sdcard/piaolala_new/image/2002//2002.jpg");
		// The wait makes sure the poster file exists before its bytes are saved and the file is
		// deleted, so the detail screen opens with no picture on disk.
		waitFor("the poster", poster::exists);
		byte[] picture = java.nio.file.Files.readAllBytes(poster.toPath());
		poster.delete();
		((ListView) soon.findViewById(R.id.future_movie_listview)).performItemClick(null, 1, 1);
		FilmDetailActivity coming = startedBy(soon, FilmDetailActivity.class);
		// The picture is written back only after the screen exists, so the 120-pixel-wide bitmap
		// checked below can come only from a load made at the touch, not during creation.
		java.nio.file.Files.write(poster.toPath(), picture);
		View image = coming.findViewById(R.id.filmimage);
		// A lone ACTION_DOWN at (1, 1), with down and event times of 0, is the whole touch; no
		// ACTION_UP follows, so the poster must appear on the down event.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(120, ((android.graphics.drawable.BitmapDrawable) image.getBackground()).getBitmap().getWidth());
		assertEquals("合伙人", text(coming.getWindow().getDecorView(), R.id.film_title));
		assertEquals(View.INVISIBLE, coming.findViewById(R.id.buy_ticket).getVisibility());

		CinemaDetailActivity cinema = openCinema(main, 0, 0);
		// The jump view starts FilmDetailActivity from the cinema screen, so that Intent is read
		// from CinemaDetailActivity.
		cinema.findViewById(R.id.jump).performClick();
		FilmDetailActivity atCinema = startedBy(cinema, FilmDetailActivity.class);
		assertEquals("星际快递", text(atCinema.getWindow().getDecorView(), R.id.film_title));
		assertEquals(View.INVISIBLE, atCinema.findViewById(R.id.buy_ticket).getVisibility());
	}

	@Test
	public void pickACityByIndexAndKeepItAfterARestart() throws Exception {
		// The location is set to 北京 while the app starts on 长沙, so the located city on the
		// selection screen differs from the current one.
		setLocation(39.9151, 116.4040, "北京市");
		MainActivity main = startApp("长沙");
		FilmActivity films = tab(main, "tab1", FilmActivity.class);
		hitGallery(films);
		films.findViewById(R.id.city_layout).performClick();
		// The city screen is started for a result; the same captured Intent is used to build the
		// screen and, later, to hand its result back to FilmActivity.
		Intent request = shadowOf(films).getNextStartedActivityForResult().intent;
		CitySelectionActivity city = Robolectric.buildActivity(CitySelectionActivity.class, request).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("北京", text(city.getWindow().getDecorView(), R.id.now_city));
		ListView list = (ListView) city.findViewById(R.id.mylistview);
		// Nine rows, with the 热门城市 header at position 0, so position 8 clicked below is the last
		// row.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("热门城市", list.getAdapter().getItem(0));

		LinearLayout index = (LinearLayout) city.findViewById(R.id.scoll_code_layout);
		assertEquals(4, index.getChildCount());
		// Each of the four index letters gets an equal slice of the index layout's height; for a
		// layout 400 pixels tall each slice is 100, and 3.5 slices lands in the middle of the
		// fourth letter.
		float label = (float) index.getHeight() / 4;
		// The y value adds the parent FrameLayout's top and 5 dp scaled by the density; at density
		// 2, with a top of 100 and 100-pixel slices, that is 100 + 10 + 350 = 460.
		float y = ((FrameLayout) index.getParent()).getTop() + 5 * city.getResources().getDisplayMetrics().density
				+ 3.5f * label;
		long now = SystemClock.uptimeMillis();
		// The touch goes straight to the index layout at x 10, and the overlay must show the
		// letter on this down event alone.
		index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		TextView overlay = city.overlay;
		assertEquals("C", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// Clicking the last row picks its city; the screen finishes only after that city's files
		// have loaded, hence the wait.
		list.performItemClick(null, 8, 8);
		waitFor("the city's files", () -> city.isFinishing());
		// The new city id is already in DataCacheManagement before FilmActivity gets the 998
		// result, which is fed back by hand on the next line.
		assertEquals(998, shadowOf(city).getResultCode());
		assertEquals("3100", DataCacheManagement.curCityId);
		shadowOf(films).receiveResult(request, 998, null);
		// Restarting with a null city leaves no start-up argument to supply a city, so the 上海 and
		// 3100 checked next must come from what the pick stored.
		startApp(null);
		assertEquals("上海", DataCacheManagement.curCity);
		assertEquals("3100", DataCacheManagement.curCityId);
	}

	@Test
	public void aLocatedCityThatFailsToLoadLeavesTheCityBeforeAndTheScreenCloses() throws Exception {
		setLocation(39.9151, 116.4040, "北京市");
		FilmActivity films = tab(startApp("长沙"), "tab1", FilmActivity.class);
		films.findViewById(R.id.city_layout).performClick();
		Intent request = shadowOf(films).getNextStartedActivityForResult().intent;
		CitySelectionActivity city = Robolectric.buildActivity(CitySelectionActivity.class, request).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("北京", text(city.getWindow().getDecorView(), R.id.now_city));
		// With the server stopped, loading the located city fails; the finally block restarts it
		// even when an assertion inside fails.
		StandInServer.stop();
		try {
			city.findViewById(R.id.now_city_layout).performClick();
			// A broadcast with the action string "null" is sent and the looper idled before the
			// city fields are read; after it, the current city and id must still be the ones from
			// before the tap.
			app.sendBroadcast(new Intent("null"));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals("长沙", DataCacheManagement.curCity);
			assertEquals("4301", DataCacheManagement.curCityId);
			// A Back key-up alone, with no key-down, has to finish the screen.
			city.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(city.isFinishing());
		} finally {
			StandInServer.start();
		}
		// a screen that the system takes away without finishing leaves no receiver behind
		CitySelectionActivity taken = Robolectric.buildActivity(CitySelectionActivity.class, request).setup().pause().stop()
				.destroy().get();
		// The private broadcastReceiver field is read by reflection so the registered receivers
		// can be compared by identity; after destroy, none may match it.
		Object receiver = org.robolectric.util.ReflectionHelpers.getField(taken, "broadcastReceiver");
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() == receiver));
	}

	@Test
	public void aLocatedCityThatIsNotListedIsUnknown() throws Exception {
		// The location is in 广州, a city the list does not hold, so the located city reads 未知 and
		// the unsupported-city toast is raised.
		setLocation(23.1291, 113.2644, "广州市");
		FilmActivity films = tab(startApp("长沙"), "tab1", FilmActivity.class);
		films.findViewById(R.id.city_layout).performClick();
		CitySelectionActivity city = Robolectric.buildActivity(CitySelectionActivity.class,
				shadowOf(films).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("未知", text(city.getWindow().getDecorView(), R.id.now_city));
		assertEquals("暂不支持该城市~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCinemasDetailWithFeaturesFilmsShowingsAndVouchers() throws Exception {
		MainActivity main = startApp("长沙");
		CinemaDetailActivity detail = openCinema(main, 0, 0);
		View root = detail.getWindow().getDecorView();
		assertEquals("星光国际影城", text(root, R.id.cinema_title));
		assertEquals("芙蓉区解放西路188号", text(root, R.id.address));
		assertEquals("电话：0731-88880001、0731-88880002", text(root, R.id.telephone));
		assertEquals("IMAX", text(root, R.id.cinemanameimax));
		// Clicking this feature view puts its description into the cinemanamedetail view.
		detail.findViewById(R.id.cinemanametingchechang).performClick();
		assertEquals("影院提供免费停车三小时", text(root, R.id.cinemanamedetail));
		assertEquals(3, ((Gallery) detail.findViewById(R.id.hitfilms)).getAdapter().getCount());
		// startsWith, because more voucher text follows the two prices.
		assertTrue(text(root, R.id.certificatername).startsWith("2D兑换券30元  /  3D兑换券45元"));

		// today's showings that start within 135 minutes are no longer bookable
		GridView grid = (GridView) detail.findViewById(R.id.streaks);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell is built fresh through getView with no convertView, so the tag read below
			// is the one the adapter sets for that position.
			String time = text(grid.getAdapter().getView(i, null, grid), R.id.streakplaytime);
			// The expected state comes from the clock at run time, so the check holds at any hour:
			// a 10:00 showing seen at 08:00 starts 120 minutes later, which is within 135, so it
			// must be tagged over.
			boolean over = at.parse(today + " " + time).getTime() < System.currentTimeMillis() + 135 * 60 * 1000;
			assertEquals(time, over, "over".equals(grid.getAdapter().getView(i, null, grid).getTag()));
		}
		detail.findViewById(R.id.tomorrow).performClick();
		// tomorrow's showings are judged against tomorrow's date
		Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
		// selectDate has one leading zero removed, so a day written with a zero matches the
		// unpadded day that the d pattern produces.
		assertEquals(new SimpleDateFormat("d MMM yyyy", java.util.Locale.ENGLISH).format(tomorrow),
				((com.qualatec.piaolala.ui.adapter.CinemaStreakAdapter) grid.getAdapter()).selectDate.replaceFirst("^0", ""));
		View first = grid.getAdapter().getView(0, null, grid);
		// Tomorrow's earliest showing is more than 135 minutes away, so it must not be tagged
		// over.
		assertNotEquals("over", first.getTag());
		assertEquals("国语/35元", text(first, R.id.filmtype));

		// The phone icon starts an ACTION_CALL for the first of the two numbers shown.
		detail.findViewById(R.id.imageViewTel).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0731-88880001", call.getDataString());

		// openCinema(main, 0, 1) reaches a cinema without vouchers, so its voucher line shows the
		// fixed message instead of prices.
		CinemaDetailActivity noVouchers = openCinema(main, 0, 1);
		assertEquals("本影院暂不提供兑换券购买！", text(noVouchers.getWindow().getDecorView(), R.id.certificatername));
	}

	@Test
	public void cinemasShowingAFilmWithTheirShowingsAndVouchers() throws Exception {
		setLocation(28.2282, 112.9388, "长沙市");
		FilmActivity films = tab(startApp("长沙"), "tab1", FilmActivity.class);
		Gallery gallery = hitGallery(films);
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		FilmDetailActivity film = startedBy(child(films, "activity01", HitFilmActivity.class), FilmDetailActivity.class);
		// The buy button starts CinemasByFilmActivity for a result; the screen is built from that
		// captured Intent.
		film.findViewById(R.id.buy_ticket).performClick();
		Intent request = shadowOf(film).getNextStartedActivityForResult().intent;
		CinemasByFilmActivity byFilm = Robolectric.buildActivity(CinemasByFilmActivity.class, request).setup().get();
		ExpandableListView list = (ExpandableListView) byFilm.findViewById(R.id.cinemasListView);
		waitFor("the cinemas showing the film", () -> list.getExpandableListAdapter() != null
				&& list.getExpandableListAdapter().getGroupCount() == 2);
		// The title view may show a shortened title ending in "..."; replacing that with 快递 lets
		// one check accept both the full and the shortened form.
		assertEquals("星际快递", text(byFilm.getWindow().getDecorView(), R.id.film_title).replace("...", "快递"));
		// getChildAt takes an index among the visible rows, so it matches the flat position of
		// group 0, child 0 only while the list is scrolled to its top.
		View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)));
		assertEquals("星光国际影城", text(row, R.id.cinemaname));
		// a recycled row shows its own cinema's voucher tip
		ExpandableListAdapter cinemas = list.getExpandableListAdapter();
		// Building group 1's row twice and then rebinding the first view for group 0 imitates
		// recycling; the tip must then be group 0's, not left over from group 1.
		View reused = cinemas.getChildView(1, 0, false, null, list);
		cinemas.getChildView(1, 0, false, null, list);
		cinemas.getChildView(0, 0, false, reused, list);
		assertTrue(text(reused, R.id.purchaseDetial).endsWith("兑换券不可用于IMAX影片。"));
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		// The row is looked up again inside the wait, because expanding it can put a different
		// view at that position.
		waitFor("the cinema's showings", () -> {
			View open = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)));
			return open.findViewById(R.id.showschedule).getVisibility() == View.VISIBLE
					&& ((GridView) open.findViewById(R.id.schedules)).getAdapter() != null;
		});
		View open = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)));
		assertEquals(6, ((GridView) open.findViewById(R.id.schedules)).getAdapter().getCount());
		assertEquals("IMAX", text(open, R.id.cinemanameimax));
		assertTrue(text(open, R.id.pricetext).startsWith("2D兑换券30元"));
		assertTrue(open.findViewById(R.id.purchasebutton).isEnabled());
		assertEquals("订座票选购", text(open, R.id.buystate));

		// logged out: a showing asks for the login, left with Back; then the vouchers ask for it, and get it
		while (shadowOf(byFilm).getNextStartedActivityForResult() != null) ;
		open.findViewById(R.id.tomorrow).performClick();
		GridView grid = (GridView) open.findViewById(R.id.schedules);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Tomorrow's position 1 is tapped, so the 135-minute cut-off that can block a showing
		// later today does not apply.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent showingLogin = shadowOf(byFilm).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), showingLogin.getComponent().getClassName());
		// RESULT_CANCELED stands for leaving the login with Back; no seat screen may follow it.
		shadowOf(byFilm).receiveResult(showingLogin, android.app.Activity.RESULT_CANCELED, null);
		open.findViewById(R.id.purchasebutton).performClick();
		ShadowActivity.IntentForResult login = shadowOf(byFilm).getNextStartedActivityForResult();
		assertEquals("兑换券不可用于IMAX影片。", login.intent.getStringExtra("CINEMATIP"));
		// 102 is the result code that logInThrough checks a successful login returns; after it,
		// the vouchers screen is started.
		shadowOf(byFilm).receiveResult(login.intent, 102, logInThrough(login));
		Intent vouchers = shadowOf(byFilm).getNextStartedActivityForResult().intent;
		assertEquals(CommodityActivity.class.getName(), vouchers.getComponent().getClassName());
		assertTrue(vouchers.getStringExtra("CERTIFICATESINFO").contains("43010001"));
		// Now logged in, the same showing tap goes straight to seat selection with no login
		// between.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(SeatSelectionActivity.class.getName(), shadowOf(byFilm).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Logs in on the login screen that the given request opens, and returns its result. */
	private static Intent logInThrough(ShadowActivity.IntentForResult login) throws Exception {
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		logIn(loginScreen, "13800138000", "123456");
		// The login screen finishes only once the server has answered, so its result code and
		// Intent are read after this wait.
		waitFor("the login", loginScreen::isFinishing);
		assertEquals(102, shadowOf(loginScreen).getResultCode());
		return shadowOf(loginScreen).getResultIntent();
	}

	@Test
	public void cinemasNearMeFromTheFilmTab() throws Exception {
		setLocation(28.2282, 112.9388, "长沙市");
		FilmActivity films = tab(startApp("长沙"), "tab1", FilmActivity.class);
		// The nearby button opens the cinema list with the button_four segment checked and the
		// radius selector shown.
		films.findViewById(R.id.filmNearbutton).performClick();
		CinemasActivity near = startedBy(films, CinemasActivity.class);
		assertEquals(R.id.button_four, ((android.widget.RadioGroup) near.findViewById(R.id.segment_text)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, near.findViewById(R.id.cinema_select_layout).getVisibility());
	}

	/**
	 * Takes the next start-for-result Intent from the cinema screen and fails unless it targets
	 * SeatSelectionActivity; each call uses up one queued request.
	 */
	private static Intent seatRequest(CinemaDetailActivity detail) {
		Intent seats = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(SeatSelectionActivity.class.getName(), seats.getComponent().getClassName());
		return seats;
	}

	@Test
	public void aBookableShowingAsksForLoginThenTheSeats() throws Exception {
		MainActivity main = startApp("长沙");
		CinemaDetailActivity detail = openCinema(main, 0, 0);
		detail.findViewById(R.id.tomorrow).performClick();
		GridView grid = (GridView) detail.findViewById(R.id.streaks);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The login is opened with isLogin set to true; false is only the default given to
		// getBooleanExtra.
		assertTrue(login.intent.getBooleanExtra("isLogin", false));
		Intent result = logInThrough(login);
		// The login result carries position 1, the showing that was tapped, and the seat request
		// that follows is for that showing's 12:00 time.
		assertEquals(1, result.getIntExtra("position", -1));
		shadowOf(detail).receiveResult(login.intent, 102, result);
		Bundle seats = seatRequest(detail).getExtras();
		assertEquals("12:00", seats.getString("playtime"));
		assertEquals("43010001", seats.getString("cinemaId"));
		assertEquals("2", seats.getString("hallId"));

		// Already logged in, tapping position 0 goes straight to the seats with its 09:30 time.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("09:30", seatRequest(detail).getStringExtra("playtime"));
	}
}
