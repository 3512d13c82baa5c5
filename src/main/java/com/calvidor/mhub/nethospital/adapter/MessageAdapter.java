package com.calvidor.mhub.nethospital.adapter;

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
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Lists message summaries. Each icon is chosen by archive type through mapMessageInfo. A bundled
 * drawable is tried first, then a downloaded file under Icons; otherwise the default icon shows
 * while the file downloads.
 */
public class MessageAdapter extends BaseAdapter {

    private static final String TAG = LogConsts.TAG_PREFIX + "MessageAdapter";

	private List<MsgSummary> list=null;
	private Context context=null;

	private static final int PIC_DOWNOVER=1;

	MsgSummary messageinfo=null;

	private HashMap<Integer,MessageTitle> mapMessageInfo=null;
	//已经存在正在下载的内容HashMap
	private static HashMap<String,Boolean>  hsMapDown=null;

	public MessageAdapter(Context context, List<MsgSummary> message, HashMap<Integer, MessageTitle> mapInfo) {
		this.context = context;
		this.list = message;
		this.mapMessageInfo=mapInfo;
		// Static but replaced by each constructor, so the set of icons already requested is lost
		// whenever a new adapter is built.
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
		if (list.size() == 0) return null;
		messageinfo = list.get(position);
		ViewHolder mView;

		if (convertView == null) {
			mView = new ViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(R.layout.page_message_listitem,null);
			mView.message_item_touxiang = (ImageView) convertView.findViewById(R.id.message_item_touxiang);
			mView.message_item_title = (TextView) convertView.findViewById(R.id.message_item_title);
			mView.message_item_time = (TextView) convertView.findViewById(R.id.message_item_time);
			mView.message_item_context = (TextView) convertView.findViewById(R.id.message_item_context);
			mView.message_item_notread_imgview=(ImageView) convertView.findViewById(R.id.message_item_notreadimg);
			convertView.setTag(mView);
		} else {
			mView = (ViewHolder) convertView.getTag();
		}

		//设置图标
		long faceid=messageinfo.getArchiveType();
		// Without a type map no icon is set, and the image view keeps whatever the layout or a
		// recycled row left.
		if (mapMessageInfo!=null&&mapMessageInfo.size()!=0){
			// The archive type is narrowed from long to int to key the map. Unknown types fall
			// back to default_icon.png.
			MessageTitle title=mapMessageInfo.get((int)faceid);

			if (title==null){
                title = new MessageTitle();
                title.setIconame("default_icon.png");
			}
			try {

				// A nonzero id means the name matches a bundled drawable, which wins over any
				// downloaded file.
				int resid = getResourceID(title.getIconame());
				if (resid!=0){
					mView.message_item_touxiang.setImageResource(resid);
				}else  {
					InputStream inputStream = null;
					String Path = NethospitalUtil.getFilesPath(context);
					String picPath = Path + File.separator + "Icons" + File.separator + title.getIconame();
					File file = new File(picPath);
					if (!file.exists()) {
						// The placeholder stays until the download handler refreshes the list,
						// after which this branch finds the file.
						mView.message_item_touxiang.setImageResource(getResourceID("default_icon.png"));
						// The name is recorded before the thread starts so later redraws do not
						// start a second download. Entries are never removed, so the same map
						// never requests a name twice.
						if (!hsMapDown.containsKey(title.getIconame())) {
							hsMapDown.put(title.getIconame(), true);
							DownIconThread downThread=new DownIconThread(title.getIconame(),context);
							downThread.start();
						}
					} else {
						inputStream = new FileInputStream(file);
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						mView.message_item_touxiang.setImageBitmap(bitmap);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		// 设置时间
		String time = Util.formatDate(messageinfo.getArchiveTime());
		// 0 means unread. INVISIBLE keeps the icon's space so the row layout does not shift.
		if (messageinfo.getIsRead()==0){
			mView.message_item_notread_imgview.setVisibility(View.VISIBLE);
		}else {
			mView.message_item_notread_imgview.setVisibility(View.INVISIBLE);
		}

		mView.message_item_title.setText(messageinfo.getTitle());
		// Drops the first 5 and last 3 characters. For a "yyyy-MM-dd HH:mm:ss" string this leaves
		// "MM-dd HH:mm". Strings shorter than 8 characters throw.
		mView.message_item_time.setText(time.substring(5,time.length()-3));

		// 设置内容
		String context = messageinfo.getDescription();
		mView.message_item_context.setText(context);

		return convertView;
	}

	/**
	 * Looks up the part of the name before the first dot as an R.drawable field;
	 * "default_icon.png" becomes default_icon. Returns 0 when no such field exists. A name without
	 * a dot throws, because indexOf returns -1.
	 */
	public int getResourceID(String picName) {
		int resID = 0;
		String tempname = picName.substring(0, picName.indexOf("."));
		Field field;
		// 找不到对应的drawable资源时返回0
		try {
			field = R.drawable.class.getDeclaredField(tempname);
			try {
				// The field is static, so the object argument is ignored.
				resID = field.getInt(R.drawable.class);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		} catch (NoSuchFieldException e) {
		}
		return resID;
	}

		public static class ViewHolder {
		TextView message_item_title; //内容类型

		TextView message_item_time;  //时间

		TextView message_item_context;  //内容主体
		
		ImageView message_item_touxiang;  //头像

		ImageView message_item_notread_imgview;

	}

	/**
	 * Downloads one icon into the Icons folder, then posts PIC_DOWNOVER with the icon name to
	 * mHandler.
	 */
	public class DownIconThread extends Thread{
		public String thread_picname=null;
		public Context thread_context=null;

		public DownIconThread(String picName,Context context){
			thread_picname=picName;
			thread_context=context;
		}

		@Override
		public void run() {
			Looper.prepare();
			String url=ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl()+"/Downloads/Icons/"+thread_picname;
			Logcat.i(TAG, url);
			DownFileManager downmanager = new DownFileManager(thread_context,thread_picname,
                    "Icons", url,null, 0);
			downmanager.downFile();
			Message msg=Message.obtain();
			msg.what=PIC_DOWNOVER;
			msg.obj= thread_picname;
			// Sent once downFile returns, whatever its outcome. The handler only redraws.
			mHandler.sendMessage(msg);
			Looper.myLooper().quit();// 释放当前线程
			Looper.loop();
		}
	}

	/**
	 * Uses the Looper of the thread that builds the adapter, so that thread must have one.
	 * notifyDataSetChanged then runs there rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PIC_DOWNOVER:

				String name = (String) msg.obj;
				if (hsMapDown.get(name)!=null){
				}
				notifyDataSetChanged();
				break;
			default:
				break;

			}
		}

	};

	/**
	 * Replaces the list and redraws. The list must not be null, because getCount calls size on it.
	 */
	public void notifyDataSetChanged(List<MsgSummary> list){
		this.list=list;
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged(HashMap<Integer,MessageTitle> map){
		this.mapMessageInfo = map;
		notifyDataSetChanged();
	}

}
