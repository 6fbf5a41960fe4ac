package com.dalrivio.publik.model;

/**
 * One cell of a splice (grid) layout. The splice models only hold and print it.
 */
public class GridInfo {
}
