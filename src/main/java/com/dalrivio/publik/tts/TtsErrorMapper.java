/*
 * Turns a text-to-speech error code into a user message. The service's unavailable code and three
 * local negative codes get fixed texts, and any other code is shown by its number.
 */
package com.dalrivio.publik.tts;

import com.ve.stub.CloudTtsService;

/**
 * Messages for the text-to-speech error codes.
 */
public class TtsErrorMapper {

    public static final int ERROR_NOT_INITIALIZED = -2;
    public static final int ERROR_EMPTY_TEXT = -3;
    public static final int ERROR_PLAY = -4;

    public static String getMessage(int code) {
        switch (code) {
            case CloudTtsService.ERROR_UNAVAILABLE:
                return "Text to speech is not available";
            case ERROR_NOT_INITIALIZED:
                return "Text to speech is not set up";
            case ERROR_EMPTY_TEXT:
                return "There is no text to speak";
            case ERROR_PLAY:
                return "The speech could not be played";
            default:
                // For example, code 7 gives "Text to speech failed (7)".
                return "Text to speech failed (" + code + ")";
        }
    }
}
