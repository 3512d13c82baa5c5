package com.calvidor.mhub.nethospital.lib.bean;

import com.calvidor.mhub.nethospital.lib.utils.ToolHelp;

import java.io.Serializable;

/**
 *用于记录页面的访问情况
 */
public class PageMonitor implements Serializable {

	
	//当前页面的URL
	private String url;
	//页面标题
	private String pagetitle;
	//用户id
	private int userId;
	//医院id
	private int hospitalID;
	//手机帐号
	private String phoneNumber;
	//页面访问时间
	private long visittime;
	//页面停留时间
	private long staytime;
	
	/**
	 * Fills the user id, hospital id and phone account from ToolHelp when it has them. The URL,
	 * title and times stay unset until the setters are called.
	 */
	public PageMonitor() {
		// When getUserInfo() returns null, userId stays 0 and phoneNumber stays null.
		if (ToolHelp.getInstance().getUserInfo()!= null) {
			//设置用户ID
			this.setUserId(ToolHelp.getInstance().getUserInfo()
					.getiUserID());
		}
		// When no hospital info is present, hospitalID stays 0.
		if (ToolHelp.getInstance().getHospitalInfo() != null) {
			//设置医院ID
			this.setHospitalID(ToolHelp.getInstance().getHospitalInfo()
					.getHospitalID());
		}
		// The phone number field takes the user's getStrXYSAccount() value.
		if (ToolHelp.getInstance().getUserInfo()!= null) {
			//设置手机帐号
			this.setPhoneNumber(ToolHelp.getInstance().getUserInfo()
					.getStrXYSAccount());
		}
	}

	/**
	 * @param userId
	 * @param hospitalID
	 * @param phoneNumber
	 * @param url
	 * @param pagetitle
	 * @param visittime
	 * @param staytime
	 */
	public PageMonitor(int userId,int hospitalID,String phoneNumber,String url, String pagetitle,
			long visittime, long staytime) {
		// Parameter order: user id, hospital id, phone, URL, title, visit time, stay time. This
		// class fixes no unit for the two times.
		super();
		this.userId=userId;
		this.hospitalID=hospitalID;
		this.phoneNumber=phoneNumber;
		this.url = url;
		this.pagetitle = pagetitle;
		this.visittime = visittime;
		this.staytime = staytime;
	}


	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the pagetitle
	 */
	public String getPagetitle() {
		return pagetitle;
	}

	/**
	 * @param pagetitle
	 *            the pagetitle to set
	 */
	public void setPagetitle(String pagetitle) {
		this.pagetitle = pagetitle;
	}

	/**
	 * @return the visittime
	 */
	public long getVisittime() {
		return visittime;
	}

	/**
	 * @param visittime
	 *            the visittime to set
	 */
	public void setVisittime(long visittime) {
		this.visittime = visittime;
	}

	/**
	 * @return the staytime
	 */
	public long getStaytime() {
		return staytime;
	}

	/**
	 * @param staytime
	 *            the staytime to set
	 */
	public void setStaytime(long staytime) {
		this.staytime = staytime;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber
	 *            the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the hospitalID
	 */
	public int getHospitalID() {
		return hospitalID;
	}

	/**
	 * @param hospitalID
	 *            the hospitalID to set
	 */
	public void setHospitalID(int hospitalID) {
		this.hospitalID = hospitalID;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "PageMonitor [userId=" + userId + ", hospitalID=" + hospitalID
				+ ", phoneNumber=" + phoneNumber + ", url=" + url
				+ ", pagetitle=" + pagetitle + ", visittime=" + visittime
				+ ", staytime=" + staytime + "]";
	}
}
