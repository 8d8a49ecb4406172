/*
 * Runnable that downloads one file through NetUtil and then removes its name from
 * DownloadTaskManager's shared task-id set, whether the download returns or throws.
 */
package com.qualatec.piaolala.ability.thread;

import com.qualatec.piaolala.ability.network.NetUtil;

public class DownloadTask implements Runnable {

	public String name;
	public String etag;
	public int type = 0;

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * The first argument packs name and etag with a comma, so "a,b" gives name "a" and etag "b"; a
	 * string with no comma throws ArrayIndexOutOfBoundsException.
	 */
	public DownloadTask(String name, int type) {
		String temp[] = name.split(",");
		this.name = temp[0];
		this.etag = temp[1];
		this.type = type;
	}

	public String getFileId() {
		return name;
	}

	@Override
	public void run() {
		// 下载开始
		try {
			new NetUtil().saveFileFromUrl(etag, name, type);
		} catch (Exception e) {
			DownloadTaskManager.getInstance().getTaskIdSet().remove(name);
			return;
		}
		DownloadTaskManager.getInstance().getTaskIdSet().remove(name);

	}

}
