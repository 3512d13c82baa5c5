/*
 * Lets the user pick one of three sex options and hands the pick back to the calling activity. A
 * row click, or a matching "unknow" extra, makes that option's check image visible and hides the
 * other two. The save button and the title bar's right button then read which image is visible and
 * return that row's label text as "sex_value" with RESULT_OK. The back button returns
 * RESULT_CANCELED, and each span from resume to pause is recorded as a page visit.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.TitleBar;

/**
 * 性别选择页面
 */
public class ChooseSexActivity extends Activity implements OnClickListener {

	private static final String TAG = "ChooseSexActivity";
	private TitleBar mTitleBar = null;
	/**
	 * Check marks, one per option; which of them is VISIBLE is the only record of the current
	 * choice, and getResult reads it back.
	 */
	private ImageView iv_man, iv_woman, iv_unknow;
	private RelativeLayout rl_per_man, rl_per_woman, rl_per_unknow;
	/**
	 * Option labels; their trimmed text is both the value getResult returns and what getparamValue
	 * matches the incoming extra against.
	 */
	private TextView tv_per_man, tv_per_woman, tv_perunknow;
	/**
	 * Last value computed by getResult; stays null until getResult finds a visible check mark.
	 */
	private String Result_sex = null;
	/**
	 * Set in onResume and used by onPause as the start time of the recorded visit.
	 */
	private long visittime = 0;
	private Button btn_sex_save = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)getApplication()).addActivity(this);
		setContentView(R.layout.page_choosesex);
		initTitleBar();
		btn_sex_save = findViewById(R.id.btn_sex_save);
		// Save returns the label of the visible check mark; getResult is called once for the log
		// and once for the extra, and both calls give the same value because nothing changes
		// between them.
		btn_sex_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.i("tag", "Result_sex==" + getResult());
				Intent it = new Intent();
				it.putExtra("sex_value", getResult());
				setResult(RESULT_OK, it);
				finish();
			}
		});

		rl_per_man = findViewById(R.id.rl_per_man);
		rl_per_woman = findViewById(R.id.rl_per_woman);
		rl_per_unknow = findViewById(R.id.rl_per_unknow);
		rl_per_man.setOnClickListener(this);
		rl_per_woman.setOnClickListener(this);
		rl_per_unknow.setOnClickListener(this);
		iv_man = findViewById(R.id.iv_man);
		iv_woman = findViewById(R.id.iv_woman);
		iv_unknow = findViewById(R.id.iv_unknow);
		tv_per_man = findViewById(R.id.tv_per_man);
		tv_per_woman = findViewById(R.id.tv_per_woman);
		tv_perunknow = findViewById(R.id.tv_perunknow);
		// Must run after the label and image views are looked up, since matching the extra reads
		// the labels and changes the images.
		getparamValue();

	}

	@Override
	protected void onResume() {
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "  onResume()开始时间" + visittime);
		// 清除通知
		MessageActivity.removeCallNotification();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.i(TAG, "  onPause()");
		long currentTime = System.currentTimeMillis();
		if(Tools.isScreenOn(this)){
			// Records the visit from the onResume time to now under this page's name and path.
			Tools.pageRecordMethod(this, visittime, currentTime, "性别选择",
					"//app/more/ChooseHealthCenter/LoadHealthCenter/MemberRegister/ChooseSex");
		}else {
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			Tools.pageRecordMethod(this, visittime, currentTime, "性别选择",
					"//app/more/ChooseHealthCenter/LoadHealthCenter/MemberRegister/ChooseSex");
		}
		
		super.onPause();
	}

	/**
	 * Preselects an option when the caller passes the current value in the "unknow" extra; with no
	 * extra, the check images stay as the layout defines them.
	 */
	private void getparamValue() {
		if (getIntent().hasExtra("unknow")) {
			String unknow = getIntent().getStringExtra("unknow");
			setImageVisible(unknow);
		}
	}

	@Override
	public void onClick(View v) {
		// Each row maps to its own check image, so tapping anywhere on a row selects that option.
		switch (v.getId()) {
		case R.id.rl_per_man:
			setImageVisible(iv_man);
			break;
		case R.id.rl_per_woman:
			setImageVisible(iv_woman);
			break;
		case R.id.rl_per_unknow:
			setImageVisible(iv_unknow);
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the given check image and hides the other two; a view whose id is none of the three
	 * changes nothing.
	 */
	private void setImageVisible(View v) {
		if (v.getId() == R.id.iv_man) {
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.GONE);
			iv_unknow.setVisibility(View.GONE);
		} else if (v.getId() == R.id.iv_woman) {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.VISIBLE);
			iv_unknow.setVisibility(View.GONE);
		} else if (v.getId() == R.id.iv_unknow) {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.GONE);
			iv_unknow.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Picks the option whose trimmed label equals title; for example, if title equals the woman
	 * row's label text, only iv_woman is left visible. Title itself is not trimmed, so a value
	 * with extra spaces matches nothing and leaves the images unchanged.
	 */
	private void setImageVisible(String title) {
		if (tv_per_man.getText().toString().trim().equals(title)) {
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.GONE);
			iv_unknow.setVisibility(View.GONE);
		} else if (tv_per_woman.getText().toString().trim().equals(title)) {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.VISIBLE);
			iv_unknow.setVisibility(View.GONE);
		} else if (tv_perunknow.getText().toString().trim().equals(title)) {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.GONE);
			iv_unknow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the images in the order man, woman, unknown and takes the label of the first visible
	 * one; if none is visible, the previous Result_sex is returned, which is null on first use.
	 */
	private String getResult() {
		if (iv_man.getVisibility() == View.VISIBLE) {
			Result_sex = tv_per_man.getText().toString().trim();
		} else if (iv_woman.getVisibility() == View.VISIBLE) {
			Result_sex = tv_per_woman.getText().toString().trim();
		} else if (iv_unknow.getVisibility() == View.VISIBLE) {
			Result_sex = tv_perunknow.getText().toString().trim();
		}

		return Result_sex;
	}

	protected void initTitleBar() {
		mTitleBar = findViewById(R.id.sex_titlebar);
		mTitleBar.setButtonLeft(View.VISIBLE, getResources().getString(
				R.string.back), R.drawable.btn_style_backmessage);
		// The right button is hidden but still wired to the same result logic as the save button.
		mTitleBar.setButtonRight(View.GONE, "确定", R.drawable.title_btn_style);
		mTitleBar.mButtonLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back attaches no data, so the caller only sees RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mTitleBar.mButtonRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("tag", "Result_sex==" + getResult());
				Intent it = new Intent();
				it.putExtra("sex_value", getResult());
				setResult(RESULT_OK, it);
				finish();
			}
		});
		mTitleBar.setTextViewCenter("性别");
	}

}
