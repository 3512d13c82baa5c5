package com.calvidor.mhub.nethospital.lib.bean;

import java.io.Serializable;

/**
 * 用于找回密码的信息
 */
public class FindPasswordInfo implements Serializable {

	//返回码
	private int ErrorCode;
	//返回错误信息
	private String ErrorMsg;
	//帐号
	private String Account;
	//验证码发送到手机号码
	private String Mobile;
	//操作流水号
	private String ProcessKey;
	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return ErrorCode;
	}
	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		ErrorCode = errorCode;
	}
	/**
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		return ErrorMsg;
	}
	/**
	 * @param errorMsg the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		ErrorMsg = errorMsg;
	}
	/**
	 * @return the account
	 */
	public String getAccount() {
		return Account;
	}
	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		Account = account;
	}
	/**
	 * @return the mobile
	 */
	public String getMobile() {
		return Mobile;
	}
	/**
	 * @param mobile the mobile to set
	 */
	public void setMobile(String mobile) {
		Mobile = mobile;
	}
	/**
	 * @return the processKey
	 */
	public String getProcessKey() {
		return ProcessKey;
	}
	/**
	 * @param processKey the processKey to set
	 */
	public void setProcessKey(String processKey) {
		// No field is transient, so the process key is kept with the others when the object goes
		// through Java serialization.
		ProcessKey = processKey;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists every field in declaration order, the mobile number and process key included, so
		// any text built from this carries those values as they stand.
		return "FindPasswordInfo [ErrorCode=" + ErrorCode + ", ErrorMsg="
				+ ErrorMsg + ", Account=" + Account + ", Mobile=" + Mobile
				+ ", ProcessKey=" + ProcessKey + "]";
	}
	
	

}
