/*
 * Owns one daemon worker thread that takes commands from an unbounded queue in FIFO order and runs
 * each to completion before the next, so requests never overlap. The exited flag is volatile
 * because both callers and the worker read it; it stops new commands, the loop and further
 * callbacks.
 */
package com.calvidor.mhub.nethospital.lib.web;

import java.util.concurrent.LinkedBlockingQueue;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;

/**
 * 用一个工作线程按先进先出顺序发送WebCommand; 回调在该线程上执行.
 * exit() 可重复调用, 也可在回调中调用; exit() 之后排队的命令被丢弃, 新命令被忽略, 不再开始新的回调.
 */
public class WebSender {
	private static final String TAG = LogConsts.TAG_PREFIX + "WebSender";

	/** 连接超时 (毫秒) */
	final int connectTimeout;
	/** 读取超时 (毫秒) */
	final int readTimeout;
	/** 是否RC4加密包数据 (见WebPacket) */
	final boolean encrypt;

	private final LinkedBlockingQueue<WebCommand> queue = new LinkedBlockingQueue<WebCommand>();
	private final Thread worker;
	private volatile boolean exited = false;

	public WebSender(int connectTimeout, int readTimeout, boolean encrypt) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.encrypt = encrypt;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, "WebSender");
		// A daemon thread never keeps the process alive on its own.
		worker.setDaemon(true);
		worker.start();
	}

	public void addCommand(WebCommand command) {
		if (exited) {
			Logcat.w(TAG, "addCommand after exit, ignored");
			return;
		}
		if (command != null) {
			queue.offer(command);
		}
	}

	public void exit() {
		if (exited) {
			return;
		}
		exited = true;
		queue.clear();
		// 在工作线程自己的回调中调用时不中断, 回调返回后循环自行结束
		if (Thread.currentThread() != worker) {
			// The interrupt wakes a worker blocked in take(); if it is mid-request instead,
			// execute finishes and then skips its callbacks.
			worker.interrupt();
		}
	}

	boolean isExited() {
		return exited;
	}

	private void loop() {
		while (!exited) {
			WebCommand command;
			try {
				command = queue.take();
			} catch (InterruptedException e) {
				break;
			}
			// Re-checked after take() because exit() may have run while the worker was waiting.
			if (exited) {
				break;
			}
			try {
				command.execute(this);
			} catch (RuntimeException e) {
				Logcat.e(TAG, "web command failed", e);
			}
		}
		Logcat.i(TAG, "WebSender exit");
	}
}
