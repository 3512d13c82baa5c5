/*
 * Base activity whose only added behaviour is registering each new instance with the ToolHelp
 * singleton right after the platform's own onCreate.
 */
package com.calvidor.mhub.nethospital.lib.ui;

import android.app.Activity;
import android.os.Bundle;

import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;

public class NetHospitalBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolHelp.getInstance().openArrayActivity(this);//将未关闭的Activity统一管理
    }
}
