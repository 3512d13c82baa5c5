/*
 * Message-section screen that only shows the checkup layout; unlike its sibling screens it sets up
 * no title bar.
 */
package com.calvidor.mhub.nethospital.message;

import android.os.Bundle;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;

public class CheckupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		super.setContentView(R.layout.page_checkup);
	}

}
