/*
 * Network helpers for the push client. getPushMsg, driven by CommTask, builds the server URL from
 * the stored host and port, POSTs the stored token id over a URLConnection, joins the response
 * lines and parses the JSON into a map of notification fields. A separate, lazily built Apache
 * HttpClient is kept in a static field. The public useProxy and usewifi flags are read only inside
 * makeClient, so changing them affects the client built after the next closeHttpClient. sendPost
 * is a general POST that returns the raw response text.
 */
package com.garvolio.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtil {
	private static final String LOGTAG = LogUtil.makeLogTag(HttpUtil.class);
	public static boolean useProxy = false;
	public static boolean usewifi = false;
	public static String proxyHost = "10.0.0.172";
	public static int proxyPort = 80;
	private static HttpClient custclient = null;
	
	/**
	 * Shuts down the cached client's connection pool and clears the field, so the next
	 * getHttpClient call builds a fresh client; any exception during shutdown is ignored.
	 */
	public static void closeHttpClient() {
		try {
			if (custclient != null) {
				custclient.getConnectionManager().shutdown();
				custclient = null;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the cached client, building it with makeClient on first use or after
	 * closeHttpClient.
	 */
	public static HttpClient getHttpClient() {
		if (custclient != null) {
			return custclient;
		} else {
			custclient = makeClient();
			return custclient;
		}
	}

	/**
	 * Pools up to 200 connections in total and 10 per host route, with only the plain http scheme
	 * on port 80 registered.
	 */
	public static HttpClient makeClient() {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 200);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		if (useProxy) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			// HttpHost: target , 与 proxy
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			// PNames 定义
		}

		// Timeouts in milliseconds: without wifi, 20 s to get a pooled connection, 20 s to connect
		// and 60 s per read; with usewifi, 1 s, 2*1000*2 = 4000 ms and 10*1000*2 = 20000 ms.
		if (!usewifi) {
			ConnManagerParams.setTimeout(params, 20 * 1000);
			HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
			HttpConnectionParams.setSoTimeout(params, 60 * 1000);
		} else {
			ConnManagerParams.setTimeout(params, 1000);
			HttpConnectionParams.setConnectionTimeout(params, 2 * 1000 * 2);
			HttpConnectionParams.setSoTimeout(params, 10 * 1000 * 2);
		}
		
		HttpClientParams.setRedirecting(params, true);
		
		HttpProtocolParams.setUserAgent(params,
				"Mozilla/4.0 (compatible; MSIE 6.1; Windows XP)");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		HttpProtocolParams.setUseExpectContinue(params, false);

		params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}
	
	private static String makeUrl(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String host = sharedPrefs.getString(Constants.HOST, "192.168.32.156");
		int port = sharedPrefs.getInt(Constants.PORT, 81);
		return "http://" + host + ":" + port + "/twpush/message";
	}
	
	/**
	 * 向推送服务器发送 POST 请求获取推送消息
	 * @param context 用于读取服务器地址和 tokenId 的上下文
	 * @return 解析后的消息内容，请求出现异常时返回 null
	 */
	public static Map<String, String> getPushMsg(Context context) {
		// Returns null only when an exception is caught; any response that was read yields a map,
		// possibly empty. The request body is tokenid= followed by the stored token, with an empty
		// value when none is stored. The return inside the try runs after the finally block closes
		// both streams.
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		try {
			URL realUrl = new URL(makeUrl(context));
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 设置超时间为15秒
			conn.setConnectTimeout(15000);
			// 设置读取主机超时为10秒
			conn.setReadTimeout(10000);
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print("tokenid=" + getTokenId(context));
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Lines are joined with a newline between them. While result is still empty, a
				// line is added without a separator, so leading blank lines are dropped.
				if ("".equals(result)) {
					result += line;
				} else {
					result += "\n" + line;
				}
			}
			return makeResult(result);
		} catch (Exception e) {
			Log.e(LOGTAG, "HttpUtil.getPushMsg(), exception:" + e.getMessage());
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				Log.e(LOGTAG, "HttpUtil.getPushMsg(), finally exception:" + ex.getMessage());
			}
		}
		return null;
	}
	
	private static String getTokenId (Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String tokenId = sharedPrefs.getString(Constants.TOKEN_ID, "");
		return tokenId;
	}

	/**
	 * Expects a JSON object whose title is a string and whose content is itself a JSON string with
	 * MSG and DESCRIPTION. For example,
	 * {"title":"T","content":"{\"MSG\":\"m\",\"DESCRIPTION\":\"d\"}"} yields title T, message m
	 * and description d. An empty response gives an empty map.
	 */
	private static Map<String, String> makeResult(String result) {
		Map<String, String> data = new HashMap<String, String>();
		if (! "".equals(result)) {
			try {
				JSONObject json = new JSONObject(result);
				String title = json.getString("title");
				String content = json.getString("content");
				data.put(Constants.NOTIFICATION_TITLE, title);
				// Both inner fields are read before either is stored, so if one is missing neither
				// is put while the title stays; any parse error is logged and the partial map
				// returned.
				if (content != null && !"".equals(content)) {
					JSONObject contentJson = new JSONObject(content);
					String msgContent = contentJson.getString("MSG");
					String description = contentJson.getString("DESCRIPTION");
					data.put(Constants.NOTIFICATION_DESCRIPTION, description);
					data.put(Constants.NOTIFICATION_MESSAGE, msgContent);
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "HttpUtil.makeResult(), exception:" + e.getMessage());
			}
		}
		return data;
	}

	/**
	 * 向指定 URL 发送 POST 请求
	 * @param url 发送请求的URL
	 * @param params 请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
	 * @return URL 所代表远程资源的响应
	 */
	public static String sendPost(String url, String params) {
		// Unlike getPushMsg, failures are printed and the text read before the exception is still
		// returned, so an error yields an empty or partial string rather than null.
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(params);
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += "\n" + line;
			}
		} catch (Exception e) {
			System.out.println("发送POST请求出现异常！" + e);
			e.printStackTrace();
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Each line was added after a "\n"; the first one is dropped.
		return result.length() > 0 ? result.substring(1) : result;
	}
}
