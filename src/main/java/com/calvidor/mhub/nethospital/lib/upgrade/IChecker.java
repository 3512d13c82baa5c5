package com.calvidor.mhub.nethospital.lib.upgrade;

import java.util.Map;

public interface IChecker {

	/**
	 * 更新升级信息.
	 * @param currentVersionInfos： 当前版本信息表, key -- 设备类型,业务编码; value -- 升级包信息
	 */
	void check(Map<UpgradeKey, UpgradeEntity> currentVersionInfos);

}
