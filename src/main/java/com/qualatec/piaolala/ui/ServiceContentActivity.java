/*
 * Shows the static service agreement text, opened from the registration screen's agreement link.
 */
package com.qualatec.piaolala.ui;

import android.os.Bundle;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ui.base.BaseActivity;

public class ServiceContentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_text);
    }
}
