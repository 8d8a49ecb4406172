package com.qualatec.piaolala.business;

import static org.junit.Assert.*;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.service.DataManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The download queue of data files. */
public class TransportTest extends AppTest {

	@Test
	public void downloadQueueTakesAFileOnceUntilItIsDone() throws Exception {
		DataCacheManagement.appContext = app;
		DataCacheManagement.movieFileList = new ArrayList<String>();
		new java.io.File("/sdcard/piaolala_new/movie").mkdirs();
		String file = BusinessManagementModule.FILENET + "4301/4301_filmList.TXT.zip";
		DataManager.downloadInit(Arrays.asList(file + ",-1", file + ",-1"), 0);
		assertEquals(1, DownloadTaskManager.getInstance().getTaskIdSet().size());
		assertNotNull(DownloadTaskManager.getInstance().getDownloadTask());
		assertNull(DownloadTaskManager.getInstance().getDownloadTask());

		// the service works the queue; a finished file can be queued again
		app.startService(new android.content.Intent(app, DataManager.class));
		runStartedServices();
		DownloadTaskManager.getInstance().getTaskIdSet().clear();
		DataManager.downloadInit(Arrays.asList(file + ",-1"), 0);
		waitFor("the film list", () -> DownloadTaskManager.getInstance().getTaskIdSet().isEmpty());
		assertEquals(3, DataCacheManagement.hitFilmList.length());
		assertEquals(2, DataCacheManagement.comingSoonList.length());
		assertEquals(1, DataCacheManagement.movieFileList.size());
	}
}
