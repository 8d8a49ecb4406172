/*
 * Splash-screen helpers. loadStartData passes its four arguments to BusinessDataProcessing and
 * returns that JSON unchanged. loadActivityImage keeps one image at a fixed file path and decodes
 * the bitmap from that path.
 */
package com.qualatec.piaolala.business;

import android.content.Context;
import android.graphics.Bitmap;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.ability.LoadImage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashOperate {

	/**
	 * 获取启动界面数据
	 * 
	 * @param thruUserId
	 * @param loginTag
	 * @param version
	 * @param imei
	 */
	public static JSONObject loadStartData(String thruUserId,String loginTag,String version,String imei) throws JSONException{
		return BusinessDataProcessing.loadStartData(thruUserId, loginTag, version, imei);
	}
	
	/**
	 * 读取活动图片
	 * 
	 * @param imageUrl
	 * @param context
	 */
	public static Bitmap loadActivityImage(String imageUrl,Context context) {
		Bitmap bitmap = null;
		String SDpath = "/sdcard/piaolala_new/image/loadImage.png";
		if (imageUrl == null || imageUrl.trim().length() == 0) {
			return bitmap;
		}
		// The image downloads again unless the remembered URL equals imageUrl and the file exists
		// with a nonzero size. For example, the same URL with a 0-byte file still starts a fresh
		// download.
		if (PiaolalaRuntime.imageUrl != null) {
			if (PiaolalaRuntime.imageUrl.equals(imageUrl)) {
				if (!new File(SDpath).exists()) {
					FilmInformationOperate.loadActiveImage(imageUrl, SDpath);
					PiaolalaRuntime.saveImageUrl(context, imageUrl);
				} else {
					if (new File(SDpath).length() == 0) {
						FilmInformationOperate.loadActiveImage(imageUrl, SDpath);
						PiaolalaRuntime.saveImageUrl(context, imageUrl);
					}
				}
			} else {
				FilmInformationOperate.loadActiveImage(imageUrl, SDpath);
				PiaolalaRuntime.saveImageUrl(context, imageUrl);
			}

		} else {
			FilmInformationOperate.loadActiveImage(imageUrl, SDpath);
			PiaolalaRuntime.saveImageUrl(context, imageUrl);
		}

		// Each non-blank call reads from the file path, so the bitmap comes from disk even when no
		// download took place.
		return LoadImage.getImageFromSdcard(SDpath);

	}

}
