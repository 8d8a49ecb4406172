/*
 * Holds the app's shared state as static fields only, with no methods: cached JSON lists, the
 * current city, the signed-in account, seat data, order, voucher and download file lists, and a
 * stored application Context. Other classes read and write these fields directly, and the values
 * last as long as the class is loaded. accountData, cinemaSeats and cinemasByFilm are created once
 * here; their own clear methods reset them in place.
 */
package com.qualatec.piaolala.business.Data;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataCacheManagement {
	/**
	 * 缓存data string
	 */
	public static String todayString = null;
	public static String tomorrowString = null;
	
	public static JSONObject cityList = null;
	public static JSONArray hitFilmList = null;
	public static JSONArray hitFilmListByCinema = null;
	public static JSONArray comingSoonList = null;
	public static JSONArray cinemasList = null;
	public static JSONArray cinemasByFilmList = null;
	/**
	 * 缓存当前选择的城市名
	 */
	public static String curCity;
	public static String curCityId;

	public static CinemasByFilm cinemasByFilm = new CinemasByFilm();

	/**
	 * 我的影票信息
	 */
	public static JSONArray myTicketDataArray = null;
	/**
	 * 我的信息
	 */
	public static MyAccountData accountData = new MyAccountData();
	// 记录登录状态是否改变
	public static boolean isLoginStateChange = false;

	/**
	 * Created once when the class loads; CinemaSeats.clearAll empties this same object, so any
	 * reference held elsewhere still points at the live data.
	 */
	public static CinemaSeats cinemaSeats = new CinemaSeats();
	/**
	 * orderID
	 */
	public static String orderId;
	/**
	 * 上次选择cityId 影院时，存储
	 */
	public static String lastCityId = "";

	/**
	 * 版本信息
	 */
	public static VersionInfo versionInfo;
	/**
	 * 商品兑换
	 */
	public static JSONArray vouchers;
	public static boolean isCommodityPay = true;
	// 判断是否跳转下一个Activity
	public static boolean toNext = false;
	
	//判断图片是否加载完成
	public static Boolean imageLoaded = false;
	/**
	 * A two-level cache keyed by strings: the outer key picks an inner map, and the inner key
	 * picks a JSONObject.
	 */
	public static HashMap<String, HashMap<String, JSONObject>> cacheMap = new HashMap<String, HashMap<String, JSONObject>>();
	//存储当前影票数据
	public static JSONArray certificatesData;
	public static int curPaper = 0; //判断当前用户点击
	public static boolean isAdd = false; 
	public static List<String> imageFileList;
	public static List<String> movieFileList;
	public static List<String> scheduleCinemaFileList;
	public static List<String> scheduleFilmFileList;
	public static List<String> seatFileList;
	public static List<String> cinemaFileList;
	
	public static Context appContext;
	public static JSONArray certificatesList ;
	public static boolean isCinemaNull = false;
	public static String servicePrice;
	public static String tokenId;
	/**
	 * Fixed int codes, each distinct from the other two.
	 */
	public final static int LOGIN_SUCCESS = 102;
	public final static int ISORDERSUCCESS = 999;
	public final static int CHANGE_CITY = 998;
	public static int DISTANCE;
}
