package com.dalrivio.publik.utils;

/**
 * Implemented by the editing screens: gives the panels the edit settings.
 */
public interface EditorConfig {

    GraffitiListHolder getGraffitiListHolder();
}
