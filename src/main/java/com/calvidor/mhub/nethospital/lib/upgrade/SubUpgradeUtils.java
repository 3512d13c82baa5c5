/*
 * Drives the upgrade dialogs. getUpgradeFile offers the package, and on confirmation
 * showUpgradeDialog starts the download through UpdateManager and swaps in a progress dialog,
 * which updateUpgradeInfo then refreshes. Declining or cancelling stops the download and hands
 * control back through the caller's Action. The static dl holds the single dialog these methods
 * share. mProgressBar and mCurrentProgress point at the views of the latest progress dialog.
 * Separate dialogs report download errors and ask whether to install a finished package.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class SubUpgradeUtils {

	public static final int START_SUBSYSTEM = 3;
	
	private static String TAG = LogConsts.TAG_PREFIX + SubUpgradeUtils.class.getSimpleName();
	/**
	 * The dialog currently on screen. showErrorExitDialogBox, showUpgradeDialogBox and the
	 * progress dialog dismiss and replace it, and their button handlers null it after dismissing.
	 */
	public static DialogBox dl = null;
	/**
	 * Progress views of the latest download dialog, set by getDownloadView; they stay null until
	 * that dialog is first built.
	 */
	public static ProgressBar mProgressBar = null;
	public static TextView mCurrentProgress  = null;
	
	   /*
	 * 立即安装：立即安装最新的升级包
	 * 稍后再说：关闭对话框
	 */
	public static <T> void getUpgradeFile(final Context context, 
			final Action<T> action, 
			final UpgradeEntity mUpgradeInfo, 
			final Handler handler,
			final UpdateManager updateManager) {
		// The positive choice starts the download; the other choice stops any running download and
		// hands control back through the action.
		showUpgradeDialogBox(context, UpdateUtil.getApkLabelValue(context, mUpgradeInfo.getFilePath()), new IVirtualClickListener(){

			@Override
			public void onClick() {
				showUpgradeDialog(context, action, mUpgradeInfo, handler, updateManager);
			}
		}, new IVirtualClickListener() {
			
			@Override
			public void onClick() {
				updateManager.stopDownload();
				startMhubActivity(action);
			}
		});
	}

	/*
	 * 取消：停止下载.
	 * 关闭：停止下载,显示ＭＨＵＢ
	 */
	public static <T> void showUpgradeDialog(final Context context, 
			final Action<T> action,
			final UpgradeEntity mUpgradeInfo, 
			final Handler handler,
			final UpdateManager updateManager) {
		// Nothing is shown when the download does not start, e.g. with no downloader or a null
		// entity.
		boolean ret = updateManager.download(mUpgradeInfo, handler);
		if(ret) {	
				// A placeholder dialog is created when none exists, because
				// showDownloadUpgradingFileDialogBox builds the progress dialog only when dl is
				// already set.
				if(dl == null) {
					dl = new DialogBox(context, DialogBox.STYLE_MESSAGE);
				}
				showDownloadUpgradingFileDialogBox(context, new IVirtualClickListener() {
					
					@Override
					public void onClick() {
						updateManager.stopDownload();
						startMhubActivity(action);
					}
				});
				
				// Seeds the new bar from the bytes already downloaded, so a resumed download opens
				// at its current point: 512 of 2048 bytes gives 25.0, which the "#" pattern
				// formats as 25.
				if(mCurrentProgress != null) {
					Double currentProgressSize = Double.valueOf(String.valueOf(mUpgradeInfo.getDownloadedSize())) / mUpgradeInfo.getFileSize() * 100;
					DecimalFormat df = new DecimalFormat("#");
					mCurrentProgress.setText(context.getResources().getString(R.string.pf_downloading_upgrade_file) + df.format(currentProgressSize)+"%");
					mProgressBar.setProgress( Integer.valueOf(df.format(currentProgressSize)));
				}
		}
	}
	
	/**
	 * 更新进度条
	 */
	public static void updateUpgradeInfo(Context context, UpgradeEntity upgradeInfo) {
		Logcat.d(TAG, String.valueOf(upgradeInfo.getDownloadedSize()));
		if (mProgressBar != null) {
			//如果已经下载完了，就不再刷新进度
			if(mProgressBar.getProgress() != mProgressBar.getMax()){
				// Passing the long through a Double makes the division fractional. One rounded
				// string feeds both the bar and the label, and the label needs no null check of
				// its own because getDownloadView sets both views together.
				Double currentProgressSize = Double.valueOf(String.valueOf(upgradeInfo.getDownloadedSize())) / upgradeInfo.getFileSize() * 100;
				DecimalFormat df = new DecimalFormat("#");
				mProgressBar.setProgress( Integer.valueOf(df.format(currentProgressSize)));
				mCurrentProgress.setText(context.getResources().getString(R.string.pf_downloading_upgrade_file) + df.format(currentProgressSize)+"%");
			}
		}
	}
	
	/*
	 * 当下载、安装出现错误时, 弹出对话框提示用户,点击确定后退出MHUB.
	 */
	public static void showErrorExitDialogBox(final Context context, final IVirtualClickListener okEvent) {
		// Replaces any open dialog so only the error prompt stays on screen.
		if (dl != null) {
			dl.dismiss();
			dl = null; 
		}
	    PackageManager packageManager = context.getPackageManager();      
	    ApplicationInfo applicationInfo = null;      
	    try {      
	        applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);      
	    } catch (final PackageManager.NameNotFoundException e) {      
	        e.printStackTrace();      
	    }      
	    // The dialog title is this app's label from the package manager.
	    String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);     
	    
	    dl = new DialogBox(context, DialogBox.STYLE_MESSAGE);
		dl.setTitle(applicationName);
		dl.setMessage(context.getString(R.string.pf_upgrade_error_exits_dialog_message));
		dl.getBtnPos().setText(context.getString(R.string.pf_ok));
		// Buttons 1 and 2 are hidden, leaving the positive button with the OK text; every click
		// reaches okEvent whatever its button name.
		dl.setBtnVisible(2, View.GONE);
		dl.setBtnVisible(1, View.GONE);
		dl.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String whichButton) {
				if (okEvent != null) {
					okEvent.onClick();
				}
			}
		});
		dl.show();
	}
	
	/*
	 * upgradeName 升级包应用名称
	 * 立即升级
	 * 稍后再说
	 */
	private static void showUpgradeDialogBox(final Context context, String upgradeName, final IVirtualClickListener okEvent, final IVirtualClickListener cancelEvent) {
		if (dl != null) {
			dl.dismiss();
			dl = null; 
		}
		dl = new DialogBox(context, DialogBox.STYLE_MESSAGE);
		dl.setTitle(context.getString(R.string.pf_upgrade_dialog_title));
		// The upgrade package's app label is prefixed to the prompt text.
		dl.setMessage(upgradeName + context.getString(R.string.pf_upgrade_dialog_message));
		dl.getBtnPos().setText(context.getString(R.string.pf_upgrade_now));
		dl.getBtnNeg().setText(context.getString(R.string.pf_later_say));
		dl.setBtnVisible(2, View.GONE);
		dl.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String whichButton) {
				// The positive branch leaves the dialog open, and showUpgradeDialog replaces it
				// afterwards; any other button name dismisses it before cancelEvent runs.
				if("PositiveButton".equalsIgnoreCase(whichButton)) {
					if (okEvent != null) {
						okEvent.onClick();
					}
				} else {
					if (dl != null) {
						dl.dismiss();
						dl = null;
					}
					if(cancelEvent != null) {
						cancelEvent.onClick();
					}
				}
			}
		});
		dl.setCancelable(false);
		dl.show();
	}

	private static void showDownloadUpgradingFileDialogBox(final Context context, final IVirtualClickListener cancelEvent) {
		// Builds only when a dialog is already showing, which showUpgradeDialog ensures; that
		// dialog is dismissed and replaced with the custom progress layout.
		if (dl != null) {
			dl.dismiss();
			dl = null;
		
			dl = new DialogBox(context, DialogBox.STYLE_CUSTOM);
			dl.setTitle(context.getString(R.string.pf_downlading_dialog_title));
			DialogBox.Btn negBtn = new DialogBox.Btn();
			negBtn.text = context.getString(R.string.pf_cancel);
			negBtn.resourceId = R.drawable.pf_dialog_bg;
			negBtn.onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (dl != null) {
						dl.dismiss();
						dl = null;
					}
					
					if (cancelEvent != null) {
						cancelEvent.onClick();
					}
				}
			};
			
			Map<String,DialogBox.Btn> buttons = new HashMap<String,DialogBox.Btn>();
			// The lone cancel button is registered under the PositiveButton key; clicking it
			// dismisses the dialog before cancelEvent stops the download.
			buttons.put("PositiveButton", negBtn);
			dl.setButtons(getDownloadView(context), buttons);
			dl.setCancelable(false);
			dl.show();
		}
	}
	
	/**
	 * pf_download_upgrade_file
	 */
	private static View getDownloadView(Context context) {
		View view = View.inflate(context, R.layout.pf_download_upgrade_file, null);
		// Stores the inflated views in the static fields so updateUpgradeInfo can refresh this
		// dialog later.
		mProgressBar = view.findViewById(R.id.pf_current_progress);
		mCurrentProgress = view.findViewById(R.id.pf_download_text);
		return view;
	}
	
	private static <T> void startMhubActivity(Action<T> action) {
		if(null != action) {
			// Does nothing for a null action; otherwise runs it with itself, cast to T, as the
			// argument.
			action.execute((T)action);
		}
	}
	
	public static void installAppDialogBox(Context context,final IVirtualClickListener okEvent, final IVirtualClickListener cancelEvent) {
		// Uses its own local dialog rather than dl, so it does not replace a dialog already shown.
		final DialogBox dialogBox = new DialogBox(context, DialogBox.STYLE_MESSAGE);
		dialogBox.setTitle(context.getString(R.string.pf_upgrade_dialog_title));//"提示"
		dialogBox.setMessage(context.getString(R.string.pf_downladed_dialog_message));
		dialogBox.setBtnVisible(2, View.GONE);
		dialogBox.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String whichButton) {
				// Any click dismisses the dialog; only PositiveButton and NegativeButton then run
				// a callback, and other names just close it.
				if(dialogBox != null) {
					dialogBox.dismiss();
				}
				if("PositiveButton".equalsIgnoreCase(whichButton)) {
					if (okEvent != null) {
						okEvent.onClick();
					}
				} else if("NegativeButton".equalsIgnoreCase (whichButton)){
					if(cancelEvent != null) {
						cancelEvent.onClick();
					}
				}
			}
		});
		dialogBox.setCancelable(false);
		dialogBox.show();
	}
	
}
