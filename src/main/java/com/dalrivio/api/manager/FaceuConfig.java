package com.dalrivio.api.manager;

import java.util.ArrayList;

/**
 * The face props (FaceU) offered in the beauty panel.
 */
public class FaceuConfig {
    private ArrayList<FaceInfo> faceList = new ArrayList<>();

    public ArrayList<FaceInfo> getFaceList() {
        return faceList;
    }
}
