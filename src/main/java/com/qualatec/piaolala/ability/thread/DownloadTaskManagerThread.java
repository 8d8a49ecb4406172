/*
 * Drains DownloadTaskManager on one thread, running each task synchronously in turn and sleeping
 * 100 ms whenever the queue is empty.
 */
package com.qualatec.piaolala.ability.thread;

/**
 * 依次执行下载队列中的任务，直到 setStop(true)
 */
public class DownloadTaskManagerThread implements Runnable {

	private volatile boolean isStop = false;

	public void run() {
		DownloadTaskManager manager = DownloadTaskManager.getInstance();
		// The stop flag is read only between tasks, so a task in progress runs to completion; an
		// interrupt during the sleep ends the loop at once.
		while (!isStop) {
			DownloadTask task = manager.getDownloadTask();
			if (task != null) {
				task.run();
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
}
