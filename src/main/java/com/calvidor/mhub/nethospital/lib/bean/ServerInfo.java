package com.calvidor.mhub.nethospital.lib.bean;

/**
 * Plain holder for a server's address and session details. No value is checked or derived here.
 */
public class ServerInfo {

	private String webVersion;
	private String ipAddress;
	/**
	 * Not range-checked. The no-argument constructor leaves it 0.
	 */
	private int port;
	private String token;
	private String servername;
	private int iHospitalID;

	/**
	 * Leaves the strings null and the port and hospital id 0.
	 */
	public ServerInfo() {
		super();
	}

	/**
	 * Parameter order: web version, IP address, port, token, server name, hospital id.
	 */
	public ServerInfo(String webVersion, String ipAddress, int port,
			String token, String servername, int iHospitalID) {
		super();
		this.webVersion = webVersion;
		this.ipAddress = ipAddress;
		this.port = port;
		this.token = token;
		this.servername = servername;
		this.iHospitalID = iHospitalID;
	}

	/**
	 * @return the webVersion
	 */
	public String getWebVersion() {
		return webVersion;
	}

	/**
	 * @param webVersion
	 *            the webVersion to set
	 */
	public void setWebVersion(String webVersion) {
		this.webVersion = webVersion;
	}

	/**
	 * @return the ipAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * @param ipAddress
	 *            the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the servername
	 */
	public String getServername() {
		return servername;
	}

	/**
	 * @param servername
	 *            the servername to set
	 */
	public void setServername(String servername) {
		this.servername = servername;
	}

	/**
	 * @return the iHospitalID
	 */
	public int getiHospitalID() {
		return iHospitalID;
	}

	/**
	 * @param iHospitalID
	 *            the iHospitalID to set
	 */
	public void setiHospitalID(int iHospitalID) {
		this.iHospitalID = iHospitalID;
	}

}
