/*
 * Entry points for ticket purchase: pickup points, schedules, seats, vouchers, order submission
 * and payment, mostly thin wrappers over BusinessDataProcessing. Two methods add caching on
 * DataCacheManagement: loadCertificates filters cached or freshly fetched city-wide pickup points
 * down to one cinema, and loadOSeatsByHall serves hall seat layouts from the cinemaSeats cache
 * keyed by city, cinema and hall. payAlipay starts a mobile payment through the secure-pay helper
 * classes and reports whether the payment path was taken. Several methods read the current city
 * from DataCacheManagement instead of a parameter.
 */
package com.qualatec.piaolala.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.file.Log2File;
import com.qualatec.piaolala.ability.alipay.AlixId;
import com.qualatec.piaolala.ability.alipay.BaseHelper;
import com.qualatec.piaolala.ability.alipay.MobileSecurePayHelper;
import com.qualatec.piaolala.ability.alipay.MobileSecurePayer;
import com.qualatec.piaolala.business.Data.DataCacheManagement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 业务处理类 包括：购票处理 网络获取
 * 
 */
public class PaymentOperate {
	/** 获取影院取票点信息A */
	public static JSONArray loadCertificates_new(String cityId, String cinemaId) {
		// Unlike loadCertificates, this passes cinemaId to the server and uses no cache.
		return BusinessDataProcessing.certificaterCreate(cityId, cinemaId);
	}

	/** 获取影院取票点信息B */
	public static JSONArray loadCertificates(String cityId, String cinemaId) {
		// The result is never null: it is empty when nothing matches or an exception occurs, and
		// matches added before an exception are kept.
		JSONArray certificatesList = new JSONArray(); // 影院取票点信息集合

		try {

			// With no cached pickup points, fetch every point for cityId and keep only those
			// whose CINEMAID equals cinemaId.
			if ((DataCacheManagement.certificatesList == null || DataCacheManagement.certificatesList.length() == 0)) {

				JSONArray repCertificatesList = BusinessDataProcessing.certificaterCreate(cityId, "");
				// The fetched city-wide list is only filtered, not saved to
				// DataCacheManagement.certificatesList, so this branch fetches again on each call
				// while that cache is empty.
				if (repCertificatesList != null && repCertificatesList.length() > 0) {
					int len = repCertificatesList.length();
					for (int i = 0; i < len; i++) {
						if (cinemaId.equals(repCertificatesList.optJSONObject(i).optString("CINEMAID")))
							certificatesList.put(repCertificatesList.optJSONObject(i));
					}
				}
			} else {

				// The cache is read when the city is unchanged or lastCityId is empty, so
				// curCityId "A" with lastCityId "" still uses it; a null curCityId throws and
				// leaves the result empty.
				if (DataCacheManagement.curCityId.equals(DataCacheManagement.lastCityId) || "".equals(DataCacheManagement.lastCityId)) {
					// 先从本地取票点集合中筛选当前影院
					int len = DataCacheManagement.certificatesList.length();
					for (int i = 0; i < len; i++) {
						if (cinemaId.equals(DataCacheManagement.certificatesList.optJSONObject(i).optString("CINEMAID")))
							certificatesList.put(DataCacheManagement.certificatesList.optJSONObject(i));
					}
					// No cached point for this cinema falls back to a city-wide fetch.
					if (certificatesList == null || certificatesList.length() == 0) {
						JSONArray repCertificatesList = BusinessDataProcessing.certificaterCreate(cityId, "");
						// The raw reply is logged before the null check, so a null fetch throws
						// here and the catch returns the still-empty array.
						Log2File.log2file(repCertificatesList.toString());
						if (repCertificatesList != null && repCertificatesList.length() > 0) {
							len = repCertificatesList.length();
							for (int i = 0; i < len; i++) {
								if (cinemaId.equals(repCertificatesList.optJSONObject(i).optString("CINEMAID")))
									certificatesList.put(repCertificatesList.optJSONObject(i));
							}
						}

					}
				} else { // 如果重新切城市，不使用本地数据
					// After a city switch the cache is bypassed but not replaced.
					JSONArray repCertificatesList = BusinessDataProcessing.certificaterCreate(cityId, "");
					if (repCertificatesList != null && repCertificatesList.length() > 0) {
						int len = repCertificatesList.length();
						for (int i = 0; i < len; i++) {
							if (cinemaId.equals(repCertificatesList.optJSONObject(i).optString("CINEMAID")))
								certificatesList.put(repCertificatesList.optJSONObject(i));
						}
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return certificatesList;
	}

	/** 获取排期段 */
	public static JSONObject loadStreaks(String cityCode, String cinemaCode, String filmCode, String timeFlag) {
		return BusinessDataProcessing.streakesCreate(cityCode, cinemaCode, filmCode, timeFlag);
	}

	/** 支付订单A */
	public static JSONObject payOrder(String cityId, String cinemaId, String streakId, String ticketNum, String userId, String mobileNumber, String commodityId,
			String payWayId, String orderDetailSeat, String filmId, JSONArray seatsJson, String orderId, String customerCode, String customerPassword, String marketId,
			String couponCode) {

		return BusinessDataProcessing.payOrderCreate(cityId, cinemaId, streakId, ticketNum, userId, mobileNumber, commodityId, payWayId, orderDetailSeat, filmId, seatsJson, orderId,
				customerCode, customerPassword, marketId, couponCode);
	}

	/**
	 * 使用支付宝
	 * 
	 * @param info
	 *            支付宝订单信息
	 * @return 已调起支付或调用出错时返回true
	 */

	public static boolean payAlipay(String info, Handler mHandler, ProgressDialog mProgress, Activity act) {
		// Returns false when the payment component is not detected or pay() returns false; a
		// started payment or an exception from pay() returns true.
		boolean aliPay = false;

		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(act);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();

		if (isMobile_spExist) {
			try {
				// 调用pay方法
				MobileSecurePayer msp = new MobileSecurePayer();
				// On a false result the finally block still runs before the early return and
				// dismisses the caller's dialog if present.
				boolean bRet = msp.pay(info, mHandler, AlixId.RQF_PAY, act);
				if (bRet) {
					// 显示Loading
					if (mProgress != null) {
						mProgress.dismiss();
						mProgress = null;
					}
					mProgress = BaseHelper.showProgress(act, null, "正在支付", false, true);
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
				// After the toast the method falls through to aliPay = true.
				Toast.makeText(act, R.string.remote_call_failed, PiaolalaRuntime.TOAST_DURATION).show();
			} finally {
				// Runs on every exit from the try, including the early return.
				if (mProgress != null) {
					mProgress.dismiss();
				}
			}
			aliPay = true;
		}
		return aliPay;
	}

	/** 获取物理座位信息 */
	public static JSONObject loadOSeatsByHall(String cinemaCode, String hallCode) {
		// Same city, cinema and hall returns the cached hall layout; same city and cinema with
		// another hall searches the cached all-hall array; anything else fetches from the server.
		if (DataCacheManagement.cinemaSeats.cityID.equals(DataCacheManagement.curCityId)
				&& DataCacheManagement.cinemaSeats.cinemaID.equals(cinemaCode)) {
			// 可以查询本地座位信息
			if (!DataCacheManagement.cinemaSeats.hallID.equals(hallCode)) {
				// 此时说明影院信息一致，但大厅信息需要改变
				JSONArray cinemaAllSeats = DataCacheManagement.cinemaSeats.cinemaAllSeats;
				// The all-hall array is taken into a local before clearAll(false), so the search
				// below does not read the cache field after the clear.
				DataCacheManagement.cinemaSeats.clearAll(false);

				// With no cached all-hall array the fetch result is returned directly and not
				// stored in cinemaSeats here.
				if (cinemaAllSeats == null || cinemaAllSeats.length() == 0) {
					// 网络查询该影院所有影厅座位
					return BusinessDataProcessing.loadOriginalSeatsCreate(DataCacheManagement.curCityId, cinemaCode, hallCode);
				} else {
					for (int i = 0; i < cinemaAllSeats.length(); i++) {
						JSONObject tempSeatJO = cinemaAllSeats.optJSONObject(i);
						if (hallCode.equals(tempSeatJO.optString("HALLID"))) {
							// The cache keys are rewritten only when a hall with this HALLID is
							// found.
							DataCacheManagement.cinemaSeats.cinemaSeatByHall = tempSeatJO;
							DataCacheManagement.cinemaSeats.cinemaID = cinemaCode;
							DataCacheManagement.cinemaSeats.cityID = DataCacheManagement.curCityId;
							DataCacheManagement.cinemaSeats.hallID = hallCode;
							return DataCacheManagement.cinemaSeats.cinemaSeatByHall;
						}
					}

					// No matching hall returns null, with the cache left as clearAll(false) set
					// it.
					return null;
				}
			} else {
				// 影院信息和大厅信息均一致，直接返回本地信息
				return DataCacheManagement.cinemaSeats.cinemaSeatByHall;
			}
		} else {
			// 需要进行网络连接，查询影院座位信息
			return BusinessDataProcessing.loadOriginalSeatsCreate(DataCacheManagement.curCityId, cinemaCode, hallCode);
		}
	}

	/** 获取影厅排期座位状态信息 */
	public static JSONObject loadESeatsByHall(String cinemaCode, String hallCode, String scheduleCode) {
		// Clearing first means a fetch that throws leaves null, not the previous schedule's seat
		// states.
		DataCacheManagement.cinemaSeats.cinemaSeatBySale = null;
		DataCacheManagement.cinemaSeats.cinemaSeatBySale = BusinessDataProcessing.loadEnableSeatsCreate(cinemaCode, hallCode, scheduleCode);
		return DataCacheManagement.cinemaSeats.cinemaSeatBySale;
	}

	/** 虚拟锁定座位 */
	public static void virtualLockSeat(String cinemaCode, String hallCode, String scheduleCode, JSONArray seatsJson) {
		// The caller gets no result from this call.
		BusinessDataProcessing.lockSeatCreate(cinemaCode, hallCode, scheduleCode, seatsJson);
	}

	/** 获取用户抵值券 */
	public static JSONObject loadTicketInformation(String appUserId, int pageNum, int pageSize) {

		JSONObject voucherObject = null;
		JSONObject voucherFirst = null;
		voucherObject = BusinessDataProcessing.ticketsCreate(appUserId, pageNum, pageSize);

		// Returns only the first VOUCHERS entry, or null when the reply is null or empty, lacks
		// VOUCHERS, or VOUCHERS is empty.
		if (voucherObject != null && voucherObject.length() > 0) {
			JSONArray vouc = voucherObject.optJSONArray("VOUCHERS");
			if (vouc != null) {
				voucherFirst = vouc.optJSONObject(0);
			}
		}
		return voucherFirst;
	}

	/** 验证一卡通信息 */
	public static JSONObject checkCustomer(String customerCode, String customerPassword) {
		return BusinessDataProcessing.checkCustomer(customerCode, customerPassword);
	}

	/** 查询排期支持的支付方式 */
	public static JSONArray checkPayType(String scheduleCode) {
		return BusinessDataProcessing.payTypeCreate(scheduleCode);
	}

	/** 验证抵值券编码信息 */
	public static JSONObject checkCoupon(String couponCode, String marketId, String orderId) {
		// The city comes from DataCacheManagement.curCityId and is passed third.
		return BusinessDataProcessing.checkCouponCreate(couponCode, marketId, DataCacheManagement.curCityId, orderId);
	}

	/** 提交订单B */
	public static JSONObject submitOrder(String cityId, String cinemaId, String streakId, String ticketNum, String userId, String mobileNumber, String commodityId,
			String orderDetailSeat, String filmId, JSONArray seatsJson) {
		return BusinessDataProcessing.submitOrderCreate(cityId, cinemaId, streakId, ticketNum, userId, mobileNumber, commodityId, orderDetailSeat, filmId, seatsJson);
	}

	/** 支付订单B */
	public static JSONObject payOrder(String cityId, String orderId, String customerCode, String customerPassword, String couponCode, String marketId, String mobileNumber,
			String payWay) {
		return BusinessDataProcessing.payOrderCreate(cityId, orderId, customerCode, customerPassword, couponCode, marketId, mobileNumber, payWay);
	}

	/** 0元支付 */
	public static JSONObject zeroPayOrder(String cityId, String orderId, String couponCode, String marketId, String mobileNumber) {
		// Same city-and-order form as the eight-argument payOrder, with no customer card data and
		// no pay way.
		return BusinessDataProcessing.zeroPayOrderCreate(cityId, orderId, couponCode, marketId, mobileNumber);
	}

}
