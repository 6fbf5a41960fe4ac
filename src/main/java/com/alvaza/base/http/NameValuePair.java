/*
 * Holds one parameter's name and value, both set once in the constructor and never changed; either
 * may be null.
 */
package com.alvaza.base.http;

/**
 * One request parameter.
 */
public class NameValuePair {

    private final String mName;
    private final String mValue;

    public NameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
