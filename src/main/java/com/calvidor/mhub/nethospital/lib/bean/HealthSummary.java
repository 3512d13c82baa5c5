package com.calvidor.mhub.nethospital.lib.bean;

/**
 * 健康宣教的bean
 */
public class HealthSummary {
	
	//功能名(中文)
	private String HealthSummaryTitle;
	//功能名(英文)
	private String EHealthSummaryTitle;
	//Icon名称
	private String iconame;
	//功能地址
	private String HealthUrl;
	
	/**
	 * @param healthSummaryTitle
	 * @param healthUrl 
	 * @param EHealthSummaryTitle
	 * @param iconame
	 */
	public HealthSummary(String healthSummaryTitle, String healthUrl,String EHealthSummaryTitle,
			 String iconame) {
		super();
		// Parameter order differs from field order: Chinese title, URL, English title, then icon
		// name. Callers that swap the URL and English title compile without error.
		this.EHealthSummaryTitle = EHealthSummaryTitle;
		HealthSummaryTitle = healthSummaryTitle;
		this.iconame=iconame;
		HealthUrl = healthUrl;
	}
	
	/**
	 * Leaves all four fields null until the setters are called.
	 */
	public HealthSummary() {
		super();
		
	}
	
	
	
	/**
	 * @return the eHealthSummaryTitle
	 */
	public String getEHealthSummaryTitle() {
		return EHealthSummaryTitle;
	}

	/**
	 * @param eHealthSummaryTitle the eHealthSummaryTitle to set
	 */
	public void setEHealthSummaryTitle(String eHealthSummaryTitle) {
		EHealthSummaryTitle = eHealthSummaryTitle;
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

	/**
	 * @return the healthSummaryTitle
	 */
	public String getHealthSummaryTitle() {
		return HealthSummaryTitle;
	}
	/**
	 * @param healthSummaryTitle the healthSummaryTitle to set
	 */
	public void setHealthSummaryTitle(String healthSummaryTitle) {
		HealthSummaryTitle = healthSummaryTitle;
	}
	/**
	 * @return the healthUrl
	 */
	public String getHealthUrl() {
		return HealthUrl;
	}
	/**
	 * @param healthUrl the healthUrl to set
	 */
	public void setHealthUrl(String healthUrl) {
		HealthUrl = healthUrl;
	}
	
	
	

}
