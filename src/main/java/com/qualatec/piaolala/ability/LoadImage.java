/*
 * Loads cached image files from external storage into bitmaps, and builds a film poster drawable
 * from a film's JSON entry by rebuilding the cache path from its id and picture URL.
 */
package com.qualatec.piaolala.ability;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 读取 SD 卡上缓存的图片
 */
public class LoadImage {

	/**
	 * 读取图片文件，不存在或无法解码时返回 null
	 */
	public static Bitmap getImageFromSdcard(String path) {
		// Checking isFile first turns a null path, a missing file or a directory into null before
		// any decoding is attempted.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 读取影片海报（FilmInformationOperate.downLoadImage 下载的文件），尚未下载时返回 null
	 */
	public static BitmapDrawable createBitmap(int position, JSONArray films, Context context) {
		JSONObject film = films.optJSONObject(position);
		if (film == null) {
			return null;
		}
		String url = film.optString("FILMPICURL");
		if (url.length() == 0) {
			return null;
		}
		// The URL must contain a slash, or substring(-1) throws; the kept name includes its
		// leading slash, so FILMID "12" with URL "x/y/a.jpg" gives
		// "/sdcard/piaolala_new/image/12//a.jpg".
		String path = "/sdcard/piaolala_new/image/" + film.optString("FILMID") + "/"
				+ url.substring(url.lastIndexOf('/'));
		Bitmap bitmap = getImageFromSdcard(path);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}
}
