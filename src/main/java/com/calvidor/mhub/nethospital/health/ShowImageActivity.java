/*
 * Shows a grid of the image paths passed in the launching Intent's "data" extra, lets the user
 * pick up to ten, and uploads them one at a time through a WebManager, either as medical record
 * photos or as inquiry images tied to a record id. Every step runs through mHandler: a path is
 * polled from selectPositionList, encoded and sent after delays, and CaseUploadPlatFormCallBack
 * turns the server reply into a message that either removes that image from the grid and
 * continues, or stops with a failure toast. When the queue is empty, a finish message clears the
 * selection, and in inquiry mode the activity returns RESULT_OK.
 */
package com.calvidor.mhub.nethospital.health;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.adapter.ChildAdapter;
import com.calvidor.mhub.nethospital.lib.Manager.WebManager;
import com.calvidor.mhub.nethospital.lib.log.Logger;
import com.calvidor.mhub.nethospital.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.util.Tools;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Function:</b> 选择图片上传的界面
 */
public class ShowImageActivity extends Activity {

    private static final String TAG = "ShowImageActivity";
    /** 上传成功后移除该图片并继续上传 */
    private static final int REQUEST_UPDATE_RESULT = 4;
    /** 网络问诊图片上传 */
    private static final int REQUEST_INQUIRY_RESULT = 5;
    /**
     * Further mHandler message codes: REQUEST_RESULT sends a record photo, REQUEST_FINISH_RESULT
     * ends the loop once the queue is empty, and REQUEST_FAIL_RESULT stops it after a rejected
     * send or a non-zero reply.
     */
    private static final int REQUEST_RESULT = 1;
    private static final int REQUEST_FINISH_RESULT = 2;
    private static final int REQUEST_FAIL_RESULT = 3;
	/**
	 * Paths from the "data" extra, handed to ChildAdapter as the grid's contents.
	 */
	private List<String> list;
	private GridView mGridView;
	private ChildAdapter adapter;
	private Button btn_backimageGroup;
	private Button btn_select_finish;
	private CustomProgressDialog dialog;
	/**
	 * Queue of selected paths still to upload; each button press replaces it with
	 * adapter.getSelectItems(), and it is polled from the head.
	 */
	private LinkedList<String> selectPositionList;
	private String positionPath;
	private WebManager manager = null;
    /**
     * Chooses the upload route; false means record photo upload through sendData.
     */
    private boolean isInQuiry = false;
    /**
     * Sent as DiagnoseRecordId in inquiry uploads; stays 0 when the extra is absent.
     */
    private int mRecordId = 0;
    /** 回调函数 */
    private CaseUploadPlatFormCallBack callback = null;

    /**
     * The queue starts empty so the field is never null before the first selection.
     */
    public ShowImageActivity() {
        super();
        selectPositionList = new LinkedList<String>();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(ShowImageActivity.this);
		setContentView(R.layout.show_image_activity);

        // Both extras are optional; without them the activity runs in record upload mode with
        // record id 0.
        if(getIntent().getExtras().containsKey("isInQuiry")){
            isInQuiry = getIntent().getExtras().getBoolean("isInQuiry");
        }
        if(getIntent().getExtras().containsKey("mRecordId")){
            mRecordId = getIntent().getExtras().getInt("mRecordId",0);
        }

		// init looks up views, so it must run after setContentView.
		init();
	}

	private void init() {
		list = getIntent().getStringArrayListExtra("data");// 获取传递过来的图片路径
		mGridView = findViewById(R.id.child_grid);
		adapter = new ChildAdapter(this, list, mGridView);
		mGridView.setAdapter(adapter);
        // The callback must exist before the WebManager that reports to it; the manager started
        // here is stopped in onDestroy.
        callback = new CaseUploadPlatFormCallBack();
        manager = new WebManager(false, callback);
        manager.start();
		btn_backimageGroup = findViewById(R.id.btn_backimageGroup);
		btn_backimageGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_select_finish = findViewById(R.id.btn_select_finish);
        btn_select_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: three selected paths give three rounds of poll, send and reply,
				// followed by one finish message.
				selectPositionList = adapter.getSelectItems();// 选择要上传的图片
				// Zero or more than ten selections are rejected with a toast; exactly ten are
				// accepted.
				if(selectPositionList.size()==0){
					Tools.DisplayToast(ShowImageActivity.this, "请您选择图片上传！", false);
				}else if(selectPositionList.size()>10){
					Tools.DisplayToast(ShowImageActivity.this, "每次最多10张图片上传！", false);
				}else{
					// The dialog stays up for the whole batch and is closed only by the finish or
					// fail message.
					showProgressDialog();
					searchUnuploadFile();
				}
				
			}
		});
	}

    /** 查找还有无要上传的图片 */
    private void searchUnuploadFile() {
		// Called first from the button and again after each successful reply, so only one image is
		// in flight at a time. A null or empty queue posts REQUEST_FINISH_RESULT after one second;
		// otherwise the next path is taken after one second and posted for the chosen route.
		if (selectPositionList!=null&&!selectPositionList.isEmpty()) {
			if(selectPositionList.size()>0){
				System.out.println("selectPositionList.size():--->"+selectPositionList.size());
                if(isInQuiry){
                    Logger.i(TAG,"查找是否还有图片要上传 (网络问诊)");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String Imagepath = selectPositionList.poll();
                            // positionPath records the image in flight. REQUEST_UPDATE_RESULT
                            // removes exactly this path from the grid, so it must not change
                            // before that image's reply arrives.
                            positionPath = Imagepath;
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_INQUIRY_RESULT;
                            message.obj = Imagepath;
                            message.sendToTarget();
                        }
                    }, 1000);
                }else{
                    Logger.i(TAG,"查找是否还有图片要上传 (自主上传病历)");
				    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String Imagepath = selectPositionList.poll();
                            positionPath = Imagepath;
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_RESULT;
                            message.obj = Imagepath;
                            message.sendToTarget();
                        }
                    }, 1000);
                }
			}
		}else{
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Message message = mHandler.obtainMessage();
					message.what = REQUEST_FINISH_RESULT;
					message.sendToTarget();
				}
			}, 1000);
		}
	}
    /**
     * The handler is created while the activity is constructed, so its messages run on that
     * thread. The callback posts here instead of touching the adapter or dialog itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_RESULT:// 上传图片
                    String Imagepath = (String) msg.obj;// 绝对路径
                    sendData(Imagepath);
                    break;
                // A success reply removes the sent path from the grid, and the following search
                // either sends the next image or finishes.
                case REQUEST_UPDATE_RESULT:
                    adapter.remove(positionPath);
                    searchUnuploadFile();
                    break;
                case REQUEST_FINISH_RESULT:// 全部上传完毕
                    closeProgressDialog();
                    adapter.clearSelectMap();
                    Tools.DisplayToast(ShowImageActivity.this, "图片上传 成功", true);
                    // Inquiry mode hands back RESULT_OK with an empty Intent and closes. Record
                    // mode stays open for another batch.
                    if(isInQuiry){
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                case REQUEST_INQUIRY_RESULT: //网络问诊
                    String ImagePathInquiry = (String) msg.obj;// 绝对路径
                    // The name is the text after the last "/", for example "/sdcard/DCIM/a.jpg"
                    // gives "a.jpg"; a path without "/" gives lastIndexOf -1 plus one, so the
                    // whole string is used.
                    String imageFileName = ImagePathInquiry.substring(ImagePathInquiry.lastIndexOf("/")+1);
                    // Type 2 selects the image branch of getInQuiryBuildJSonParam; the text
                    // argument is null because only type 1 reads it.
                    int ContentType = 2;
                    sendInQuiryBuildJSonData(mRecordId, imageFileName, ContentType, null, ImagePathInquiry);
                    break;
                // A failure ends the loop. Paths still in selectPositionList are not sent, and the
                // next button press reloads the queue from the adapter's selection.
                case REQUEST_FAIL_RESULT:
                    closeProgressDialog();
                    Tools.DisplayToast(ShowImageActivity.this, "图片上传 失败;请重试！", false);
                    break;
            }
        }
    };

    /** 自主建立病历 */
    private void sendData(final String bitmapPath) {
        // After another one-second delay, builds the payload and sends it under
        // FUNCODE_PHOTO_UPLOAD_CODE. The user id and site URL are read at send time, and the reply
        // is routed by OnReceive on that function code.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] data = getCaseUploadBuildJsonParam(bitmapPath);
                int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
                String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
                long token = Tools.getToken(userID);
                manager.send(strWebAddress, token, -1, NethospitalConsts.PHOTO_UPLOAD_CODE, NethospitalConsts.FUNCODE_PHOTO_UPLOAD_CODE, 0, data);
            }
        }, 1000);
    }
    /**
     * 组建Json数据包（自主建立病历）
     */
    private byte[] getCaseUploadBuildJsonParam(String bitmapPath) {

        // bs stays null when a JSONException is thrown, and that null is what the caller passes to
        // manager.send.
        byte[] bs = null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("PatientID", ToolHelp.getInstance().getUserInfo().getiUserID()); // 移动会员用户编码
            // The picture goes through Tools.getSmallBitmap and then Tools.bitmaptoString, and the
            // resulting string fills PhotoData.
            Bitmap bitmap = Tools.getSmallBitmap(ShowImageActivity.this, bitmapPath);
            String bitmapStringBase64 = Tools.bitmaptoString(bitmap);
            jsonObj.put("PhotoData", bitmapStringBase64);  // 照片数据
            bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bs;
    }

    /** 网络问诊的图片上传 */
    private void sendInQuiryBuildJSonData(final int DiagnoseRecordId,final String FileName,final int ContentType,
                                          final String sendMessageText,final String FilePath){
        // Same delayed send as sendData, but under FUNCODE_INQUIRY, so OnReceive takes its inquiry
        // branch for the reply.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] data = getInQuiryBuildJSonParam(DiagnoseRecordId, FileName, ContentType, sendMessageText, FilePath);
                int userID = ToolHelp.getInstance().getUserInfo().getiUserID();
                String strWebAddress = ToolHelp.getInstance().getHospitalInfo().getMobileSiteUrl();
                long token = Tools.getToken(userID);
                manager.send(strWebAddress, token, -1, 10, NethospitalConsts.FUNCODE_INQUIRY, 0, data);
            }
        }, 1000);
    }
    /**
     * Fills record, patient, file name and type, then chooses Content by type; a type other than
     * 1, 2 or 3 leaves Content out. If type 3 encoding throws, Content is left out but bytes are
     * still returned. A JSONException returns null.
     */
    private byte[] getInQuiryBuildJSonParam(int DiagnoseRecordId,String FileName,int ContentType,String sendMessageText,
                                            String FilePath){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("DiagnoseRecordId", DiagnoseRecordId); // 问诊编号
            jsonObj.put("PatientId", ToolHelp.getInstance().getUserInfo().getiUserID()); // 患者编号
            jsonObj.put("FileName", FileName); // 文件名
            jsonObj.put("ContentType", ContentType); // 发送类型
            //发送类型 1:文本 2：图片 3：文件
            if (ContentType == 1) {
                jsonObj.put("Content", sendMessageText);
            } else if (ContentType == 2) {
                Bitmap bitmap = Tools.getSmallBitmap(ShowImageActivity.this, FilePath);
                String bitmapStringBase64 = Tools.bitmaptoString(bitmap);
                jsonObj.put("Content", bitmapStringBase64);
            }else if(ContentType == 3){
                try{
                    String FileStringBase64 = Tools.encodeBase64File(FilePath);
                    jsonObj.put("Content", FileStringBase64);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            Logger.i(TAG,""+jsonObj.toString());
            return NethospitalUtil.buildJsonDatabyte(jsonObj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // manager is only assigned in init, so it is null-checked before stopping.
        if (manager != null) {
            manager.stop();
        }
    }
    /** 显示进度对话框 */
    private void showProgressDialog() {
        // A new dialog is built for each batch. It is not shown if the activity is already
        // finishing.
        dialog = new CustomProgressDialog(this, R.style.loading_dialog);
        dialog.setLongtime(360000);
        if(!this.isFinishing())
            dialog.show(false, "正在上传.....");
    }

    /** 关闭进度对话框 */
    private void closeProgressDialog() {
        // dialog is set by showProgressDialog, and finish or fail messages only follow a send
        // started after it ran.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    /**
     * Class: CaseUploadPlatFormCallBack
     * Function: 自主上传病历及网络问诊图片上传回调
     */
    public class CaseUploadPlatFormCallBack implements IPlatFormCallBack {
    
        /**
         * A successful send posts nothing here; the loop moves on only when OnReceive sees the
         * reply.
         */
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
            // Only 11111 counts as a completed send; any other code ends the upload as failed.
            if (lErrorCode != 11111) {
                mHandler.sendEmptyMessage(REQUEST_FAIL_RESULT);
            }
        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
            // Replies are routed by function code, and other codes are ignored. In both branches,
            // a getConsultation result of 0 counts as success and continues the loop after one
            // second, and any other value posts REQUEST_FAIL_RESULT.
            if (funcCode == NethospitalConsts.FUNCODE_PHOTO_UPLOAD_CODE) {
                int backCode = NethospitalUtil.getConsultation(recvData);
                if (backCode == 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_UPDATE_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_FAIL_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                }
            }else if(NethospitalConsts.FUNCODE_INQUIRY == funcCode){
                //网络问诊患者添加消息或者图片
                int backCode = NethospitalUtil.getConsultation(recvData);
                if (backCode == 0) {
                    Logger.i(TAG,"网络问诊发送成功:"+backCode);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_UPDATE_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                }else{
                    Logger.i(TAG,"网络问诊发送失败:"+backCode);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_FAIL_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                }
            }
        }

        @Override
        public void OnMessage() {
        }
    }
}
