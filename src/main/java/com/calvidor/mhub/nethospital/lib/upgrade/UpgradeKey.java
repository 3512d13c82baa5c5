/*
 * Identifies one upgrade target by device type and business type and serves as the map key for
 * installed UpgradeEntity values; equality and hashing use only those two ints.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

/**
 * 标识升级对象的Key<br>
 * 由设备类型编号与业务编号组成<br>
 * <br>
 * 可通过{@link #getDeviceType()}、{@link #getBusinessType()}获取其字段<br>
 */
public class UpgradeKey {
	
	/**
	 * 获取设备类型编号
	 */
	public int getDeviceType() {
		return mDeviceType;
	}

	/**
	 * 设置设备类型编号
	 */
	public void setDeviceType(int deviceType) {
		mDeviceType = deviceType;
	}

	/**
	 * 获取业务编号
	 */
	public int getBusinessType() {
		return mBusinessType;
	}

	/**
	 * 设置业务编号
	 */
	public void setBusinessType(int businessType) {
		mBusinessType = businessType;
	}

	private int mDeviceType;
	
	private int mBusinessType;
	
	public UpgradeKey() {}
	
	/**
	 * 构造函数
	 * @param deviceType 设备类型编号
	 * @param businessType 业务编号
	 */
	public UpgradeKey(int deviceType, int businessType) {
		setDeviceType(deviceType);
		setBusinessType(businessType);
	}

	/**
	 * For deviceType 1 and businessType 2: 31*1+2 = 33, then 31*33+1 = 1024; swapping the values
	 * gives 994.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mBusinessType;
		result = prime * result + mDeviceType;
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a plain UpgradeKey.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UpgradeKey other = (UpgradeKey) obj;
		if (mBusinessType != other.mBusinessType)
			return false;
		if (mDeviceType != other.mDeviceType)
			return false;
		return true;
	}
		
	
}
