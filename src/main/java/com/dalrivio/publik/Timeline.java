/*
 * A process-wide singleton holds an edit's words, stickers, moInfos, collages, recorded audios,
 * sounds, secondary sounds and music, along with the cursor, preview and timeline start/end times.
 * Each setter empties a held list and copies the caller's items into it. The AtCursor getters
 * return the items that start before the cursor. Any item still running past the cursor is
 * replaced by a copy whose end is cut at the cursor, so the held item keeps its own end. trimAfter
 * drops items that end after a given time, and clearAll recycles the items and the shared
 * managers; the class Javadoc names setMusic as the start and clearAll as the end.
 */
package com.dalrivio.publik;

import com.alvaza.Music;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.caption.CaptionObject;
import com.dalrivio.publik.manager.StickerStyleManager;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.manager.AudioEffectManager;
import com.dalrivio.publik.fragment.AudioInfo;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.MOInfo;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.model.StickerInfo;
import com.dalrivio.publik.model.WordInfo;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 时间线，影响所有媒体类素材的时间轴。过滤不在当前时间轴的素材，使素材的时间轴适应当前视频时间轴。<br>
 * 调用{@link #setMusic(Music)}设置音乐，调用{@link #clearAll()} 结束。
 */
public class Timeline {

    /**
     * Eagerly created shared instance returned by getInstance. The constructor is public, so
     * separately constructed instances do not share this state.
     */
    private static Timeline timeline = new Timeline();
    private final String paramsKey = "vparams";
    /**
     * Timeline bounds in milliseconds. getMusic converts them to seconds and imposes them as the
     * music range on every call.
     */
    private int timelineStart = 0;
    private int timelineEnd = 0;
    private int previewTime = 0;
    private ArrayList<WordInfo> words = new ArrayList<>();
    private ArrayList<StickerInfo> stickers = new ArrayList<>();
    private ArrayList<MOInfo> moInfos = new ArrayList<>();
    private ArrayList<CollageInfo> collages = new ArrayList<>();
    /**
     * Set by setMusic. It becomes null through clearMusic, clearAll, or trimAfter when the music
     * starts after the trim time.
     */
    private Music music;
    /**
     * Cut point in milliseconds used by every AtCursor getter and by getCaptions,
     * getDewatermarkObjects and getFinishedStickers; getCollagesAtCursor converts it to seconds.
     */
    private int cursorTime;
    private double timelineDuration = -1;

    public Timeline() {

    }

    public static Timeline getInstance() {
        return timeline;
    }

    /**
     * Recorded audio clips. setTimelineStart shifts them by an offset converted to seconds, while
     * getAudiosAtCursor compares their record times directly with the millisecond cursor.
     */
    private ArrayList<AudioInfo> audios = new ArrayList<>();

    private ArrayList<SoundInfo> sounds = new ArrayList<>();

    /**
     * Unlike sounds, these are not shifted by setTimelineStart or removed by trimAfter. They are
     * only read by getSecondarySoundsAtCursor and recycled by clearAll.
     */
    private ArrayList<SoundInfo> secondarySounds = new ArrayList<>();

    /**
     * 返回指定时间之前的拼图
     *
     * @param mTime 时间，单位秒
     * @return ArrayList<CollageInfo>
     */
    public ArrayList<CollageInfo> getCollagesUntil(float mTime) {
        ArrayList<CollageInfo> collageInfos = new ArrayList<>();
        int count = collages.size();
        for (int i = 0; i < count; i++) {
            CollageInfo ci = collages.get(i);
            MediaObject mediaObject = ci.getMediaObject();
            float mediaStart = mediaObject.getTimelineFrom();
            if (mediaStart < mTime) {
                float mediaEnd = mediaObject.getTimelineTo();
                if (mediaEnd > mTime)
                    ci.fixMediaLine(mediaStart, mTime);
                collageInfos.add(ci);
            }

        }
        return collageInfos;
    }

    public void setPreviewTime(int previewTime) {
        this.previewTime = previewTime;
    }

    /**
     * @param music 音乐
     */
    public void setMusic(Music music) {
        this.music = music;
    }

    /**
     * The list is copied into the held one, so later edits to the caller's list do not reach the
     * timeline; a null argument makes addAll throw.
     */
    public void setMoInfos(ArrayList<MOInfo> moInfos) {
        this.moInfos.clear();
        this.moInfos.addAll(moInfos);
    }

    public void setCollages(List<CollageInfo> collages) {
        this.collages.clear();
        this.collages.addAll(collages);
    }

    public int getPreviewTime() {
        return previewTime;
    }

    /**
     * The offset is the new start minus the stored start, so it must be computed before the field
     * is overwritten at the end. Words, stickers and sounds get it in milliseconds, and audios get
     * it converted to seconds: 1000→3000 gives 2000 ms, or 2 s for audios. Collages, moInfos,
     * secondary sounds and music are not shifted.
     */
    public void setTimelineStart(int timelineStart) {
        int count = words.size();
        int offset = timelineStart - this.timelineStart;
        for (int i = 0; i < count; i++) {
            WordInfo info = words.get(i);
            info.offTimeLine(offset);
        }
        int count2 = stickers.size();
        for (int i = 0; i < count2; i++) {
            StickerInfo info = stickers.get(i);
            info.offTimeLine(offset);
        }
        for (AudioInfo audio : audios) {
            audio.offset(TimeUtils.ms2s(offset));
        }
        for (SoundInfo sound : sounds) {
            sound.offset(offset);
        }
        this.timelineStart = timelineStart;
    }

    public void setAudios(ArrayList<AudioInfo> audios) {
        this.audios.clear();
        this.audios.addAll(audios);
    }

    public void setWords(List<WordInfo> words) {
        this.words.clear();
        this.words.addAll(words);
    }

    /**
     * 返回当前视频时间轴起始时间,单位ms.
     *
     * @return 视频时间轴起始时间
     */
    public int getTimelineStart() {
        return timelineStart;
    }

    public void setTimelineEnd(int timelineEnd) {
        this.timelineEnd = timelineEnd;
    }

    /**
     * A null or empty argument just leaves the list cleared.
     */
    public void setSounds(ArrayList<SoundInfo> sounds) {
        this.sounds.clear();
        if (sounds != null && sounds.size() > 0) {
            this.sounds.addAll(sounds);
        }
    }

    public void setStickers(List<StickerInfo> stickers) {
        this.stickers.clear();
        this.stickers.addAll(stickers);
    }

    /**
     * 返回当前视频时间轴结束时间,单位ms.
     *
     * @return 视频时间轴结束时间
     */
    public int getTimelineEnd() {
        return timelineEnd;
    }

    public void setCursorTime(int cursorTime) {
        this.cursorTime = cursorTime;
    }

    public void setSecondarySounds(ArrayList<SoundInfo> secondarySounds) {
        this.secondarySounds.clear();
        if (secondarySounds != null && secondarySounds.size() > 0) {
            this.secondarySounds.addAll(secondarySounds);
        }
    }

    public int getCursorTime() {
        return cursorTime;
    }

    /**
     * Removes every sound, audio, word and sticker whose end is after time. Sounds and audios are
     * recycled on removal, while words and stickers are only dropped. Music that starts after time
     * is discarded, and music that ends after it has its range end clamped to time in seconds.
     * Example: time 4000, music 2–6 s becomes 2–4 s, and music 5–8 s becomes null.
     */
    public void trimAfter(int time) {

        Iterator<SoundInfo> soundIterator = sounds.iterator();
        while (soundIterator.hasNext()) {
            SoundInfo sound = soundIterator.next();
            if (sound.getEnd() > time) {
                sound.recycle();
                soundIterator.remove();
            }
        }

        for (int i = 0; i < audios.size(); i++) {
            AudioInfo audioInfo = audios.get(i);
            if (audioInfo.getEndRecordTime() > time) {
                audioInfo.recycle();
                audios.remove(i);
                // Stepping the index back after a removal makes the element that slid into slot i
                // get checked rather than skipped.
                i--;
            }
        }


        for (int i = 0; i < words.size(); i++) {
            WordInfo wordInfo = words.get(i);
            if (wordInfo.getEnd() > time) {
                words.remove(i);
                i--;
            }
        }

        for (int i = 0; i < stickers.size(); i++) {
            StickerInfo stickerInfo = stickers.get(i);
            if (stickerInfo.getEnd() > time) {
                stickers.remove(i);
                i--;
            }
        }

        if (music != null) {
            if (TimeUtils.s2ms(music.getTimelineStart()) > time) {
                music = null;
            } else if (TimeUtils.s2ms(music.getTimelineEnd()) > time) {
                music.setTimelineRange(music.getTimelineStart(), TimeUtils.ms2s(time));
            }
        }


    }

    /**
     * Example with cursor 3000: a word spanning 1000–5000 comes back as a copy spanning 1000–3000,
     * and the held word is unchanged. A word starting at 3000 is excluded, and a word ending
     * exactly at 3000 is returned as the original.
     */
    public ArrayList<WordInfo> getWordsAtCursor() {
        int index = getCursorTime();
        ArrayList<WordInfo> tmpWords = new ArrayList<>();
        int count = words.size();
        for (int i = 0; i < count; i++) {
            WordInfo info = words.get(i);
            if (info.getStart() < index) {
                if (info.getEnd() > index) {
                    WordInfo fixWord = new WordInfo(info);
                    fixWord.setEnd(index);
                    info = fixWord;
                }
                tmpWords.add(info);
            }
        }
        return tmpWords;
    }

    public ArrayList<MOInfo> getMoInfosAtCursor() {
        int index = getCursorTime();
        ArrayList<MOInfo> tmpMOInfos = new ArrayList<>();
        int count = moInfos.size();
        for (int i = 0; i < count; i++) {
            MOInfo info = moInfos.get(i);
            if (info.getStart() < index) {
                if (info.getEnd() > index) {
                    MOInfo fixMOInfo = new MOInfo(info);
                    fixMOInfo.setEnd(index);
                    info = fixMOInfo;
                }
                tmpMOInfos.add(info);
            }
        }
        return tmpMOInfos;
    }

    public ArrayList<CollageInfo> getCollagesAtCursor() {
        int index = getCursorTime();
        // Collage media times are in seconds, per getCollagesUntil, so the millisecond cursor is
        // converted; unlike the other cursor getters, this one edits held collages in place.
        return getCollagesUntil(TimeUtils.ms2s(index));
    }

    public ArrayList<StickerInfo> getStickersAtCursor() {
        int index = cursorTime;
        ArrayList<StickerInfo> tmpStickers = new ArrayList<>();
        int count = stickers.size();
        for (int i = 0; i < count; i++) {
            StickerInfo info = stickers.get(i);
            if (info.getStart() < index) {
                if (info.getEnd() > index) {
                    StickerInfo fixStickerInfo = new StickerInfo(info);
                    fixStickerInfo.setEnd(index);
                    info = fixStickerInfo;
                }
                tmpStickers.add(info);
            }
        }
        return tmpStickers;
    }

    /**
     * Returns the original stickers ending at or before the cursor, skipping null entries; running
     * stickers are not included even when cut.
     */
    public ArrayList<StickerInfo> getFinishedStickers() {
        int index = cursorTime;
        ArrayList<StickerInfo> tmpStickers = new ArrayList<>();
        if (stickers != null && stickers.size() > 0) {
            for (StickerInfo sticker : stickers) {
                if (sticker != null && sticker.getEnd() <= index) {
                    tmpStickers.add(sticker);
                }
            }
        }
        return tmpStickers;
    }

    /**
     * Returns the held list itself, so callers that modify it change the timeline state.
     */
    public ArrayList<StickerInfo> getStickers() {
        return stickers;
    }

    /**
     * Words, moInfos, audios, sounds, secondary sounds and stickers are recycled before their
     * lists are cleared, while collages are only cleared. The shared resource, sticker style and
     * audio effect managers are recycled too. Timeline start/end, cursor and preview times are
     * left as they are.
     */
    public void clearAll() {

        for (int i = 0, size = words.size(); i < size; i++) {
            words.get(i).recycle();
        }
        words.clear();

        for (int i = 0, moSize = moInfos.size(); i < moSize; i++) {
            moInfos.get(i).recycle();
        }
        moInfos.clear();
        ResourceCache.getInstance().recycle();
        StickerStyleManager.getInstance().recycle();
        AudioEffectManager.recycle();
        if (music != null) {
            music = null;
        }

        for (int i = 0, audioSize = audios.size(); i < audioSize; i++) {
            audios.get(i).recycle();
        }
        audios.clear();


        for (SoundInfo sound : sounds) {
            sound.recycle();
        }
        sounds.clear();

        for (SoundInfo sound : secondarySounds) {
            sound.recycle();
        }
        secondarySounds.clear();

        for (int i = 0, size = stickers.size(); i < size; i++) {
            stickers.get(i).recycle();
        }
        stickers.clear();
        collages.clear();
    }

    public ArrayList<AudioInfo> getAudiosAtCursor() {
        int index = getCursorTime();

        ArrayList<AudioInfo> audios2 = new ArrayList<>();
        int count = audios.size();
        for (int i = 0; i < count; i++) {
            AudioInfo info = audios.get(i);
            if (info.getStartRecordTime() < index) {
                if (info.getEndRecordTime() > index) {
                    AudioInfo audioInfo = new AudioInfo(info);
                    audioInfo.setEndRecordTime(index);
                    info = audioInfo;
                }
                audios2.add(info);
            }
        }
        return audios2;
    }

    public void clearMusic() {
        if (music != null) {
            music = null;
        }
    }

    /**
     * Each call overwrites the music's range with the current timeline start/end converted from ms
     * to seconds, replacing any range trimAfter set, and applies 1.5 fade-in and fade-out values.
     */
    public Music getMusic() {
        if (music != null) {
            music.setTimelineRange(TimeUtils.ms2s(timelineStart), TimeUtils.ms2s(timelineEnd));
            music.setFadeInOut(1.5F, 1.5F);
            return music;
        } else {
            return null;
        }
    }

    /**
     * Unlike getWordsAtCursor, this shortens held words in place. A word spanning the cursor gets
     * its end set to the cursor but is not added on this call; because its end then equals the
     * cursor, a later call at the same cursor includes it. Example: cursor 3000, words 1000–2000
     * and 2500–4000 give one caption, and the second word now ends at 3000.
     */
    public ArrayList<CaptionObject> getCaptions() {
        ArrayList<CaptionObject> captions = new ArrayList<>();
        if (words != null && words.size() > 0) {
            for (WordInfo word : words) {
                if (word.getEnd() <= cursorTime) {
                    captions.add(word.getCaptionObject());
                } else {
                    if (word.getStart() < cursorTime && cursorTime <= word.getEnd()) {
                        word.setEnd(cursorTime);
                    }
                }
            }
        }

        return captions;
    }

    public ArrayList<WordInfo> getWords() {
        return words;
    }

    /**
     * Same in-place rule as getCaptions applied to moInfos. A region spanning the cursor is cut to
     * end there and only returned on a later call.
     */
    public ArrayList<DewatermarkObject> getDewatermarkObjects() {
        ArrayList<DewatermarkObject> dewatermarkObjects = new ArrayList<>();
        if (moInfos != null && moInfos.size() > 0) {
            for (MOInfo moInfo : moInfos) {
                if (moInfo.getEnd() <= cursorTime) {
                    dewatermarkObjects.add(moInfo.getObject());
                } else {
                    if (moInfo.getStart() < cursorTime && cursorTime <= moInfo.getEnd()) {
                        moInfo.setEnd(cursorTime);
                    }
                }
            }
        }

        return dewatermarkObjects;
    }

    /**
     * Same copy-and-cut rule as getWordsAtCursor, applied to sounds, so held sounds keep their
     * original ends.
     */
    public ArrayList<SoundInfo> getSoundsAtCursor() {
        int index = getCursorTime();

        ArrayList<SoundInfo> sounds2 = new ArrayList<>();
        for (int i = 0, audioSize = sounds.size(); i < audioSize; i++) {
            SoundInfo info = sounds.get(i);
            if (info.getStart() < index) {
                if (info.getEnd() > index) {
                    SoundInfo soundInfo = new SoundInfo(info);
                    soundInfo.setEnd(index);
                    info = soundInfo;
                }
                sounds2.add(info);
            }
        }
        return sounds2;
    }

    /**
     * The same copy-and-cut rule applied to the secondary sounds.
     */
    public ArrayList<SoundInfo> getSecondarySoundsAtCursor() {
        int index = getCursorTime();

        ArrayList<SoundInfo> sounds2 = new ArrayList<>();
        for (int i = 0, audioSize = secondarySounds.size(); i < audioSize; i++) {
            SoundInfo info = secondarySounds.get(i);
            if (info.getStart() < index) {
                if (info.getEnd() > index) {
                    SoundInfo soundInfo = new SoundInfo(info);
                    soundInfo.setEnd(index);
                    info = soundInfo;
                }
                sounds2.add(info);
            }
        }
        return sounds2;
    }
}
