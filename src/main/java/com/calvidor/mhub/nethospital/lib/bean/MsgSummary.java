package com.calvidor.mhub.nethospital.lib.bean;

import java.util.Date;

/**
 *消息列表summary数据
 */
public class MsgSummary {

	//消息查询唯一ID
	long AchiveId;
	//病人记录ID
	long PatientId ;
	//病人姓名
	String PatientFullName ;
	//消息内容
	String Description ;
	// 消息类型 1：系统，2：随访，3：诊间预约，4：病例邮寄
	int ArchiveType ;
	//消息发送的时间
	Date ArchiveTime ;
	//需要跳转的URL
	String ViewUrl ;
	//是否已读 1:已读 0:未读
	int isRead;
	//医院ID
	int iHospitalID;
	//数据体  
	String Data;
	//数据来源
	String DataSource;
	//标题
	String Title;
	//整个链接的文字的描述
	String LinkText;
	//跳转的页面模式  1:URL 2:UrLid
	int OpenMode;

	/**
	 * Leaves numeric fields 0 and references null. An isRead of 0 reads as unread, and an
	 * ArchiveType of 0 is none of the listed types.
	 */
	public MsgSummary(){
		
	}
	/**
	 * @param achiveId
	 * @param patientId
	 * @param patientFullName
	 * @param description
	 * @param archiveType
	 * @param archiveTime
	 * @param viewUrl
	 * @param isRead
	 * @param iHospitalID
	 * @param Data
	 * @param DataSource
	 * @param Title
	 * @param LinkText
	 * @param OpenMode 
	 */
	public MsgSummary(long achiveId, long patientId, String patientFullName,
			String description, int archiveType, Date archiveTime,
			String viewUrl, int isRead, int iHospitalID,String Data,
			String DataSource, String Title, String LinkText, int OpenMode) {
		super();
		// Fields are package-private, so classes in this package can read and write them without
		// going through the setters.
		AchiveId = achiveId;
		PatientId = patientId;
		PatientFullName = patientFullName;
		Description = description;
		ArchiveType = archiveType;
		// Stores the caller's Date reference. A later change to that Date object shows through
		// getArchiveTime().
		ArchiveTime = archiveTime;
		ViewUrl = viewUrl;
		// Kept as an int and not checked. Values other than 1 and 0 pass through unchanged.
		this.isRead = isRead;
		// The parameter iHospitalID lands in the field iHospitalID, which is what getiHospitalID()
		// returns.
		this.iHospitalID=iHospitalID;
		this.Data=Data;
		this.DataSource=DataSource;
		this.Title=Title;
		this.LinkText=LinkText;
		this.OpenMode=OpenMode;
	}
	/**
	 * @return the achiveId
	 */
	public long getAchiveId() {
		return AchiveId;
	}
	/**
	 * @param achiveId the achiveId to set
	 */
	public void setAchiveId(long achiveId) {
		AchiveId = achiveId;
	}
	/**
	 * @return the patientId
	 */
	public long getPatientId() {
		return PatientId;
	}
	/**
	 * @param patientId the patientId to set
	 */
	public void setPatientId(long patientId) {
		PatientId = patientId;
	}
	/**
	 * @return the patientFullName
	 */
	public String getPatientFullName() {
		return PatientFullName;
	}
	/**
	 * @param patientFullName the patientFullName to set
	 */
	public void setPatientFullName(String patientFullName) {
		PatientFullName = patientFullName;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return Description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		Description = description;
	}
	/**
	 * @return the archiveType
	 */
	public int getArchiveType() {
		return ArchiveType;
	}
	/**
	 * @param archiveType the archiveType to set
	 */
	public void setArchiveType(int archiveType) {
		ArchiveType = archiveType;
	}
	/**
	 * @return the archiveTime
	 */
	public Date getArchiveTime() {
		return ArchiveTime;
	}
	/**
	 * @param archiveTime the archiveTime to set
	 */
	public void setArchiveTime(Date archiveTime) {
		ArchiveTime = archiveTime;
	}
	/**
	 * @return the viewUrl
	 */
	public String getViewUrl() {
		return ViewUrl;
	}
	/**
	 * @param viewUrl the viewUrl to set
	 */
	public void setViewUrl(String viewUrl) {
		ViewUrl = viewUrl;
	}
	/**
	 * @return the isRead
	 */
	public int getIsRead() {
		return isRead;
	}
	/**
	 * @param isRead the isRead to set
	 */
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	/**
	 * @return the iHospitalID
	 */
	public int getiHospitalID() {
		return iHospitalID;
	}
	/**
	 * @param iHospitalID the iHospitalID to set
	 */
	public void setiHospitalID(int iHospitalID) {
		this.iHospitalID = iHospitalID;
	}
	
	/**
	 * @return the data
	 */
	public String getData() {
		return Data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		Data = data;
	}
	/**
	 * @return the dataSource
	 */
	public String getDataSource() {
		return DataSource;
	}
	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(String dataSource) {
		DataSource = dataSource;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return Title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		Title = title;
	}
	/**
	 * @return the linkText
	 */
	public String getLinkText() {
		return LinkText;
	}
	/**
	 * @param linkText the linkText to set
	 */
	public void setLinkText(String linkText) {
		LinkText = linkText;
	}
	
	/**
	 * @return the openMode
	 */
	public int getOpenMode() {
		return OpenMode;
	}
	/**
	 * @param openMode the openMode to set
	 */
	public void setOpenMode(int openMode) {
		OpenMode = openMode;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The output includes the patient's full name and the message data as they stand.
		return "MsgSummary [AchiveId=" + AchiveId + ", PatientId=" + PatientId
				+ ", PatientFullName=" + PatientFullName + ", Description="
				+ Description + ", ArchiveType=" + ArchiveType
				+ ", ArchiveTime=" + ArchiveTime + ", ViewUrl=" + ViewUrl
				+ ", isRead=" + isRead + ", iHospitalID=" + iHospitalID
				+ ", Data=" + Data + ", DataSource=" + DataSource + ", Title="
				+ Title + ", LinkText=" + LinkText + ", OpenMode=" + OpenMode
				+ "]";
	}
}
