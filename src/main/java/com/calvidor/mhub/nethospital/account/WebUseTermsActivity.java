/*
 * Shows the terms and privacy page in a WebView, or a no-network panel with a retry button when no
 * active network is available. onCreate sets up the title bar, whose left button finishes the
 * screen. findView then sets zoom from the screen density and starts the load, and offline
 * attempts post a message to mhandler, which shows a toast.
 */
package com.calvidor.mhub.nethospital.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.view.TitleBar;

/**
 * 服务条款页面
 *
 */
public class WebUseTermsActivity extends Activity {

    private final static String TAG = LogConsts.TAG_PREFIX + "WebUseTermsActivity";

    private WebView mWebView = null;
    /**
     * The only message code mhandler acts on.
     */
    private static final int NET_NOTUSE = 1;
    private TitleBar mTitleBar = null;
    private LinearLayout NetNotUseView = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        setContentView(com.calvidor.mhub.nethospital.R.layout.page_webview);
        initTitleBar();
        findView();
    }

    //标题栏初始化
    protected void initTitleBar(){
        // The left button just finishes the screen. The right button is hidden but keeps its
        // space, because it is set INVISIBLE rather than GONE.
        mTitleBar = findViewById(com.calvidor.mhub.nethospital.R.id.webview_titlebar);
        mTitleBar.setButtonLeft(View.VISIBLE, getResources().getString(com.calvidor.mhub.nethospital.R.string.back), com.calvidor.mhub.nethospital.R.drawable.btn_style_backmessage);
        mTitleBar.setButtonRight(View.INVISIBLE, "", com.calvidor.mhub.nethospital.R.drawable.btn_style_backmessage);
        mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setTextViewCenter("使用政策和隐私条款");
    }

    private void findView(){

        NetNotUseView = findViewById(com.calvidor.mhub.nethospital.R.id.linearnotnet);
        mWebView=findViewById(com.calvidor.mhub.nethospital.R.id.webview);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        displayScreen();

        // The zoom settings above are applied before the first load starts.
        loadUrl(mWebView,NethospitalConsts.WEB_USE_TERMS);
        //tel: 和 mailto: 链接不在页面内加载
        mWebView.setWebViewClient(new HelloWebViewClient());
    }

    /**
     * Maps the screen density to a default zoom: 120 dpi gives CLOSE, 160 gives MEDIUM, and 240 or
     * any other value gives FAR, so a 320 dpi screen also uses FAR.
     */
    private void displayScreen(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mDensity = metrics.densityDpi;
        if (mDensity==120) {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else if (mDensity == 160) {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if (mDensity == 240) {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }else{
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back finishes the screen; any other key returns false without reaching super.onKeyDown.
        if(keyCode==KeyEvent.KEYCODE_BACK ){
            finish();
            return true;
        }
        return false;
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "onPageStarted.....");
        };
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The check is a substring search anywhere in the URL. A URL containing neither "tel:"
            // nor "mailto:" is loaded into this same WebView and true is returned. For any other
            // URL, false leaves the load to the WebView itself.
            if (url.indexOf("tel:") < 0 && url.indexOf("mailto:") < 0) {
                view.loadUrl(url);
                return true;
            }
            return false;
        }
    }


    /** webview加载连接方法
     * @param webView
     * @param url
     */
    public void loadUrl(final WebView webView, final String url){
        // Offline, the WebView is hidden behind the no-network panel and a toast is posted through
        // mhandler. The refresh button retries the same url, and its listener is bound again on
        // each failed attempt.
        if(isNetworkConnected(this))
        {
            // Resets the title, since an earlier offline attempt replaced it with the not-found
            // text.
            mTitleBar.setTextViewCenter("使用政策和隐私条款");
            NetNotUseView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }else{
            mhandler.sendEmptyMessage(NET_NOTUSE);
            mTitleBar.setTextViewCenter("找不到网页");
            NetNotUseView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            Button refreshbtn = findViewById(com.calvidor.mhub.nethospital.R.id.refresh_netpage);
            refreshbtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    loadUrl(webView,url);
                }
            });
        }
    }

    /**
     * 判断是否有网络
     * @param context
     * @return
     */
    public boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network; otherwise the
        // active network's isAvailable decides.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Created with the activity, so it runs on the main thread; the toast is placed at the bottom
     * centre with no offset.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NET_NOTUSE:
                    Toast netToast = Toast.makeText(WebUseTermsActivity.this, getResources().getString(com.calvidor.mhub.nethospital.R.string.network_not_connected), Toast.LENGTH_LONG);
                    netToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    netToast.show();
                    break;
                default:
                    break;
            }
        }

    };


}
