package com.dalrivio.publik.filtersort;

import android.content.Context;

import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.bean.FindText;
import com.ve.stub.SpeechRecognitionService;

import java.util.ArrayList;
import java.util.List;

/**
 * Speech recognition of the edit's sound into subtitles: the sound of each video with its sound
 * on goes to the speech recognition service, and the sentences it hears come back placed on the
 * timeline.
 */
public class AiRecognizer extends ScrollDataModel {

    public interface RecognitionCallback {
        /**
         * The recognised sentences, or null and an error message (null: a plain failure).
         */
        void onResult(List<FindText.TextInfo> texts, String errorMsg);
    }

    private volatile boolean mCancelled;
    private volatile List<MediaObject> mSources;

    public AiRecognizer(Context context) {
        super(null);
    }

    /**
     * Whether the recognition service can be used.
     */
    public static boolean isAvailable() {
        return SpeechRecognitionService.isAvailable();
    }

    /**
     * Whether the scenes hold sound to recognise (a video with its sound on).
     */
    public boolean canRecognize(List<Scene> scenes) {
        if (!isAvailable() || scenes == null) {
            return false;
        }
        for (Scene scene : scenes) {
            for (MediaObject media : scene.getAllMedia()) {
                if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE && !media.isAudioMute()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the service for each video's trimmed range in turn. The callback (main thread, unless
     * cancelled) gets the sentences in timeline seconds; "no speech found" when none was heard, the
     * server error when the service failed.
     */
    public void recognize(Context context, List<Scene> scenes, final RecognitionCallback callback) {
        mCancelled = false;
        final String noSpeech = context.getString(R.string.prompt_none_audio);
        final String serverError = context.getString(R.string.auto_server_error);
        final List<MediaObject> sources = new ArrayList<>();
        mSources = sources;
        // Where each source starts on the timeline, in seconds.
        final List<Float> starts = new ArrayList<>();
        float sceneStart = 0;
        for (Scene scene : scenes) {
            float start = sceneStart;
            for (MediaObject media : scene.getAllMedia()) {
                if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE && !media.isAudioMute()) {
                    sources.add(media);
                    starts.add(start);
                }
                start += media.getDuration();
            }
            sceneStart += scene.getDuration();
        }
        final RecognitionCallback current = new RecognitionCallback() {
            @Override
            public void onResult(List<FindText.TextInfo> texts, String errorMsg) {
                if (sources == mSources && callback != null) {
                    callback.onResult(texts, errorMsg);
                }
            }
        };
        next(sources, starts, new ArrayList<FindText.TextInfo>(), noSpeech, serverError, current);
    }

    private void next(final List<MediaObject> sources, final List<Float> starts,
                      final List<FindText.TextInfo> texts, final String noSpeech, final String serverError,
                      final RecognitionCallback callback) {
        if (mCancelled || sources != mSources) {
            return;
        }
        if (sources.isEmpty()) {
            answer(texts.isEmpty() ? null : texts, texts.isEmpty() ? noSpeech : null, callback);
            return;
        }
        final MediaObject media = sources.remove(0);
        final float start = starts.remove(0);
        final float trimStart = media.getTrimStart();
        final float trimEnd = trimStart + media.getDurationNoneSpeed();
        SpeechRecognitionService.recognize(media.getMediaPath(), (long) (trimStart * 1000),
                (long) (trimEnd * 1000), new SpeechRecognitionService.Callback() {
                    @Override
                    public void onResult(List<SpeechRecognitionService.Sentence> sentences) {
                        for (SpeechRecognitionService.Sentence sentence : sentences) {
                            // From the file's time to the timeline's: past the trim start, at the
                            // clip's speed; a sentence outside the trimmed range is left out.
                            float from = Math.max(sentence.startMs / 1000f, trimStart);
                            float to = Math.min(sentence.endMs / 1000f, trimEnd);
                            if (to > from) {
                                texts.add(new FindText.TextInfo(sentence.text,
                                        start + (from - trimStart) / media.getSpeed(),
                                        start + (to - trimStart) / media.getSpeed()));
                            }
                        }
                        next(sources, starts, texts, noSpeech, serverError, callback);
                    }

                    @Override
                    public void onError(int code, String message) {
                        answer(null, serverError, callback);
                    }
                });
    }

    private void answer(final List<FindText.TextInfo> texts, final String errorMsg,
                        final RecognitionCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled && !isDestroyed && callback != null) {
                    callback.onResult(texts, errorMsg);
                }
            }
        });
    }

    public void cancel() {
        mCancelled = true;
    }
}
