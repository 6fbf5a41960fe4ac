package com.dalrivio.publik.model;

import com.dalrivio.publik.model.bean.TypeBean;

import java.util.List;

/**
 * A category of transitions and the items loaded for it (null until they are).
 */
public class TransitionGroup<T> {
    private TypeBean type;
    private List<T> list;

    public TransitionGroup(TypeBean type) {
        this.type = type;
    }

    public TypeBean getType() {
        return type;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
