/*
 * Holds one trailer as five plain strings: code, name, small and big image addresses and a play
 * URL, each with a getter and setter and no checks. Unlike BCTI_Program it has no image fallback,
 * so getSmallImage and getBigImage may each return null on their own. The class is not
 * Serializable.
 */
package com.eltelin;

/*
 * @summary 预告片
 */
public class BCTI_Trailer {
    private String code;
    private String name;
    private String smallImage;
    private String bigImage;
    private String playUrl;
    /* 获取预告片大图地址 */
    public String getBigImage() {
        return bigImage;
    }
    /* 获取预告片id */

    public String getCode() {
        return code;
    }
    /* 获取预告片名称 */

    public String getName() {
        return name;
    }
    /* 获取播放地址 */

    public String getPlayUrl() {
        return playUrl;
    }
    /* 获取预告片小图地址 */

    public String getSmallImage() {
        return smallImage;
    }
    /* 设置预告片大图地址 */

    public void setBigImage(String s) {
        bigImage = s;
    }
    /* 设置预告片id */

    public void setCode(String s) {
        code = s;
    }
    /* 设置预告片名称 */

    public void setName(String s) {
        name = s;
    }
    /* 设置播放地址 */

    public void setPlayUrl(String s) {
        playUrl = s;
    }
    /* 设置预告片小图地址 */

    public void setSmallImage(String s) {
        smallImage = s;
    }

}
