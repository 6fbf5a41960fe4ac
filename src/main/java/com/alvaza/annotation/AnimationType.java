package com.alvaza.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that names the kind of a media or caption animation (1 and 2 are the screen
 * animations a MediaObject stores).
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AnimationType {
}
