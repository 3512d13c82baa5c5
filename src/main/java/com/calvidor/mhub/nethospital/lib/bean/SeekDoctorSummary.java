package com.calvidor.mhub.nethospital.lib.bean;

/**
 *求医问药的信息
 */
public class SeekDoctorSummary {

	//求医问药(中文)
	private String SeekDoctorSummaryTitle;
	//求医问药(英文)
	private String ESeekDoctorSummaryTitle;
	//对应的Icon名称
	private String iconame;
	//便捷就医的Icon地址url
	private String SeekDoctorUrl;
	
/**
 * 构造函数
 * @param SeekDoctorSummaryTitle
 * @param SeekDoctorUrl
 * @param ESeekDoctorSummaryTitle
 * @param iconname
 */
	public SeekDoctorSummary(String SeekDoctorSummaryTitle,
			String SeekDoctorUrl, String ESeekDoctorSummaryTitle,
			String iconname) {
		// Parameter order matches HealthSummary: Chinese title, URL, English title, icon name. The
		// URL and English title are both Strings, so swapping them compiles.
		super();
		this.SeekDoctorSummaryTitle = SeekDoctorSummaryTitle;
		this.ESeekDoctorSummaryTitle = ESeekDoctorSummaryTitle;
		this.SeekDoctorUrl = SeekDoctorUrl;
		// The parameter iconname is stored in the field iconame, which getIconame() returns.
		this.iconame=iconname;
	}

	/**
	 * Leaves all four fields null.
	 */
	public SeekDoctorSummary() {
		super();
	}
	/**
	 * @return the seekDoctorSummaryTitle
	 */
	public String getSeekDoctorSummaryTitle() {
		return SeekDoctorSummaryTitle;
	}
	/**
	 * @param seekDoctorSummaryTitle the seekDoctorSummaryTitle to set
	 */
	public void setSeekDoctorSummaryTitle(String seekDoctorSummaryTitle) {
		SeekDoctorSummaryTitle = seekDoctorSummaryTitle;
	}
	/**
	 * @return the seekDoctorUrl
	 */
	public String getSeekDoctorUrl() {
		return SeekDoctorUrl;
	}
	/**
	 * @param seekDoctorUrl the seekDoctorUrl to set
	 */
	public void setSeekDoctorUrl(String seekDoctorUrl) {
		SeekDoctorUrl = seekDoctorUrl;
	}
	/**
	 * @return the eSeekDoctorSummaryTitle
	 */
	public String getESeekDoctorSummaryTitle() {
		return ESeekDoctorSummaryTitle;
	}
	/**
	 * @param eSeekDoctorSummaryTitle the eSeekDoctorSummaryTitle to set
	 */
	public void setESeekDoctorSummaryTitle(String eSeekDoctorSummaryTitle) {
		ESeekDoctorSummaryTitle = eSeekDoctorSummaryTitle;
	}
	/**
	 * @return the iconame
	 */
	public String getIconame() {
		return iconame;
	}
	/**
	 * @param iconame the iconame to set
	 */
	public void setIconame(String iconame) {
		this.iconame = iconame;
	}
	
	
}
