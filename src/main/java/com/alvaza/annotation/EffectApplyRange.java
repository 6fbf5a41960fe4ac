package com.alvaza.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that says what an effect applies to (EffectInfo defaults to 1).
 */
@Retention(RetentionPolicy.SOURCE)
public @interface EffectApplyRange {
}
