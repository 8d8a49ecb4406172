/*
 * A thin user-account layer. Most methods pass their arguments straight to BusinessDataProcessing
 * and return its JSONObject; cardLogin calls checkCustomer there. readUserInfo and
 * readUnionUserInfo copy fields from a login response into the shared
 * DataCacheManagement.accountData, which is where the login state is held.
 */
package com.qualatec.piaolala.business;

import com.qualatec.piaolala.business.Data.DataCacheManagement;

import org.json.JSONException;
import org.json.JSONObject;

public class UserOperate {

	/**
	 * 用户注册
	 * 
	 * @param userId
	 * @param password
	 * @param verifyCode
	 */
	public static JSONObject register(String userId, String password, String verifyCode) {
		return BusinessDataProcessing.register(userId, password, verifyCode);
	}

	/**
	 * 登录
	 * 
	 * @param user
	 * @param pwd
	 */
	public static JSONObject login(String user, String pwd) {
		return BusinessDataProcessing.login(user, pwd);
	}

	/**
	 * 修改密码
	 * 
	 * @param oldPassword
	 * @param newPassword
	 */
	public static JSONObject modifyPassword(String oldPassword,
			String newPassword) {
		return BusinessDataProcessing
				.modifyPassword(oldPassword, newPassword);
	}

	/**
	 * 用户信息写入缓存
	 * 
	 * @param loginData
	 */
	public static void readUserInfo(JSONObject loginData) {
		// Nothing changes unless USERID is present and non-empty, and a missing key throws
		// JSONException, which is only printed. Fields are set in order. So if USERID and USERNAME
		// exist but MOBILE is missing, userName and userId are overwritten, while mobile, email
		// and hasLogin keep their old values.
		try {
			if (loginData.getString("USERID") != null
					&& !loginData.getString("USERID").equals("")) {
				DataCacheManagement.accountData.userName = loginData
						.getString("USERNAME");
				DataCacheManagement.accountData.userId = loginData
						.getString("USERID");
				DataCacheManagement.accountData.mobile = loginData
						.getString("MOBILE");
				DataCacheManagement.accountData.email = loginData
						.getString("EMAIL");
				DataCacheManagement.accountData.hasLogin = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交反馈信息
	 * 
	 * @param content
	 */
	public static JSONObject sendFeedbackContent(String content) {

		return BusinessDataProcessing.sendFeedbackContent(content);
	}

	/**
	 * 获取影票列表
	 */
	public static JSONObject getMyTicket() {

		return BusinessDataProcessing.getMyTicket();
	}

	/**
	 * 找回密码
	 */
	public static JSONObject getPassword(String mobile) {
		return BusinessDataProcessing.getPassword(mobile);
	}

	
	/**
	 * 影卡登录
	 * @param cinemaLinkId
	 * @param password
	 */
	public static JSONObject cardLogin(String cinemaLinkId, String password) {
		return BusinessDataProcessing.checkCustomer(cinemaLinkId, password);
	}
	
	
	/**
	 * 第三方登录
	 * @param token
	 * @param nickName
	 */
	public static JSONObject unionLogin(String token, String nickName){
		return BusinessDataProcessing.unionLogin(token, nickName);
	}
	
	
	/**
	 * 第三方登录成功
	 */
	public static void readUnionUserInfo(JSONObject obj_Result){
		// hasLogin is set before parsing, so it stays true even when USERNAME or USERID is
		// missing. mobile, email and customerCard are not touched and keep any earlier values.
		DataCacheManagement.accountData.hasLogin = true;
		try {
			DataCacheManagement.accountData.userName = obj_Result.getString("USERNAME");
			DataCacheManagement.accountData.userId = obj_Result.getString("USERID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 获取验证码
	 * @param mobile
	 */
	public static JSONObject getVerifyCode(String mobile){
		return BusinessDataProcessing.getVerifyCode(mobile);
	}

}
