/*
 * Serializable record of one login: account, save flag, hospital ID, login time and a display
 * name. Both the constructor and setPassWord run the given password through RC4.encryptToString
 * with the instance key, and getPassWord runs the stored string back through RC4.decrypt. Callers
 * therefore pass and receive plain text while the field holds only the encrypted form.
 */
package com.calvidor.mhub.nethospital.lib.bean;

import com.calvidor.mhub.nethospital.lib.utils.RC4;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class UserLoadInfo implements Serializable {
	private String FullName;
	private String account;
	private String passWord;
	private int iSave;
	private int iHospitalID;
	private Date loadDate;

	/**
	 * This field is neither static nor transient, so the key is written into the serialized form
	 * along with the encrypted password.
	 */
	private String PswKey = "PSW_KEY_PLACEHOLDER";

	public UserLoadInfo() {

	}

	public UserLoadInfo(String account, String passWord, int iSave, int iHospitalID, Date loadDate) {
		super();
		this.account = account;
		this.passWord = RC4.encryptToString(passWord, PswKey);
		this.iSave = iSave;
		this.iHospitalID = iHospitalID;
		this.loadDate = loadDate;
	}

	public String getFullName() {
		return FullName;
	}

	public void setFullName(String fullName) {
		FullName = fullName;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassWord() {
		return RC4.decrypt(passWord, PswKey);
	}

	public void setPassWord(String passWord) {
		this.passWord = RC4.encryptToString(passWord, PswKey);
	}

	public int getiSave() {
		return iSave;
	}

	public void setiSave(int iSave) {
		this.iSave = iSave;
	}

	public int getiHospitalID() {
		return iHospitalID;
	}

	public void setiHospitalID(int iHospitalID) {
		this.iHospitalID = iHospitalID;
	}

	public Date getLoadDate() {
		return loadDate;
	}

	public void setLoadDate(Date loadDate) {
		this.loadDate = loadDate;
	}

}
