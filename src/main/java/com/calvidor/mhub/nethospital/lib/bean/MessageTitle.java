/*
 * Data holder for one message type: its numeric type, Chinese and English names, and icon name,
 * filled through setters after the no-arg constructor.
 */
package com.calvidor.mhub.nethospital.lib.bean;

/**
 * 消息类型的bean (MessageTypeList.xml 中的一项)
 */
public class MessageTitle {
	//消息类型 (ArchiveType)
	private int type;
	//类型名(中文)
	private String name;
	//类型名(英文)
	private String ename;
	//Icon名称
	private String iconame;

	public MessageTitle() {
		super();
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEname(String ename) {
		this.ename = ename;
	}

	public String getIconame() {
		return iconame;
	}

	public void setIconame(String iconame) {
		this.iconame = iconame;
	}
}
