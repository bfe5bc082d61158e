/*
 * Read-only view of a playable item: its type, code, clip codes, title, description, episode data,
 * duration, URL and current time, plus a log flag that can also be set.
 */
package com.lanvezo.common.beans;

import java.util.ArrayList;

public interface Playable {

	public int getItemType();

	public String getItemCode();
	
	public ArrayList<String> getClipCodes();
	
	public String getTitle();
	
	public String getDesc();
	
	public Integer getEpisode();
	
	public Integer getEpisodeNum();
	
	public Integer getNumber();
	
	public Integer getDuration();
	
	public String getUrl();
	
	public boolean isLog();
	
	public void setLog(boolean isLog);

	public Integer getCurrentTime();

}
