/*
 * Progress dialog that swaps the stock layout for page_progressdialog and shows a caller-supplied
 * message in its txt_msg view. The message view is only looked up in onCreate, which the platform
 * runs on the first show, so text can only be set once the dialog has been shown.
 */
package com.calvidor.mhub.nethospital.lib.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;

/**
 * 自定义的ProgressDialog，用于显示进度对话框
 *
 */
public class CustomProgressDialog extends ProgressDialog {
    private TextView text;
    private boolean iExist = false;

    public CustomProgressDialog(Context context) {
        super(context);
    }
    public  CustomProgressDialog(Context context,int theme){
        super(context,theme);
    }
    
    
    //新建mhandler  
    private Handler mhandler = new Handler();  
    /**
     * Milliseconds: 1000 * 60 gives 60000, which is one minute.
     */
    private long longtime = 1000 * 60;  
    
    //新建mrunnable 
    private Runnable mrunnable = new Runnable(){  
        @Override  
        public void run() {  
            if (iExist == true) {  
                iExist = false;
                CustomProgressDialog.super.dismiss();
            }  
        }
    };  
    
    public long getLongtime() {
    	return longtime;
    }
    
    public void setLongtime(long longtime) {  
        this.longtime = longtime;  
    } 

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_progressdialog);
        text = findViewById(R.id.txt_msg);
    }

    public void show(boolean cancelable) {
        setCancelable(cancelable);
        super.show();
    }
    
    /**
     * Shows the dialog before setting the text because the text view is still null until the first
     * show has run onCreate.
     */
    public void show(boolean cancelable, String txtmsg) {
    	CustomProgressDialog.this.show(cancelable);
    	CustomProgressDialog.this.setTextString(txtmsg);
    }

    public void dismiss() {
    	super.dismiss();
    }

    /**
     * Calling this before the dialog has ever been shown dereferences a null view and throws
     * NullPointerException.
     */
    public void setTextString(String txtmsg) {
        text.setText(txtmsg);
    }

}
