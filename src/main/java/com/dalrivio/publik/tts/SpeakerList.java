package com.dalrivio.publik.tts;

import android.content.Context;

import com.ve.stub.CloudTtsService;

import java.util.List;

/**
 * The voices the text-to-speech service offers.
 */
public class SpeakerList {

    public static List<String> getSpeakers(Context context) {
        return CloudTtsService.getVoices();
    }
}
