/*
 * Fetches film listings and city data through BusinessDataProcessing and NetUtil, and keeps poster
 * images in per-film folders under a fixed image directory on the SD card. downLoadImage is the
 * shared step: it downloads a poster only when its file is missing and reports the outcome as a
 * code. loadImageNew walks the hot and coming-soon lists from DataCacheManagement, messages the
 * matching activity handler when a new poster arrives, takes folders still in use off
 * DataCacheManagement.imageFileList, and deletes the folders left on it. loadImage runs the same
 * downloads and then calls back the splash screen on the main thread.
 */
package com.qualatec.piaolala.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.ui.ComingSoonActivity;
import com.qualatec.piaolala.ui.HitFilmActivity;
import com.qualatec.piaolala.ui.SplashActivity;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取电影信息业务操作
 * 
 */
public class FilmInformationOperate {

	/**
	 * 获取电影信息，网络操作
	 */
	public static JSONObject getFilmInformation(String cityId, String cinemaId) {

		JSONObject result = null;

		try {
			// Any exception while building or sending the request is swallowed, so null means
			// either a failure or a null reply.
			result = NetUtil.sendMessage(loadMovie(cityId, cinemaId), false);
		} catch (Exception e) {
		}

		return result;

	}

	/**
	 * 下载电影海报图片
	 * 
	 * @return 0 无图片地址，1 本地已存在，2 出错，3 已下载
	 */
	public static int downLoadImage(JSONObject filmObject) {
		int value;
		try {
			// getString throws when FILMPICURL is absent, which becomes code 2; only an empty
			// value yields 0.
			String urlString = filmObject.getString("FILMPICURL");

			if (urlString == null || urlString.length() == 0) {
				return 0;
			}

			// The substring keeps the leading slash, so ".../p/abc.jpg" gives "/abc.jpg" and
			// backUrl has two slashes before the name.
			int index = urlString.lastIndexOf('/');
			String imageName = urlString.substring(index);

			File file = new File("/sdcard/piaolala_new/image/"
					+ filmObject.optString("FILMID"));
			if (!file.exists())
				file.mkdirs();

			String backUrl = "/sdcard/piaolala_new/image/"
					+ filmObject.optString("FILMID") + "/" + imageName;

			File fileBack = new File(backUrl);
			// An existing file with the same name counts as current and is not downloaded again,
			// even if the remote image changed.
			if (fileBack.exists()) {
				value = 1;
			} else {
				// 本地不存在则下载
				NetUtil.saveImageFromUrl(urlString, backUrl);
				value = 3;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}

		return value;
	}

	/**
	 * 获取城市code
	 * 
	 * @param usualCity
	 * @param cityName
	 * @return
	 */
	public static String getCityCode(JSONObject usualCity, String cityName) {
		JSONArray usualCityArray;
		JSONObject tmpCity;
		String resultString;
		try {
			usualCityArray = usualCity.getJSONArray("USUALCITYS");
			for (int i = 0; i < usualCityArray.length(); i++) {

				tmpCity = (JSONObject) usualCityArray.get(i);
				// Returns CITYCODE of the first city whose CITYNAME equals cityName exactly; no
				// match or a JSONException gives null.
				if (((String) tmpCity.get("CITYNAME")).equals(cityName)) {
					resultString = tmpCity.get("CITYCODE").toString();
					Log.e("", resultString);
					return resultString;
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 加载图片，提示界面显示状态
	 */
	public static void loadImageNew(Context context) {
		// 获取SD卡路径
		String dir = FileControl.getSDPath();

		JSONArray filmIn;

		try {
			JSONObject filmObject;
			// 正在热映的电影
			filmIn = DataCacheManagement.hitFilmList;

			if (filmIn != null) {

				for (int i = 0; i < filmIn.length(); i++) {
					filmObject = (JSONObject) filmIn.get(i);

					int flag = downLoadImage(filmObject);

					// Codes 0, 1 and 3 keep the film folder by taking its path off the delete
					// list; on code 2 the path stays listed and the folder is deleted at the end.
					if (flag == 0 || flag == 1 || flag == 3) {
						try {
							// 取出本地图片文件对应值，此文件不删除
							DataCacheManagement.imageFileList.remove(dir
									+ "/piaolala_new/image/"
									+ filmObject.getString("FILMID"));
						} catch (Exception e) {
						}
					}

					/** 下载了新图片时，发送消息刷新页面 */
					if (flag == 3) {
						Message msg = new Message();
						msg.what = 0;
						HitFilmActivity.mHandler_pic.sendMessage(msg);
					}

				}

			} else {
				// A null hot list returns before imageLoaded is set, before the coming-soon list
				// and before any deletion.
				System.out.println("filmIn is null");
				return;
			}

			// Set after the hot posters and before the coming-soon ones.
			DataCacheManagement.imageLoaded = true;

			// 即将上映的电影
			filmIn = DataCacheManagement.comingSoonList;
			if (filmIn != null) {

				for (int i = 0; i < filmIn.length(); i++) {
					filmObject = (JSONObject) filmIn.get(i);

					int flag = downLoadImage(filmObject);

					if (flag == 0 || flag == 1 || flag == 3) {
						try {
							// 取出本地图片文件对应值，此文件不删除
							DataCacheManagement.imageFileList.remove(dir
									+ "/piaolala_new/image/"
									+ filmObject.getString("FILMID"));
						} catch (Exception e) {
						}
					}

					/** 下载了新图片时，发送消息刷新页面 */
					if (flag == 3) {
						Message msg = new Message();
						msg.what = 0;
						ComingSoonActivity.mHandler.sendMessage(msg);
					}

				}

			} else {
				// A null coming-soon list also skips the deletion pass.
				return;
			}

			/** 删除本地无效图片文件 */
			for (int i = 0; i < DataCacheManagement.imageFileList.size(); i++) {
				FileControl.deleteFolderFile(
						DataCacheManagement.imageFileList.get(i), false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 下载热映和即将上映影片的海报，完成后通知启动界面（SplashActivity）
	 */
	public static void loadImage(final SplashActivity splash) {
		// Result codes are ignored and no folders are deleted; the loop test skips null lists.
		JSONArray[] lists = { DataCacheManagement.hitFilmList, DataCacheManagement.comingSoonList };
		for (JSONArray films : lists) {
			for (int i = 0; films != null && i < films.length(); i++) {
				downLoadImage(films.optJSONObject(i));
			}
		}
		// The downloads run on the calling thread, and only the splash callback is posted to the
		// main looper, so it runs after all downloads have finished.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				splash.onGetFourImageComplete();
			}
		});
	}

	/**
	 * 调用 BusinessDataProcessing 生成电影查询请求
	 * 
	 * @param cityId
	 * @param cinemaId
	 * @return
	 * @throws JSONException
	 */
	private static JSONObject loadMovie(String cityId, String cinemaId)
			throws JSONException {
		return BusinessDataProcessing.loadMovie(cityId, cinemaId);

	}

	/**
	 * 调用 BusinessDataProcessing 获取城市信息
	 * 
	 * @return
	 */
	public static JSONObject getCityInformation() {
		return BusinessDataProcessing.getCityInformation();
	}

	/**
	 * 加载欢迎页 活动图片
	 * */
	public static void loadActiveImage(String url, String savePath) {

		File file = new File("/sdcard/piaolala_new/image");
		if (!file.exists())
			file.mkdirs();

		// The old file is deleted before downloading, so a failed download leaves no old image at
		// savePath; the caught exceptions are only printed.
		File imageFile = new File(savePath);
		if (imageFile.exists()) {
			imageFile.delete();
		}

		try {
			NetUtil.saveImageFromUrl(url, savePath);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
