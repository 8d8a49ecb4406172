/*
 * The About screen with two buttons. One places a phone call to the number in the telephone_num
 * string resource. The other opens a chooser to write an email to a fixed address.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ui.base.BaseActivity;

/**
 * 关于我们界面
 *
 */
public class AboutUsActivity extends BaseActivity {
	
	private Button telephoneButton;
	private Button emailButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
	
		telephoneButton = (Button)findViewById(R.id.telephone);
		telephoneButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				callServiceNum();
				
			}	
		});
		emailButton = (Button)findViewById(R.id.email);
		emailButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				callEmail();
				
			}	
		});
	}
	
	private void callServiceNum(){
		String strMobile = getString(R.string.telephone_num);
		// ACTION_CALL dials at once instead of opening the dialer. Android requires the CALL_PHONE
		// permission for it, and without that permission startActivity throws SecurityException.
		Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ strMobile));
		startActivity(intent);
	}
	
	private void callEmail(){
		Uri uri = Uri.parse("mailto:support@mail.example");
		String[] me = { "support@mail.example" };
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
		startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
	}
}
