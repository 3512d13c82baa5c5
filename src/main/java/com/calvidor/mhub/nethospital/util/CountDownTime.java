/*
 * Counts down on a button. Each tick writes the authcode label followed by the whole seconds left;
 * when the countdown finishes it re-enables the button, sets white text and restores the plain
 * label.
 */
package com.calvidor.mhub.nethospital.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import com.calvidor.mhub.nethospital.R;

public class CountDownTime extends CountDownTimer
{
	private Context mContext;
	
	public Context getmContext()
	{
		return mContext;
	}

	public void setmContext(Context mContext)
	{
		this.mContext = mContext;
	}

	public Button getBtn_authcode()
	{
		return btn_authcode;
	}

	public void setBtn_authcode(Button btn_authcode)
	{
		this.btn_authcode = btn_authcode;
	}

	private Button btn_authcode;
	
	/**
	 * Both the context and the button must be set through their setters before start(), since
	 * onTick and onFinish use them directly.
	 */
	public CountDownTime(long millisInFuture, long countDownInterval)
	{
		super(millisInFuture, countDownInterval);
	}

	@Override
	public void onFinish()
	{
		btn_authcode.setEnabled(true);
		btn_authcode.setTextColor(mContext.getResources().getColor(R.color.white));
		btn_authcode.setText(mContext.getResources().getString(R.string.authcode_page_btn));
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		// Integer division drops the fraction; for example, 59500 ms left shows "(59)".
		btn_authcode.setText(mContext.getResources().getString(R.string.authcode_page_btn) + "(" + millisUntilFinished / 1000l + ")");
	}

}
