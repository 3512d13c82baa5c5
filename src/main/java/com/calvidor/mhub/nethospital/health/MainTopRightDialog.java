/*
 * Shows a small popup with two actions: opening a new consultation, or scanning a QR code. Any
 * touch not consumed by one of its views closes it. A scan whose text contains the expert
 * information path is turned into a URL on the current hospital's mobile site and returned to the
 * caller with RESULT_OK; any other scan only shows a toast. After any successful scan, a broadcast
 * asks the web view to hide its right button and the popup finishes.
 */
package com.calvidor.mhub.nethospital.health;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.util.CaptureActivity;
import com.calvidor.mhub.nethospital.util.Tools;

import java.net.URLEncoder;

//健康空间tab页面右上角加号对应的Avtivity
public class MainTopRightDialog extends Activity implements View.OnClickListener {
	private LinearLayout main_dialog_layout; // 提问组件
	private LinearLayout llayout_besom = null;// 扫描组件
	/**
	 * Used as the QrCodeBackUrl value after being stripped of the site base and encoded.
	 */
	private String Myurl = "";// 记录当前的url(没有传入时为空)

	private static final int ATTENTION = 13;
	/**
	 * Defaults to 0 when the extra is absent; only -1 hides the consultation entry.
	 */
	private int isShowzhixun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.main_dialog_layout);

		// 获取传递过来的参数并转成相应的值赋给相对应的变量
		// 两个参数都可以不传(消息页面打开时没有参数)
		boolean isContainKeyUrl = this.getIntent().hasExtra("Myurl");
		if (isContainKeyUrl) {
			Myurl = this.getIntent().getStringExtra("Myurl");
		}
		boolean isShowFlag = this.getIntent().hasExtra("isShowzhixun");
		if (isShowFlag) {
			isShowzhixun = this.getIntent().getIntExtra("isShowzhixun", 0);
		}

		// 从界面中组件赋给对应相应的代码中控件
		main_dialog_layout = findViewById(R.id.main_dialog_layout);
		main_dialog_layout.setOnClickListener(this);
		if (isShowzhixun == -1) {
			main_dialog_layout.setVisibility(View.GONE);
		} else {
			main_dialog_layout.setVisibility(View.VISIBLE);
		}
		llayout_besom = findViewById(R.id.llayout_besom);
		llayout_besom.setOnClickListener(this);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	// 点击事件事件响应
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击咨询事件
		case R.id.main_dialog_layout:
			Intent intent = new Intent(this, ConsultationDialog.class);
			intent.putExtra("isEditConsult", false);
			startActivity(intent);
			// The popup closes right after starting the consultation, so no result is returned on
			// this path.
			finish();
			break;
		// 点击扫描事件
		case R.id.llayout_besom:
			// 打开扫码页面，返回扫码所获得的URL
			Intent openCameraIntent = new Intent(this, CaptureActivity.class);
			openCameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivityForResult(openCameraIntent, ATTENTION);
			break;
		default:
			break;
		}
	}

	/**
	 * 扫描返回的数据处理；进入咨询医生页面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ATTENTION) {
			if (resultCode == RESULT_OK) {
				String ScanResult = data.getExtras().getString(CaptureActivity.RESULT);
				if (ScanResult.indexOf("Medical/Home/ExpertInformation") > 0) {

					// Everything before the expert path is dropped, so a scan of
					// someprefix/Medical/Home/ExpertInformation?id=5 keeps
					// Medical/Home/ExpertInformation?id=5, which is then joined to this hospital's
					// site URL.
					ScanResult = ScanResult.substring(
							ScanResult.indexOf("Medical/Home/ExpertInformation"), ScanResult.length());
					String strWebAddress = ToolHelp.getInstance()
							.getHospitalInfo().getMobileSiteUrl();
					int appHospitalId = ToolHelp.getInstance()
							.getHospitalInfo().getHospitalID();
					// Removing the site base and encoding leaves a value that fits as a single
					// query parameter.
					Myurl = URLEncoder.encode(Myurl.replace(strWebAddress, ""));
					String url = NethospitalUtil.changeWebUri(strWebAddress, ScanResult)
							+ "&QrCodeBackUrl=" + Myurl + "&appHospitalId="
							+ appHospitalId;
					Logger.i("onActivityResult", url);
					Intent intent = new Intent();
					intent.putExtra("url", url);
					this.setResult(Activity.RESULT_OK, intent);
				} else {
					Tools.DisplayToast(this, "您扫描的不是医院专家的二维码!",false);
				}
				// Sent after both matching and non-matching scans, just before finishing.
				Intent IntentBroadHide = new Intent();
				IntentBroadHide.setAction("webviewActivity.hide.rightButton");
				sendBroadcast(IntentBroadHide);
				this.finish();
			}
		}
	}

}
