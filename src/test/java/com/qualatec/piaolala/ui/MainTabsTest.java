/*
 * Checks the four main tabs: the now-showing gallery and the coming-soon list under the film tab,
 * the cinema list with its area groups, filters and radius, the login screen on the account tab,
 * and the More tab's version. Tests reach each screen through MainActivity's TabHost by tag and
 * through the film tab's child activities. They wait for loads that finish later on adapter
 * counts, view tags or poster files on disk, and shape the data by posting JSON to StandInServer's
 * state before the app starts.
 */
package com.qualatec.piaolala.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.StandInServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The four main tabs: films now showing and coming soon, cinemas, the account and More. */
public class MainTabsTest extends AppTest {

	/**
	 * Returns the now-showing Gallery only once its adapter exists and holds exactly three films,
	 * so item positions 0 to 2 can be read at once.
	 */
	private Gallery hitFilms(FilmActivity films) throws Exception {
		Gallery gallery = (Gallery) child(films, "activity01", HitFilmActivity.class).findViewById(R.id.nowmovie_contains);
		waitFor("the films now showing", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3);
		return gallery;
	}

	@Test
	public void filmsNowShowingWithPostersAndTheirBlurb() throws Exception {
		FilmActivity films = tab(startApp("长沙"), "tab1", FilmActivity.class);
		Gallery gallery = hitFilms(films);
		// The poster file has to be on disk before the row is built, or the background read next
		// would hold no 120-pixel bitmap.
		waitFor("the posters", () -> new File("/sdcard/piaolala_new/image/1003//1003.jpg").exists());
		View item = gallery.getAdapter().getView(0, null, gallery);
		assertEquals("星际快递", text(item, R.id.hit_film_name));
		assertEquals("8.1", text(item, R.id.hit_film_point));
		BitmapDrawable poster = (BitmapDrawable) item.findViewById(R.id.hit_film_image).getBackground();
		assertEquals(120, poster.getBitmap().getWidth());

		// Selecting the second film changes the blurb in HitFilmActivity, which updates after the
		// selection, hence the wait.
		gallery.setSelection(1);
		View hit = child(films, "activity01", HitFilmActivity.class).getWindow().getDecorView();
		waitFor("the blurb", () -> "寻找流失海外的兽首".equals(text(hit, R.id.film_detail)));
		assertEquals("长沙", text(films.getWindow().getDecorView(), R.id.city_select));
	}

	@Test
	public void filmsComingSoon() throws Exception {
		FilmActivity films = tab(startApp("长沙"), "tab1", FilmActivity.class);
		hitFilms(films);
		// film_R2 switches the film tab to its coming-soon child, hosted under the tag activity02.
		films.findViewById(R.id.film_R2).performClick();
		ComingSoonActivity soon = child(films, "activity02", ComingSoonActivity.class);
		ListView list = (ListView) soon.findViewById(R.id.future_movie_listview);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		View row = rows.getView(0, null, list);
		assertEquals("降魔少年", text(row, R.id.film_name));
		assertEquals("上映: 2013-02-10", text(row, R.id.film_time));
		assertEquals("驱魔少年的降魔之路", text(row, R.id.film_commend));
		assertEquals("主演: 周博、吴晴", text(row, R.id.film_vid));
		waitFor("the poster", () -> new File("/sdcard/piaolala_new/image/2001//2001.jpg").exists());
		assertNotNull(soon.findViewById(R.id.future_movie_listview));
		// a film without a poster, and a list that the cache no longer holds
		com.qualatec.piaolala.business.Data.DataCacheManagement.comingSoonList.getJSONObject(1).put("FILMPICURL", "");
		assertEquals("合伙人", text(rows.getView(1, null, list), R.id.film_name));
		// With the cached list set to null, initList must leave the adapter read earlier with zero
		// rows instead of failing on the null.
		com.qualatec.piaolala.business.Data.DataCacheManagement.comingSoonList = null;
		soon.initList();
		assertEquals(0, rows.getCount());
	}

	@Test
	public void cinemasByAreaWithFiltersAndRadius() throws Exception {
		setLocation(28.2282, 112.9388, "长沙市");
		MainActivity main = startApp("长沙");
		main.findViewById(R.id.home_R2).performClick();
		assertEquals("tab2", main.getTabHost().getCurrentTabTag());
		CinemasActivity cinemas = tab(main, "tab2", CinemasActivity.class);
		ExpandableListAdapter areas = ((android.widget.ExpandableListView) cinemas.findViewById(R.id.cinemasListView))
				.getExpandableListAdapter();
		// Three area groups load; the toast checked next is raised even though the list is full.
		waitFor("the cinemas", () -> areas.getGroupCount() == 3);
		assertEquals("当前区域无影院", ShadowToast.getTextOfLatestToast());
		// The child row is built with a null parent and no convertView, reading the adapter's
		// first cinema directly.
		View row = areas.getChildView(0, 0, false, null, null);
		assertEquals("星光国际影城", text(row, R.id.cinemaname));
		assertEquals("芙蓉区解放西路188号", text(row, R.id.address));
		assertEquals("票啦啦价：35元起", text(row, R.id.cinemanameDetail));
		assertEquals("距离: 0.7公里", text(row, R.id.locationAddress));

		// button_two narrows the list to one area with two cinemas, and button_three to two areas.
		cinemas.findViewById(R.id.button_two).performClick();
		assertEquals(1, areas.getGroupCount());
		assertEquals(2, areas.getChildrenCount(0));
		cinemas.findViewById(R.id.button_three).performClick();
		assertEquals(2, areas.getGroupCount());

		// button_four switches to the radius view, which starts at 3 km with one cinema; the
		// buycinema entry in the radius dialog widens it to 5 km and two cinemas.
		cinemas.findViewById(R.id.button_four).performClick();
		assertEquals("附近3公里", text(cinemas.getWindow().getDecorView(), R.id.cinema_select));
		assertEquals(1, areas.getGroupCount());
		assertEquals(1, areas.getChildrenCount(0));
		cinemas.findViewById(R.id.cinema_select_layout).performClick();
		AlertDialog radius = ShadowAlertDialog.getLatestAlertDialog();
		radius.getWindow().findViewById(R.id.buycinema).performClick();
		assertEquals("附近5公里", text(cinemas.getWindow().getDecorView(), R.id.cinema_select));
		assertEquals(2, areas.getChildrenCount(0));
	}

	@Test
	public void nothingWithinTheRadiusSaysSo() throws Exception {
		// Located in 北京, far from the 长沙 cinemas, so the 3 km radius finds none and the empty view
		// says so.
		setLocation(39.9151, 116.4040, "北京市");
		CinemasActivity cinemas = tab(startApp("长沙"), "tab2", CinemasActivity.class);
		waitFor("the cinemas", () -> ((android.widget.ExpandableListView) cinemas.findViewById(R.id.cinemasListView))
				.getExpandableListAdapter().getGroupCount() == 3);
		cinemas.findViewById(R.id.button_four).performClick();
		TextView empty = (TextView) cinemas.findViewById(R.id.null_data);
		assertEquals("附近3公里暂无影院", empty.getText().toString());
		assertTrue(empty.isShown());
	}

	@Test
	public void aCityWithoutCinemasSaysSoInEverySession() throws Exception {
		// The city is given a centre but no areas; the loop starts the app twice so the empty
		// message must appear in the second session as well, with no background on bgLayout.
		StandInServer.call("POST", "/stand-in/state", "{\"cities\": {\"4301\": {\"center\": [28.2282, 112.9388], \"areas\": []}}}");
		for (int session = 0; session < 2; session++) {
			CinemasActivity cinemas = tab(startApp("长沙"), "tab2", CinemasActivity.class);
			TextView empty = (TextView) cinemas.findViewById(R.id.null_data);
			waitFor("the empty view", () -> empty.isShown());
			assertEquals("该城市暂无影院", empty.getText().toString());
			assertNull(cinemas.findViewById(R.id.bgLayout).getBackground());
		}
	}

	@Test
	public void accountAndMoreTabs() throws Exception {
		MainActivity main = startApp("长沙");
		main.findViewById(R.id.home_R3).performClick();
		assertEquals("tab3", main.getTabHost().getCurrentTabTag());
		// While logged out, the account tab shows the login screen.
		assertNotNull(tab(main, "tab3", LoginActivity.class).findViewById(R.id.user_login));
		main.findViewById(R.id.home_R4).performClick();
		assertEquals("tab4", main.getTabHost().getCurrentTabTag());
		MoreActionsActivity more = tab(main, "tab4", MoreActionsActivity.class);
		assertEquals("V1.0", ((TextView) more.findViewById(R.id.version_id)).getText().toString());
	}

	@Test
	public void aFailedLoadShowsTheNoDataViewAndTappingFetchesAgain() throws Exception {
		// An empty cities map makes the film load fail, and the no-data view is tagged TRUE with
		// the no_net background; a reset followed by a tap must fetch again and hide the view.
		StandInServer.call("POST", "/stand-in/state", "{\"cities\": {}}");
		FilmActivity films = tab(startApp("长沙"), "tab1", FilmActivity.class);
		HitFilmActivity hit = child(films, "activity01", HitFilmActivity.class);
		View noData = hit.findViewById(R.id.nolayout);
		waitFor("the no-data view", () -> Boolean.TRUE.equals(noData.getTag()));
		assertEquals(R.drawable.no_net, shadowOf(noData.getBackground()).getCreatedFromResId());
		StandInServer.call("POST", "/stand-in/reset", "");
		noData.performClick();
		hitFilms(films);
		assertEquals(View.GONE, noData.getVisibility());
	}
}
