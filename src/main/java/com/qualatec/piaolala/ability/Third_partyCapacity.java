/*
 * Validates login input and writes a failure message into the given TextView, which is left
 * untouched when the check passes.
 */
package com.qualatec.piaolala.ability;

import android.view.View;
import android.widget.TextView;

/**
 * 输入校验：用户名为手机号，密码 6~16 个字符；不通过时在 notice 中显示提示
 */
public class Third_partyCapacity {

	public static boolean checkUserName(String userName, TextView notice) {
		// Accepts exactly 11 digits starting with 1, such as "13800138000"; "+8613800138000"
		// fails.
		if (userName == null || !userName.matches("^1\\d{10}$")) {
			notice.setText("请输入正确的手机号码");
			notice.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}

	public static boolean checkPassword(String password, TextView notice) {
		// Length is counted on the string as passed; callers that trim first keep surrounding
		// spaces from counting.
		if (password == null || password.length() < 6 || password.length() > 16) {
			notice.setText("密码长度应为6~16个字符");
			notice.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}
}
