/*
 * Serializable holder for one video clip's episode, item, order, price and type fields, plus a
 * play URL loaded lazily. The first getPlayURL call asks BCTI_NativeFunc for the URL using the
 * item and video codes, and keeps the answer in the object.
 */
package com.eltelin;

import java.io.Serializable;

public final class BCTI_VideoClip implements Serializable {

	private static final long serialVersionUID = 2598544421686224674L;
	private int episodeIndex;
	private String itemCode;
	private int itemType;
	private int orderCode;
	private int price;
	private String playUrl;
	private int type;
	private String videoCode;
	
	public int getEpisodeIndex() {
		return episodeIndex;
	}

	public String getItemCode() {
		return itemCode;
	}

	public int getItemType() {
		return itemType;
	}

	public int getOrderCode() {
		return orderCode;
	}

	/**
	 * itemCode and videoCode must be set before the first call. A null answer is not kept, so the
	 * query runs again on the next call.
	 */
	public String getPlayURL() {
		if(this.playUrl != null) {
			return this.playUrl;
		}
		else {
			this.playUrl = BCTI_NativeFunc.getInstance().queryPlayerUrl(1, itemCode, videoCode, 1);
			return this.playUrl;
		}
	}

	public int getPrice() {
		return price;
	}

	public int getType() {
		return type;
	}

	public String getVideoCode() {
		return videoCode;
	}

	public void setEpisodeIndex(int episodeIndex) {
		this.episodeIndex = episodeIndex;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public void setOrderCode(int orderCode) {
		this.orderCode = orderCode;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVideoCode(String videoCode) {
		this.videoCode = videoCode;
	}
}
