/*
 * Holds one special-topic page: code, icon, image, name and a list of links. The list has no
 * setter. getSubjectlink creates an empty ArrayList on the first call and returns the same live
 * list afterwards, so callers add entries to it directly.
 */
package com.eltelin;

import java.util.ArrayList;
import java.util.List;

public class BCTI_Subjectpage {
    private String code;
    private String icon;
    private String image;
    private String name;
    private List subjectlink;
    public String getCode() {
            return code;
    }

    public String getIcon() {
            return icon;
    }

    public String getImage() {
            return image;
    }

    public String getName() {
            return name;
    }

    public List getSubjectlink() {
            if(subjectlink == null) {
                    subjectlink = new ArrayList();
            }
            return subjectlink;
    }

    public void setCode(String s) {
            code = s;
    }

    public void setIcon(String s) {
            icon = s;
    }

    public void setImage(String s) {
            image = s;
    }

    public void setName(String s) {
            name = s;
    }

}
