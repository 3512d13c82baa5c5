/*
 * Base activity for the message screens. Each activity is registered with the application object
 * when it is created. Subclasses can call initTitleBar to set up a title bar whose left button
 * selects the "message" tab and closes the screen.
 */
package com.calvidor.mhub.nethospital.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.util.AppConstants;
import com.calvidor.mhub.nethospital.view.TitleBar;

public class BaseActivity extends Activity {

	private TitleBar mTitleBar = null;// 标题栏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);

	}

	/**
	 * 
	 * 方法说明：初始化标题栏部分
	 * 
	 * @param title
	 *            标题栏的标题文字
	 */
	protected void initTitleBar(String title) {

		// Requires a content view that contains message_titlebar, so subclasses call this only
		// after setContentView.
		mTitleBar = findViewById(R.id.message_titlebar);
		// 设置左边按钮可见，并设定显示图片
		mTitleBar.setButtonLeft(View.VISIBLE, getResources().getString(R.string.main_tab_str_message),
				R.drawable.btn_style_backmessage);
		// INVISIBLE hides the right button but keeps its space in the bar, so the centred title
		// does not shift.
		mTitleBar.setButtonRight(View.INVISIBLE, "", R.drawable.btn_style_backmessage);
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppConstants.instance.setCurrentTabByTag("message");
				finish();
			}
		});
		// 设置标题栏TextView的文字
		mTitleBar.setTextViewCenter(title);
	}

}
