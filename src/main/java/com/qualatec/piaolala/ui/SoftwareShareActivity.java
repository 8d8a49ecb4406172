/*
 * Sends a text message to one phone number. The user types a number or picks one from
 * ContactActivity, then enters the content. The click handler validates both and stores them in
 * receive and shareContent. ShareTask then sends them off the UI thread through QualatecSmsManager
 * and leaves the outcome in flag. onPostExecute shows a toast and closes the screen only on
 * success.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.QualatecSmsManager;
import com.qualatec.piaolala.ui.base.BaseActivity;

public class SoftwareShareActivity extends BaseActivity{
    private EditText receivEditText;
    private EditText shareContentEditText;
    private Button sendButton;
    private ImageView addButton;
    private String receive, shareContent;
    /**
     * Send outcome, written by sendMessage on the background thread and read in onPostExecute.
     */
    private boolean flag;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.software_share);
        receivEditText = (EditText) findViewById(R.id.receive_num);
        shareContentEditText = (EditText) findViewById(R.id.share_content);
        receivEditText.setEnabled(PiaolalaRuntime.editTextStatus);
        shareContentEditText.setEnabled(PiaolalaRuntime.editTextStatus);
        sendButton = (Button) findViewById(R.id.share_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                receive = receivEditText.getText().toString().trim();
                // Only the length is checked, so any 11 characters after trimming pass; "138 0000
                // 0000" is 13 characters and is rejected.
                if (receive == null || receive.length() != 11) {
                    Toast.makeText(SoftwareShareActivity.this,
                            "手机号错误",
                            PiaolalaRuntime.TOAST_DURATION).show();
                    return;
                }

                shareContent = shareContentEditText.getText().toString().trim();
                // Content made only of whitespace trims to empty and is rejected.
                if (shareContent == null || shareContent.length() == 0) {
                    Toast.makeText(SoftwareShareActivity.this,
                            "分享内容不能为空",
                            PiaolalaRuntime.TOAST_DURATION).show();
                    return;
                }
                new ShareTask().execute();
            }
        });

        addButton = (ImageView) findViewById(R.id.receive_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 0 is what onActivityResult matches on.
                startActivityForResult(
                        new Intent(SoftwareShareActivity.this, ContactActivity.class), 0);
            }
        });
    }

    class ShareTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNetDialog(this);
        }

        @Override
        protected String doInBackground(String... params) {
            sendMessage();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before the cancel check, so it also closes for a cancelled
            // task.
            dismissNetDialog();
            if (!isCancelled()) {
                String msg = flag ? "发送成功" : "发送失败";
                Toast.makeText(SoftwareShareActivity.this, msg, PiaolalaRuntime.TOAST_DURATION).show();
                // After a failure the screen stays open with its inputs kept, so the user can
                // retry.
                if(flag){
                    finish();
                }
                super.onPostExecute(result);
            }
        }
    }

    public void sendMessage() {
        QualatecSmsManager sms = new QualatecSmsManager(this);
        // The boolean returned here is the only success signal ShareTask sees.
        flag = sms.sendTextMessage(receive, null, shareContent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any showing tip dialog from the base class is closed on return from the contact picker.
        if (tip != null && tip.isShowing()) {
            tip.dismiss();
        }
        // Only a result for request 0 whose result code is also 0 (the value of RESULT_CANCELED)
        // is used; its "telephone" extra replaces the number field's text.
        if (resultCode == 0 && requestCode == 0) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String telephone = bundle.getString("telephone");
                    receivEditText.setText(telephone);
                }
            }
        }
    }
}
