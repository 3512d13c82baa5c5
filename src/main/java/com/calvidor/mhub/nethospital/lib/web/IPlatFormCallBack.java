package com.calvidor.mhub.nethospital.lib.web;

/**
 * 平台Web请求的回调, 在WebSender的工作线程上调用 (实现者转到自己的Handler).
 */
public interface IPlatFormCallBack {
	/**
	 * 一次请求结束时调用一次.
	 * @param lErrorCode 11111 表示已发送并收到应答 (随后调用OnReceive); 其他值表示失败, 不再调用OnReceive
	 */
	void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode);

	/**
	 * 收到应答包时调用, 参数为应答包头 (回显请求) 和应答数据 (JSON字节).
	 */
	void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData);

	/** 保留, 不会被调用. */
	void OnMessage();
}
