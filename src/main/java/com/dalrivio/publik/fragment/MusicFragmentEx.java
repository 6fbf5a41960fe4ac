/*
 * Edits the background music, which lives on the shared Timeline, and remembers the music found
 * there on attach as the value to return to. A new music is picked in another screen and arrives
 * through onActivityResult. It is then built with its trimmed range and the current volume, put on
 * the Timeline, and played from the beginning. The volume bar changes the mix of the current
 * music. Sure makes the current music the new value to return to, and back restores the remembered
 * music if a different object is now on the Timeline.
 */
package com.dalrivio.publik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.MoreMusicActivity;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.model.AudioMusicInfo;

import java.io.File;

/**
 * The background music panel: a music picked with MoreMusicActivity (answered to the screen
 * under request code 1000, which hands the result on here) plays under the whole video, at the
 * chosen volume. Sure keeps it; back puts back the music of before.
 */
public class MusicFragmentEx extends BaseFragment {
    private static final int REQUEST_MUSIC = 1000;

    private EditorHost host;
    /**
     * Captured in onAttach, before anything in this panel changes the music.
     */
    private Music original;
    private TextView nameView;
    private SeekBar volumeBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (EditorHost) context;
        original = Timeline.getInstance().getMusic();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.editor12_fragment_music, container, false);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.editor12_music_title);
        nameView = $(R.id.editor12_tv_music_name);
        volumeBar = $(R.id.editor12_sb_volume);
        Music music = Timeline.getInstance().getMusic();
        // Without music the bar shows full volume, and a music picked later takes that volume.
        volumeBar.setProgress(music == null ? 100 : music.getMixFactor());
        showName(music);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is applied only when the drag ends, and only if there is music to
                // apply it to; with no music the bar position is kept just for the next pick.
                Music music = Timeline.getInstance().getMusic();
                if (music != null) {
                    music.setMixFactor(seekBar.getProgress());
                    host.reload(true);
                }
            }
        });
        $(R.id.editor12_btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before leaving for the music picker and restarts only when a
                // music comes back.
                host.pause();
                MoreMusicActivity.openLocalMusic(getActivity(), true, REQUEST_MUSIC);
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After sure, a later back no longer undoes the music kept here.
                original = Timeline.getInstance().getMusic();
                host.onSure();
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return mRoot;
    }

    private void showName(Music music) {
        nameView.setText(music == null ? "" : new File(music.getMusicPath()).getName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MUSIC || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        AudioMusicInfo info = data.getParcelableExtra(MoreMusicActivity.EXTRA_MUSIC_INFO);
        if (info == null) {
            return;
        }
        Music music = VirtualVideo.createMusic(info.getPath());
        // Start and end come in milliseconds and are set in seconds, so 2500 to 10000 becomes 2.5
        // to 10; if end is not after start, the music keeps its full length.
        if (info.getEnd() > info.getStart()) {
            music.setTimeRange(info.getStart() / 1000f, info.getEnd() / 1000f);
        }
        // The volume bar may not exist if the result comes before the view is built; full volume
        // is used then.
        music.setMixFactor(volumeBar == null ? 100 : volumeBar.getProgress());
        Timeline.getInstance().setMusic(music);
        if (nameView != null) {
            nameView.setText(info.getName());
        }
        host.reload(true);
        host.seekTo(0);
        host.start();
    }

    @Override
    public int onBackPressed() {
        // Compares object identity: any music set from this panel is a new object, so back
        // restores the original even when the same file was picked.
        if (Timeline.getInstance().getMusic() != original) {
            Timeline.getInstance().setMusic(original);
            host.reload(true);
        }
        host.onBack();
        return 1;
    }
}
