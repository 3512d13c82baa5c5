/*
 * Shows the first step of password recovery: three underlined text links, one per recovery method.
 * Each link opens Find_PassWordActivity with a find_code of 1, 2 or 3. It also passes on the OrgId
 * and ServiceTip that this activity received from its own launching intent. The back button just
 * finishes the activity.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;

/**
 * 忘记密码页面
 */
public class ForgetPasswordActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "ForgetPasswordActivity";
	private final String FIND_CODE = "find_code";
	private final String KEY_ORGID = "OrgId";
	/**
	 * These codes must match the ones Find_PassWordActivity uses to pick its layout and its
	 * FindType.
	 */
	private final int FIND_ACCOUNT_CODE = 1;
	private final int FIND_IDENTITYCARD_CODE = 2;
	private final int FIND_PHONEANDNAME_CODE = 3;
	private int OrgId = 0;
	private String ServiceTip = "";//密码申请指导信息
	private Button btn_forgetpass = null;
	private TextView tv_find_account = null;
	private TextView tv_find_identitycard =null;
	private TextView tv_find_phoneandname = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)getApplication()).addActivity(this); 
		setContentView(R.layout.forget_password);
		initView();
	}

	/**
	 * 布局初始化
	 */
	private void initView() {
		//获取OrgId
		boolean IsOrgId = getIntent().getExtras().containsKey(KEY_ORGID);
		if (IsOrgId) {
			OrgId = getIntent().getExtras().getInt(KEY_ORGID);
		}
		
		//密码申请指导信息
		boolean isServiceTip = getIntent().getExtras().containsKey("ServiceTip");
		if (isServiceTip) {
			ServiceTip = getIntent().getExtras().getString("ServiceTip");
		}
		
		btn_forgetpass = findViewById(R.id.btn_forgetpass);
		tv_find_account = findViewById(R.id.tv_find_account);
		tv_find_identitycard = findViewById(R.id.tv_find_identitycard);
		tv_find_phoneandname = findViewById(R.id.tv_find_phoneandname);
		// Underlined so the three method labels look like links; each also gets this activity as
		// its click listener.
		underLine(tv_find_account);
		underLine(tv_find_identitycard);
		underLine(tv_find_phoneandname);
		btn_forgetpass.setOnClickListener(this);
		tv_find_account.setOnClickListener(this);
		tv_find_identitycard.setOnClickListener(this);
		tv_find_phoneandname.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		// The intent is built for every click but is started only by the three link cases. The
		// back button finishes without it.
		Intent intent = new Intent(this, Find_PassWordActivity.class);
		switch (v.getId()) {
		case R.id.btn_forgetpass:
			this.finish();
			break;
		case R.id.tv_find_account:
			intent.putExtra(FIND_CODE, FIND_ACCOUNT_CODE);
			intent.putExtra(KEY_ORGID, OrgId);
			// Passed on unchanged, including the default "" when no tip came in.
			// Find_PassWordActivity then leaves its message text as it is.
			intent.putExtra("ServiceTip", ServiceTip);
			startActivity(intent);
			break;
		case R.id.tv_find_identitycard:
			intent.putExtra(FIND_CODE, FIND_IDENTITYCARD_CODE);
			intent.putExtra(KEY_ORGID, OrgId);
			intent.putExtra("ServiceTip", ServiceTip);
			startActivity(intent);
			break;
		case R.id.tv_find_phoneandname:
			intent.putExtra(FIND_CODE, FIND_PHONEANDNAME_CODE);
			intent.putExtra(KEY_ORGID, OrgId);
			intent.putExtra("ServiceTip", ServiceTip);
			startActivity(intent);
			break;

		default:
			break;
		}

	}
	/**
	 * 文字加下划线
	 * @param tv  要加下划线的控件
	 */
	private void underLine(TextView tv){
		// The underline is added to the paint flags already set.
		tv.getPaint().setFlags(tv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

	}

}
