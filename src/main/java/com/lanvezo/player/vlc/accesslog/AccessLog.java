package com.lanvezo.player.vlc.accesslog;

/**
 * One play's access log. PlayDataServiceAdapter creates it with the video code and the collect
 * start time; the player view fills the rest while the play runs. toString gives the text that is
 * uploaded, one "Name=value" line per field. Times are in milliseconds.
 */
public class AccessLog {
	private String videoCode;
	private long startCollectTime;
	private long endCollectTime;
	private String playUrl;
	/** From opening the source until it is prepared; -1 while not prepared. */
	private long prepareTime = -1;
	private int duration;
	private long playTime;
	private int pauseCount;
	private int seekCount;
	private int errorCount;

	public AccessLog() {
	}

	public String getVideoCode() {
		return videoCode;
	}

	public void setVideoCode(String videoCode) {
		this.videoCode = videoCode;
	}

	public long getStartCollectTime() {
		return startCollectTime;
	}

	public void setStartCollectTime(long startCollectTime) {
		this.startCollectTime = startCollectTime;
	}

	public long getEndCollectTime() {
		return endCollectTime;
	}

	public void setEndCollectTime(long endCollectTime) {
		this.endCollectTime = endCollectTime;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public long getPrepareTime() {
		return prepareTime;
	}

	public void setPrepareTime(long prepareTime) {
		this.prepareTime = prepareTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getPlayTime() {
		return playTime;
	}

	public void setPlayTime(long playTime) {
		this.playTime = playTime;
	}

	public int getPauseCount() {
		return pauseCount;
	}

	public void setPauseCount(int pauseCount) {
		this.pauseCount = pauseCount;
	}

	public int getSeekCount() {
		return seekCount;
	}

	public void setSeekCount(int seekCount) {
		this.seekCount = seekCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("VideoCode=").append(videoCode == null ? "" : videoCode).append("\n");
		sb.append("StartCollectTime=").append(startCollectTime).append("\n");
		sb.append("EndCollectTime=").append(endCollectTime).append("\n");
		sb.append("PlayUrl=").append(playUrl == null ? "" : playUrl).append("\n");
		sb.append("PrepareTime=").append(prepareTime).append("\n");
		sb.append("Duration=").append(duration).append("\n");
		sb.append("PlayTime=").append(playTime).append("\n");
		sb.append("PauseCount=").append(pauseCount).append("\n");
		sb.append("SeekCount=").append(seekCount).append("\n");
		sb.append("ErrorCount=").append(errorCount).append("\n");
		return sb.toString();
	}
}
