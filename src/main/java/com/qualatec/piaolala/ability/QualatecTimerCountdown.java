/*
 * Counts down on a verification-code button, showing the remaining seconds on each tick and
 * restoring its label, background and enabled state when time runs out.
 */
package com.qualatec.piaolala.ability;

import android.os.CountDownTimer;
import android.widget.Button;

import com.qualatec.piaolala.R;

/**
 * 获取验证码按钮的倒计时，结束后按钮恢复可用
 */
public class QualatecTimerCountdown extends CountDownTimer {

	private Button button;

	public QualatecTimerCountdown(long millisInFuture, long countDownInterval, Button button) {
		super(millisInFuture, countDownInterval);
		this.button = button;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so 59,999 ms left shows as 59 seconds.
		button.setText(millisUntilFinished / 1000 + "秒后重新获取");
	}

	@Override
	public void onFinish() {
		button.setText("获取验证码");
		button.setBackgroundResource(R.drawable.get_checking_code);
		button.setEnabled(true);
	}
}
