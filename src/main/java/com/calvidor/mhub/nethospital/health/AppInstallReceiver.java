/*
 * Handles package-added and package-replaced broadcasts by looking at the package name in the
 * intent data. When it matches the first of two fixed names, a project code from
 * NethospitalUtil.getUrl is saved under "ProjectCode" in the private "MhubSetting" preferences. A
 * match on the second name is only logged, and any other action or package is ignored. Two private
 * helpers can show a dialog that cannot be cancelled, whose one button opens the system uninstall
 * screen for a third fixed package; they do this when Tools.CheckOldPackageName returns true.
 */
package com.calvidor.mhub.nethospital.health;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.util.Tools;

public class AppInstallReceiver extends BroadcastReceiver 
{
	private final static String TAG = LogConsts.TAG_PREFIX
            + AppInstallReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Added and replaced go down the same path, so reinstalling over an existing copy also
		// rewrites the stored project code. getAction() is dereferenced as it is, so the broadcast
		// must carry an action.
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
		{
			// A package broadcast carries a "package:<name>" data URI, so the scheme-specific part
			// is the bare package name that the branches below compare.
			String packageName = intent.getData().getSchemeSpecificPart();
			if(packageName.equals("com.calvidor.mhub2"))
			{
				Logcat.i(TAG,"安装或覆盖远程监测程序");
	            //获取配置实例
	            SharedPreferences settings = context.getSharedPreferences(
	                    "MhubSetting", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("ProjectCode", NethospitalUtil.getUrl(context, NethospitalConsts.SUBBIZ_PROJECTCODE));// 获取项目名称编码
				// commit() writes synchronously, so the value is persisted before onReceive
				// returns.
				editor.commit();	
			}
			else if(packageName.equals("com.calvidor.mhub.nethospital2"))
			{
				Logger.i(TAG,"安装了新的应用包名：com.calvidor.mhub.nethospital2");
			}
		}
		
	}
	
	private void initCheckOldPackageName(Context context)
    {
        // The uninstall prompt appears only when the check returns true. Otherwise nothing
        // happens.
        boolean isInstall = Tools.CheckOldPackageName(context);
        if( isInstall )
            ShowUnInstallAlert(context);
    }

    private void ShowUnInstallAlert(final Context context)
    {
        // Buttons 1 and 2 are hidden further down, which leaves only the positive button. With
        // setCancelable(false), that button is the only way to close the dialog.
        final DialogBox dialog = new DialogBox(context, 0);
        dialog.setTitle(context.getResources().getString(R.string.NetHospotal));
        dialog.setMessage("是否卸载掉老版本的网络医院?");
        dialog.setCancelable(false);
        dialog.getClickedState(new DialogBox.OnStateListener(){
            @Override
            public void OnClick(String clickedButton){
                // Whatever button label is passed in, the dialog is dismissed and the uninstall
                // screen is started.
                dialog.dismiss();
                Intent i = new Intent();
                i.setAction(Intent.ACTION_DELETE);
                i.setData(Uri.parse("package:com.calvidor.mhub.nethospital"));
                context.startActivity(i);


            }
        });
        dialog.setBtnVisible(2, View.GONE);   //隐藏第2个按钮。
        dialog.setBtnVisible(1, View.GONE); //隐藏第1个按钮。
        dialog.getBtnPos().setText(context.getResources().getString(R.string.SUBMIT));
        dialog.show();

    }

}
