package com.calvidor.mhub.nethospital.lib.upgrade;

import android.os.Handler;

import java.util.List;

public interface IDownloader {

	/**
	 * 获得升级包信息表.
	 * @param pfUpgradeInfos： 升级包信息表
	 */
	void getUpgradePackageInfo(List<UpgradeEntity> pfUpgradeInfos);

	/**
	 * 下载升级包.
	 * @param pfUpgradeInfo： 升级包
	 * @return 是否正常开始下载 true：正常 false：不正常
	 */
	boolean download(UpgradeEntity pfUpgradeInfo, Handler viewHandler);

	/**
	 * 停止下载.
	 * @return 是否正常停止下载 true：正常 false：不正常
	 */
	boolean stop();

}
