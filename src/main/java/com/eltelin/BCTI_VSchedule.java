/*
 * Mutable holder for one schedule entry: channel ID, name, start and end times, an SMS code and a
 * language. All are stored as unparsed strings with no validation, so any field never set stays
 * null.
 */
package com.eltelin;

public class BCTI_VSchedule {
	private String channelID;
	private String name;
	private String startTime;
	private String endTime;
	private String smsCode;
	private String language;

	public String getChannelID() {
		return channelID;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getLanguage() {
		return language;
	}

	public String getName() {
		return name;
	}

	/**
	 * The accessor pair for smsCode is spelled getSMSCode and setSMSCode, not getSmsCode.
	 */
	public String getSMSCode() {
		return smsCode;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSMSCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
