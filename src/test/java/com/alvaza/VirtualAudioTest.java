package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AudioConfig;
import com.alvaza.models.SpeedCurvePoint;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.ve.demo.ToolTestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * A sound project on WAV files the test writes: the trimmed sound sets the player's
 * length, the music and original mix factors stay apart, and a second export while one runs is
 * turned away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualAudioTest {
    private Application app;
    private File voice;
    private File song;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ToolTestMedia.addAvcEncoder();
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "any-key", "any-secret", "", false));
        CoreConfigStore.initialize(app);
        // 2 s each at 8 kHz mono
        voice = ExportLicenceTest.writeWav(new File(app.getCacheDir(), "voice.wav"), 8000, 16000);
        song = ExportLicenceTest.writeWav(new File(app.getCacheDir(), "song.wav"), 8000, 16000);
    }

    /**
     * 0.5..1.5 s of the file plays for 1 s; a seek past the end (a slip) stops at the end.
     */
    @Test
    public void playerLastsAsLongAsTheTrimmedSound() throws Exception {
        VirtualAudio audio = new VirtualAudio(app);
        audio.addMusic(voice.getPath(), 0.5f, 1.5f, 100);
        final boolean[] prepared = {false};
        final float[] seek = {-1};
        audio.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                prepared[0] = true;
            }
        });
        audio.setOnSeekCompleteListener(new PlayerControl.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(float position) {
                seek[0] = position;
            }
        });
        audio.build();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prepared[0]);
        assertEquals(1f, audio.getDuration(), 0.001f);

        audio.seekTo(5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, seek[0], 0.001f);
        assertEquals(1f, audio.getCurrentPosition(), 0.001f);

        AudioConfig config = new AudioConfig();
        assertEquals(2f, VirtualAudio.getMediaInfo(voice.getPath(), config), 0.001f);
        assertEquals(1, config.getAudioNumChannels());
        assertEquals(8000, config.getAudioSampleRate());
        // 8 kHz mono 16-bit PCM
        assertEquals(128000, config.getAudioConfiguration().getBitrate());
    }

    /**
     * Looping turned on after a build holds for the next build: the sound starts again instead of
     * ending.
     */
    @Test
    public void autoRepeatSetAfterBuildHoldsForTheNextBuild() throws Exception {
        VirtualAudio audio = new VirtualAudio(app);
        audio.addMusic(voice.getPath());
        final boolean[] completed = {false};
        audio.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerCompletion() {
                completed[0] = true;
            }
        });
        audio.build();
        audio.setAutoRepeat(true);
        audio.build();
        shadowOf(Looper.getMainLooper()).idle();
        audio.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.isPlaying());
        assertFalse(completed[0]);
    }

    /**
     * A 2x speed curve over 0..1 s of the sound lasts 0.5 s, and so does its copy.
     */
    @Test
    public void speedCurveFollowsTheTrimAndTheCopy() throws Exception {
        VirtualAudio audio = new VirtualAudio(app);
        Music music = audio.addMusic(song.getPath());
        music.setSpeed(Arrays.asList(new SpeedCurvePoint(0, 2), new SpeedCurvePoint(1, 2)));
        assertEquals(1f, music.getDuration(), 0.01f);
        music.setTimeRange(0, 1);
        assertEquals(0.5f, music.getDuration(), 0.01f);
        assertEquals(0.5f, music.copy().getDuration(), 0.01f);
    }

    /**
     * The music factor leaves the original sound alone and the reverse; a factor for a path that
     * is no original sound changes nothing, and no music is refused.
     */
    @Test
    public void musicAndOriginalMixFactorsStayApart() throws Exception {
        VirtualAudio audio = new VirtualAudio(app);
        Music original = audio.addMusic(voice.getPath(), true);
        Music music = audio.addMusic(song.getPath(), false);
        audio.setOriginalMixFactor(70);
        audio.setMusicMixFactor(30);
        assertEquals(70, original.getMixFactor());
        assertEquals(30, music.getMixFactor());

        audio.setOriginalMixFactor(song.getPath(), 10);
        assertEquals(30, music.getMixFactor());
        audio.setOriginalMixFactor(voice.getPath(), 50);
        assertEquals(50, original.getMixFactor());

        try {
            audio.addMusic((Music) null);
            fail("no music must be refused");
        } catch (InvalidArgumentException e) {
            assertEquals("Invalid Music object.", e.getMessage());
        }
    }

    /**
     * While an export runs, a second one is turned away with -2; the first then ends in the
     * licence refusal.
     */
    @Test
    public void secondExportWhileOneRunsIsTurnedAway() throws Exception {
        VirtualAudio audio = new VirtualAudio(app);
        audio.addMusic(voice.getPath());
        ExportLicenceTest.Result first = new ExportLicenceTest.Result();
        ExportLicenceTest.Result second = new ExportLicenceTest.Result();
        String out = new File(app.getCacheDir(), "out/voice.m4a").getPath();

        audio.export(app, out, new AudioConfig(), first);
        audio.export(app, out, new AudioConfig(), second);
        assertEquals(-2, second.code);
        assertEquals("Exporting", second.info);
        assertEquals(Integer.MIN_VALUE, first.code);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-401, first.code);
    }
}
