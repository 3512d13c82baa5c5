/*
 * Holds a single static Context shared by the web classes.
 */
package com.calvidor.mhub.nethospital.lib.web;

import android.content.Context;

/**
 * Web通信的全局上下文, 由LoadActivity设置; 进程重启后可能为null.
 */
public class WebCommunication {
	public static Context sctx;
}
