/*
 * Keeps a process-wide FIFO queue of download tasks, deduplicated by file id through a set whose
 * entry lasts until the task ends, not just until it leaves the queue.
 */
package com.qualatec.piaolala.ability.thread;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 下载任务队列：同一文件在排队或下载中时不再加入
 */
public class DownloadTaskManager {

	private static DownloadTaskManager instance;
	private final LinkedList<DownloadTask> downloadTasks = new LinkedList<DownloadTask>();
	/** 排队及下载中的文件 id，任务结束时由 DownloadTask 移除 */
	private final Set<String> taskIdSet = Collections.synchronizedSet(new HashSet<String>());

	private DownloadTaskManager() {
	}

	public static synchronized DownloadTaskManager getInstance() {
		if (instance == null) {
			instance = new DownloadTaskManager();
		}
		return instance;
	}

	public void addDownloadTask(DownloadTask downloadTask) {
		synchronized (downloadTasks) {
			// The set add and the enqueue happen under the queue lock, so a duplicate id is
			// dropped silently and no file is queued twice.
			if (taskIdSet.add(downloadTask.getFileId())) {
				downloadTasks.addLast(downloadTask);
			}
		}
	}

	/**
	 * 取出下一个任务，队列为空时返回 null
	 */
	public DownloadTask getDownloadTask() {
		synchronized (downloadTasks) {
			return downloadTasks.poll();
		}
	}

	/**
	 * Returns the live synchronized set, not a copy; callers iterating it must synchronize on it.
	 */
	public Set<String> getTaskIdSet() {
		return taskIdSet;
	}
}
