package com.calvidor.mhub.nethospital.lib.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *医院信息
 */
public class HospitalInfo implements Parcelable {



	
	//医院ID
	private int HospitalID;
	//医院名称
	private String HospitalName;
	//英文名称
	private String EHospitalName;
	//手机版网站url
	private String MobileSiteUrl;
	//健康宣教url
	private String HealthFunUrl;
	//便捷就医url
	private String JyFunUrl;
	//消息类型url
	private String MessageTypeUrl;
	
	
	//项目代码
	private String ProjectCode ;
	/**
	 * Passed to the constructor just before ProjectCode, and written to the parcel in that same
	 * slot.
	 */
	private String DoctorUrl;
	
	
	/**
	 * 专业服务 text 内容：服务热线、乘车路线等
	 */
	private String ServiceTip;

	/**
	 * 统计选项 int 0:不启用google统计及提交;
	 */
	private int ConfigItem;
	/**
	 * 医院ID 医院在区域中的ID，Mhub中用来区分不同医院，与HospitalList中HospitalID一致
	 */
	private int OrgId;
	
	/**
	 * 显示顺序
	 */
	private int ShowOrder;

	


	/**
	 * @return the showOrder
	 */
	public int getShowOrder() {
		return ShowOrder;
	}
	/**
	 * @param showOrder the showOrder to set
	 */
	public void setShowOrder(int showOrder) {
		ShowOrder = showOrder;
	}
	/**
	 * @param hospitalID
	 * @param hospitalName
	 * @param eHospitalName
	 * @param mobileSiteUrl
	 * @param healthFunUrl
	 * @param jyFunUrl
	 * @param messageTypeUrl
	 * @param doctorUrl 
	 * @param projectCode 
	 * @param serviceTip 
	 * @param configItem 
	 * @param orgId 
	 * @param showOrder 
	 */
	public HospitalInfo(int hospitalID, String hospitalName, String eHospitalName,
			String mobileSiteUrl, String healthFunUrl, String jyFunUrl,
			String messageTypeUrl, String doctorUrl, String projectCode, String serviceTip, int configItem, int orgId, int showOrder) {
		super();
		// Argument order is fixed by callers: doctorUrl comes before projectCode, and the three
		// trailing ints are configItem, orgId and showOrder. Swapping ints of the same type
		// compiles silently.
		HospitalID = hospitalID;
		HospitalName = hospitalName;
		EHospitalName = eHospitalName;
		MobileSiteUrl = mobileSiteUrl;
		HealthFunUrl = healthFunUrl;
		JyFunUrl = jyFunUrl;
		MessageTypeUrl = messageTypeUrl;
		DoctorUrl=doctorUrl;
		ProjectCode=projectCode;
		ServiceTip=serviceTip;
		ConfigItem=configItem;
		OrgId = orgId;
		ShowOrder = showOrder;
	}
	/**
	 * @return the orgId
	 */
	public int getOrgId() {
		return OrgId;
	}
	/**
	 * @param orgId the orgId to set
	 */
	public void setOrgId(int orgId) {
		OrgId = orgId;
	}
	/**
	 * @return the serviceTip
	 */
	public String getServiceTip() {
		return ServiceTip;
	}
	/**
	 * @param serviceTip the serviceTip to set
	 */
	public void setServiceTip(String serviceTip) {
		ServiceTip = serviceTip;
	}
	/**
	 * @return the configItem
	 */
	public int getConfigItem() {
		return ConfigItem;
	}
	/**
	 * @param configItem the configItem to set
	 */
	public void setConfigItem(int configItem) {
		ConfigItem = configItem;
	}
	/**
	 * @return the hospitalID
	 */
	public int getHospitalID() {
		return HospitalID;
	}
	/**
	 * @param hospitalID the hospitalID to set
	 */
	public void setHospitalID(int hospitalID) {
		HospitalID = hospitalID;
	}
	/**
	 * @return the hospitalName
	 */
	public String getHospitalName() {
		return HospitalName;
	}
	/**
	 * @param hospitalName the hospitalName to set
	 */
	public void setHospitalName(String hospitalName) {
		HospitalName = hospitalName;
	}
	/**
	 * @return the eHospitalName
	 */
	public String getEHospitalName() {
		return EHospitalName;
	}
	/**
	 * @param eHospitalName the eHospitalName to set
	 */
	public void setEHospitalName(String eHospitalName) {
		EHospitalName = eHospitalName;
	}
	/**
	 * @return the mobileSiteUrl
	 */
	public String getMobileSiteUrl() {
		return MobileSiteUrl;
	}
	/**
	 * @param mobileSiteUrl the mobileSiteUrl to set
	 */
	public void setMobileSiteUrl(String mobileSiteUrl) {
		MobileSiteUrl = mobileSiteUrl;
	}
	/**
	 * @return the healthFunUrl
	 */
	public String getHealthFunUrl() {
		return HealthFunUrl;
	}
	/**
	 * @param healthFunUrl the healthFunUrl to set
	 */
	public void setHealthFunUrl(String healthFunUrl) {
		HealthFunUrl = healthFunUrl;
	}
	/**
	 * @return the jyFunUrl
	 */
	public String getJyFunUrl() {
		return JyFunUrl;
	}
	/**
	 * @param jyFunUrl the jyFunUrl to set
	 */
	public void setJyFunUrl(String jyFunUrl) {
		JyFunUrl = jyFunUrl;
	}
	/**
	 * @return the messageTypeUrl
	 */
	public String getMessageTypeUrl() {
		return MessageTypeUrl;
	}
	/**
	 * @param messageTypeUrl the messageTypeUrl to set
	 */
	public void setMessageTypeUrl(String messageTypeUrl) {
		MessageTypeUrl = messageTypeUrl;
	}
	/**
	 * @return the doctorUrl
	 */
	public String getDoctorUrl() {
		return DoctorUrl;
	}
	/**
	 * @param doctorUrl the doctorUrl to set
	 */
	public void setDoctorUrl(String doctorUrl) {
		DoctorUrl = doctorUrl;
	}
	/**
	 * @return the projectCode
	 */
	public String getProjectCode() {
		return ProjectCode;
	}
	/**
	 * @param projectCode the projectCode to set
	 */
	public void setProjectCode(String projectCode) {
		ProjectCode = projectCode;
	}
	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors. Only ints and strings are written.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is the wire format: one int, nine strings, then three ints. The Parcel
		// constructor reads back in exactly this sequence, so a field added, removed or moved here
		// must change there at the same position.
		dest.writeInt(getHospitalID());
		dest.writeString(getHospitalName());
		dest.writeString(getEHospitalName());
		dest.writeString(getMobileSiteUrl());
		dest.writeString(getHealthFunUrl());
		dest.writeString(getJyFunUrl());
		dest.writeString(getMessageTypeUrl());
		dest.writeString(getDoctorUrl());
		dest.writeString(getProjectCode());
		dest.writeString(getServiceTip());
		dest.writeInt(getConfigItem());
		dest.writeInt(getOrgId());
		dest.writeInt(getShowOrder());
		
	}
	
	/**
	 * Android finds this field by the name CREATOR when rebuilding a HospitalInfo from a Parcel,
	 * so the name and its static modifier must stay.
	 */
	public static Parcelable.Creator<HospitalInfo> CREATOR = new Parcelable.Creator<HospitalInfo>() {
		
		@Override
		public HospitalInfo createFromParcel(Parcel source) {
			return new HospitalInfo(source);
		}
		
		@Override
		public HospitalInfo[] newArray(int size) {
			// Returns an array of the given size filled with nulls. Elements are filled in by the
			// caller.
			return new HospitalInfo[size];
		}
	};
	/**
	 * Mirrors writeToParcel field for field. A read out of step shifts every later value, for
	 * example a string read where an int was written.
	 */
	public HospitalInfo(Parcel source){
		setHospitalID(source.readInt());
		setHospitalName(source.readString());
		setEHospitalName(source.readString());
		setMobileSiteUrl(source.readString());
		setHealthFunUrl(source.readString());
		setJyFunUrl(source.readString());
		setMessageTypeUrl(source.readString());
		setDoctorUrl(source.readString());
		setProjectCode(source.readString());
		setServiceTip(source.readString());
		setConfigItem(source.readInt());
		setOrgId(source.readInt());
		setShowOrder(source.readInt());
		
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "HospitalInfo [HospitalID=" + HospitalID + ", HospitalName="
				+ HospitalName + ", EHospitalName=" + EHospitalName
				+ ", MobileSiteUrl=" + MobileSiteUrl + ", HealthFunUrl="
				+ HealthFunUrl + ", JyFunUrl=" + JyFunUrl
				+ ", MessageTypeUrl=" + MessageTypeUrl + ", ProjectCode=" + ProjectCode
				+ ", DoctorUrl="+DoctorUrl+", ServiceTip="+ServiceTip+", ConfigItem="+ConfigItem+", OrgId="+ OrgId + ", ShowOrder="
						+ ShowOrder + "]";

	}
	

}
