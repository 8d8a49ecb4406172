/*
 * Handles account sign-up. The user first asks for a verification code, then submits a user name,
 * a password and that code. The get-code button checks the name, disables itself behind a
 * 60-second countdown and starts VerifyTask, which stores the code the server returns in
 * verifyCode. The register button compares the typed code with verifyCode before RegTask sends the
 * registration. On success the returned user info and the credentials are saved, and the activity
 * finishes with result 1. Both tasks write server responses into shared fields on the background
 * thread and read them in onPostExecute on the UI thread.
 */
package com.qualatec.piaolala.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.QualatecTimerCountdown;
import com.qualatec.piaolala.ability.Third_partyCapacity;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteredActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView noticeTextView;
    private EditText userNameEditText;
    private EditText passwordEditText;
    private CheckBox checkServiceBox;
    private TextView serviceContentTextView;
    private Button registerButton;
    /**
     * Mirrors the agreement checkbox through onCheckedChanged; it is already true once initView
     * has run, because initView checks the box.
     */
    private boolean isServiceChecked;
    /**
     * Raw server responses, written in doInBackground and read in onPostExecute; null means the
     * call produced no response object.
     */
    private JSONObject regResult, verifyResult;
    private EditText verificationCode;
    private Button getVerificationCode;
    private QualatecTimerCountdown tCountdown;
    /**
     * The code from the last successful request; it stays null until one arrives, so registration
     * is refused before any code has been issued.
     */
    private String verifyCode;
    /**
     * When the last code arrived, in epoch milliseconds; this is the start point that checkTime
     * measures from.
     */
    private long beginTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        initView();
    }

    private void initView() {
        noticeTextView = (TextView) findViewById(R.id.reg_notice);
        userNameEditText = (EditText) findViewById(R.id.register_name);
        passwordEditText = (EditText) findViewById(R.id.register_password);
        // Both inputs follow a shared runtime flag, so they may start disabled.
        userNameEditText.setEnabled(PiaolalaRuntime.editTextStatus);
        passwordEditText.setEnabled(PiaolalaRuntime.editTextStatus);
        checkServiceBox = (CheckBox) findViewById(R.id.check_service);
        checkServiceBox.setOnCheckedChangeListener(this);
        serviceContentTextView = (TextView) findViewById(R.id.service_content);
        registerButton = (Button) findViewById(R.id.register);
        serviceContentTextView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // The listener is already attached, so checking the box here fires onCheckedChanged and
        // sets isServiceChecked to true.
        checkServiceBox.setChecked(true);

        verificationCode = (EditText) findViewById(R.id.verification_code);
        getVerificationCode = (Button) findViewById(R.id.get_verification_code);
        getVerificationCode.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_verification_code:
                // The notice view is passed along with the name; when the check returns false, no
                // countdown or request starts.
                if (Third_partyCapacity.checkUserName(userNameEditText.getText().toString().trim(),
                        noticeTextView)) {
                    // The button stays disabled until the countdown, which is given the button,
                    // runs out or VerifyTask reports a failure.
                    getVerificationCode.setBackgroundResource(R.drawable.waiting_check);
                    getVerificationCode.setEnabled(false);
                    // 60 second countdown, ticking every second, before a new code may be requested
                    tCountdown = new QualatecTimerCountdown(
                            60000L,
                            1000L,
                            getVerificationCode);
                    tCountdown.start();
                    // Clears any code typed earlier, since a new one is being issued.
                    verificationCode.setText("");
                    new VerifyTask().execute();
                }

                break;
            case R.id.service_content:
                UIManagementModule.startActivity(this, ServiceContentActivity.class, null);
                break;
            case R.id.register:
                if (isServiceChecked) {
                    String userName = userNameEditText.getText().toString().trim();
                    String password = passwordEditText.getText().toString().trim();
                    String verifyNum = verificationCode.getText().toString().trim();
                    if (Third_partyCapacity.checkUserName(userName, noticeTextView)
                            && Third_partyCapacity.checkPassword(password, noticeTextView)) {
                        // The typed code must equal the stored one exactly. If verifyCode is null
                        // (no request yet, or the last request failed), this check always fails.
                        if (verifyCode == null || !verifyCode.equals(verifyNum)) {
                            noticeTextView.setText("请输入正确的验证码");
                            verificationCode.setText("");
                            // Leaves the switch without starting RegTask.
                            break;
                        }

                        // register() sends the typed code to the server again, alongside the name
                        // and password.
                        new RegTask().execute();
                    }
                } else {
                    noticeTextView.setText("请勾选服务协议");
                }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it no longer updates the button once the activity is gone.
        if (tCountdown != null) {
            tCountdown.cancel();
        }
        super.onDestroy();
    }

    class RegTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNetDialog(this);
        }

        @Override
        protected String doInBackground(String... params) {
            register();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a task that was not cancelled handles the response and dismisses the dialog.
            if (!isCancelled()) {
                if (regResult != null) {
                    try {
                        // RESULTCODE "0" means success; any other value shows RESULTDESC in a
                        // toast. A missing key throws JSONException, which is logged and leaves
                        // the screen open.
                        if (regResult.getString("RESULTCODE").equals("0")) {
                            MobclickAgent.onEvent(RegisteredActivity.this,"pllregister");
                            JSONObject registerInfo = regResult.getJSONObject(
                                    "REGISTERINFO");
                            UserOperate.readUserInfo(registerInfo);
                            // Stores the untrimmed field texts, while the request itself sent
                            // trimmed values.
                            PiaolalaRuntime.saveUserInfo(
                                    RegisteredActivity.this,
                                    userNameEditText.getText().toString(),
                                    passwordEditText.getText().toString());
                            Toast.makeText(RegisteredActivity.this,
                                    "恭喜，您的账户注册成功",
                                    PiaolalaRuntime.TOAST_DURATION).show();
                            // Result code 1 tells the caller that registration succeeded.
                            setResult(1);
                            finish();
                        } else {
                            String errorMessage = regResult.getString("RESULTDESC");
                            Toast.makeText(RegisteredActivity.this, errorMessage,
                                    PiaolalaRuntime.TOAST_DURATION).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                dismissNetDialog();
                super.onPostExecute(result);
            }
        }
    }

    class VerifyTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNetDialog(this);
        }

        @Override
        protected String doInBackground(String... params) {
            getVerifyCode();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // With no response, only the dialog is dismissed, and the countdown keeps the button
            // disabled.
            if (verifyResult != null) {
                try {
                    if (verifyResult.getString("RESULTCODE").equals("0")) {
                        // Kept for the local comparison in onClick.
                        verifyCode = verifyResult.getString("VERIFYCODE");
                        beginTime = System.currentTimeMillis();
                    } else {
                        String errorMessage = verifyResult.getString("RESULTDESC");
                        Toast.makeText(RegisteredActivity.this, errorMessage,
                                Toast.LENGTH_LONG).show();
                        // On a server error the countdown is cancelled and the button restored, so
                        // the user can retry at once.
                        tCountdown.cancel();
                        getVerificationCode.setText("获取验证码");
                        getVerificationCode.setBackgroundResource(R.drawable.get_checking_code);
                        getVerificationCode.setEnabled(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dismissNetDialog();
            super.onPostExecute(result);
        }
    }

    private boolean checkTime(long nowTime, long beginTime) {
        // Elapsed whole seconds: 59999 ms gives 59 and returns true, while 60000 ms gives 60 and
        // returns false.
        long time = (nowTime - beginTime) / 1000;
        return time < 60 ? true : false;
    }

    private void register() {
        String userName = userNameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        // Runs on the background thread and reads the views' text from there.
        regResult = UserOperate.register(userName, password,
                verificationCode.getText().toString().trim());
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking only clears the flag; the notice text is cleared only when the box becomes
        // checked.
        this.isServiceChecked = isChecked;
        if (isServiceChecked) {
            noticeTextView.setText("");
        }
    }

    private void getVerifyCode() {
        String userName = userNameEditText.getText().toString().trim();
        // The code request is keyed only by the trimmed user name.
        verifyResult = UserOperate.getVerifyCode(userName);
    }
}
