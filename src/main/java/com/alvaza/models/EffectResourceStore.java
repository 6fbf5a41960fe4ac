package com.alvaza.models;

/**
 * Keeps data an effect builder made, so the effect looks the same when it is built again.
 */
public interface EffectResourceStore {

    Object getData();

    void setData(Object data);
}
