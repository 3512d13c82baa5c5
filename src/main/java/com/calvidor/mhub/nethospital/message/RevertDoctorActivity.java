/*
 * An Activity that registers itself with the application object, then shows the revert-doctor page
 * layout without further behavior.
 */
package com.calvidor.mhub.nethospital.message;

import android.os.Bundle;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;

public class RevertDoctorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        
        setContentView(R.layout.page_revertdoctor);
    }   
}
