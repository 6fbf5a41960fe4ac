package com.dalrivio.publik.gson;

/**
 * The app's shared JSON reader: Gson.getInstance().getGson() gives one com.google.gson.Gson for all
 * callers.
 */
public class Gson {

    private static final Gson INSTANCE = new Gson();

    private final com.google.gson.Gson mGson = new com.google.gson.Gson();

    private Gson() {
    }

    public static Gson getInstance() {
        return INSTANCE;
    }

    public com.google.gson.Gson getGson() {
        return mGson;
    }
}
