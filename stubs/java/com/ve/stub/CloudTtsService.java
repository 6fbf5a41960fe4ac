// STAND-IN for the cloud text-to-speech service (a signed HTTPS API that turns text into speech
// in a chosen voice), which is not served here. It offers no voices, synthesises nothing and
// reports every request as failed with ERROR_UNAVAILABLE. The tts package
// (com.dalrivio.publik.tts.TtsSpeaker, SpeakerList) speaks to it.
package com.ve.stub;

import java.util.ArrayList;
import java.util.List;

public final class CloudTtsService {

    /**
     * Error code of a request the service could not take: it is not there.
     */
    public static final int ERROR_UNAVAILABLE = -1;

    public interface Callback {
        /**
         * The speech was written to the output file.
         */
        void onSynthesized(String outputPath);

        void onError(int code, String message);
    }

    private CloudTtsService() {
    }

    /**
     * Whether the service can be reached: never.
     */
    public static boolean isAvailable() {
        return false;
    }

    /**
     * The voices the service offers: none.
     */
    public static List<String> getVoices() {
        return new ArrayList<>();
    }

    /**
     * Always answers ERROR_UNAVAILABLE; no file is written.
     */
    public static void synthesize(String text, String voice, String format, String sampleRate,
                                  String outputPath, Callback callback) {
        if (callback != null) {
            callback.onError(ERROR_UNAVAILABLE, "the text-to-speech service is not available");
        }
    }
}
