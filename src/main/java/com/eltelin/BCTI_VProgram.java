/*
 * Mutable holder for one program entry: a start time, name, code and two image references, all
 * kept as strings with no validation or defaults, so any field never set stays null.
 */
package com.eltelin;

public class BCTI_VProgram {
	private String startTime;
	private String name;
	private String code;
	private String smallImage;
	private String bigImage;

	public String getBigImage() {
		return bigImage;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getSmallImage() {
		return smallImage;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setBigImage(String bigImage) {
		this.bigImage = bigImage;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSmallImage(String smallImage) {
		this.smallImage = smallImage;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
