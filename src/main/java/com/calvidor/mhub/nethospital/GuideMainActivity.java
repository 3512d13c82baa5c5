/*
 * Decides at launch whether to show a swipeable intro or go straight to LoadActivity, using the
 * "guideData" preferences. onCreate reads the "Explain", "isFirest" and "Version" entries. It then
 * picks showGuideView (the full set of pages, which also adds a home-screen shortcut once),
 * showNewGuideView (a short set shown after an upgrade), or skips both. Both builders fill
 * pageViews and imageViews, which GuidePageChangeListener later reads to move the selected dot and
 * toggle the start and activate buttons. The show click handler records that the intro was seen
 * and saves the current version, so a later launch goes straight to LoadActivity.
 */
package com.calvidor.mhub.nethospital;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.calvidor.mhub.nethospital.adapter.GuidePageAdapter;
import com.calvidor.mhub.nethospital.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.upgrade.UpdateUtil;
import com.calvidor.mhub.nethospital.lib.utils.Util;
import com.calvidor.mhub.nethospital.util.Tools;

import java.util.ArrayList;

/**
 * 引导界面
 */
public class GuideMainActivity extends Activity {
    private int currentIndex;
    /**
     * 该ViewPager是引导界面中的显示页面的
     */
    private ViewPager viewPager;
    /**
     * 底部的小圆点的容器ViewGroup
     */
    private ViewGroup group;
    /**
     * 该mian布局包含了ViewPager页面容器container和表示进度点的容器group
     */
    private ViewGroup main;
    /**
     * 小圆点
     */
    private ImageView imageView;
    /**
     * 小圆点数组
     */
    private ImageView[] imageViews;
    /**
     * 引导界面的每个界面布局
     */
    private ArrayList<View> pageViews;
    /**
     * 是否第一次进入
     */
    boolean isFirst;
    /**
     * 用于保存用户设置
     */
    SharedPreferences sharedPreferences;
    /**
     * Copied from the "Explain" preference in onCreate; while it is true, the page listener hides
     * both action buttons, so the guide can only be browsed.
     */
    boolean isExplain = false;
    SharedPreferences.Editor editor;
    
    /**
     * The start button comes from the item04 layout and the activate button from item06. Both are
     * looked up while the pages are built, and afterwards only their visibility changes.
     */
    private Button button = null;
    private Button btn_activate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication)getApplication()).addActivity(this);

        // "isFirest" defaults to true, so a fresh install shows the full guide until show() writes
        // false.
        sharedPreferences = getSharedPreferences("guideData", Context.MODE_PRIVATE);
        isFirst = sharedPreferences.getBoolean("isFirest", true);
        // The Explain request lasts for one launch only: the flag is cleared right after the guide
        // is shown, so the next launch follows the normal first-run or version path.
        isExplain = sharedPreferences.getBoolean("Explain", false); 
        if (isExplain) {
        	showGuideView();
        	sharedPreferences.edit().putBoolean("Explain", false).commit();   
        }
        else {
	        if (isFirst) {
	            showGuideView();
	        } else {
	            String LocalVersion = sharedPreferences.getString("Version", "");
	            String CurrentVersion = getString(R.string.version);
	            // The versions are compared part by part as numbers, so a stored "1.9" is lower
	            // than a current "1.10".
	            int result = UpdateUtil.compareVersion(LocalVersion, CurrentVersion);
	            // Example: stored "1.10" with current "1.10" gives 0 and goes straight to
	            // LoadActivity, while stored "1.9" with current "1.10" is lower and shows the
	            // upgrade pages instead.
	            if (result == 0 || result >= 1) {
	                Intent intent = new Intent (GuideMainActivity.this, LoadActivity.class);
	                startActivity(intent);
	                // Finishing removes the guide, so Back from LoadActivity does not return to
	                // it.
	                finish();
	            } else {
	            	Logger.i("GuideMainActivity", "LocalVersion:" + LocalVersion + ",CurrentVersion:" + CurrentVersion + ",升级之后显示新的功能介绍" + "  :  LocalVersion < CurrentVersion");
	            	showNewGuideView();
	            }
	        }
        }
    }
    
    private void initCheckOldPackageName(){    	
    	boolean isInstall = Tools.CheckOldPackageName(this);
		if(isInstall){
			ShowUnInstallAlert();
		}
    }
    
    private void ShowUnInstallAlert() {
		final DialogBox dialog = new DialogBox(this, 0);
		dialog.setTitle(getResources().getString(R.string.NetHospotal));
		dialog.setMessage("是否卸载掉老版本的网络医院?");
		// 设置不可取消
		dialog.setCancelable(false);
		dialog.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String clickedButton) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DELETE");
				Uri packageURI = Uri
						.parse("package:com.calvidor.mhub.nethospital");
				intent.setData(packageURI);
				startActivity(intent);
			}
		});
		// 将底部两个button设置为隐藏
		dialog.setBtnVisible(2, View.GONE);
		dialog.setBtnVisible(1, View.GONE);
		dialog.getBtnPos().setText(getResources().getString(R.string.pf_ok));
		dialog.show();
	}
    
    
    /***
     * 展现新的引导界面
     */
    private void showNewGuideView() {
    	LayoutInflater inflater = getLayoutInflater();
        // Only two pages are shown here, item05 and item06; item04 is inflated just to reach its
        // start button.
        pageViews = new ArrayList<View>(); 
        View item4view = inflater.inflate(R.layout.item04, null);
        button = item4view.findViewById(R.id.btn_startApplication);
        // 第一次引导页面
        pageViews.add(inflater.inflate(R.layout.item05, null));
        // 第二次引导页面
        View item6view = inflater.inflate(R.layout.item06, null);
        btn_activate = item6view.findViewById(R.id.btn_activate);
        pageViews.add(item6view);         
        // There is one dot per page, so imageViews and pageViews have the same length, which
        // onPageSelected relies on when indexing by page.
        imageViews = new ImageView[pageViews.size()];
        main = (ViewGroup) inflater.inflate(R.layout.main, null);
        viewPager = main.findViewById(R.id.guidePages);
        group = main.findViewById(R.id.viewGroup);
        
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(this);
            // Each dot is 10 by 10 pixels with 20 pixels of side padding. The first dot starts
            // selected because the pager begins at index 0.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            imageView.setPadding(20, 0, 20, 0);
            imageViews[i] = imageView;
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.drawable.point_selected);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.point);
            }
            group.addView(imageViews[i]);
        }

        viewPager.setAdapter(new GuidePageAdapter(pageViews));
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        setContentView(main);
    	
    }

    /***
     * 展现引导界面
     */
    private void showGuideView() {
    	boolean isAddShortCut = sharedPreferences.getBoolean("isAddShortCut", true);
        LayoutInflater inflater = getLayoutInflater();
        // The full guide holds six pages in the order item01, item05, item06, item02, item03,
        // item04, with the start button on item04, the last page.
        pageViews = new ArrayList<View>(); 
        
        // 第一次引导页面
        pageViews.add(inflater.inflate(R.layout.item01, null));
        // 第二次引导页面
        pageViews.add(inflater.inflate(R.layout.item05, null));
        // 第三次引导页面
        View item6view = inflater.inflate(R.layout.item06, null);
        btn_activate = item6view.findViewById(R.id.btn_activate);
        pageViews.add(item6view);        
        pageViews.add(inflater.inflate(R.layout.item02, null));
        pageViews.add(inflater.inflate(R.layout.item03, null));
        // 最后一页
        View item4view = inflater.inflate(R.layout.item04, null);
        button = item4view.findViewById(R.id.btn_startApplication);
        pageViews.add(item4view);
        imageViews = new ImageView[pageViews.size()];
        main = (ViewGroup) inflater.inflate(R.layout.main, null);
        viewPager = main.findViewById(R.id.guidePages);
        group = main.findViewById(R.id.viewGroup);
        
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            imageView.setPadding(20, 0, 20, 0);
            imageViews[i] = imageView;
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.drawable.point_selected);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.point);
            }
            group.addView(imageViews[i]);
        }
        viewPager.setAdapter(new GuidePageAdapter(pageViews));
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        setContentView(main);
        
        // "isAddShortCut" defaults to true and is written false right afterwards, so this shortcut
        // broadcast runs only while that preference is still unset, even if Explain shows the
        // guide again.
        if (isAddShortCut) {
        	String stateFlag = NetHospitalDBHelper.readConfig(this, "AddShortcut");  
        	if (Util.isNullOrEmpty(stateFlag)) {
        		addShortcut();
        	} else {
        		addShortcut();
        	}
        	sharedPreferences.edit().putBoolean("isAddShortCut", false).commit();
        }
    }
    
    /**
     * 给桌面创建快捷方式
     */
    protected void addShortcut(){
    	//创建快捷方式的Intent
        Intent shortcutIntent =new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        //不允许重复创建，这里是false
        shortcutIntent.putExtra("duplicate", false);
        //需要现实的名称
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.NetHospotal));
        //点击快捷图片，运行的程序主入口
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shortcut targets this activity's class by name, so tapping it runs the guide
        // decision in onCreate again. The "duplicate" extra set to false asks the launcher not to
        // add a second copy.
        intent2.setComponent(new ComponentName(getApplicationContext().getPackageName(), this.getClass().getName()));
        
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
        
        //快捷图片，然后发送广播
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.xys_ico));
        sendBroadcast(shortcutIntent);
        // LoadActivity checks this same "AddShortcut" entry, so it will not broadcast another
        // shortcut once this value is stored.
        NetHospitalDBHelper.writeConfig(this, "AddShortcut", "1");	
    }
    
    
    /**
     * 开始体验按钮点击事件
     * @param v
     */
    public void show(View v) {
    	// Writing "isFirest" as false together with the current version means the next onCreate
    	// takes the version path and, with equal versions, skips the guide.
    	editor = sharedPreferences.edit();
    	editor.putBoolean("isFirest", false);
    	editor.commit();
    	String CurrentVersion = getString(R.string.version);
    	sharedPreferences.edit().putString("Version", CurrentVersion).commit();
        Intent intent = new Intent (GuideMainActivity.this, LoadActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 指引页面切换监听
     */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
    	/**
    	 * This field shadows the activity's currentIndex; only the listener's own copy is updated.
    	 */
    	int currentIndex = 0;
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        	Logger.i("tag","onPageScrolled()");
        }

        @Override
        public void onPageSelected(int index) {
        	Logger.i("tag","onPageSelected()");
        	currentIndex = index;
            // The new dot is highlighted first and every other dot is reset inside the loop, so
            // exactly one dot is selected afterwards.
            imageViews[index].setBackgroundResource(R.drawable.point_selected);
            for (int i = 0; i < imageViews.length; i++) {
                if (index != i) {
                    imageViews[i].setBackgroundResource(R.drawable.point);
                }
                // This block runs on the loop's last iteration for every page selection, not only
                // when the last page is shown; for example, selecting page 0 of six still sets the
                // buttons. Outside Explain mode the start button is shown, and the activate button
                // appears only when the guide was opened after an upgrade rather than on first
                // run.
                if (i == imageViews.length - 1) {
	        		if (isExplain) {  
	        			button.setVisibility(View.GONE);
	        			btn_activate.setVisibility(View.GONE);
	        		} else {
	        			button.setVisibility(View.VISIBLE);
	        			if (isFirst) {	        			
	        				btn_activate.setVisibility(View.GONE);
	        			} else {
	        				btn_activate.setVisibility(View.VISIBLE);
	        			}
	        		}
                }  
            }
        }
    }
}
