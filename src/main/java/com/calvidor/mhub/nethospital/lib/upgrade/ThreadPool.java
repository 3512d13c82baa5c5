/*
 * Runs upgrade tasks on a shared cached pool, which reuses idle threads and starts a new one
 * whenever all are busy, so a blocking or retrying task never delays another. Threads are daemons
 * named Upgrade-1, Upgrade-2 and so on; a null task is ignored.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 升级模块的后台线程池<br>
 * 升级检查、获取升级包信息都是阻塞的网络操作, 且服务器不通时会一直重试,
 * 因此每个任务都在自己的(可复用的)后台线程中运行, 互不阻塞。线程为守护线程, 不阻止进程退出。
 */
public class ThreadPool {

    private static final AtomicInteger sThreadCount = new AtomicInteger(1);

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Upgrade-" + sThreadCount.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadPool() {
    }

    /**
     * 在后台线程中执行任务, 立即返回
     * 
     * @param work 要执行的任务
     */
    public static void queueWork(Runnable work) {
        if (work != null) {
            sExecutor.execute(work);
        }
    }
}
