package com.alvaza.recorder.api;

/**
 * Builds the on-screen display drawn over the recording; registered through
 * {@link RecorderCore#registerOSD(OSDBuilder)}.
 */
public interface OSDBuilder {
}
