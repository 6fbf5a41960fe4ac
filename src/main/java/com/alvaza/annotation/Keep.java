package com.alvaza.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member that is reached by name (from the native library or by reflection)
 * and must keep its name when the code is shrunk.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
