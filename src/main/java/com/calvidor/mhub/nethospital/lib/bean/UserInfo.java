/*
 * Mutable data holder for one user's account, binding state and personal profile, built either
 * empty or with all seventeen values at once and then read or changed through plain getters and
 * setters. No method validates or converts anything, so whatever a caller stores is exactly what
 * it reads back. The fields parallel the columns of tb_user created in NetHospitalDBCreator, with
 * Birthday held as a Date where that table keeps TEXT.
 */
package com.calvidor.mhub.nethospital.lib.bean;

import java.util.Date;

public class UserInfo {
	private String strXYSAccount;

	private int iAutoLoad;

	private int iBind; // 是否绑定成功

	private int iXYSToken; // 健康易平台的协议

	private int iUserID; // 医院的用户ID

	private String strMemberAccount;

	private String Password;

	private String MemberName;

	private int SexCode;

	private Date Birthday;

	private String strPidCode;

	private String strPhone;

	private String strEMail;

	private String strSubSysID;

	private String strEmergencyContact;

	private String strEmergencyPhone;

	private int iHospitalID; // 绑定的医院

	/**
	 * Leaves every int field at 0 and every reference field null until setters fill them in.
	 */
	public UserInfo() {

	}

	/**
	 * Arguments are assigned in declaration order; iAutoLoad, iBind, iXYSToken and iUserID are
	 * adjacent ints, so swapping two of them still compiles and silently stores the wrong values.
	 */
	public UserInfo(String strXYSAccount, int iAutoLoad, int iBind, int iXYSToken, int iUserID,
			String strMemberAccount, String Password, String MemberName, int SexCode, Date Birthday,
			String strPidCode, String strPhone, String strEMail, String strSubSysID, String strEmergencyContact,
			String strEmergencyPhone, int iHospitalID) {
		super();
		this.strXYSAccount = strXYSAccount;
		this.iAutoLoad = iAutoLoad;
		this.iBind = iBind;
		this.iXYSToken = iXYSToken;
		this.iUserID = iUserID;
		this.strMemberAccount = strMemberAccount;
		this.Password = Password;
		this.MemberName = MemberName;
		this.SexCode = SexCode;
		this.Birthday = Birthday;
		this.strPidCode = strPidCode;
		this.strPhone = strPhone;
		this.strEMail = strEMail;
		this.strSubSysID = strSubSysID;
		this.strEmergencyContact = strEmergencyContact;
		this.strEmergencyPhone = strEmergencyPhone;
		this.iHospitalID = iHospitalID;
	}

	public String getStrXYSAccount() {
		return strXYSAccount;
	}

	public void setStrXYSAccount(String strXYSAccount) {
		this.strXYSAccount = strXYSAccount;
	}

	public int getiAutoLoad() {
		return iAutoLoad;
	}

	public void setiAutoLoad(int iAutoLoad) {
		this.iAutoLoad = iAutoLoad;
	}

	public int getiBind() {
		return iBind;
	}

	public void setiBind(int iBind) {
		this.iBind = iBind;
	}

	public int getiXYSToken() {
		return iXYSToken;
	}

	public void setiXYSToken(int iXYSToken) {
		this.iXYSToken = iXYSToken;
	}

	public int getiUserID() {
		return iUserID;
	}

	public void setiUserID(int iUserID) {
		this.iUserID = iUserID;
	}

	public String getStrMemberAccount() {
		return strMemberAccount;
	}

	public void setStrMemberAccount(String strMemberAccount) {
		this.strMemberAccount = strMemberAccount;
	}

	/**
	 * Returns the password exactly as it was stored; unlike UserLoadInfo, this class does no
	 * encryption.
	 */
	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		this.Password = password;
	}

	public String getMemberName() {
		return MemberName;
	}

	public void setMemberName(String memberName) {
		this.MemberName = memberName;
	}

	public int getSexCode() {
		return SexCode;
	}

	public void setSexCode(int sexCode) {
		this.SexCode = sexCode;
	}

	/**
	 * Returns the stored Date object itself, so changing it through the returned reference changes
	 * this user's birthday too.
	 */
	public Date getBirthday() {
		return Birthday;
	}

	/**
	 * Keeps the caller's Date reference, so later changes the caller makes to that Date show up
	 * here.
	 */
	public void setBirthday(Date birthday) {
		this.Birthday = birthday;
	}

	public String getStrPidCode() {
		return strPidCode;
	}

	public void setStrPidCode(String strPidCode) {
		this.strPidCode = strPidCode;
	}

	public String getStrPhone() {
		return strPhone;
	}

	public void setStrPhone(String strPhone) {
		this.strPhone = strPhone;
	}

	public String getStrEMail() {
		return strEMail;
	}

	public void setStrEMail(String strEMail) {
		this.strEMail = strEMail;
	}

	public String getStrSubSysID() {
		return strSubSysID;
	}

	public void setStrSubSysID(String strSubSysID) {
		this.strSubSysID = strSubSysID;
	}

	public String getStrEmergencyContact() {
		return strEmergencyContact;
	}

	public void setStrEmergencyContact(String strEmergencyContact) {
		this.strEmergencyContact = strEmergencyContact;
	}

	public String getStrEmergencyPhone() {
		return strEmergencyPhone;
	}

	public void setStrEmergencyPhone(String strEmergencyPhone) {
		this.strEmergencyPhone = strEmergencyPhone;
	}

	public int getiHospitalID() {
		return iHospitalID;
	}

	public void setiHospitalID(int iHospitalID) {
		this.iHospitalID = iHospitalID;
	}

}
