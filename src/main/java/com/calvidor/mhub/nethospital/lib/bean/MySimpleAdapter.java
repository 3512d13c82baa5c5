/*
 * A SimpleAdapter whose image binding resolves each icon name in three steps: a bundled drawable
 * found by reflection, then a file in an Icons folder under the app's files path, else the default
 * icon plus a background download. The download thread posts the icon name back to mHandler, which
 * calls notifyDataSetChanged so the next bind finds the saved file. The static hsMapDown decides
 * which names get a download; it is emptied each time an adapter is constructed.
 */
package com.calvidor.mhub.nethospital.lib.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.lib.Manager.DownFileManager;
import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter {

	private static final String TAG = LogConsts.TAG_PREFIX + MySimpleAdapter.class.getSimpleName();
	private Context mContext;
	/**
	 * Shared by all instances. Each constructor call replaces it with an empty map. A key marks an
	 * icon whose download has started, so each name is fetched once, whether or not it succeeds.
	 */
	private static HashMap<String,Boolean> hsMapDown=null;
	private static final int PIC_DOWNOVER=1;
	/**
	 * 
	 * @param context
	 * @param data
	 * @param resource
	 * @param from
	 * @param to
	 */
	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mContext=context;
		hsMapDown=new HashMap<String,Boolean>();
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so
	 * notifyDataSetChanged runs on that thread rather than on the download thread.
	 */
	private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
        		switch(msg.what){
        		case PIC_DOWNOVER:
        			String name=(String)msg.obj;
        			// Refreshes only for names in the map. The name stays there, so a download that
        			// failed is not started again by the redraw.
        			if(hsMapDown.get(name)!=null){
        				 notifyDataSetChanged();
        			}
        			break;
        		}
        }
	};
	
	@Override
	public void setViewImage(ImageView v, String value){
		try{
			int PicID=getResourceID(value);
			//先查找当前包里面有没默认的ICON
			if(PicID!=0){
				v.setImageResource(PicID);
			}else{
				//再去指定目录去找是不是有已下载好正确的ICON
		        String Path=NethospitalUtil.getFilesPath(mContext);
		        String picPath=Path+File.separator+"Icons"+File.separator+value;
		        File file=new File(picPath);
				if(!file.exists()){
					// The default icon fills the view until the download finishes and a redraw
					// binds this view again.
					v.setImageResource(getResourceID("default_icon.png"));
					if(!hsMapDown.containsKey(value)){
						hsMapDown.put(value, true);
						DownIconThread downThread=new DownIconThread(value,mContext);
						downThread.start();
					}
				}else{
					// Reached only when the file exists; it is decoded fresh on every bind, with
					// no cache.
					FileInputStream input=new FileInputStream(file);
			         Bitmap bitmap=BitmapFactory.decodeStream(input);
			         input.close();
			         v.setImageBitmap(bitmap);
				}
			}
		}catch (Exception e) {
			// Any failure, including a name with no dot, falls back to the default icon.
			Logcat.e(TAG, "Failed to show icon " + value, e);
			v.setImageResource(getResourceID("default_icon.png"));
		}
	}
	
 	/**
 	 * 获取资源ID
 	 * @param name
 	 * @return
 	 */
 	public int getResourceID(String name){
 		int theId = 0;
 		// Takes the last path segment, then cuts at its first dot, e.g. "Icons/a.b.png" gives "a",
 		// looked up as R.drawable.a; a missing field leaves the result 0.
 		String tempname=name.substring(name.lastIndexOf(File.separator)+1,name.length());
 		// A name with no dot makes indexOf return -1, so substring throws here, outside the
 		// reflection catch.
 		tempname=tempname.substring(0,tempname.indexOf("."));
 		        try {
 		            Field field = R.drawable.class.getDeclaredField(tempname);
 		            theId = field.getInt(R.drawable.class);
 		        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
 		        }
 		return theId;
 	 }
 	 
 	 
 	 
     public class DownIconThread extends Thread{
     	
     	public String thread_picname;
     	public Context thread_context;
     	public DownIconThread(String picName,Context context){
     		thread_picname=picName;
     		thread_context=context;
     	}
     	@Override
     	public void run(){
     		 Looper.prepare();
 			 // For name "x.png" the URL is the current hospital's mobile site URL plus
 			 // "/Downloads/Icons/x.png".
 			 String url=ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl()+"/Downloads/Icons/"+thread_picname;
 			 Logcat.i(TAG, url);
 			 	DownFileManager downmanager=new DownFileManager(thread_context,thread_picname,"Icons",
 			 			url,null,0);
 	 			downmanager.downFile();
 	 			//发消息去重画ICON
 	 			Message msg=Message.obtain();
				msg.what=PIC_DOWNOVER;
				msg.obj=thread_picname;
                mHandler.sendMessage(msg);
     		 // 释放当前线程
     		 Looper.myLooper().quit();
             Looper.loop();
     	}
     }

}
