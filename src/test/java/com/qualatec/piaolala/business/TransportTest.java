/*
 * Tests the download queue for data files and the network check that decides whether requests use
 * a proxy. The first test gives DataManager.downloadInit a list with a duplicate entry and
 * inspects the ids and queue of the DownloadTaskManager singleton. It then lets the started
 * service work the queue until the id set empties and the film caches in DataCacheManagement fill.
 * The second test swaps the active network on Robolectric's ConnectivityManager shadow and reads
 * NetUtil's static useProxy flag after each check.
 */
package com.qualatec.piaolala.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.service.DataManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The download queue of data files, and the connection that requests go through. */
public class TransportTest extends AppTest {

	@Test
	public void downloadQueueTakesAFileOnceUntilItIsDone() throws Exception {
		DataCacheManagement.appContext = app;
		DataCacheManagement.movieFileList = new ArrayList<String>();
		new java.io.File("/sdcard/piaolala_new/movie").mkdirs();
		String file = BusinessManagementModule.FILENET + "4301/4301_filmList.TXT.zip";
		// Both entries name the same file, so the id set holds one id and the queue hands out one
		// task and then null.
		DataManager.downloadInit(Arrays.asList(file + ",-1", file + ",-1"), 0);
		assertEquals(1, DownloadTaskManager.getInstance().getTaskIdSet().size());
		assertNotNull(DownloadTaskManager.getInstance().getDownloadTask());
		assertNull(DownloadTaskManager.getInstance().getDownloadTask());

		// the service works the queue; a finished file can be queued again
		app.startService(new android.content.Intent(app, DataManager.class));
		runStartedServices();
		// Clearing the ids lets the same file be accepted again, and the set becoming empty then
		// marks that download as finished.
		DownloadTaskManager.getInstance().getTaskIdSet().clear();
		DataManager.downloadInit(Arrays.asList(file + ",-1"), 0);
		waitFor("the film list", () -> DownloadTaskManager.getInstance().getTaskIdSet().isEmpty());
		assertEquals(3, DataCacheManagement.hitFilmList.length());
		assertEquals(2, DataCacheManagement.comingSoonList.length());
		assertEquals(1, DataCacheManagement.movieFileList.size());
	}

	private static NetworkInfo network(int type, String typeName, String extraInfo) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is written into the field by reflection.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf(info).setExtraInfo(extraInfo);
		return info;
	}

	@Test
	public void aWapConnectionsProxyEndsWithIt() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "cmwap"));
		try {
			assertTrue(NetUtil.haveInternet(app, true));
			assertTrue(NetUtil.useProxy);
			shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", null));
			assertTrue(NetUtil.haveInternet(app, true));
			assertFalse(NetUtil.useProxy);
		} finally {
			// useProxy is static, so it is reset here to keep later tests from inheriting the
			// proxy.
			NetUtil.useProxy = false;
		}
	}
}
