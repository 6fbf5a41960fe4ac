// STAND-IN for the cloud speech recognition service (a media file's sound in, the spoken sentences
// with their times out), which is not served here. It takes a request as the service does, a
// readable file and a range, on a thread of its own; it has no speech model, so it hears no words
// and answers no sentence. A file it cannot read fails with ERROR_NO_MEDIA. AiRecognizer
// (captions from speech) speaks to it.
package com.ve.stub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SpeechRecognitionService {

    /**
     * Error code of a request whose media file could not be read.
     */
    private static final int ERROR_NO_MEDIA = -2;

    /**
     * One recognised sentence, its range in the media file in ms.
     */
    public static final class Sentence {
        public final String text;
        public final long startMs;
        public final long endMs;

        public Sentence(String text, long startMs, long endMs) {
            this.text = text;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    public interface Callback {
        void onResult(List<Sentence> sentences);

        void onError(int code, String message);
    }

    private SpeechRecognitionService() {
    }

    /**
     * Whether the service takes requests.
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Recognises the sound of the file between fromMs and toMs; the answer comes on another
     * thread.
     */
    public static void recognize(final String path, long fromMs, long toMs, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                if (!file.isFile() || !file.canRead()) {
                    callback.onError(ERROR_NO_MEDIA, "cannot read " + path);
                } else {
                    callback.onResult(new ArrayList<Sentence>());
                }
            }
        }, "speech-recognition").start();
    }
}
