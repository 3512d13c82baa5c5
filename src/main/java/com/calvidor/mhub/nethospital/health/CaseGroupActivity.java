/*
 * Lets the user browse device images grouped by folder and, during an inquiry, take a new photo.
 * onCreate reads the "isInQuiry" and "mRecordId" extras and starts getImages. getImages queries
 * MediaStore for JPEG and PNG files on a worker thread and fills mGroupMap with folder name mapped
 * to paths. It then posts SCAN_OK or SCAN_NO_DATA to mHandler, which builds the folder list and
 * adapter on the main thread. Tapping a folder opens ShowImageActivity with that folder's paths.
 * Results from the camera or from ShowImageActivity finish this activity with a result for the
 * caller.
 */
package com.calvidor.mhub.nethospital.health;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.adapter.GroupAdapter;
import com.calvidor.mhub.nethospital.bean.ImageBean;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.util.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CaseGroupActivity extends Activity{
	
	private static final String TAG = "CaseGroupActivity";
	private GridView mGroupGridView;
	private ProgressDialog mProgressDialog;
	/**
	 * Keyed by the parent folder's name only, so images in two folders with the same name but
	 * different locations end up in one group.
	 */
	private HashMap<String, List<String>> mGroupMap = new HashMap<String, List<String>>();
	/**
	 * Replaced in SCAN_OK by subGroupOfImage's output. Grid positions index into this list.
	 */
	private List<ImageBean> list = new ArrayList<ImageBean>();
	private final static int SCAN_OK = 1;
	/**
	 * Shares its value with REQUEST_RESULT, but it is only used as a Handler message code, while
	 * REQUEST_RESULT is only used as a request code, so the two never meet.
	 */
	private final static int SCAN_NO_DATA = 3;
	private static final int SELECT_RESULT_CODE = 2;
	private static final int REQUEST_RESULT = 3;
	private GroupAdapter adapter;

	private Button btn_CameraPic = null;
	private boolean isInQuiry = false;
	private int mRecordId = 0;
	private static final int INQUIRY_RESULT = 9;
	private static final int INQUIRY_RESULTCODE = 10;

	/**
	 * Static, so the timestamp of the last photo survives activity recreation within the process
	 * and onActivityResult can rebuild the same path; saved in the instance state as well, for when
	 * the process is killed while the camera app is in the foreground.
	 */
	private static String filename = null;
	private static final String IMAGE_PATH = Environment
			.getExternalStorageDirectory() + File.separator + "hosption_image/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the photo name so onActivityResult can rebuild the capture path after the
			// process is recreated.
			filename = savedInstanceState.getString("filename");
		}
		((NetHospitalBaseApplication)this.getApplication()).addActivity(this);
		setContentView(R.layout.page_casegroup);

		// getExtras() is dereferenced directly, so the caller must supply at least one extra or
		// onCreate fails.
		if(getIntent().getExtras().containsKey("isInQuiry")){
			isInQuiry = getIntent().getExtras().getBoolean("isInQuiry");
			if(isInQuiry){
				btn_CameraPic = findViewById(R.id.btn_CameraPic);
				btn_CameraPic.setVisibility(View.VISIBLE);
				btn_CameraPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OpenCamera();
					}
				});
			}
		}

		if(getIntent().getExtras().containsKey("mRecordId")){
			mRecordId = getIntent().getExtras().getInt("mRecordId");
		}

		mGroupGridView = findViewById(R.id.main_grid);
		getImages();
		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps to the same element the adapter shows, because both read the
				// list built in SCAN_OK.
				List<String> childList = mGroupMap.get(list.get(position)
						.getFolderName());
				Intent mIntent = new Intent(CaseGroupActivity.this,
						ShowImageActivity.class);
				mIntent.putExtra("isInQuiry", isInQuiry);
				mIntent.putExtra("mRecordId", mRecordId);
				// The cast holds because every group list is created as an ArrayList in getImages.
				mIntent.putStringArrayListExtra("data", (ArrayList<String>) childList);
				
				startActivityForResult(mIntent,SELECT_RESULT_CODE);
			}
		});
	}
	
	
	private void getImages() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Tools.DisplayToast(CaseGroupActivity.this, "暂无外部存储！", false);
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");

		// The query runs off the main thread. The main thread reads mGroupMap only after SCAN_OK
		// is handled, which happens after the scan finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = CaseGroupActivity.this
						.getContentResolver();
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED);
				if (mCursor.getCount() > 0) {
					System.out.println("有图片数据.................");
					while (mCursor.moveToNext()) {
						String path = mCursor.getString(mCursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						// The folder name comes from the file path in the DATA column, not from a
						// bucket column.
						String parentName = new File(path).getParentFile()
								.getName();
						if (!mGroupMap.containsKey(parentName)) {
							List<String> childList = new ArrayList<String>();
							childList.add(path);
							mGroupMap.put(parentName, childList);
						} else {
							// Existing group: the path is appended, which keeps the ascending date
							// order inside the folder.
							mGroupMap.get(parentName).add(path);
						}
					}
					mCursor.close();
					// 扫描完成，通知界面刷新
					mHandler.sendEmptyMessage(SCAN_OK);
				} else {//没有数据
					mCursor.close();
					mHandler.sendEmptyMessage(SCAN_NO_DATA);
					
				}
				
			}
		}).start();
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * views and the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				mProgressDialog.dismiss();
				// The list order follows HashMap iteration, not scan order, so folders are not
				// sorted by date.
				list = subGroupOfImage(mGroupMap);
				adapter = new GroupAdapter(CaseGroupActivity.this, list,
						mGroupGridView);
				mGroupGridView.setAdapter(adapter);
				break;
			case SCAN_NO_DATA:
				mProgressDialog.dismiss();
				Tools.DisplayToast(CaseGroupActivity.this, "暂无图片数据！", false);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filename", filename);
	}

	/**
	 * 拍照或选择图片返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The saved path is rebuilt from filename, which OpenCamera set just before starting the
		// camera. The result extra carries that absolute path.
		if (requestCode == REQUEST_RESULT && resultCode == RESULT_OK) {
			File file = new File(IMAGE_PATH, filename + ".png");
			Logger.i(TAG, file.getAbsolutePath());
			Intent intent = new Intent();
			intent.putExtra("File_iamge_Path", file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		} else if (SELECT_RESULT_CODE == requestCode&& resultCode == RESULT_OK) {
			Logger.i(TAG, "网络问诊选择本地图片上传");
			Intent intent = new Intent();
			// Returns INQUIRY_RESULTCODE with an empty intent. Cancelled or unmatched results fall
			// through and the activity stays open.
			setResult(INQUIRY_RESULTCODE, intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	
	/**
	 * 按目录分组，每个目录生成一个ImageBean
	 */
	private List<ImageBean> subGroupOfImage(HashMap<String, List<String>> mGroupMap){
		// An empty map gives an empty list, so the adapter then shows no folders.
		List<ImageBean> list = new ArrayList<ImageBean>();
		if(mGroupMap.size() == 0){
			return list;
		}
		Iterator<Map.Entry<String, List<String>>> it = mGroupMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, List<String>> entry = it.next();
			ImageBean mImageBean = new ImageBean();
			String key = entry.getKey();
			List<String> value = entry.getValue();
			
			mImageBean.setFolderName(key);
			mImageBean.setImageCounts(value.size());
			// get(0) cannot fail, because every list is created holding one path. Given the
			// ascending sort, it is the folder's oldest image.
			mImageBean.setTopImagePath(value.get(0));//封面作为同级目录第一张
			list.add(mImageBean);
		}
		return list;
		
	}

	/**
	 * 打开相机，拍照
	 */
	public void OpenCamera(){

		// The capture is only started when external storage is mounted, because the photo is
		// written under IMAGE_PATH there.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 定义图片存放的路径
				File file = new File(IMAGE_PATH);
				if (!file.exists())
					file.mkdirs();// 创建文件夹
				// 图片名称 时间命名
				SimpleDateFormat timeStampFormat = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				// The name has one-second resolution, for example "yyyy_MM_dd_HH_mm_ss" gives one
				// name per second.
				filename = timeStampFormat.format(new Date());

				File mCurrentPhotoFile = new File(IMAGE_PATH, filename + ".png");

				// EXTRA_OUTPUT tells the camera app where to write the image, so onActivityResult
				// reads it from this path rather than from the returned intent.
				Uri uri = Uri.fromFile(mCurrentPhotoFile);
				intent.putExtra("orientation", 0);// 图片方向
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, REQUEST_RESULT);
			} catch (ActivityNotFoundException e) {

				// Reached when no installed app handles ACTION_IMAGE_CAPTURE.
				Tools.DisplayToast(CaseGroupActivity.this, "没有找到储存目录！", false);
			}

		} else {
			Tools.DisplayToast(CaseGroupActivity.this, "没有储存卡！", false);

		}
	}
	
}
