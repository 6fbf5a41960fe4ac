package com.dalrivio.publik.faceu;

/**
 * Options of the beauty panel, handed through FaceuHandler to {@link BeautyPanel}.
 */
public class FaceuPanelConfig {
}
