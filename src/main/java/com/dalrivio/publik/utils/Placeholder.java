/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalrivio.publik.utils;

public class Placeholder {
}
