/*
 * Loads bitmaps by URL into one static cache that all instances share. A cache hit returns at
 * once. A miss starts a new thread that fetches the image with HTTP GET, stores it and posts the
 * callback through a Handler made on the calling thread. Failed downloads are not cached, so a
 * later call tries again, and two calls for the same uncached URL each start their own download.
 */
package com.qualatec.piaolala.ui.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.qualatec.piaolala.ability.network.NetUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载网络图片；已加载的图片保存在各实例共用的缓存中
 */
public class AsyncBitmapLoader {

	/**
	 * HashMap is not thread-safe, so every read and write locks on it. Entries are never removed.
	 */
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * 缓存中已有时直接返回图片，不回调；否则返回 null，后台下载成功后在调用线程上回调
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageUrl, final ImageCallBack callBack) {
		synchronized (cache) {
			if (cache.containsKey(imageUrl)) {
				return cache.get(imageUrl);
			}
		}
		// A Handler built with no Looper argument binds to the calling thread's Looper, so
		// loadBitmap must be called from a thread that has one, such as the UI thread.
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				final Bitmap bitmap = download(imageUrl);
				if (bitmap == null) {
					return;
				}
				synchronized (cache) {
					cache.put(imageUrl, bitmap);
				}
				handler.post(new Runnable() {
					public void run() {
						callBack.imageLoad(imageView, bitmap);
					}
				});
			}
		}.start();
		// Null means the image arrives later through the callback, or never if the download fails.
		return null;
	}

	/**
	 * Returns null on a non-200 status, on data that cannot be decoded, or on any exception. The
	 * connection manager is shut down whether or not the request succeeds.
	 */
	private static Bitmap download(String imageUrl) {
		HttpClient httpclient = NetUtil.getHttpClient();
		try {
			HttpResponse response = httpclient.execute(new HttpGet(imageUrl));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			InputStream in = response.getEntity().getContent();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
