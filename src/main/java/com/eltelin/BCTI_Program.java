/*
 * Holds one program's metadata: code, type, name, two small and two big images, episode number,
 * length and credits. It also holds language, region, keywords, rating, description, program type,
 * trailer clips and the item code linking it to a category entry. getIcon picks between the two
 * small images, and BCTI_Item.getIcon reaches the same two fields when an item has no icons of its
 * own. The clip list is created lazily and can also be replaced whole through setVideoClipList.
 */
package com.eltelin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @summary 节目信息
 * @remark 节目信息
 */
public final class BCTI_Program implements Serializable {
    private String code;                        // 节目编码
    private int type;                           //0,点播；1，时移
    private String name;                        // 节目名称
    private String smallImage1;                  // 小图地址1
    private String smallImage2;                  // 小图地址2
    private String bigImage1;                  // 大图地址1
    private String bigImage2;                  // 大图地址2
    private int episodenNume;                   // 集号
    private int length;                         // 节目时长 分
    private String actor;                       // 主演 多个以；隔开
    private String director;                    // 导演 多个以；隔开
    private String language;                    // 语言
    private String region;                      // 地区
    private String keywords;                    // 关键字 多个以；隔开
    private String ratingLevel;                 // 分级 0为全年龄段，其他的为12,15,18
    private String desc;                        // 说明
    private String programType;                 // 节目类型 多个以；隔开
    private List<BCTI_VideoClip> videoClipList; // 预告片
    private String itemCode;                    // item code in category
 
    public String getActor() {
        return actor;
    }

    public String getBigImage1() {
        return bigImage1;
    }

    public String getBigImage2() {
        return bigImage2;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getDirector() {
        return director;
    }

    public int getEpisodenNume() {
        return episodenNume;
    }

    /**
     * Returns smallImage1 unless it is null or empty, then smallImage2 under the same test,
     * otherwise null. For example, smallImage1 "" and smallImage2 "b.png" gives "b.png". The big
     * images are never considered.
     */
    public String getIcon() {
        String icon = getSmallImage1();
        if(icon == null || icon.isEmpty()) {
            icon = getSmallImage2();
            if(icon == null || icon.isEmpty())
                return null;
            else
                return icon;
        }
        else
            return icon;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * A plain int with no range check. It is also 0 before setLength is called.
     */
    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getProgramType() {
        return programType;
    }

    public String getRatingLevel() {
        return ratingLevel;
    }

    public String getRegion() {
        return region;
    }

    public String getSmallImage1() {
        return smallImage1;
    }

    public String getSmallImage2() {
        return smallImage2;
    }

    public int getType() {
        return type;
    }

    /**
     * Never returns null. It creates an empty ArrayList on first use and returns that same list
     * afterwards, so callers may add clips to it directly.
     */
    public List<BCTI_VideoClip> getVideoClipList() {
        if(videoClipList == null) {
            videoClipList = new ArrayList();
        }
        return videoClipList;
    }

    public void setActor(String s) {
        actor = s;
    }

    public void setBigImage1(String s) {
        bigImage1 = s;
    }

    public void setBigImage2(String s) {
        bigImage2 = s;
    }

    public void setCode(String s) {
        code = s;
    }

    public void setDesc(String s) {
        desc = s;
    }

    public void setDirector(String s) {
        director = s;
    }

    public void setEpisodenNume(int i) {
        episodenNume = i;
    }

    public void setItemCode(String s) {
        itemCode = s;
    }

    public void setKeywords(String s) {
        keywords = s;
    }

    public void setLanguage(String s) {
        language = s;
    }

    public void setLength(int i) {
        length = i;
    }

    public void setName(String s) {
        name = s;
    }

    public void setProgramType(String s) {
        programType = s;
    }

    public void setRatingLevel(String s) {
        ratingLevel = s;
    }

    public void setRegion(String s) {
        region = s;
    }

    public void setSmallImage1(String s) {
        smallImage1 = s;
    }

    public void setSmallImage2(String s) {
        smallImage2 = s;
    }

    public void setType(int i) {
        type = i;
    }

    /**
     * Stores the given list itself, so changes made later through either reference are shared.
     * Passing null makes the next getVideoClipList call start a fresh empty list.
     */
    public void setVideoClipList(List list) {
        videoClipList = list;
    }

    /**
     * Keep this fixed, since changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 4286664008518647198L;
}
