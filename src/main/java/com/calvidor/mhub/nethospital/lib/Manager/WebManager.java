/*
 * Wraps a request into a WebPacket and queues it as a WebCommand on a WebSender, whose results go
 * to the callback given at construction. The sender exists only after start, so start must run
 * before any send or stop. The two send overloads differ in where the URL base comes from and in
 * the token they carry.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital.lib.web.WebCommand;
import com.calvidor.mhub.nethospital.lib.web.WebPacket;
import com.calvidor.mhub.nethospital.lib.web.WebSender;

public class WebManager {
	private static String TAG = LogConsts.TAG_PREFIX + "WebManager";
	/**
	 * Replaced by each call to start.
	 */
	private WebSender websender;
	private boolean fEncrypt;
	private IPlatFormCallBack callback;
	public WebManager(boolean encrypt,IPlatFormCallBack callback)
	{
		fEncrypt = encrypt;
		this.callback=callback;
	}
	public void start(){
		// Passes 60000 twice together with the encryption flag chosen at construction.
		websender=new WebSender(60000,60000,fEncrypt);
	}
	public void stop(){
		websender.exit();
	}
	/**
	 * 将命令数据封装成Web包结构，交给WebSender发送。
	 * @param sendIndex 请求的序号
	 * @param bizCode 系统编码
	 * @param funcCode 功能编码
	 * @param subCmd 子命令代码
	 * @param data web包中的data字段
	 */
	public void send(int sendIndex,int bizCode,int funcCode,int subCmd ,byte[] data)
	{
		WebPacket webPacket=new WebPacket();
		webPacket.sendIndex=sendIndex;
		// funcCode and bizCode are narrowed to short, so values above 32767 wrap. For example,
		// 40000 becomes -25536.
		webPacket.funcCode=(short) funcCode;
		webPacket.subCmd=subCmd;
		webPacket.bizCode=(short) bizCode;
		// This overload always sends token 0 to the fixed configured address.
		webPacket.token=0;
		webPacket.data=data;
		
		String strUrl = NethospitalConsts.WEB_ADDRESS + "/Services/rpcservice.ashx";
		Logcat.i(TAG, strUrl);
		WebCommand command=new WebCommand(callback,webPacket,strUrl);
		websender.addCommand(command);
	}
	public void send(String strWebAddress,long token,int sendIndex,int bizCode,int funcCode,int subCmd, byte[] data)
	{
		WebPacket webPacket=new WebPacket();
		webPacket.sendIndex=sendIndex;
		webPacket.funcCode=(short) funcCode;
		webPacket.subCmd=subCmd;
		webPacket.bizCode=(short) bizCode;
		webPacket.token=token;
		webPacket.data=data;
		String strUrl;
		// Either way exactly one slash separates the base address from Services/rpcservice.ashx.
		if(!strWebAddress.endsWith("/"))
		{
			 strUrl = strWebAddress + "/Services/rpcservice.ashx";
		}
		else
		{
			 strUrl = strWebAddress + "Services/rpcservice.ashx";
		}
		
		Logcat.i(TAG, strUrl);
		WebCommand command=new WebCommand(callback,webPacket,strUrl);
		websender.addCommand(command);
	}
}
