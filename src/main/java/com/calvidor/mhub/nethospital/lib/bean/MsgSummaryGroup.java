package com.calvidor.mhub.nethospital.lib.bean;

import java.util.Date;

/**
 *消息列表元数据分组
 */
public class MsgSummaryGroup {
	//消息内容
	String Description ;
	// 消息类型 1：系统，2：随访，3：诊间预约，4：病例邮寄
	int ArchiveType ;
	//消息发送的时间
	Date ArchiveTime ;
	//标题
	String Title;
	//未读消息数目
	int  unreadCount;
	//消息数目
	int  allCount;
	
	
	/**
	 * Counts start at 0 and the description, time and title start as null.
	 */
	public MsgSummaryGroup() {
		super();
	}
	/**
	 * @param description
	 * @param archiveType
	 * @param archiveTime
	 * @param title
	 * @param unreadCount
	 * @param allCount
	 */
	public MsgSummaryGroup( String description, int archiveType,
			Date archiveTime, String title,int unreadCount,int allCount) {
		// Parameter order: description, type, time, title, unread count, total count. The two
		// trailing ints are easy to swap without a compile error.
		super();
		Description = description;
		ArchiveType = archiveType;
		ArchiveTime = archiveTime;
		Title = title;
		// No relation between the two counts is enforced. An unreadCount above allCount is stored
		// as given.
		this.unreadCount=unreadCount;
		this.allCount=allCount;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return Description;
	}
	/**
	 * @param description
	 *            the description to set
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
	 * @param archiveType
	 *            the archiveType to set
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
	 * @param archiveTime
	 *            the archiveTime to set
	 */
	public void setArchiveTime(Date archiveTime) {
		ArchiveTime = archiveTime;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return Title;
	}
	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		Title = title;
	}
	
	/**
	 * @return the unreadCount
	 */
	public int getUnreadCount() {
		return unreadCount;
	}
	/**
	 * @param unreadCount the unreadCount to set
	 */
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	/**
	 * @return the allCount
	 */
	public int getAllCount() {
		return allCount;
	}
	/**
	 * @param allCount the allCount to set
	 */
	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

}
