/*
 * Shows a static guide screen: on creation it only inflates the ticket_guide layout and holds no
 * state.
 */
package com.qualatec.piaolala.ui;

import android.os.Bundle;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ui.base.BaseActivity;

public class TicketGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ticket_guide);
	}
	
	
}
