/*
 * Holds one filter query result: a total count that starts at 0, the filter items applied and the
 * matching programs. Both lists are created lazily on first get. totalCount is set apart from
 * programs, so it can differ from the list's size.
 */
package com.eltelin;

import java.util.ArrayList;
import java.util.List;

public class BCTI_FilterPrograms {
    private int totalCount = 0;
    private List filteritemlist;
    private List programs;
    public BCTI_FilterPrograms() {
    }

    public List getFilteritemlist() {
        if(filteritemlist == null) {
            filteritemlist = new ArrayList();
        }
        return filteritemlist;
    }

    public List getPrograms() {
        if(programs == null) {
            programs = new ArrayList();
        }
        return programs;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int i) {
        totalCount = i;
    }
}
