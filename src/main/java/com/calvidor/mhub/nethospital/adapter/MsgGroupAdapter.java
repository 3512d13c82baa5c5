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
import com.calvidor.mhub.nethospital.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Lists grouped message summaries, showing each group's total and unread count. Icon selection
 * matches MessageAdapter: a bundled drawable first, then a downloaded file under Icons, otherwise
 * the default icon while downloading.
 */
public class MsgGroupAdapter extends BaseAdapter {

	private static final String TAG = LogConsts.TAG_PREFIX + "MsgGroupAdapter";

	private List<MsgSummaryGroup> list = null;
	private Context mContext = null;

	private static final int PIC_DOWNOVER = 1;
	// 已经存在正在下载的内容HashMap
	private static HashMap<String, Boolean> hsMapDown = null;


	private HashMap<Integer, MessageTitle> mapMessageInfo = null;

	public MsgGroupAdapter(Context context, List<MsgSummaryGroup> list,
			HashMap<Integer, MessageTitle> mapInfo) {
		this.mContext = context;
		this.list = list;
		this.mapMessageInfo = mapInfo;
		// Static but replaced by each constructor, so icon names requested through an earlier
		// adapter are forgotten.
		hsMapDown = new HashMap<String, Boolean>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An empty list returns null. getCount is then 0.
		if (list.size() == 0)
			return null;
		// 获取到一个messageinfo对象
		MsgSummaryGroup messageinfo = list.get(position);
		ViewHolder mView;

		if (convertView == null) {
			mView = new ViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.page_msggroup_listitem,null);
			mView.message_item_touxiang = (ImageView) convertView.findViewById(R.id.message_item_touxiang);
			mView.message_item_title = (TextView) convertView.findViewById(R.id.message_item_title);
			mView.message_item_time = (TextView) convertView.findViewById(R.id.message_item_time);
			mView.message_item_context = (TextView) convertView.findViewById(R.id.message_item_context);
			mView.message_item_notread = (TextView) convertView.findViewById(R.id.message_item_notread);

			convertView.setTag(mView);
		} else {
			mView = (ViewHolder) convertView.getTag();
		}

		// 设置图标
		long faceid = messageinfo.getArchiveType();
		// With no type map the icon is left untouched, so a recycled row keeps its earlier image.
		if (mapMessageInfo != null && mapMessageInfo.size() != 0) {
			// The archive type is cast from long to int to key the map. Missing types use
			// default_icon.png.
			MessageTitle title = mapMessageInfo.get((int) faceid);
			if (title == null) {
				title = new MessageTitle();
				title.setIconame("default_icon.png");
			}
			try {

				// A bundled drawable with the same base name takes precedence over a downloaded
				// file.
				int resid = getResourceID(title.getIconame());
				if (resid != 0) {
					mView.message_item_touxiang.setImageResource(resid);
				} else {
					InputStream inputStream = null;
					String Path = NethospitalUtil.getFilesPath(mContext);
					String picPath = Path + File.separator + "Icons"
							+ File.separator + title.getIconame();
					File file = new File(picPath);
					if (!file.exists()) {
						// Placeholder until the download finishes and the handler redraws the
						// list.
						mView.message_item_touxiang
								.setImageResource(getResourceID("default_icon.png"));
						// Recorded before starting the thread so repeated redraws do not download
						// the same icon twice. Entries are never cleared.
						if (!hsMapDown.containsKey(title.getIconame())) {
							hsMapDown.put(title.getIconame(), true);
							DownIconThread downThread = new DownIconThread(
									title.getIconame(), mContext);
							downThread.start();
						}
					} else {
						inputStream = new FileInputStream(file);
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						mView.message_item_touxiang.setImageBitmap(bitmap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 设置时间
		String time = Util.formatDate(messageinfo.getArchiveTime());
		// The title shows the group total; a title "A" with allCount 3 renders as "A(3)".
		int allCount = messageinfo.getAllCount();
		int unreadCount = messageinfo.getUnreadCount();


		// The badge appears only for a positive unread count. INVISIBLE keeps its space in the
		// layout.
		if (unreadCount > 0) {
			mView.message_item_notread.setVisibility(View.VISIBLE);
			mView.message_item_notread.setText(unreadCount + "");
		}else {
			mView.message_item_notread.setVisibility(View.INVISIBLE);
		}

		mView.message_item_title.setText(messageinfo.getTitle() + "(" + allCount+")");
		// Keeps characters 5 through length-3. For "yyyy-MM-dd HH:mm:ss" that is "MM-dd HH:mm".
		// Fewer than 8 characters throws.
		mView.message_item_time.setText(time.substring(5, time.length() - 3));

		// 设置内容
		String context = messageinfo.getDescription();
		mView.message_item_context.setText(context);

		return convertView;
	}

	/**
	 * Maps an icon file name to an R.drawable id by reflection, using the text before the first
	 * dot. Returns 0 if absent, and throws if the name has no dot.
	 */
	public int getResourceID(String picName) {
		int resID = 0;
		String tempname = picName.substring(0, picName.indexOf("."));
		Field field;
		// 找不到对应的drawable资源时返回0
		try {
			field = R.drawable.class.getDeclaredField(tempname);
			try {
				// The drawable field is static, so the instance argument is ignored.
				resID = field.getInt(R.drawable.class);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		} catch (NoSuchFieldException e) {
		}
		return resID;
	}

	public static class ViewHolder {
		TextView message_item_title; // 内容类型

		TextView message_item_time; // 时间

		TextView message_item_context;  //内容主体

		ImageView message_item_touxiang; // 头像

		TextView message_item_notread; // 未读条数
	}

	/**
	 * Fetches one icon into the Icons folder, then notifies mHandler with the icon name.
	 */
	public class DownIconThread extends Thread {
		public String thread_picname = null;
		public Context thread_context = null;

		public DownIconThread(String picName, Context context) {
			thread_picname = picName;
			thread_context = context;
		}

		@Override
		public void run() {
			Looper.prepare();
			// The URL is the hospital mobile site URL, then "/Downloads/Icons/", then the icon
			// name.
			String url = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl()
					+ "/Downloads/Icons/" + thread_picname;
			Logcat.i(TAG, url);
			DownFileManager downmanager = new DownFileManager(thread_context,
					thread_picname, "Icons", url,null, 0);
			downmanager.downFile();
			Message msg = Message.obtain();
			msg.what = PIC_DOWNOVER;
			msg.obj = thread_picname;
			// Posted after downFile returns regardless of its result. The handler only triggers a
			// redraw.
			mHandler.sendMessage(msg);
			Looper.myLooper().quit();// 释放当前线程
			Looper.loop();
		}
	}

	/**
	 * Bound to the Looper of the constructing thread, so list refreshes run there and not on
	 * download threads.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PIC_DOWNOVER:

				String name = (String) msg.obj;
				if (hsMapDown.get(name) != null) {
				}
				notifyDataSetChanged();
				break;
			default:
				break;

			}
		}

	};

	/**
	 * Swaps in a new group list and redraws. It must be non-null, since getCount calls size.
	 */
	public void notifyDataSetChanged(List<MsgSummaryGroup> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged(HashMap<Integer, MessageTitle> map) {
		this.mapMessageInfo = map;
		notifyDataSetChanged();
	}

}
