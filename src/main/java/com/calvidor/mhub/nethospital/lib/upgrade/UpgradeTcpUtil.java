/*
 * Removes every copy of one exact single-quoted XML declaration from a downloaded body; null
 * yields an empty string.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

public class UpgradeTcpUtil {
	/**
	 * 去掉下载的包字符串中的XML声明
	 * 
	 * @param body
	 *            下载的包字符串
	 * @return body为null时返回空字符串
	 */
	public static String getPackageXml(String body) {
		return body == null ? "" : body
				.replace("<?xml version='1.0' encoding='" + UpgradeConsts.XML_CHARSET_NAME + "' ?>",
						"");
	}

}
