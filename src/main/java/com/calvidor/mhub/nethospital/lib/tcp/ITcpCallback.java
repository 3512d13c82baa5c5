package com.calvidor.mhub.nethospital.lib.tcp;

/**
 * 消息推送TCP连接的回调, 全部在TcpManager的接收线程上调用 (不是UI线程; 实现者要更新界面时转到自己的Handler).
 * 调用stop()或重新init()之后, 旧连接不再回调.
 */
public interface ITcpCallback {
	/**
	 * 连接事件.
	 * @param messageType NethospitalConsts.TCP_CONNECT_SUCCESS (1000): 已连接 (包括断线后自动重连成功),
	 *            此时addCommand已可用, 发出的第一个包就是这时排队的包
	 */
	void onMessage(int messageType);

	/**
	 * 连接失败或连接断开 (之后TcpManager自动重连). stop()引起的关闭不回调.
	 */
	void onError(Exception e);

	/**
	 * 收到一个完整的消息包.
	 * @param data 一帧的全部字节 (含4字节长度头, 格式见MsgPacket), 交给new MsgParser(data)解析; 心跳包不回调
	 * @param isEnd 总是true (每次回调都是一个完整的包)
	 */
	void onReceived(byte[] data, boolean isEnd);
}
