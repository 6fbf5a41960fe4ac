/*
 * Lists the music and voice filter kinds and maps an integer position back to a kind. It also
 * nests a parcelable pair of reverb settings that converts into an AudioObject reverb option.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.AudioObject;

/**
 * 音乐滤镜
 *
 */
public enum MusicFilterType {
    /**
     * valueOf(int) resolves by position, so adding or reordering constants changes which kind a
     * stored number means.
     */
    MUSIC_FILTER_NORMAL,
    MUSIC_FILTER_BOY,/// <男生声音
    MUSIC_FILTER_GIRL,///<女生声音
    MUSIC_FILTER_MONSTER,///<怪物
    MUSIC_FILTER_CARTOON,///<卡通
    MUSIC_FILTER_REVERB,
    MUSIC_FILTER_ECHO,
    MUSIC_FILTER_ECHO2,
    MUSIC_FILTER_ECHO3,
    MUSIC_FILTER_ECHO4,
    MUSIC_FILTER_ROOM,
    MUSIC_FILTER_DANCE,
    MUSIC_FILTER_KTV,
    MUSIC_FILTER_FACTORY,
    MUSIC_FILTER_ARENA,
    MUSIC_FILTER_ELECTRI,
    MUSIC_FILTER_CUSTOM;

    public static MusicFilterType valueOf(int value) {
        // Out-of-range numbers fall back to MUSIC_FILTER_NORMAL. With seventeen constants, 16
        // gives MUSIC_FILTER_CUSTOM, while 17 or -1 give MUSIC_FILTER_NORMAL.
        if (value < 0 || value >= values().length) {
            return MUSIC_FILTER_NORMAL;
        }
        return values()[value];
    }


    /**
     * Holds a delay in seconds and an attenuation value; neither is range-checked here.
     */
    public static class MusicReverbOption implements Parcelable {
        private float delaySecond;
        private float attenuation;

        public MusicReverbOption(float delaySecond, float attenuation) {
            this.delaySecond = delaySecond;
            this.attenuation = attenuation;
        }

        /**
         * Reads the delay and then the attenuation, the order writeToParcel writes them in.
         */
        protected MusicReverbOption(Parcel in) {
            delaySecond = in.readFloat();
            attenuation = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(delaySecond);
            dest.writeFloat(attenuation);
        }

        @Override
        public int describeContents() {
            return 0;
        }


        public static final Parcelable.Creator<MusicReverbOption> CREATOR = new Parcelable.Creator<MusicReverbOption>() {
            @Override
            public MusicReverbOption createFromParcel(Parcel source) {
                return new MusicReverbOption(source);
            }

            @Override
            public MusicReverbOption[] newArray(int size) {
                return new MusicReverbOption[size];
            }
        };

        public float getDelaySecond() {
            return delaySecond;
        }

        public float getAttenuation() {
            return attenuation;
        }

        /**
         * Produces a new AudioObject.FilterParams.ReverbOption carrying the same two values.
         */
        public AudioObject.FilterParams.ReverbOption toReverOption() {
            return new AudioObject.FilterParams.ReverbOption(delaySecond, attenuation);
        }
    }
}
