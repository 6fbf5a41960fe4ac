package com.alvaza.models;

import com.alvaza.exception.InvalidArgumentException;

import java.util.List;

/**
 * An object whose look can be changed with filters ({@link VisualFilterConfig}).
 */
public interface VisualFilterInterface {

    /**
     * Replaces the filters with the built-in filter id and its parameters.
     */
    void changeFilter(int id, float... param) throws InvalidArgumentException;

    /**
     * Replaces the filters with one filter.
     */
    void changeFilter(VisualFilterConfig config) throws InvalidArgumentException;

    /**
     * Replaces the filters with a list, applied in list order.
     */
    void changeFilterList(List<VisualFilterConfig> configs) throws InvalidArgumentException;

    List<VisualFilterConfig> getFilterList();
}
