/*
 * Shows the accounts that the current phone number has at one hospital, received through the
 * intent, and lets the user log in as one of them or fall back to an empty user. Tapping a row
 * resets the stored user record and writes the chosen account, hospital ID and save flag into the
 * "UserLoadInfo_Pre" preferences. It then clears the ToolHelp globals and the saved sub-business
 * URL, stops the TCP manager if one exists, broadcasts CLEANEDITTEXT and opens
 * LoadHealthCenterActivity for the same hospital. The other-account button runs the same reset but
 * stores null, 0 and 0. The remaining two buttons only navigate.
 */
package com.calvidor.mhub.nethospital.more;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital.R;
import com.calvidor.mhub.nethospital.adapter.BindUserlistAdapter;
import com.calvidor.mhub.nethospital.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital.lib.tcp.TcpManager;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;

import java.util.ArrayList;

public class BindUserListActivity extends ListActivity {
    /**
     * Broadcast action sent just before LoadHealthCenterActivity is opened, by both the row tap
     * and the other-account button.
     */
    private static final String CLEANEDITTEXT="clean.EdittextBroadCastReceiver";
    private static final String TAG ="BindUserListActivity";
	private ListView mListView=null;
    private BindUserlistAdapter   adapter=null;
    private Button       tv_other_hosptital=null;
    private TextView     bind_hosptial_title=null;
    private Button      btn_changeAccount=null;
    private Button      btn_other_account=null;
    /**
     * Hospital handed in by the caller; it sets the title and is passed on unchanged to
     * LoadHealthCenterActivity, so it may be null there too.
     */
    private HospitalInfo hospitalInfo=null;
    private String PswKey="PSW_KEY_PLACEHOLDER";
    private SharedPreferences preferences=null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 this.setContentView(R.layout.binduserlist);   
		 initView();
	}
	 private void initView()
	    {
		    // Must be opened before the listeners below are installed, because both the row tap
		    // and the other-account button write to it.
		    preferences=getSharedPreferences("UserLoadInfo_Pre", Context.MODE_PRIVATE);
		    tv_other_hosptital=this.findViewById(R.id.tv_other_hosptital);
		    bind_hosptial_title=this.findViewById(R.id.bind_hosptial_title);
		    btn_changeAccount=this.findViewById(R.id.btn_changeAccount);
		    btn_other_account=this.findViewById(R.id.btn_other_account);
		    mListView =getListView();
		    // ChooseHealthCenterActivity puts both the "HospitalInfo" and "listUserLoadInfo"
		    // extras; without the hospital the title keeps its layout text.
		    hospitalInfo=getIntent().getParcelableExtra("HospitalInfo");
		    if(hospitalInfo!=null)
		    {
		    	bind_hosptial_title.setText(hospitalInfo.getHospitalName()+" "+getResources().getString(R.string.more_page_item_one_title));
		    }
		    // The list arrives as a Serializable extra, so it is cast back to ArrayList; the
		    // sender only opens this screen for a non-empty list.
		    ArrayList<UserLoadInfo>  listUserLoadInfo=(ArrayList<UserLoadInfo>) getIntent().getSerializableExtra("listUserLoadInfo");
		    if(listUserLoadInfo!=null)
		    {
		    	adapter = new BindUserlistAdapter(this, listUserLoadInfo);
		    }
	        // When the list extra is missing the adapter stays null and the list shows no rows.
	        mListView.setAdapter(adapter);
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// Marks the tapped row and redraws the list before the switch work starts.
						adapter.setPosition(position);
						adapter.notifyDataSetChanged();
						UserLoadInfo  userLoadInfo=(UserLoadInfo) adapterView.getItemAtPosition(position);
						UserInfoManager usermanager=new UserInfoManager(BindUserListActivity.this);              
					    // Blank user record keyed by the current phone number; the same values are
					    // written by the other-account button and by ChooseHealthCenterActivity's
					    // switch dialog.
					    UserInfo stUserInfo=new UserInfo(ToolHelp.getInstance().getPhoneNum(),1,0,0,0,"","","",0,null,"","","","","","",-1);
					    usermanager.updateUserInfo(stUserInfo, ToolHelp.getInstance().getPhoneNum());
					    String account=userLoadInfo.getAccount();
					    // Each value is committed on its own, synchronously, so all three keys are
					    // on disk before LoadHealthCenterActivity starts.
					    preferences.edit().putString("account", account).commit();
					    int HospitalID=userLoadInfo.getiHospitalID();
					    preferences.edit().putInt("HospitalID",HospitalID).commit();
					    UserLoadRecordManager userLoadRecordManager= new UserLoadRecordManager(BindUserListActivity.this);
				    	// Looks up the local login record for this account and hospital pair. For
				    	// example, an account with no saved record leaves isSave at 0.
				    	UserLoadInfo  userLoadInfo2=userLoadRecordManager.getUserLoadRecordForSave(account,HospitalID);
				    	int isSave=0;
				    	if(userLoadInfo2!=null)
				    	{
				    		isSave=userLoadInfo2.getiSave();
				    	}
					    preferences.edit().putInt("isSave",isSave).commit();
					    //清空全局参数   
					    ToolHelp.getInstance().setHospitalInfo(null);
						ToolHelp.getInstance().setUserInfo(null);
						ToolHelp.getInstance().setServerInfo(null);
						// Stores an empty string under SUBBIZ_PROJECTCODE so no address from the
						// previous account remains.
						NethospitalUtil.saveUrl(BindUserListActivity.this,NethospitalConsts.SUBBIZ_PROJECTCODE, "");
						// getInstance is checked first, so stop only runs when a TCP manager
						// exists.
						if(TcpManager.getInstance()!=null)
						{
							TcpManager.getInstance().stop();
						}
				        //清空登录界面
						Intent intent=new Intent(CLEANEDITTEXT);
						BindUserListActivity.this.sendBroadcast(intent);
						Intent it=new Intent(BindUserListActivity.this,LoadHealthCenterActivity.class);
						// With CLEAR_TOP, if LoadHealthCenterActivity is already in the back
						// stack, every activity above it is finished, this one included.
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    it.putExtra("HospitalInfo", hospitalInfo);
						BindUserListActivity.this.startActivity(it);
				}
	        });
	        // Closes this screen only; no preferences or globals are changed.
	        btn_changeAccount.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//页面跳转
					BindUserListActivity.this.finish();
				} 	  	 
	    });
	        tv_other_hosptital.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//选择健康中心
					Intent intent=new Intent(BindUserListActivity.this, ChooseHealthCenterActivity.class);
					// CLEAR_TOP returns to an existing ChooseHealthCenterActivity and finishes
					// whatever sits above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					BindUserListActivity.this.startActivity(intent);
				}  
	        });
            btn_other_account.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						//退出登录用户反为空用户 
						UserInfoManager usermanager=new UserInfoManager(BindUserListActivity.this);              
			             UserInfo stUserInfo=new UserInfo(ToolHelp.getInstance().getPhoneNum(),1,0,0,0,"","","",0,null,"","","","","","",-1);
			             usermanager.updateUserInfo(stUserInfo, ToolHelp.getInstance().getPhoneNum());
						
			             // Null account, hospital 0 and isSave 0 store an empty user, in place of
			             // the tapped row's values the item click stores.
			             preferences.edit().putString("account",null).commit();
			             preferences.edit().putInt("HospitalID", 0).commit();
			             preferences.edit().putInt("isSave", 0).commit();
					    //清空全局参数   
					    ToolHelp.getInstance().setHospitalInfo(null);
						ToolHelp.getInstance().setUserInfo(null);
						ToolHelp.getInstance().setServerInfo(null);
						NethospitalUtil.saveUrl(BindUserListActivity.this,NethospitalConsts.SUBBIZ_PROJECTCODE, "");
						if(TcpManager.getInstance()!=null)
						{
							TcpManager.getInstance().stop();
						}
				        //清空登录界面
						Intent intent=new Intent(CLEANEDITTEXT);
			            BindUserListActivity.this.sendBroadcast(intent);
			            Intent it=new Intent(BindUserListActivity.this,LoadHealthCenterActivity.class);
			            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    it.putExtra("HospitalInfo", hospitalInfo);
						BindUserListActivity.this.startActivity(it);
					}
            	
            });
	    }
}
