/*
 * Lets the user send a free-text feedback message and shows the server's reply. The button handler
 * trims the text, refuses it when empty and, with a connection, starts FeedbackTask. The task
 * calls sendFeedback on a background thread, which leaves the server reply in the result field.
 * onPostExecute then reads that field on the UI thread, shows RESULTDESC and closes the screen.
 */
package com.qualatec.piaolala.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户反馈栏界面
 */
public class FeedbackActivity extends BaseActivity {
	private EditText feedbackEditText; // 用户反馈
	private Button comfirmButton;
	/**
	 * Written by sendFeedback in the background and read in FeedbackTask.onPostExecute. It is the
	 * only way the reply reaches the UI thread, since doInBackground returns null.
	 */
	private JSONObject result;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

        feedbackEditText = (EditText)findViewById(R.id.feedback_content);
        /* 只在界面上做了屏蔽，如果在屏蔽的界面上点击发送，测试编辑框的内容 */
        feedbackEditText.setEnabled(PiaolalaRuntime.editTextStatus);

        comfirmButton = (Button) findViewById(R.id.feedback_comfirm);

        comfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = feedbackEditText.getText().toString().trim();
                // trim() does not return null, so only the length test decides; text made only of
                // whitespace counts as empty.
                if (feedback != null && feedback.length() != 0){
                    if(NetUtil.haveInternet(FeedbackActivity.this, true))
                        new FeedbackTask().execute();
                }else {
                    Toast.makeText(FeedbackActivity.this, "意见反馈内容不能为空", PiaolalaRuntime.TOAST_DURATION).show();
                }

            }
        });
    }
	/**
	 * 发送用户反馈信息，返回的JSON对象保存在result中。
	 */
    public void sendFeedback(){
       // The text is read and trimmed again here, on the task's background thread.
       result = UserOperate.sendFeedbackContent(feedbackEditText.getText().toString().trim());
    }

    class FeedbackTask extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNetDialog(this);
        }

        @Override
        protected String doInBackground(String... params) {
            sendFeedback();
            return null;
        }

        @Override
        protected void onPostExecute(String param) {
            dismissNetDialog();
            if (!isCancelled()) {
                // A null reply shows nothing and keeps the screen open for another try. A reply
                // without RESULTDESC makes getString throw; the exception is caught and the screen
                // also stays open.
                if (result != null) {
                    try {
                        String desc = result.getString("RESULTDESC");
                        Toast.makeText(FeedbackActivity.this, desc,PiaolalaRuntime.TOAST_DURATION).show();
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                super.onPostExecute(param);
            }
        }
    }

}
