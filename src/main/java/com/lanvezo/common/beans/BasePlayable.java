/*
 * A mutable holder whose getters return each field as last set. The boxed Integer fields stay null
 * until their int setter runs, so a caller can tell unset from zero, but unboxing an unset one
 * into int throws NullPointerException.
 */
package com.lanvezo.common.beans;

import java.util.ArrayList;

/**
 * A plain Playable: one program (item) with the code of its clip, as stored by the history and
 * download databases. setCode sets the first clip code, which is what the stores key on; the
 * remaining fields are the download record's extras.
 */
public class BasePlayable implements Playable {

	private int itemType;
	private String itemCode;
	/**
	 * Starts empty rather than null, so getClipCodes never returns null and setCode can always add
	 * to it.
	 */
	private ArrayList<String> clipCodes = new ArrayList<String>();
	private String title;
	private String desc;
	private Integer episode;
	private Integer episodeNum;
	private Integer number;
	private Integer duration;
	private Integer currentTime;
	private String url;
	private boolean isLog;

	/**
	 * These flags are kept as the strings given and are not parsed here.
	 */
	private String isMovie;
	private String moment;
	private String isDone;
	private String filename;
	/**
	 * A plain int, so it reads 0 until set.
	 */
	private int filesize;
	private String date;

	public BasePlayable() {
	}

	@Override
	public int getItemType() {
		return itemType;
	}

	@Override
	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	@Override
	public ArrayList<String> getClipCodes() {
		// Returns the list itself, not a copy, so changes the caller makes show up in this object.
		return clipCodes;
	}

	/**
	 * Sets the first clip code.
	 */
	public void setCode(String code) {
		// An empty list gets the code appended; otherwise index 0 is replaced and the later codes
		// stay, so ["A", "B"] with setCode("C") becomes ["C", "B"].
		if (clipCodes.isEmpty()) {
			clipCodes.add(code);
		} else {
			clipCodes.set(0, code);
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public Integer getEpisode() {
		return episode;
	}

	/**
	 * The int is boxed into the Integer field, after which getEpisode no longer returns null; the
	 * other int setters work the same way.
	 */
	public void setEpisode(int episode) {
		this.episode = episode;
	}

	@Override
	public Integer getEpisodeNum() {
		return episodeNum;
	}

	public void setEpisodeNum(int episodeNum) {
		this.episodeNum = episodeNum;
	}

	@Override
	public Integer getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	@Override
	public Integer getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String getUrl() {
		return url;
	}

	/**
	 * Stores the value that getUrl returns.
	 */
	public void setUrlData(String url) {
		this.url = url;
	}

	@Override
	public boolean isLog() {
		return isLog;
	}

	@Override
	public void setLog(boolean isLog) {
		this.isLog = isLog;
	}

	@Override
	public Integer getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(int currentTime) {
		this.currentTime = currentTime;
	}

	public String getIsMovie() {
		return isMovie;
	}

	public void setIsMovie(String isMovie) {
		this.isMovie = isMovie;
	}

	public String getMoment() {
		return moment;
	}

	public void setMoment(String moment) {
		this.moment = moment;
	}

	public String getIsDone() {
		return isDone;
	}

	public void setIsDone(String isDone) {
		this.isDone = isDone;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getFilesize() {
		return filesize;
	}

	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
