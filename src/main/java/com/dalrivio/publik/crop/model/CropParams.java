package com.dalrivio.publik.crop.model;

/**
 * Marks a crop of the current media in progress in the editor.
 */
public class CropParams {
}
