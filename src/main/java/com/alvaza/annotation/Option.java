package com.alvaza.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int option flag, such as the mix mode of a picture-in-picture object.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Option {
}
