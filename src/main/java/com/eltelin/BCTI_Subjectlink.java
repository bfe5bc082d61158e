/*
 * Holds one link inside a special-topic page as six plain strings, including pos and value.
 * Because pos is a String, any ordering by position is left to callers, and it compares as text
 * unless they parse it.
 */
package com.eltelin;

/**
 * @summary专题内容项列表API
 * 
 */
public final class BCTI_Subjectlink {
	private String desc;
	private String epg_string;
	private String name;
	private String pos;
	private String type;
	private String value;
	public String getDesc() {
		return desc;
	}
	public String getEpg_string() {
		return epg_string;
	}
	public String getName() {
		return name;
	}
	public String getPos() {
		return pos;
	}
	public String getType() {
		return type;
	}
	public String getValue() {
		return value;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setEpg_string(String epg_string) {
		this.epg_string = epg_string;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPos(String pos) {
		this.pos = pos;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
}
