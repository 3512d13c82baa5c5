/*
 * Shows a web page in a WebView after getting a position from the Baidu location client, and adds
 * the longitude and latitude to the page address as the Ix and Iy query parameters. onCreate
 * starts locating, waits ten seconds on a background thread, then on the main thread builds a list
 * URL and a map URL from the intent's "url" extra and loads the list URL. Pages call back through
 * the "android" JavaScript bridge: PageCall posts the title to mHandler and stores a back URL, and
 * LoginJsNotify reloads after a server response. Page loads go through loadUrl, which swaps in an
 * offline view when no network is available. Location updates keep overwriting point_x/point_y
 * until onDestroy stops the client.
 */
package com.calvidor.mhub.nethospital.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.message.MessageActivity;
import com.calvidor.mhub.nethospital.util.Tools;
import com.calvidor.mhub.nethospital.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView数据加载
 *
 */
@SuppressLint("JavascriptInterface")
public class LocateWebActivity extends Activity {
	
	private static final String TAG = LogConsts.TAG_PREFIX + LocateWebActivity.class.getSimpleName();
	private WebView mWebView = null;
	private TitleBar mTitleBar = null;
	private LinearLayout NetNotUseView = null;
	/**
	 * Message codes for mHandler: TITLE_MSG carries the page title in obj, and NET_NOTUSE shows
	 * the offline toast.
	 */
	private static final int TITLE_MSG = 0;//更改标题
	private static final int NET_NOTUSE = 1;
	/**
	 * point_x holds the longitude and point_y the latitude; both stay -1 until a network-type fix
	 * arrives, and then appear in URLs as "-1.0".
	 */
	private double point_x = -1;
	private double point_y = -1;
	private String nowUrl = new String();
	private long visittime = 0;//访问时间，进入时的时间
	/**
	 * Last address passed to loadUrl, even when offline; onPause records it with the title.
	 */
	private String pageurl;
	/**
	 * Set when the page console reports that PageSetting is undefined; while true,
	 * shouldOverrideUrlLoading opens no native progress dialog. onPageFinished resets it.
	 */
	private boolean bshowjsPD = false;
	private String backUrl = new String();
	/**
	 * True after the map URL was loaded; while true, each title update hides the right button.
	 */
	private boolean bHideRightBtn = false;
	private CustomProgressDialog dialog;
	private String title;
	/**
	 * Both are built once, after the location wait: for a url extra P they become P +
	 * "?Ix=116.4&Iy=39.9" and P + "Map?Ix=116.4&Iy=39.9".
	 */
	private StringBuilder subURL;
	private StringBuilder MapURL;
	private String postUrl;

	/**
	 * 动作:初次进入，都会调用此函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 ((NetHospitalBaseApplication)getApplication()).addActivity(this);
		setContentView(R.layout.page_webview);
		showProgressDialog();
		initTitleBar();
		findView();
		// Needs the intent to carry extras, because getExtras() is dereferenced directly.
		if(getIntent().getExtras().containsKey("url")){
			postUrl=getIntent().getExtras().getString("url");
			// Locating starts before the wait so that fixes can arrive during the sleep.
			getXYNowPointBaidu();
			new Thread(){
				public void run() {
					try {
						// Fixed ten-second wait; whatever point_x/point_y hold at that moment goes
						// into both URLs, or -1 if no network fix has arrived yet.
						Thread.sleep(10000);
						// 等待定位结果后在主线程加载页面
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								subURL = new StringBuilder(postUrl);
								MapURL = new StringBuilder(postUrl);
								 subURL.append("?Ix="+ point_x + "&Iy=" + point_y);
								 MapURL.append("Map?Ix="+ point_x + "&Iy=" + point_y);
								 if(!Util.isNullOrEmpty(subURL.toString())){
									 loadUrl(mWebView,subURL.toString());
										// HelloWebViewClient is only installed here, so dialog
										// closing on page finish and link routing take effect from
										// the delayed load onward.
										mWebView.setWebViewClient(new HelloWebViewClient());
								 }else {
									closeProgressDialog();
									Tools.displayToast(LocateWebActivity.this, "加载失败...请重试");
								}
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}else{
			// Without a "url" extra nothing is loaded; only the dialog is closed.
			closeProgressDialog();
		}
	}

	@Override
	protected void onResume() {
		// Start of the visit that onPause records as a duration.
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "onResume()开始时间"+ visittime);
		MessageActivity.removeCallNotification();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.i(TAG, "ItiemMessageActivity  onPause()");
		
		long currentTime = System.currentTimeMillis();
		// Both branches record the span from visittime to now with the current title and the last
		// loaded address.
		if (Tools.isScreenOn(LocateWebActivity.this)) {
			Tools.pageRecordMethod(LocateWebActivity.this, visittime,
					currentTime, title, pageurl);
		} else {
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			Tools.pageRecordMethod(LocateWebActivity.this, visittime,
					currentTime, title, pageurl);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 停止定位: 注销监听, 不再每5秒定位
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(myListener);
			mLocationClient.stop();
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void findView() {
		NetNotUseView = findViewById(R.id.linearnotnet);
		mWebView = findViewById(R.id.webview);
		mWebView.requestFocusFromTouch();
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(true); // 支持缩放
		webSettings.supportMultipleWindows();
		webSettings.setAllowFileAccess(true);

		webSettings.setBuiltInZoomControls(true); // //设置内置得缩放控件
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setLoadsImagesAutomatically(true);

		// Exposes this activity to page scripts as window.android, so they can call the methods
		// annotated with @JavascriptInterface: PageCall and LoginJsNotify.
		mWebView.addJavascriptInterface(this, "android");
		 //启用数据库
		webSettings.setDatabaseEnabled(true);
		// A private app directory is used as the geolocation database path set below.
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		//启用地理定位
		webSettings.setGeolocationEnabled(true);
		//设置定位的数据库路径
		webSettings.setGeolocationDatabasePath(dir);
		 //启用DOM storage API功能
		webSettings.setDomStorageEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				view.requestFocus();
			}
			@SuppressLint("NewApi")
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Logcat.i(TAG, consoleMessage.message());
				// Detects pages that do not define PageSetting, the function that
				// showJSProgressDialog calls after each page load.
				if (consoleMessage.message().indexOf(
						"PageSetting is not defined") != -1) {
					bshowjsPD = true;
				}
				return super.onConsoleMessage(consoleMessage);
			}
			
				@Override  
		        public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback) {  
		            // Grants geolocation only to origins accepted by Tools.isOwnSite, and passes
		            // false for retain so that the grant is not remembered.
		            callback.invoke(origin, Tools.isOwnSite(origin), false);// 只许本应用站点的页面定位
		            super.onGeolocationPermissionsShowPrompt(origin, callback);  
		        }  
		});
		displayScreen();
	}

	private void displayScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Maps screen density to the default zoom: low gives CLOSE, medium gives MEDIUM, and high
		// or any other density gives FAR.
		int mDensity = metrics.densityDpi;

		if (mDensity == DisplayMetrics.DENSITY_LOW) {
			mWebView.getSettings().setDefaultZoom(ZoomDensity.CLOSE);
		} else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
			mWebView.getSettings().setDefaultZoom(ZoomDensity.MEDIUM);
		} else if (mDensity == DisplayMetrics.DENSITY_HIGH) {
			mWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
		} else {
			mWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
		}
	}

	/**
	 * js中调用此方法
	 * 
	 * @param title
	 *            网页标题
	 * @param url
	 *            网页url
	 */
	@JavascriptInterface
	public void PageCall(String title, String url, String backUrl) {
		// Called on the JavaScript thread, so the title is posted to mHandler and applied to the
		// title bar on the main thread.
		Message msg = Message.obtain();
		msg.what = TITLE_MSG;
		msg.obj = title;
		mHandler.sendMessage(msg);
		nowUrl = url;
		this.backUrl = backUrl;
		// backUrl must not be null. A back address "B" becomes "B?Ix=116.4&Iy=39.9"; an empty one
		// stays empty, and then goBack finishes the activity.
		if (!this.backUrl.equals("")) {
			this.backUrl = this.backUrl + "?Ix="
					+ point_x + "&Iy=" + point_y;
		}
	}

	protected void initTitleBar() {
		mTitleBar = findViewById(R.id.webview_titlebar);
		mTitleBar.setButtonLeft(View.VISIBLE, getResources().getString(R.string.back),
				R.drawable.btn_style_backmessage);
		mTitleBar.setButtonRight(View.VISIBLE, getResources().getString(R.string.web_page_rightbtn_text),
				R.drawable.title_btn_style);

		// The left button dismisses the dialog and then steps back to backUrl or closes the
		// activity.
		mTitleBar.mButtonLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				goBack();
			}
		});
		mTitleBar.mButtonRight.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// MapURL stays null until the delayed load has run, so before that the right
				// button does nothing.
				if(MapURL != null && !Util.isNullOrEmpty(MapURL.toString())){
					 Logcat.i(TAG+",,MapURL", MapURL.toString());
					 loadUrl(mWebView,MapURL.toString());
					 // Marks map mode so that the next title update hides the right button.
					 bHideRightBtn = true;
				 }
			}
		});
		mTitleBar.setTextViewCenter("");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Back always closes the activity, even when a backUrl exists; other keys return false and
		// are not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bHideRightBtn) {
				bHideRightBtn = false;
			}
			dialog.dismiss();
			finish();
			bRet = true;
		}

		return bRet;
	}

	/**
	 * 
	 * 提示对话框
	 */
	private void showProgressDialog() {
		if (dialog != null)
			closeProgressDialog();// 先关掉前一个进度框, 换掉字段后就关不到它了
		 // Created before the isFinishing check, so closeProgressDialog always has a dialog to
		 // test.
		 dialog = new CustomProgressDialog(this,R.style.loading_dialog);
		if(!isFinishing())
			dialog.show(true, "正在加载.....");
	}

	private void closeProgressDialog() {
		// Relies on showProgressDialog having run first; onCreate calls it before anything else
		// can close the dialog.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Created on the main thread in a field initializer, so its messages are handled on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TITLE_MSG:
				String title = (String) msg.obj;
				LocateWebActivity.this.title = title;
				mTitleBar.setTextViewCenter(LocateWebActivity.this.title);
				if (bHideRightBtn) {
					mTitleBar.setButtonRight(View.INVISIBLE,
							getResources().getString(
									R.string.web_page_rightbtn_text),
							R.drawable.title_btn_style);
				}
				break;
			case NET_NOTUSE:
				Toast netToast = Toast.makeText(LocateWebActivity.this,
						getResources().getString(R.string.network_not_connected), Toast.LENGTH_LONG);
				netToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				netToast.show();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * JS调用的函数
	 * 
	 * @param result
	 *            服务器信息的json字符串
	 */
	@JavascriptInterface
	public void LoginJsNotify(final String result) {
		// 由JS线程调用: WebView和控件只能在主线程操作
		runOnUiThread(new Runnable() { public void run() {
		// With no hospital info the server result is ignored.
		if (ToolHelp.getInstance().getHospitalInfo() != null) {
			int iSuccess = NethospitalUtil.parseJsonServerInfo(result, ToolHelp.getInstance()
					.getHospitalInfo().getHospitalID(), LocateWebActivity.this);
			// Only results 0 and 4 are acted on; any other code leaves the page unchanged.
			if (iSuccess == 0) {
				if (backUrl != null && !backUrl.trim().equals("")) {
					loadUrl(mWebView, backUrl);
				} else {
					// Falls back to the original "url" extra, which carries no Ix/Iy parameters.
					final String url = getIntent().getExtras().getString("url");
					loadUrl(mWebView, url);
				}
			} else if (iSuccess == 4) {
				String version = getResources().getString(R.string.version);// 版本
				// Removes the last dotted segment, so "2.3.1" becomes "2.3"; the version resource
				// must contain a dot, or substring(0, -1) throws.
				int index = version.lastIndexOf(".");
				version = version.substring(0, index);
				String webUrl = NethospitalUtil.redirect(
						ToolHelp.getInstance().getUserInfo(),
						ToolHelp.getInstance().getHospitalInfo()
								.getMobileSiteUrl(), version);
				loadUrl(mWebView, webUrl);
				// Clears history so that the redirect page has no earlier pages behind it.
				mWebView.clearHistory();
			}
		}
		}});
	}

	private void goBack() {
		if (bHideRightBtn) {
			bHideRightBtn = false;
		}
		if (backUrl != null && !backUrl.trim().equals("")) {
			mTitleBar.setButtonRight(View.VISIBLE, getResources().getString(
					R.string.web_page_rightbtn_text),
					R.drawable.title_btn_style);
			loadUrl(mWebView, backUrl);
		} else {
			finish();
		}
	}

	/**
	 * 加载URL，无网络时显示无网络页面
	 * 
	 * @param webView
	 *            WebView控件实例
	 * @param url
	 *            加载页面的地址
	 */
	public void loadUrl(final WebView webView, final String url) {

		// pageurl is recorded before the network check, so an offline attempt is still what
		// onPause logs.
		pageurl = url;
		boolean netConnected = isNetworkConnected(LocateWebActivity.this);
		if (!netConnected) {
			closeProgressDialog();
			mHandler.sendEmptyMessage(NET_NOTUSE);
			// Sets the "not found" title and clears backUrl, so the back button then finishes the
			// activity.
			PageCall("找不到网页", url, "");
			NetNotUseView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			Button refreshbtn = findViewById(R.id.refresh_netpage);
			// The refresh button retries this same address and WebView, going through the same
			// network check.
			refreshbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadUrl(webView, url);
					
				}
			});
		} else {
			NetNotUseView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		}
	}

	private class HelloWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Each finished page closes the native dialog and then sends LoadProgressDisable=true
			// to the page's PageSetting.
			closeProgressDialog();
			
			bshowjsPD = false;
			showJSProgressDialog(true);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Opens the native dialog only when the page has not shown that it lacks PageSetting.
			if (!bshowjsPD)
				showProgressDialog();
			if (Tools.isOwnSite(url))
				
				loadUrl(view, url);
			else {
				// 其他网站、电话、邮件等地址交给系统, 不在带JS桥的WebView内加载; 不留下进度框
				closeProgressDialog();
				Tools.openInSystem(LocateWebActivity.this, url);
			}
			
			// Returning true stops the WebView from navigating by itself; own-site addresses are
			// loaded through loadUrl instead, with its offline handling.
			return true;
		}
	}

	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null active network means no connection; a null context also gives false.
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	public void onCreate() {
	}
	/**
	 * 获取当前位置
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener;
	public void getXYNowPointBaidu() {
		// Uses the application context so that the client does not hold this activity.
		mLocationClient = new LocationClient(LocateWebActivity.this.getApplicationContext());
		myListener = new MyLocationListener();
		mLocationClient.registerLocationListener(myListener);
		setLocationOption();
		mLocationClient.start();
		// requestLocation is called only once the client reports that it has started.
		if (mLocationClient != null
				&& mLocationClient.isStarted())
			mLocationClient.requestLocation();
	}
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		// 设置定位模式：高精度模式，低功耗模式和仅设备模式
		option.setLocationMode(LocationMode.Hight_Accuracy);
		// 设置返回经纬度坐标类型
		option.setCoorType("bd09ll");
		// 设置发起定位请求的间隔时间:int 单位ms
		option.setScanSpan(5000);
		option.setServiceName("com.baidu.location.hospital.service");
		// 接收地址信息
		option.setIsNeedAddress(true);
		// 返回的定位结果包含手机机头的方向
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
	}
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			
			if (location != null) {
				int error = location.getLocType();
				// Only network-based fixes are kept; a result of any other type, such as GPS,
				// resets both values to -1.
				if (error == BDLocation.TypeNetWorkLocation) {
					// Longitude goes to x and latitude to y, in the bd09ll coordinates set in
					// setLocationOption.
					point_x = location.getLongitude();
					point_y = location.getLatitude();
				} else {
					point_x = -1;
					point_y = -1;
				}
				Logcat.i(TAG, "point_x-->" + point_x + ",point_y-->"
						+ point_y + "error:" + error);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poi) {
		}
	}
	/**
	 * 显示JS页面内进度条 control = true 由JS 页面控制
	 */
	
	public void showJSProgressDialog(boolean bShow) {
		// Builds {"LoadProgressDisable":true} for true and passes it as a single-quoted string to
		// the page function PageSetting.
		JSONObject ret = new JSONObject();
		try {
			ret.put("LoadProgressDisable", bShow);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String result = ret.toString();
		Logcat.i(TAG, result);
		// If the page has no PageSetting, the console error sets bshowjsPD through
		// onConsoleMessage.
		mWebView.loadUrl("javascript:PageSetting('" + result + "')");
	}
}
