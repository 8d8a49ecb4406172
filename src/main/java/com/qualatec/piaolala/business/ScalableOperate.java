/*
 * Checks the server for a newer app version and manages the splash-screen activity image.
 * versionUpgrade builds the request through BusinessDataProcessing and sends it with NetUtil.
 * checkUpdate compares the reply's VERSIONINFO with the installed version code, then either stores
 * the reply in DataCacheManagement.versionInfo or sends the download URL to a handler.
 * loadActivityImage downloads the activity image only when its URL changed or the saved file is
 * missing, and records the URL through PiaolalaRuntime.
 */
package com.qualatec.piaolala.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.ability.BasicCapabilities;
import com.qualatec.piaolala.ability.LoadImage;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.Data.VersionInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可拓展性的业务，如版本等功能
 * 
 */
public class ScalableOperate {

	/**
	 * 版本升级
	 */
	public static JSONObject versionUpgrade(int versionInfo, String checkType,
			String checkId) {
		// 获取版本信息
		try {
			// Only JSONException and IllegalStateException are caught and turned into null; other
			// exceptions reach the caller.
			return NetUtil.sendMessage(loadversionUpgrade(versionInfo,
					checkType, checkId), false);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * 版本升级信息获取
	 * 
	 * @param versionInfo
	 * @param checkType
	 * @param checkId
	 * @return
	 * @throws JSONException
	 */
	private static JSONObject loadversionUpgrade(int versionInfo,
			String checkType, String checkId) throws JSONException {
		return BusinessDataProcessing.loadversionUpgrade(versionInfo,
				checkType, checkId);
	}

	/**
	 * Returns true only when RESULTCODE is "0", URL is non-empty and VERSIONINFO differs from the
	 * installed code as a string, so installed 12 with reply "13" counts as an update; a missing
	 * key throws JSONException and gives false.
	 */
	public static boolean checkUpdate(Context context, boolean isLoading,
			Handler mHandler) {
		int versionInfo = BasicCapabilities.getAppVersionCode(context);
		String checkId = DataCacheManagement.tokenId;

		JSONObject versionCheckMessage = ScalableOperate.versionUpgrade(
				versionInfo, "android", checkId);
		String url = null;
		if (versionCheckMessage != null) {

			try {
				if (versionCheckMessage.getString("RESULTCODE").equals("0")) {
					if (versionCheckMessage.getString("URL") != null
							&& versionCheckMessage.getString("URL").length() > 0) {
						// 判断版本是不是最新
						if (!versionCheckMessage.getString("VERSIONINFO")
								.equals(String.valueOf(versionInfo))) {
							url = versionCheckMessage.getString("URL");

							// During loading the details replace DataCacheManagement.versionInfo;
							// otherwise a message carrying url and needUpdate goes to mHandler,
							// which must then be non-null.
							if (isLoading) {
								DataCacheManagement.versionInfo = new VersionInfo();
								DataCacheManagement.versionInfo.versionInfo = versionCheckMessage
										.getString("VERSIONINFO");
								DataCacheManagement.versionInfo.versionContent = versionCheckMessage
										.getString("VERSIONCONTENT");
								DataCacheManagement.versionInfo.url = versionCheckMessage
										.getString("URL");
								return true;
							} else {
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("url", url);
								data.putBoolean("needUpdate", true);
								msg.setData(data);
								mHandler.sendMessage(msg);
								return true;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 加载欢迎页活动图片
	 * */
	public static Bitmap loadActivityImage(Context context) {
		JSONObject activeImage = BusinessDataProcessing.loadActiveImage();
		Bitmap result = null;

		try {

			// A null reply, a missing URL key (JSONException) or a blank URL yields null.
			if (activeImage != null) {
				String pictureUrl = activeImage.getString("URL");

				if (pictureUrl == null || pictureUrl.trim().length() == 0) {
					return null;
				}

				String savePath = "/sdcard/piaolala_new/image/loadImage.png";

				// The image is fetched when no URL was recorded, the URL changed or the file is
				// gone; the new URL is saved even after a failed download, since loadActiveImage
				// only prints its errors.
				if (PiaolalaRuntime.imageUrl != null) {
					// 两地址一致，且本地存在活动图片，则不发起存取
					if (!PiaolalaRuntime.imageUrl.equals(pictureUrl)
							|| !new File(savePath).exists()) {
						FilmInformationOperate.loadActiveImage(pictureUrl,
								savePath);
						PiaolalaRuntime.saveImageUrl(context, pictureUrl);
					}
				} else {
					// 本地不存在地址信息，发起图片获取，并保存活动地址
					FilmInformationOperate.loadActiveImage(pictureUrl, savePath);
					PiaolalaRuntime.saveImageUrl(context, pictureUrl);
				}

				// The bitmap is read from the saved path on every call, including when nothing was
				// downloaded.
				result = LoadImage.getImageFromSdcard(savePath);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;

	}

}
