package com.qualatec.piaolala.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qualatec.piaolala.ability.thread.DownloadTask;
import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.ability.thread.DownloadTaskManagerThread;

import java.util.List;

/**
 * 下载任务管理服务
 */
public class DataManager extends Service {

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * init runs on every start request; each call stops the manager thread of the previous one
	 * and starts another, which is kept for onDestroy.
	 */
	public void onStart(Intent intent, int startId) {
		init();
		super.onStart(intent, startId);
	}
	
	public void onDestroy() {
		// Throws NullPointerException if the service is destroyed before any start request ran
		// init.
		downloadTaskManagerThread.setStop(true);
		super.onDestroy();
	}
	
	DownloadTaskManagerThread downloadTaskManagerThread;
	public void init(){
		// Called for its side effect of creating the shared manager before the worker thread runs.
		DownloadTaskManager .getInstance();
		if (downloadTaskManagerThread != null) {
			downloadTaskManagerThread.setStop(true);
		}
		downloadTaskManagerThread=new DownloadTaskManagerThread();
		new Thread(downloadTaskManagerThread).start();
	}
	
	/**
	 * Queues one task per entry with the same type; an empty list queues nothing and a null list
	 * throws.
	 */
	public static void downloadInit(List<String> list, int type) {
		for(int i=0;i<list.size();i++){
			DownloadTaskManager.getInstance().addDownloadTask(new DownloadTask(list.get(i),type));
		}
	}
}
