package com.calvidor.mhub.nethospital.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.DownFileManager;
import com.calvidor.mhub.nethospital.lib.bean.MessageTitle;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the message-group list: one row per MsgSummary, with an icon picked by archive type,
 * the time, an unread badge and the description.
 */
public class MsgGroupItemAdapter extends BaseAdapter
{
	
	private final static String TAG = LogConsts.TAG_PREFIX + "MsgGroupItemAdapter";
	private Context mContext = null;
	private List<MsgSummary> list;
	private HashMap<Integer, MessageTitle> mapMessageInfo = null;
	/**
	 * Static and replaced by each constructor. It holds icon file names whose download has already
	 * started, so each name is fetched at most once.
	 */
	private static HashMap<String, Boolean> hsMapDown = null ;
	private static final int PIC_DOWNOVER = 1 ;

	public MsgGroupItemAdapter(Context mContext, List<MsgSummary> list, HashMap<Integer, MessageTitle> map)
	{
		this.mContext = mContext;
		this.list = list;
		this.mapMessageInfo = map ;
		hsMapDown = new HashMap<String, Boolean>();
	}


	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{

		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (list.size() == 0)
		{
			return null;
		}
		MsgSummary msgSummary = list.get(position);
		ViewHolder mView = null;
		if(convertView == null){
			mView = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.page_message_group_listitem, null);
			mView.message_item_touxiang = (ImageView) convertView.findViewById(R.id.message_item_touxiang);
			mView.message_item_time = (TextView) convertView.findViewById(R.id.message_item_time);
			mView.message_item_context = (TextView) convertView.findViewById(R.id.message_item_context);
			mView.message_item_notread_imgview = (ImageView)convertView.findViewById(R.id.message_item_notreadimg);
			convertView.setTag(mView);
		}else{
			mView = (ViewHolder)convertView.getTag();
		}
		long faceid = msgSummary.getArchiveType();
		/**
		 * 通过各模块的ID定位到图片
		 */
			if (mapMessageInfo != null && mapMessageInfo.size() != 0)
			{
				// The archive type is narrowed to int to look up its title. A type with no entry
				// falls back to default_icon.png.
				MessageTitle temp = mapMessageInfo.get((int) faceid);
				if (temp == null)
				{
					temp = new MessageTitle();
					temp.setIconame("default_icon.png");
				}
				try
				{
					// A drawable bundled under the icon's base name wins over a downloaded file. 0
					// means no such drawable exists.
					int picID = this.getResourceID(temp.getIconame());
					if (picID != 0)
					{
						mView.message_item_touxiang.setImageResource(picID);
					}
					else
					{
						String filePath = NethospitalUtil.getFilesPath(mContext);
						String strPath = filePath + File.separator + "Icons" + File.separator + temp.getIconame();
						
						File file = new File(strPath);
						// Until the file exists, the default icon is shown and a download starts;
						// its completion message redraws the list.
						if (!file.exists())
						{
							mView.message_item_touxiang.setImageResource(this.getResourceID("default_icon.png"));
							// Rows sharing one icon name start only one download thread between
							// them.
							if (!hsMapDown.containsKey(temp.getIconame()))
							{
								
								hsMapDown.put(temp.getIconame(), true);
								DownIconThread downThread = new DownIconThread(temp.getIconame(), mContext);
								downThread.start();
							}

						}
						else
						{
							FileInputStream fips = new FileInputStream(file);
							// 获得图片资源
							Bitmap bitMap = BitmapFactory.decodeStream(fips);
							// 设置显示图片
							mView.message_item_touxiang.setImageBitmap(bitMap);
							fips.close();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		
		String time = Util.formatDate(msgSummary.getArchiveTime());
		if (msgSummary.getIsRead() == 0)
		{
			mView.message_item_notread_imgview.setVisibility(View.VISIBLE);
		}
		else
		{
			mView.message_item_notread_imgview.setVisibility(View.INVISIBLE);
		}
		// Drops the first 5 and last 3 characters of the formatted time. A string shorter than 8
		// characters throws.
		mView.message_item_time.setText(time.substring(5, time.length() - 3));

		String context = msgSummary.getDescription();
		mView.message_item_context.setText(context);
		return convertView;
	}

	/**
	 * 通过存储在本地上的资源名字，来得到相关ID ,若错误返回0 无错返回ID
	 */
	public int  getResourceID(String filePath){
		int picID = 0 ;
		// Only the part before the first dot is used, so "default_icon.png" looks up
		// R.drawable.default_icon by reflection. The name must contain a dot.
		String tempname = filePath.substring(0, filePath.indexOf(".")) ;
		try {
			Field field = R.drawable.class.getDeclaredField(tempname);	
			picID = field.getInt(R.drawable.class);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			return 0;
		}
		return picID ;
	}
	
	
	
	/**
	 * Replaces the row data and redraws every visible row.
	 */
	public void notifyDataSetChanged(List<MsgSummary> items)
	{
		this.list = items;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the icon lookup table and redraws, so rows pick up new icons.
	 */
	public void notifyDataSetChanged(HashMap<Integer, MessageTitle> map)
	{
		this.mapMessageInfo = map;
		this.notifyDataSetChanged();
	}
	
	public static class ViewHolder
	{				
		ImageView message_item_touxiang ;
		TextView message_item_time;	
		TextView message_item_context;
		ImageView message_item_notread_imgview;
	}
	/**
	 * Downloads one icon into the "Icons" folder from the hospital site, then posts PIC_DOWNOVER
	 * with the icon name.
	 */
	public class DownIconThread extends Thread
	{
		public String thread_picname = "";
		public Context thread_context = null;
		public DownIconThread(String picname,Context context)
		{
			thread_picname = picname ;
			thread_context = context ;
		}
		@Override
		public void run()
		{
			Looper.prepare();
			String url = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl() + "/Downloads/Icons/"
					+ thread_picname;
			Logcat.i(TAG, url);
			DownFileManager downmanager = new DownFileManager(thread_context, thread_picname, "Icons", url, null, 0);
			downmanager.downFile();
			Message msg = Message.obtain();
			msg.what = PIC_DOWNOVER;
			msg.obj = thread_picname ;
			// mHandler was created on the thread that built the adapter, so the redraw runs there
			// and not on this worker.
			mHandler.sendMessage(msg);
			Looper.myLooper().quit();// 释放当前线程
			Looper.loop();
		}
	}
	/**
	 * Redraws all rows after a download so getView finds the newly saved file.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case PIC_DOWNOVER:
					String picname = (String) msg.obj ;
					if (hsMapDown.get(picname) != null)
					{
					}
					notifyDataSetChanged();
					break;
			}
		}

	};
}
