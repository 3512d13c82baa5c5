/*
 * Shows the personal health information page with a title bar whose left button, labelled with the
 * health tab name, switches the main tabs to the health tab and closes this page, while the right
 * button is hidden.
 */
package com.calvidor.mhub.nethospital.health;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.util.AppConstants;
import com.calvidor.mhub.nethospital.view.TitleBar;

//个人健康信息页面
public class PersionHealthyActivity extends Activity {

	private TitleBar  mTitleBar ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.page_personhealth);
		initTitleBar();

	}

	/**
	 * Must run after setContentView, because it looks up persionhealth_titlebar in the inflated
	 * layout.
	 */
	protected void initTitleBar() {
		mTitleBar = findViewById(R.id.persionhealth_titlebar);
		mTitleBar.setButtonLeft(View.VISIBLE,getResources().getString(R.string.main_tab_str_healthy),R.drawable.btn_style_nature);
		mTitleBar.setButtonRight(View.GONE,"",0);
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AppConstants.instance.setCurrentTabByTag(AppConstants.TAB_TAG_HEALTH);
				PersionHealthyActivity.this.finish();
			}

		});
		mTitleBar.setTextViewCenter("个人健康信息");

	}
}
