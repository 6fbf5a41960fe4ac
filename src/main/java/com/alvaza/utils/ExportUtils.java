package com.alvaza.utils;

import android.content.Context;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;
import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;

import java.util.List;

/**
 * One-call exports built on the editor.
 */
public class ExportUtils {

    private static final String TAG = "ExportUtils";

    /**
     * Joins the media one after another, with the musics over them, into outPath at the size and
     * rate of the first media. The project is released when the export ends.
     */
    public static void fastExport(Context context, List<MediaObject> medias, List<Music> musics,
                                  String outPath, final ExportListener listener) {
        if (medias == null || medias.isEmpty()) {
            if (listener != null) {
                listener.onExportEnd(VirtualVideo.WHAT_EDITOR_NO_MEDIA, 0, "No media");
            }
            return;
        }
        final VirtualVideo video = new VirtualVideo();
        for (MediaObject media : medias) {
            Scene scene = VirtualVideo.createScene();
            scene.addMedia(media);
            video.addScene(scene);
        }
        if (musics != null) {
            for (Music music : musics) {
                try {
                    video.addMusic(music);
                } catch (InvalidArgumentException e) {
                    Log.e(TAG, "fastExport: " + e.getMessage());
                }
            }
        }
        VideoConfig config = new VideoConfig();
        VirtualVideo.getMediaInfo(medias.get(0).getMediaPath(), config);
        video.export(context, outPath, config, new ExportListener() {
            @Override
            public void onExportStart() {
                if (listener != null) {
                    listener.onExportStart();
                }
            }

            @Override
            public boolean onExporting(int progress, int max) {
                return listener == null || listener.onExporting(progress, max);
            }

            @Override
            public void onExportEnd(int result, int extra, String info) {
                video.release();
                if (listener != null) {
                    listener.onExportEnd(result, extra, info);
                }
            }
        });
    }

    /**
     * Writes src played backwards to dst with the given config (as read by
     * VirtualVideo.getMediaInfo).
     *
     * @param mode 0: the picture backwards, without sound; 1: picture and sound backwards;
     *             2: the picture backwards with the sound kept as it was
     */
    public static void reverseExport(Context context, String src, String dst, VideoConfig config,
                                     int mode, final ExportListener listener) {
        float duration = VirtualVideo.getMediaInfo(src, null);
        if (duration <= 0) {
            if (listener != null) {
                listener.onExportEnd(VirtualVideo.WHAT_INVALID_PARAM, 0, "Invalid video: " + src);
            }
            return;
        }
        // As in VirtualVideo.export, the licence is checked before anything is prepared.
        int auth = AlvaZaAuth.enableEditorBase();
        if (auth != 0) {
            Log.e(TAG, "Export auth failed,result:" + auth);
            if (listener != null) {
                listener.onExportEnd(VirtualVideo.WHAT_CODE_AUTH_FAILED, auth, AlvaZaAuth.exportFailedMsg());
            }
            return;
        }
        AlvaZaAuth.checkExport();
        final EnhanceVideoEditor editor = new EnhanceVideoEditor();
        VideoObject video = new VideoObject(src, MiscUtils.s2ms(duration),
                config.getVideoWidth(), config.getVideoHeight(), false);
        video.setReversed(true);
        video.setMuted(mode != 1);
        editor.add(video);
        if (mode == 2) {
            editor.addAudio(new AudioObject(src, MiscUtils.s2ms(duration)));
        }
        int result = editor.export(dst, config.getVideoConfiguration(), config.getAudioConfiguration(),
                new EnhanceVideoEditor.EditorListener() {
                    private boolean cancelled;

                    @Override
                    public void onStart(EnhanceVideoEditor runtime) {
                        if (listener != null) {
                            listener.onExportStart();
                        }
                    }

                    @Override
                    public void onEnd(EnhanceVideoEditor runtime, int result) {
                        editor.release();
                        if (listener == null) {
                            return;
                        }
                        if (!AlvaZaAuth.exportEnable()) {
                            listener.onExportEnd(VirtualVideo.WHAT_CODE_AUTH_FAILED, 0, AlvaZaAuth.exportFailedMsg());
                        } else {
                            listener.onExportEnd(result, 0, null);
                        }
                    }

                    @Override
                    public void onProgress(EnhanceVideoEditor runtime, int progress, int max) {
                        if (cancelled) {
                            return;
                        }
                        // The listener or the licence check may stop the export.
                        if ((listener != null && !listener.onExporting(progress, max))
                                || !AlvaZaAuth.exportEnable()) {
                            cancelled = true;
                            editor.cancel();
                        }
                    }
                });
        if (result < VirtualVideo.RESULT_SUCCESS) {
            editor.release();
            if (listener != null) {
                listener.onExportEnd(result, 0, null);
            }
        }
    }
}
