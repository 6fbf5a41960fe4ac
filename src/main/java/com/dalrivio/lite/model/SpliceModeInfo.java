/*
 * Immutable description of one splice layout: two background strings, for the normal and pressed
 * states, and the list of grid cells; the list reference is stored and returned as given.
 */
package com.dalrivio.lite.model;

import com.dalrivio.publik.model.GridInfo;

import java.util.List;

public class SpliceModeInfo {
    private String bgNormal;
    private String bgPressed;
    private List<GridInfo> gridInfoList;

    public SpliceModeInfo(String bg_n, String bg_p, List<GridInfo> gridInfoList) {
        this.bgNormal = bg_n;
        this.bgPressed = bg_p;
        this.gridInfoList = gridInfoList;
    }

    public String getBgNormal() {
        return bgNormal;
    }

    public String getBgPressed() {
        return bgPressed;
    }

    public List<GridInfo> getGridInfoList() {
        return gridInfoList;
    }

    @Override
    public String toString() {
        return "SpliceModeInfo{" +
                "bg_n='" + bgNormal + '\'' +
                ", bg_p='" + bgPressed + '\'' +
                ", mGridInfoList=" + gridInfoList +
                '}';
    }
}
