package com.alvaza.models.internal.common;

/**
 * An object that can make a copy of itself.
 */
public interface Copyable<T> {

    T copy();
}
