/*
 * Holds a title and a list of subscription items, each a string map keyed as the class comment
 * describes.
 */
package com.calvidor.mhub.nethospital.lib.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的订阅(关注的健康资讯): 标题和订阅项列表.
 * 每一项的键: "ItemID" 订阅项编号, "ItemName" 名称, "Status" "1"已关注/"0"未关注.
 */
public class SubscriptionsInfo {
	private String title;
	/**
	 * The getter returns this live list, so callers fill it in place.
	 */
	private final List<Map<String, String>> atList = new ArrayList<Map<String, String>>();

	public SubscriptionsInfo() {
		super();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Map<String, String>> getAtList() {
		return atList;
	}
}
