/*
 * Checks that values saved through PiaolalaRuntime's save methods are read back by initconfig
 * after a restart. The restart is simulated by resetting the statics of PiaolalaRuntime and
 * DataCacheManagement. One test saves each kind of setting and checks them all. The other checks
 * that a null city keeps the saved one, null account details clear the saved ones, and an empty
 * ticket string leaves no ticket array.
 */
package com.qualatec.piaolala;

import static org.junit.Assert.*;

import com.qualatec.piaolala.business.Data.DataCacheManagement;

import org.junit.Test;

/** The settings PiaolalaRuntime saves come back when the app starts again. */
public class RuntimeSettingsTest extends AppTest {

	/**
	 * Only in-memory statics are reset and persisted storage is kept, so anything initconfig
	 * restores must come from a save.
	 */
	private void restart() throws Exception {
		clearStatics(PiaolalaRuntime.class);
		clearStatics(DataCacheManagement.class);
		PiaolalaRuntime.initconfig(app);
	}

	@Test
	public void savedSettingsComeBackAfterARestart() throws Exception {
		// Runs on the fresh state first, so isFirstLoad is true before anything has been saved.
		PiaolalaRuntime.initconfig(app);
		assertTrue(PiaolalaRuntime.isFirstLoad);
		PiaolalaRuntime.saveLoadState(app, false, "北京");
		// the first session stays a first session
		assertTrue(PiaolalaRuntime.isFirstLoad);
		PiaolalaRuntime.saveUserInfo(app, "13800138000", "123456");
		PiaolalaRuntime.saveUserInfoObject(app, "{\"USERID\":\"10001\"}");
		// The arguments are longitude, then latitude, as the getter checks below show.
		PiaolalaRuntime.saveLocationState(app, "112.9388", "28.2282");
		PiaolalaRuntime.saveMyTicket(app, "[{\"ORDERID\":\"1\"}]");
		PiaolalaRuntime.saveDialogShow(app, false);

		restart();
		assertFalse(PiaolalaRuntime.isFirstLoad);
		assertEquals("北京", DataCacheManagement.curCity);
		assertEquals("13800138000", PiaolalaRuntime.userName);
		assertEquals("123456", PiaolalaRuntime.password);
		assertEquals("{\"USERID\":\"10001\"}", PiaolalaRuntime.userInfoObject);
		// The getters return doubles, so they are compared with a tolerance.
		assertEquals(28.2282, PiaolalaRuntime.getUserIdLatitude(), 1e-9);
		assertEquals(112.9388, PiaolalaRuntime.getUserIdLongitude(), 1e-9);
		assertEquals(1, DataCacheManagement.myTicketDataArray.length());
		assertFalse(PiaolalaRuntime.dialogShow);
	}

	@Test
	public void aNullCityKeepsTheSavedOneAndNullAccountClearsIt() throws Exception {
		PiaolalaRuntime.saveLoadState(app, false, "上海");
		PiaolalaRuntime.saveLoadState(app, false, null);
		PiaolalaRuntime.saveUserInfo(app, "13800138000", "123456");
		PiaolalaRuntime.saveUserInfo(app, null, null);
		PiaolalaRuntime.saveMyTicket(app, "");
		restart();
		assertEquals("上海", DataCacheManagement.curCity);
		assertNull(PiaolalaRuntime.userName);
		assertNull(PiaolalaRuntime.password);
		assertNull(DataCacheManagement.myTicketDataArray);
	}
}
