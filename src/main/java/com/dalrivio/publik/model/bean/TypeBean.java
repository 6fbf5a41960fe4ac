package com.dalrivio.publik.model.bean;

import java.io.Serializable;

/**
 * A category of the catalogue (AE templates, transitions): its id and its name.
 */
public class TypeBean implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
