/*
 * Holds one download task's program identity, progress and result, plus a status code taking one
 * of the five constants above. setStatus and setCompleted keep the isCompleted flag and status in
 * step, so a task counts as completed exactly when its status is COMPLETED.
 */
package com.lanvezo.common.LocalPlayback;

public class LocalPlaybackTask {

    // 任务已完成
    public static final int TASK_STATUS_COMPLETED = 0;

    // 任务已激活（表示等待队列之中）
    public static final int TASK_STATUS_ACTIVATED = 1;

    // 正在下载
    public static final int TASK_STATUS_DOWNLOADING = 2;

    // 暂停
    public static final int TASK_STATUS_PAUSE = 3;

    // 错误
    public static final int TASK_STATUS_ERROR = 4;

    /**
     * Sent with the video code in the EPG play-URL query.
     */
    private String itemCode;

    /**
     * Key of the service's task map and name of the task's storage directory.
     */
    private String videoCode;

    private String programName;

    private boolean isEpisode = false;

    private int episodeIndex;

    private String imageUrl;

    /**
     * Filled from the live session once it connects.
     */
    private double duration = 0.0d;

    private String filePath;

    /**
     * Set first to the session's estimate, then to the real size on completion when that is
     * positive.
     */
    private int fileSize;

    private boolean isCompleted = false;

    /**
     * Fraction from 0.0 to 1.0; completion stores 1.0.
     */
    private double downloadedPercent = 0.0d;

    /**
     * Milliseconds from System.currentTimeMillis at completion.
     */
    private long completedTime;

    /**
     * Starts as PAUSE, so a task is not treated as queued until the service marks it ACTIVATED.
     */
    private int status = TASK_STATUS_PAUSE;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getVideoCode() {
        return videoCode;
    }

    public void setVideoCode(String videoCode) {
        this.videoCode = videoCode;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public boolean isEpisode() {
        return isEpisode;
    }

    public void setEpisode(boolean isEpisode) {
        this.isEpisode = isEpisode;
    }

    public int getEpisodeIndex() {
        return episodeIndex;
    }

    public void setEpisodeIndex(int episodeIndex) {
        this.episodeIndex = episodeIndex;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * 不要直接使用该方法修改当前是否下载完成状态
     */
    public void setCompleted(boolean isCompleted) {
        // Passing false always yields PAUSE, so an ACTIVATED, DOWNLOADING or ERROR status is lost.
        this.isCompleted = isCompleted;
        if (isCompleted) {
            this.status = TASK_STATUS_COMPLETED;
        } else {
            this.status = TASK_STATUS_PAUSE;
        }
    }

    public double getDownloadedPercent() {
        return downloadedPercent;
    }

    public void setDownloadedPercent(double downloadedPercent) {
        this.downloadedPercent = downloadedPercent;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any status other than COMPLETED clears isCompleted, for example setting ERROR on a finished
     * task makes isCompleted false.
     */
    public void setStatus(int status) {
        this.status = status;
        if (status == TASK_STATUS_COMPLETED) {
            this.isCompleted = true;
        } else {
            this.isCompleted = false;
        }
    }

    @Override
    public String toString() {
        // Lists every field, including status as its raw number.
        return "LocalPlaybackTask [itemCode=" + itemCode + ", videoCode="
                + videoCode + ", programName=" + programName + ", isEpisode="
                + isEpisode + ", episodeIndex=" + episodeIndex + ", imageUrl="
                + imageUrl + ", duration=" + duration + ", filePath=" + filePath
                + ", fileSize=" + fileSize + ", isCompleted=" + isCompleted
                + ", downloadedPercent=" + downloadedPercent 
                + ", completedTime=" + completedTime
                + ", status=" + status + "]";
    }

}
