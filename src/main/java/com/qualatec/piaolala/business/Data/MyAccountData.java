/*
 * Holds the signed-in user's profile; clear() resets every string to empty and hasLogin to false,
 * the same as a new instance.
 */
package com.qualatec.piaolala.business.Data;

/**
 * 用户信息类
 */
public class MyAccountData {
	public boolean hasLogin = false;
	public String userId = "";
	// 手机号(只用来登录)
	public String mobile = "";
	// 显示的用户名(只用来显示)
	public String userName = "";
	public String email = "";
	public String customerCard = "";
	public void clear(){
		userId = "";
		mobile = "";
		userName = "";
		email = "";
		customerCard = "";
		hasLogin = false;
	}
}
