/*
 * Runs the zip download on a background thread and, once it returns, moves the app on to the
 * subscription screen. doInBackground hands the download to ToolHelp along with the caller's
 * handler. onPostExecute then runs on the UI thread: it broadcasts a message refresh, opens
 * MySubscriptionActivity, tells the main activity's static handler to show the message page, shows
 * the bind toast when user info exists, and finishes the starting activity.
 */
package com.calvidor.mhub.nethospital.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.util.Tools;

public class DownZipFileTask extends AsyncTask<Void, Void, Void> {
	private LoadHealthCenterActivity mContext = null;
	private Handler mhandler = null;

	public DownZipFileTask(LoadHealthCenterActivity context, Handler mhandler) {
		mContext = context;
		this.mhandler = mhandler;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		ToolHelp.getInstance().DownZipFile(mContext, NetHospitalMainActivity.IDENTITY_ZIP_DOWN_OVER, mhandler);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		String ActionName = "MessageActivity.MsgBroadCastReceiver";            
    	Intent msgIntent = new Intent(ActionName);  
    	mContext.sendBroadcast(msgIntent); 
		Intent intent = new Intent(mContext, MySubscriptionActivity.class);
		mContext.startActivity(intent);

		NetHospitalMainActivity.stHandler.sendEmptyMessage(NetHospitalMainActivity.SHOW_MESSAGE_PAGE);
		// The toast is skipped when no user info is held, because its text needs the member name.
		if (ToolHelp.getInstance().getUserInfo() != null) {
			Tools.DisplayToast(
					mContext,
					"会员"
							+ ToolHelp.getInstance().getUserInfo()
									.getMemberName()
							+ mContext
									.getResources()
									.getString(
											R.string.healthcareload_page_bindmsg_one),
					true);
		}
		mContext.finish();
		super.onPostExecute(result);
	}

}
