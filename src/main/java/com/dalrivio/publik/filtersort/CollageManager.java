package com.dalrivio.publik.filtersort;

import com.dalrivio.publik.model.CollageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The collages (picture-in-picture items) being edited on the collage screen, looked up by id.
 */
public class CollageManager {

    private final ArrayList<CollageInfo> mList = new ArrayList<>();

    public CollageManager(List<CollageInfo> collages) {
        if (collages != null) {
            mList.addAll(collages);
        }
    }

    public ArrayList<CollageInfo> getAll() {
        return mList;
    }

    /**
     * Same list as getAll.
     */
    public ArrayList<CollageInfo> getCollageList() {
        return mList;
    }

    /**
     * The collage with this id, or null.
     */
    public CollageInfo getCollage(int id) {
        int index = indexOf(id);
        return index >= 0 ? mList.get(index) : null;
    }

    public int indexOf(int id) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void add(CollageInfo info) {
        if (info != null && indexOf(info.getId()) < 0) {
            mList.add(info);
        }
    }

    /**
     * Replaces the collage with the same id, or adds it.
     */
    public void update(CollageInfo info) {
        if (info == null) {
            return;
        }
        int index = indexOf(info.getId());
        if (index >= 0) {
            mList.set(index, info);
        } else {
            mList.add(info);
        }
    }

    public void delete(CollageInfo info) {
        if (info != null) {
            int index = indexOf(info.getId());
            if (index >= 0) {
                mList.remove(index);
            }
        }
    }

    public void removeCollage(CollageInfo info) {
        delete(info);
    }

    /**
     * Whether the list holds the same collages (ids, times and media) as the given one.
     */
    public boolean isSameAs(List<CollageInfo> others) {
        if (others == null || others.size() != mList.size()) {
            return false;
        }
        for (int i = 0; i < mList.size(); i++) {
            CollageInfo a = mList.get(i);
            CollageInfo b = others.get(i);
            if (a.getId() != b.getId() || a.getStart() != b.getStart() || a.getEnd() != b.getEnd()
                    || a.getMediaObject() != null && b.getMediaObject() != null
                    && !android.text.TextUtils.equals(a.getMediaObject().getMediaPath(), b.getMediaObject().getMediaPath())) {
                return false;
            }
        }
        return true;
    }

    public void recycle() {
        mList.clear();
    }
}
