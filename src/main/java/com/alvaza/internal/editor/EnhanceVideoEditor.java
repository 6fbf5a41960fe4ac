package com.alvaza.internal.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alvaza.internal.editor.modal.AudioConfiguration;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MediaItem;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.Track;
import com.alvaza.internal.editor.modal.VideoConfiguration;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.utils.Logger;
import com.alvaza.models.AudioWavePointInfo;
import com.alvaza.models.ExtraDrawFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The timeline editor: holds the clips, audio and layers of one timeline and plays, snapshots or
 * exports it through the native engine. Reading a media file's facts (length, size, rotation,
 * tracks) is done here in Java.
 */
public class EnhanceVideoEditor implements Playable {
    private static final String TAG = "AlvaZa(Editor)";

    // Events sent by the engine through postEventFromNative.
    private static final int EVENT_PREPARED = 1;
    private static final int EVENT_COMPLETION = 2;
    private static final int EVENT_SEEK_COMPLETE = 3;
    private static final int EVENT_PROGRESS = 4;
    private static final int EVENT_INFO = 5;
    private static final int EVENT_EXPORT_START = 6;
    private static final int EVENT_EXPORT_PROGRESS = 7;
    private static final int EVENT_EXPORT_END = 8;
    /**
     * This is the only event answered synchronously; its return value goes straight back to the
     * engine instead of through the handler.
     */
    private static final int EVENT_DRAW = 9;
    private static final int EVENT_ERROR = 100;

    /**
     * Fallback context for openStream when the caller passes null; it is replaced on every
     * initialize call.
     */
    private static Context sContext;
    private static String sRootPath;
    /**
     * Set only after the library has loaded and native_init has run; while it is false, the static
     * analysis methods return false or null without touching native code.
     */
    private static boolean sInitialized;
    private static int sState;
    private static ClipCollection sClipCollection;
    /**
     * Shared by every editor and guarded by synchronizing on the list itself; getTracks hands out
     * copies.
     */
    private static final List<Track> sTracks = new ArrayList<>();
    /**
     * Ids handed out by there(), counting up from 0x20000. The increment happens under the sTracks
     * lock, so two threads never get the same id.
     */
    private static int sNextTrackId = 0x20000;

    /**
     * Pointer to native data, managed exclusively by native code
     */
    private long m_lNativeContext;
    /**
     * Bound to the looper of the thread that built the editor, or to the main looper when that
     * thread has none; every engine event except draw requests is handled there.
     */
    private final EventHandler handler;
    /**
     * Timeline order as handed to the engine. It is guarded by the editor's monitor, and each
     * native call gets a fresh array copy, so the engine never sees later edits to this list.
     */
    private final List<TimelineM> items = new ArrayList<>();
    /**
     * Sound objects tracked so that setAudio(…, true) can take them off again. An AudioObject put
     * on with add() alone is in items but not here.
     */
    private final List<AudioObject> audios = new ArrayList<>();
    private SurfaceRenderer renderer;
    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private InfoListener infoListener;
    private SeekCompleteListener seekCompleteListener;
    private ProgressListener progressListener;
    private DrawListener drawListener;
    private EditorListener editorListener;
    /**
     * Remembered so that prepare sends it again; setMute also tells the engine immediately.
     */
    private boolean mute;
    private boolean extraDrawEnabled = true;
    private boolean looping;
    private boolean combinationMode;
    /**
     * Becomes true only when the PREPARED event is handled on the looper, not when prepare
     * returns. Until then, edits are not pushed to the engine, and isPlaying, getCurrentPosition
     * and render report false or 0. reset clears it.
     */
    private boolean prepared;
    /**
     * Size limit given to prepare and buildSnapshot; it is 960 until setMaximumSize changes it.
     */
    private int maxSize = 960;
    /**
     * Timeline length in ms, recomputed by prepare, buildSnapshot and export. seekTo clamps to it,
     * so between edits it may be stale.
     */
    private int duration;

    public EnhanceVideoEditor() {
        // Events arrive on the creating thread when it has a looper, and otherwise on the main
        // thread.
        final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new EventHandler(this, looper);
        // The engine gets only a weak reference, so its callbacks cannot keep a dropped editor
        // alive. The library must already be loaded by initialize, or this native call throws
        // UnsatisfiedLinkError.
        native_setup(new WeakReference<>(this));
    }

    /**
     * Starts the engine once; later calls only update the context and the root folder.
     */
    public static synchronized void initialize(Context context, String rootPath, boolean enableLog) {
        sContext = context;
        sRootPath = rootPath;
        // The library load is tried again on each call until it first succeeds, while the context
        // and root path are updated every time.
        if (!sInitialized && loadLibrary()) {
            native_init(enableLog);
            // SurfaceRenderer's native side is started right after the engine, and both happen
            // before sInitialized is set.
            SurfaceRenderer.initLibrary();
            sInitialized = true;
        }
    }

    /**
     * Loads the engine's native library; false when it is not there.
     */
    private static boolean loadLibrary() {
        // A missing library becomes false and a log line rather than an error, which leaves
        // sInitialized false.
        try {
            System.loadLibrary("alvazacore");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Logger.error(TAG, "engine library not loaded: " + e.getMessage());
            return false;
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getRootPath() {
        return sRootPath;
    }

    /**
     * Tells the engine about a change of the app's state (5: the preview went away).
     */
    public static void notifyState(int state) {
        // The state is stored even before start-up, but it is forwarded to the engine only once
        // the engine is initialized.
        sState = state;
        if (sInitialized) {
            native_notifyState(state);
        }
    }

    /**
     * The collection of the preview that is being prepared.
     */
    public static void setClipCollection(ClipCollection clips) {
        // Static, so one pending collection is shared by every editor.
        sClipCollection = clips;
    }

    public static ClipCollection getClipCollection() {
        return sClipCollection;
    }

    /**
     * Creates and registers a new custom filter.
     */
    public static Track there() {
        // Each call appends a Track built from the next id. Since nothing here removes tracks, the
        // index it lands at is what getClip(Track) later returns.
        synchronized (sTracks) {
            final Track track = new Track(sNextTrackId++);
            sTracks.add(track);
            return track;
        }
    }

    public static List<Track> getTracks() {
        synchronized (sTracks) {
            // A copy, so callers can iterate without holding the lock and cannot change the
            // registry.
            return new ArrayList<>(sTracks);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Media facts

    /**
     * @return the length in ms, or a negative code when the file cannot be read
     */
    public static int probeDuration(String path, VideoConfiguration video, AudioConfiguration audio) {
        // Same as getMediaInfo; the configurations are filled as a side effect.
        return getMediaInfo(path, video, audio);
    }

    /**
     * Fills the configurations with the file's facts.
     *
     * @return the length in ms (0 for a still picture), or a negative code when the file cannot be
     * read
     */
    public static int getMediaInfo(String path, VideoConfiguration video, AudioConfiguration audio) {
        // Audio facts are copied only when an audio configuration is given; no description is
        // returned.
        return getMediaInfo(path, video, audio, null, audio != null);
    }

    /**
     * @param outDescription receives the description stored in the file's metadata (or null) in
     *                       element 0
     */
    public static int getMediaInfo(String path, VideoConfiguration video, AudioConfiguration audio,
                                   String[] outDescription, boolean withAudio) {
        // Returns -1 when the file cannot be read or recognised, and the configurations are left
        // untouched in that case.
        final MediaFacts facts = readMediaFacts(path);
        if (facts == null) {
            return -1;
        }
        // Only a known size updates the video configuration. A still picture qualifies too,
        // because readImage sets its width and height.
        if (video != null && facts.width > 0 && facts.height > 0) {
            // The size is given as shown, so a 90 or 270 degree rotation swaps the sides.
            if (facts.rotation % 180 != 0) {
                // For example, width 1920, height 1080 and rotation 90 give setSize(1080, 1920),
                // while rotation 180 keeps 1920x1080.
                video.setSize(facts.height, facts.width);
            } else {
                video.setSize(facts.width, facts.height);
            }
            if (facts.frameRate > 0) {
                // Rounded to an integer, so a measured 29.97 becomes 30.
                video.setFrameRate(Math.round(facts.frameRate));
            }
            if (facts.videoBitRate > 0) {
                video.setBitRate(facts.videoBitRate);
            }
        }
        // withAudio lets the longer overload skip audio even when a configuration is passed. Zero
        // fields are skipped so the configuration keeps its own values.
        if (withAudio && audio != null && facts.hasAudio) {
            if (facts.channels > 0) {
                audio.setChannels(facts.channels);
            }
            if (facts.sampleRate > 0) {
                audio.setSampleRate(facts.sampleRate);
            }
            if (facts.audioBitRate > 0) {
                audio.setBitrate(facts.audioBitRate);
            }
        }
        // Element 0 receives null when the file has no description, overwriting whatever was
        // there.
        if (outDescription != null && outDescription.length > 0) {
            outDescription[0] = facts.description;
        }
        // 0 for a still picture, except a GIF, whose frame delays are summed.
        return facts.duration;
    }

    /**
     * True when every video frame of the file is a key frame (no sync-sample table, or one that
     * lists every sample).
     */
    public static boolean isAllKeyFrame(String path) {
        // Unreadable files, pictures and sound-only files all give false, because hasVideo stays
        // false for them.
        final MediaFacts facts = readMediaFacts(path);
        return facts != null && facts.hasVideo && facts.allKeyFrames;
    }

    /**
     * The facts of a media file, or null when it is no picture, video or audio that can be read.
     */
    public static MediaFacts readMediaFacts(String path) {
        // An empty path, a missing file and a directory all give null before anything is read.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        final File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            // Read errors and runtime errors from malformed headers, such as out-of-range indexes,
            // are logged and turned into null.
            return MediaFacts.read(file);
        } catch (IOException | RuntimeException e) {
            Logger.warning(TAG, "readMediaFacts " + path + ": " + e);
            return null;
        }
    }

    /**
     * Opens a file path, an asset ("asset://", "file:///android_asset/") or a content uri.
     */
    public static InputStream openStream(Context context, String path) throws IOException {
        if (path == null) {
            throw new IOException("path is null");
        }
        // A null context falls back to the one stored by initialize.
        final Context ctx = context != null ? context : sContext;
        if (path.startsWith("asset://")) {
            return ctx.getAssets().open(path.substring("asset://".length()));
        }
        if (path.startsWith("file:///android_asset/")) {
            return ctx.getAssets().open(path.substring("file:///android_asset/".length()));
        }
        if (path.startsWith("content://")) {
            final InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(path));
            // The resolver can return null instead of throwing; that case becomes an IOException,
            // so callers get either a stream or an exception.
            if (in == null) {
                throw new IOException("cannot open " + path);
            }
            return in;
        }
        return new FileInputStream(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
    }

    /**
     * Computes the aspect ratio of several media shown together: the ratio of the first one that
     * has one, else the fallback.
     */
    public static float computeAspectRatio(List<? extends MediaItem> items, Object extra, float fallback,
                                           int maxSide, boolean landscape, boolean square) {
        // square overrides everything; otherwise the first item with a positive ratio at time 0
        // decides.
        if (square) {
            return 1f;
        }
        if (items != null) {
            for (MediaItem item : items) {
                if (item == null) {
                    continue;
                }
                final float ratio = item.getDisAspectRatio(0);
                if (ratio > 0) {
                    // landscape flips only portrait ratios: 0.5625 becomes about 1.778, while 1.5
                    // stays 1.5.
                    return landscape && ratio < 1 ? 1 / ratio : ratio;
                }
            }
        }
        // Also returned for a null or empty list, or when no item reports a positive ratio.
        return fallback;
    }

    // ---------------------------------------------------------------------------------------
    // Creating clips

    /**
     * A picture or video clip of the file, or null when it is neither.
     */
    public static Clip createClip(Context context, String path) {
        return createClip(context, path, false);
    }

    /**
     * @param audio true for the file's sound (an {@link AudioObject}), null when it has none
     */
    public static Clip createClip(Context context, String path, boolean audio) {
        return (Clip) createMedia(context, path, audio);
    }

    public static TimelineM createMediaObject(String path) {
        return createMedia(null, path, false);
    }

    public static TimelineM loadMedia(Context context, String path) {
        return createMedia(context, path, false);
    }

    /**
     * @param source a file path
     * @param audio  true for the sound of the file instead of its picture
     */
    public static TimelineM createMedia(Context context, Object source, boolean audio) {
        // Only String paths are accepted; any other source, null included, gives null.
        if (!(source instanceof String)) {
            return null;
        }
        final String path = (String) source;
        final MediaFacts facts = readMediaFacts(path);
        if (facts == null) {
            return null;
        }
        // With audio set, the picture is ignored: a video file with sound gives an AudioObject of
        // the whole file length, and a file without sound gives null.
        if (audio) {
            return facts.hasAudio ? new AudioObject(path, facts.duration) : null;
        }
        // Video is checked before pictures, so an MP4 with both video and sound becomes a
        // VideoObject.
        if (facts.hasVideo) {
            return new VideoObject(path, facts.duration, facts.width, facts.height, true);
        }
        // isImage covers stills, GIFs (with their summed delays) and HEIF/AVIF photos recognised
        // by their brand.
        if (facts.isImage) {
            return new ImageObject(path, facts.duration, facts.width, facts.height);
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Engine-side analysis

    /**
     * A frame of the file at time ms, drawn into the bitmap.
     */
    public static boolean getSnapshot(String path, Bitmap bitmap, int time, boolean fast) {
        // The Java header check runs first, so the engine is only asked about files MediaFacts can
        // read; any failed check returns false without touching the bitmap.
        if (!sInitialized || bitmap == null || readMediaFacts(path) == null) {
            return false;
        }
        return native_getSnapshot(path, bitmap, time, fast);
    }

    /**
     * Beat times of a range of the file, in ms; null when none are found.
     */
    public static int[] getCadenceTimes(String path, int from, int to, float speed) {
        // Same gate as getSnapshot: null when the engine has not started or the file is not
        // readable.
        if (!sInitialized || readMediaFacts(path) == null) {
            return null;
        }
        return native_getCadenceTimes(path, from, to, speed);
    }

    /**
     * Loudness points of a range of the file for drawing its wave.
     */
    public static AudioWavePointInfo getWavePointInfo(String path, int start, int duration, int pointCount) {
        // Same gate as getSnapshot: null when the engine has not started or the file is not
        // readable.
        if (!sInitialized || readMediaFacts(path) == null) {
            return null;
        }
        return native_getWavePointInfo(path, start, duration, pointCount);
    }

    // ---------------------------------------------------------------------------------------
    // Timeline

    @Override
    public synchronized boolean add(TimelineM m) {
        // Duplicates are found with equals and refused, as is null. Before the engine reports
        // prepared, the list only changes here, and prepare later sends it whole.
        if (m == null || items.contains(m)) {
            return false;
        }
        items.add(m);
        if (prepared) {
            // Pushes the whole list again rather than just the new object, so the engine's order
            // matches items.
            native_updateItems(items.toArray(new TimelineM[0]));
        }
        return true;
    }

    @Override
    public boolean addClip(Clip clip) {
        return add(clip);
    }

    /**
     * Recorded in audios so setAudio(…, true) can take it off again; add then puts it on the
     * timeline and pushes the list, reusing the monitor already held.
     */
    public synchronized boolean addAudio(AudioObject audio) {
        if (audio == null || audios.contains(audio)) {
            return false;
        }
        audios.add(audio);
        return add(audio);
    }

    /**
     * Puts m before the given visual, or at the end when that visual is not on the timeline.
     */
    public synchronized boolean insert(TimelineM m, VisualM before) {
        if (m == null || items.contains(m)) {
            return false;
        }
        // A null or unknown before gives index -1, and the object is appended. Otherwise it takes
        // before's index, so inserting before the item at 2 makes the new object 2 and before 3.
        final int index = before == null ? -1 : items.indexOf(before);
        if (index < 0) {
            items.add(m);
        } else {
            items.add(index, m);
        }
        if (prepared) {
            native_updateItems(items.toArray(new TimelineM[0]));
        }
        return true;
    }

    public synchronized boolean remove(TimelineM m) {
        // audios is cleaned even when items did not hold the object; the engine is updated only
        // when items changed.
        final boolean removed = items.remove(m);
        if (m instanceof AudioObject) {
            audios.remove(m);
        }
        if (removed && prepared) {
            native_updateItems(items.toArray(new TimelineM[0]));
        }
        return removed;
    }

    /**
     * Replaces the background audio, or adds to it.
     */
    public synchronized boolean setAudio(AudioObject audio, boolean replace) {
        // replace removes only the sounds recorded in audios. With a null audio and replace, the
        // call just clears them. The method returns true in every case.
        if (replace) {
            for (AudioObject a : audios) {
                items.remove(a);
            }
            audios.clear();
        }
        if (audio != null) {
            audios.add(audio);
            items.add(audio);
        }
        if (prepared) {
            native_updateItems(items.toArray(new TimelineM[0]));
        }
        return true;
    }

    /**
     * Index of the custom filter among the registered ones, -1 when it is unknown.
     */
    public int getClip(Track track) {
        // Index in registration order: the track from the second there() call gives 1, and null or
        // an unregistered track gives -1.
        synchronized (sTracks) {
            return sTracks.indexOf(track);
        }
    }

    /**
     * Sets the transition into video, blending out of last with the filter vf.
     */
    public boolean setTransition(Clip last, Clip video, VisualM vf, boolean reverse, boolean delayAutoPlay) {
        // The native call is made only after the PREPARED event; before that, the method returns
        // false.
        if (!prepared) {
            return false;
        }
        return native_setTransition(last, video, vf, reverse, delayAutoPlay);
    }

    /**
     * Timeline length in ms: the end of the latest object. An object whose end is 0 or less runs
     * to the end of the main clips, which are laid end to end when they have no range of their
     * own.
     */
    private int computeDuration() {
        // Keeps two measures. latest is the furthest end of any non-sound object with its own
        // range. sequence is the summed length of clips with no range (start 0, end 0 or less),
        // which play one after another.
        int sequence = 0;
        int latest = 0;
        for (TimelineM m : items) {
            if (m instanceof AudioObject) {
                continue;
            }
            final int start = m.getTimelineStart();
            final int end = m.getTimelineEnd();
            // Example: a layer from 2000 to 5000 raises latest to 5000, and two unranged clips of
            // 3000 and 4000 ms give a sequence of 7000, so the result is 7000.
            if (end > start) {
                latest = Math.max(latest, end);
            } else if (m instanceof Clip && end <= 0 && start == 0) {
                // A negative clip duration counts as 0.
                sequence += Math.max(0, ((Clip) m).getDuration());
            }
        }
        int length = Math.max(latest, sequence);
        if (length == 0) {
            // A timeline of sound only lasts as long as its sounds (added with add or addAudio).
            for (TimelineM m : items) {
                if (!(m instanceof AudioObject)) {
                    continue;
                }
                final AudioObject audio = (AudioObject) m;
                // A sound with no end of its own lasts from its start for its whole duration; for
                // example, start 1000 and duration 4000 give 5000.
                final int end = audio.getTimelineEnd() > 0 ? audio.getTimelineEnd()
                        : audio.getTimelineStart() + audio.getDuration();
                length = Math.max(length, end);
            }
        }
        // Still 0 for an empty timeline, which export refuses.
        return length;
    }

    public int getDuration() {
        return duration;
    }

    // ---------------------------------------------------------------------------------------
    // Playback

    public void prepare() {
        // Keeps the current looping setting and passes aspect ratio 0, 30 fps, 409600 for
        // swDecoderSize, no fast preview, and calcSquare on.
        prepare(looping, 0f, 30, 1024 * 400, false, true);
    }

    /**
     * Hands the timeline to the engine; {@link PreparedListener} follows.
     */
    public synchronized void prepare(boolean autoRepeat, float aspectRatio, int frameRate, int swDecoderSize,
                                     boolean fastPreview, boolean calcSquare) {
        // autoRepeat overwrites looping, so it also carries over to later prepare() calls.
        looping = autoRepeat;
        // Computed from the items present now; later edits change it only at the next prepare,
        // buildSnapshot or export.
        duration = computeDuration();
        // Mute and looping are sent before native_prepare, so the engine starts with the editor's
        // current settings.
        native_setMute(mute);
        native_setLooping(looping);
        // maxSize is read from the field, so setMaximumSize after this call takes effect only at
        // the next prepare.
        final int result = native_prepare(items.toArray(new TimelineM[0]), duration, aspectRatio, frameRate,
                swDecoderSize, fastPreview, calcSquare, maxSize);
        // A negative result is turned into an ERROR event, so the ErrorListener hears about it on
        // the looper rather than from this call; success is known only when PREPARED arrives.
        if (result < 0) {
            handler.obtainMessage(EVENT_ERROR, result, 0).sendToTarget();
        }
    }

    public void start() {
        native_start();
    }

    public void pause() {
        native_pause();
    }

    public void stop() {
        native_stop();
    }

    public void seekTo(int time) {
        seekTo(time, 0);
    }

    /**
     * @param mode 0 exact, 1 nearest key frame
     */
    public void seekTo(int time, int mode) {
        // Clamps to 0..duration, but while duration is 0 only negatives are clamped. With duration
        // 10000, -5 becomes 0 and 12000 becomes 10000; with duration 0, 12000 stays 12000.
        native_seekTo(Math.max(0, Math.min(time, duration > 0 ? duration : time)), mode);
    }

    public boolean isPlaying() {
        // Answers false before PREPARED without asking the engine.
        return prepared && native_isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? native_getCurrentPosition() : 0;
    }

    /**
     * Draws the current frame again.
     */
    public boolean render() {
        return prepared && native_render();
    }

    /**
     * The renderer is kept in the field as well as given to the engine; release clears the field.
     */
    public void setRenderer(SurfaceRenderer renderer) {
        this.renderer = renderer;
        native_setRenderer(renderer);
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
        native_setMute(mute);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        native_setLooping(looping);
    }

    public void setAutoRepeat(boolean autoRepeat) {
        setLooping(autoRepeat);
    }

    public void setCombinationMode(boolean combinationMode) {
        // Only stored; buildSnapshot overwrites it with its own combination argument.
        this.combinationMode = combinationMode;
    }

    public void setMaximumSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMaxWH(int maxSize) {
        setMaximumSize(maxSize);
    }

    // ---------------------------------------------------------------------------------------
    // Snapshot and export

    /**
     * Prepares the timeline for single frames instead of playback.
     */
    public synchronized int buildSnapshot(boolean build, float aspectRatio, boolean combination,
                                          boolean fast, boolean hardware, int backgroundColor) {
        // Unlike prepare, the engine's result comes back directly instead of as an ERROR event,
        // and prepared is not changed.
        combinationMode = combination;
        duration = computeDuration();
        return native_buildSnapshot(items.toArray(new TimelineM[0]), duration, aspectRatio, combination,
                fast, backgroundColor, maxSize);
    }

    /**
     * The timeline's frame at time ms, drawn into the bitmap.
     */
    public boolean snapshot(int time, Bitmap bitmap, boolean fast) {
        // A null bitmap gives false without a native call.
        if (bitmap == null) {
            return false;
        }
        return native_snapshot(time, bitmap, fast);
    }

    /**
     * Encodes the timeline (sound only when video is null) into path.
     *
     * @return 0 when the export started; the listener hears its progress and end
     */
    public int export(String path, VideoConfiguration video, AudioConfiguration audio,
                      EditorListener listener, float aspectRatio, boolean square, String description) {
        // Returns -2 for a missing path before any state is changed.
        if (TextUtils.isEmpty(path)) {
            return -2;
        }
        final TimelineM[] timeline;
        // Listener, duration and array copy are taken under the monitor, so a concurrent add
        // cannot change what gets exported; the native call itself runs outside the lock.
        synchronized (this) {
            editorListener = listener;
            duration = computeDuration();
            timeline = items.toArray(new TimelineM[0]);
        }
        // An empty timeline returns -275 without calling the engine.
        if (duration <= 0) {
            return -275;
        }
        // A null audio configuration is replaced by a default one, so the engine always receives
        // one; a null video is passed as is, which gives a sound-only file.
        return native_export(path, video, audio == null ? new AudioConfiguration() : audio,
                timeline, duration, aspectRatio, square, description);
    }

    public int export(String path, VideoConfiguration video, AudioConfiguration audio, EditorListener listener) {
        return export(path, video, audio, listener, 0f, false, null);
    }

    public int export(String path, VideoConfiguration video, String description, AudioConfiguration audio,
                      boolean square, EditorListener listener) {
        return export(path, video, audio, listener, 0f, square, description);
    }

    public void cancel() {
        native_cancel();
    }

    // ---------------------------------------------------------------------------------------
    // Release

    public synchronized void reset() {
        // Stops the engine and empties the timeline without releasing the objects. prepared goes
        // false, so a new prepare is needed, and edits are not pushed in the meantime.
        native_stop();
        prepared = false;
        duration = 0;
        items.clear();
        audios.clear();
    }

    /**
     * Removes everything and releases the objects that were on the timeline.
     */
    public synchronized void cleanUp() {
        // Copied first because reset clears items; afterwards each object that was on the
        // timeline, sounds included, is released.
        final List<TimelineM> list = new ArrayList<>(items);
        reset();
        for (TimelineM m : list) {
            m.release();
        }
    }

    public void destroy() {
        release();
    }

    public synchronized void release() {
        reset();
        // reset runs first, so playback stops before the native side is freed, and the native side
        // is freed only when a native context exists.
        if (m_lNativeContext != 0) {
            native_release();
        }
        // Queued events are dropped and the listeners cleared, so nothing posted before release
        // reaches a listener.
        handler.removeCallbacksAndMessages(null);
        renderer = null;
        preparedListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        seekCompleteListener = null;
        progressListener = null;
        drawListener = null;
        editorListener = null;
    }

    // ---------------------------------------------------------------------------------------
    // Listeners

    public void setOnPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setOnSeekCompleteListener(SeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public void setExtraDrawListener(DrawListener listener) {
        drawListener = listener;
    }

    /**
     * When off, the whole-frame draw requests are answered with 0 without asking the listener;
     * custom-draw clips are still drawn.
     */
    @Override
    public void setExtraDrawEnabled(boolean enabled) {
        extraDrawEnabled = enabled;
    }

    /**
     * Called from native code; the message numbers are shared with it. Draw requests (9) are
     * answered at once with the listener's long; everything else is delivered on the editor's
     * looper.
     */
    @SuppressWarnings("unused")
    private static Object postEventFromNative(Object ref, int what, int arg1, int arg2, Object obj) {
        // ref is the weak reference given to native_setup; once the editor is collected, every
        // event becomes a no-op that returns null.
        final EnhanceVideoEditor editor = (EnhanceVideoEditor) ((WeakReference<?>) ref).get();
        if (editor == null) {
            return null;
        }
        // Draw requests are answered on the engine's calling thread, since the listener's value is
        // the return value. obj is an Object[] holding the clip or null, an ExtraDrawFrame, and an
        // optional extra.
        if (what == EVENT_DRAW) {
            final DrawListener listener = editor.drawListener;
            if (listener != null && obj instanceof Object[]) {
                final Object[] args = (Object[]) obj;
                // A null args[0] means the whole frame. With extra drawing disabled, those
                // requests get 0, while custom-draw clips still reach the listener.
                if (args[0] == null && !editor.extraDrawEnabled) {
                    return 0L;
                }
                // arg1 is the timeline time in ms, widened to long; the listener's long is boxed
                // and returned to the engine.
                return listener.onDraw((TimelineM) args[0], arg1, (ExtraDrawFrame) args[1], args.length > 2 ? args[2] : null);
            }
            // No listener, or an obj that is not an array, also answers 0.
            return 0L;
        }
        // Every other event is queued with the same what, arg1, arg2 and obj, and null goes back
        // to the engine.
        editor.handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        return null;
    }

    private void handleEvent(Message msg) {
        switch (msg.what) {
            case EVENT_PREPARED:
                // prepared is set under the monitor because add, insert, remove and setAudio read
                // it while holding that monitor; the listener runs after the lock is released.
                synchronized (this) {
                    prepared = true;
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }
                break;
            case EVENT_COMPLETION:
                if (completionListener != null) {
                    completionListener.onCompletion(this);
                }
                break;
            case EVENT_SEEK_COMPLETE:
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(this, msg.arg1);
                }
                break;
            case EVENT_PROGRESS:
                if (progressListener != null) {
                    progressListener.onProgress(this, msg.arg1, msg.arg2);
                }
                break;
            case EVENT_INFO:
                if (infoListener != null) {
                    infoListener.onInfo(this, msg.arg1, msg.arg2, msg.obj);
                }
                break;
            case EVENT_EXPORT_START:
                if (editorListener != null) {
                    editorListener.onStart(this);
                }
                break;
            case EVENT_EXPORT_PROGRESS:
                if (editorListener != null) {
                    editorListener.onProgress(this, msg.arg1, msg.arg2);
                }
                break;
            case EVENT_EXPORT_END: {
                // The export listener is cleared before onEnd, so a later export's events cannot
                // reach it, and onEnd can start a new export that installs its own listener.
                final EditorListener listener = editorListener;
                editorListener = null;
                if (listener != null) {
                    listener.onEnd(this, msg.arg1);
                }
            }
            break;
            case EVENT_ERROR:
                // The error is logged unless a listener returns true for it.
                if (errorListener == null || !errorListener.onError(this, msg.arg1, msg.arg2)) {
                    Logger.error(TAG, "error " + msg.arg1 + "," + msg.arg2);
                }
                break;
            default:
                Logger.warning(TAG, "Unknown message type " + msg.what);
                break;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Frees native data still held when the editor is collected without release.
            if (m_lNativeContext != 0) {
                native_finalize();
            }
        } finally {
            super.finalize();
        }
    }

    /*
     * Native interface
     */
    private static native void native_init(boolean enableLog);

    private static native void native_notifyState(int state);

    private static native boolean native_getSnapshot(String path, Bitmap bitmap, int time, boolean fast);

    private static native int[] native_getCadenceTimes(String path, int from, int to, float speed);

    private static native AudioWavePointInfo native_getWavePointInfo(String path, int start, int duration, int count);

    /**
     * Called from the constructor; postEventFromNative expects a WeakReference to an editor as its
     * ref.
     */
    private native void native_setup(Object weakThis);

    private native void native_finalize();

    private native void native_release();

    private native int native_prepare(TimelineM[] items, int duration, float aspectRatio, int frameRate,
                                      int swDecoderSize, boolean fastPreview, boolean calcSquare, int maxSize);

    private native void native_updateItems(TimelineM[] items);

    private native void native_start();

    private native void native_pause();

    private native void native_stop();

    private native void native_seekTo(int time, int mode);

    private native boolean native_isPlaying();

    private native int native_getCurrentPosition();

    private native boolean native_render();

    private native void native_setRenderer(SurfaceRenderer renderer);

    private native void native_setMute(boolean mute);

    private native void native_setLooping(boolean looping);

    private native boolean native_setTransition(Clip last, Clip video, VisualM vf, boolean reverse, boolean delayAutoPlay);

    private native int native_buildSnapshot(TimelineM[] items, int duration, float aspectRatio, boolean combination,
                                            boolean fast, int backgroundColor, int maxSize);

    private native boolean native_snapshot(int time, Bitmap bitmap, boolean fast);

    private native int native_export(String path, VideoConfiguration video, AudioConfiguration audio, TimelineM[] items,
                                     int duration, float aspectRatio, boolean square, String description);

    private native void native_cancel();

    /**
     * Delivers native events on the editor's looper.
     */
    private static class EventHandler extends Handler {
        /**
         * Weak, so queued messages do not keep the editor alive; messages for a collected editor
         * are dropped.
         */
        private final WeakReference<EnhanceVideoEditor> editorRef;

        EventHandler(EnhanceVideoEditor editor, Looper looper) {
            super(looper);
            editorRef = new WeakReference<>(editor);
        }

        @Override
        public void handleMessage(Message msg) {
            final EnhanceVideoEditor editor = editorRef.get();
            if (editor != null) {
                editor.handleEvent(msg);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Types

    public interface PreparedListener {
        void onPrepared(EnhanceVideoEditor editor);
    }

    public interface CompletionListener {
        void onCompletion(EnhanceVideoEditor editor);
    }

    public interface ErrorListener {
        /**
         * @return true when the error was handled
         */
        boolean onError(EnhanceVideoEditor editor, int what, int extra);
    }

    public interface InfoListener {
        /**
         * @param editor null for infos of the preview itself (2: preparing)
         */
        boolean onInfo(EnhanceVideoEditor editor, int what, int extra, Object obj);
    }

    public interface SeekCompleteListener {
        /**
         * @param position ms reached
         */
        void onSeekComplete(EnhanceVideoEditor editor, int position);
    }

    public interface ProgressListener {
        /**
         * progress and duration are the event's arg1 and arg2, passed through unchanged.
         */
        void onProgress(EnhanceVideoEditor editor, int progress, int duration);
    }

    /**
     * Export events.
     */
    public interface EditorListener {
        void onStart(EnhanceVideoEditor editor);

        /**
         * @param result 0 when the file was written, a negative code otherwise
         */
        void onEnd(EnhanceVideoEditor editor, int result);

        /**
         * @param progress ms encoded
         * @param duration ms in all
         */
        default void onProgress(EnhanceVideoEditor editor, int progress, int duration) {
        }
    }

    /**
     * Draws the app's own content of a frame.
     */
    public interface DrawListener {
        /**
         * @param clip the custom-draw clip asking, or null for the whole frame
         * @param time ms on the timeline
         * @return a texture or result code for the engine, 0 for none
         */
        long onDraw(TimelineM clip, long time, ExtraDrawFrame frame, Object extra);
    }

    /**
     * Clips of a preview before it is prepared, with the transitions set between them.
     */
    public static class ClipCollection implements Iterable<Clip> {
        /**
         * Uniqueness is by getId(); the order of addition is kept, and the iterator follows it.
         */
        private final List<Clip> clips = new ArrayList<>();
        private final List<Object[]> transitions = new ArrayList<>();

        /**
         * @return false for null or a clip already in the collection
         */
        public synchronized boolean addClip(Clip clip) {
            // A different object with the same id is refused as well.
            if (clip == null || getClip(clip.getId()) != null) {
                return false;
            }
            return clips.add(clip);
        }

        public synchronized boolean removeClip(Clip clip) {
            return clips.remove(clip);
        }

        /**
         * @return the clip with this id, or null
         */
        public synchronized Clip getClip(int id) {
            // Linear search in insertion order.
            for (Clip clip : clips) {
                if (clip.getId() == id) {
                    return clip;
                }
            }
            return null;
        }

        /**
         * Throws IndexOutOfBoundsException outside 0..size()-1.
         */
        public synchronized Clip get(int index) {
            return clips.get(index);
        }

        public synchronized int size() {
            return clips.size();
        }

        public synchronized void clear() {
            clips.clear();
            transitions.clear();
        }

        /**
         * Releases every clip; they stay in the collection.
         */
        public synchronized void release() {
            for (Clip clip : clips) {
                clip.release();
            }
        }

        /**
         * Records the transition clip with the filter that pairs with it; adds the clip when it is
         * not there yet.
         */
        public synchronized void setTransition(Clip transition, VisualM filter, boolean reverse) {
            // transition must not be null. The clip is added only when its id is absent, but the
            // transition entry of clip, filter and boxed reverse is recorded on every call.
            if (getClip(transition.getId()) == null) {
                clips.add(transition);
            }
            transitions.add(new Object[]{transition, filter, reverse});
        }

        @Override
        public synchronized Iterator<Clip> iterator() {
            // Iterates a snapshot copy, so the collection can change during iteration, and
            // remove() on the iterator throws UnsupportedOperationException.
            return Collections.unmodifiableList(new ArrayList<>(clips)).iterator();
        }
    }

    /**
     * Width and height of an output.
     */
    public static class OutputSize {
        public int width;
        public int height;
    }

    public static class EditorSize extends OutputSize {
        public EditorSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * What a media file holds, read from its header.
     */
    public static final class MediaFacts {
        /**
         * Length in ms; 0 for a still picture.
         */
        public int duration;
        /**
         * Stored size, before rotation; getMediaInfo swaps the two sides for 90 and 270 degrees.
         */
        public int width;
        public int height;
        /**
         * Rotation to show the picture upright, in degrees.
         */
        public int rotation;
        public boolean hasVideo;
        public boolean hasAudio;
        public boolean isImage;
        /**
         * Starts true; only a video track whose sync-sample count is below its sample count sets
         * it false.
         */
        public boolean allKeyFrames = true;
        /**
         * Set by whichever reader accepted the file.
         */
        public String mime = "";
        /**
         * Description stored in the file's metadata, or null.
         */
        public String description;
        /**
         * Samples per second of the video track: sample count times 1000, divided by its length in
         * ms.
         */
        public float frameRate;
        /**
         * Bits per second, from the summed sample sizes over the track length.
         */
        public int videoBitRate;
        public int channels;
        public int sampleRate;
        public int audioBitRate;

        static MediaFacts read(File file) throws IOException {
            // 12 bytes cover an ISO box's size, type and brand, or a WAV file's RIFF id, size and
            // WAVE id.
            final byte[] head = new byte[12];
            final int n;
            try (InputStream in = new FileInputStream(file)) {
                // A single read may return fewer bytes than asked for; fewer than 12 is treated as
                // unrecognisable.
                n = in.read(head);
            }
            if (n < 12) {
                return null;
            }
            final String box = new String(head, 4, 4, StandardCharsets.ISO_8859_1);
            final String riff = new String(head, 0, 4, StandardCharsets.ISO_8859_1);
            final MediaFacts facts = new MediaFacts();
            // The first box type at bytes 4..7 marks an ISO base media file.
            if ("ftyp".equals(box) || "moov".equals(box) || "mdat".equals(box) || "wide".equals(box)) {
                if (facts.readMp4(file)) {
                    return facts;
                }
                // A HEIF or AVIF photo starts with a file-type box too; its brand tells it apart.
                final String brand = new String(head, 8, 4, StandardCharsets.ISO_8859_1);
                // A fresh object, so nothing that readMp4 partly filled carries over into the
                // picture's facts.
                final MediaFacts image = new MediaFacts();
                // Pictures are tried only for a file-type box with one of these brands; other
                // box-led files without video or sound give null.
                return "ftyp".equals(box) && brand.matches("hei[cxms]|hev[cxms]|mif1|msf1|avi[fs]")
                        && image.readImage(file) ? image : null;
            }
            if ("RIFF".equals(riff) && "WAVE".equals(new String(head, 8, 4, StandardCharsets.ISO_8859_1))) {
                return facts.readWav(file) ? facts : null;
            }
            // Either an ID3 tag, or an MPEG audio frame sync of 11 set bits with a non-zero layer
            // field.
            if ((head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                    || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0 && (head[1] & 0x06) != 0)) {
                return facts.readMp3(file) ? facts : null;
            }
            // Anything else goes to BitmapFactory, and a file it cannot size gives null.
            return facts.readImage(file) ? facts : null;
        }

        // --- pictures

        private boolean readImage(File file) throws IOException {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixels are allocated; outWidth stays -1 when
            // BitmapFactory cannot read the file.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false;
            }
            isImage = true;
            width = options.outWidth;
            height = options.outHeight;
            mime = options.outMimeType != null ? options.outMimeType : "image/*";
            if ("image/jpeg".equals(mime)) {
                try {
                    // Only JPEG is checked for EXIF orientation; mirrored orientations fall to 0
                    // along with normal.
                    final int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                } catch (IOException | RuntimeException ignored) {
                    // An unreadable EXIF block leaves the picture upright instead of failing the
                    // read.
                    rotation = 0;
                }
            } else if ("image/gif".equals(mime)) {
                // Only GIFs get a length; other stills keep 0.
                duration = readGifDuration(file);
            }
            return true;
        }

        /**
         * Sum of the frame delays of the graphic control extensions, in ms.
         */
        private static int readGifDuration(File file) throws IOException {
            // At most 32 MiB is read, so only delays within that prefix are counted.
            final byte[] data = readAll(file, 32 * 1024 * 1024);
            int total = 0;
            for (int i = 0; i + 7 < data.length; i++) {
                // 0x21 0xF9 0x04: graphic control extension with a 4-byte block
                if ((data[i] & 0xff) == 0x21 && (data[i + 1] & 0xff) == 0xf9 && data[i + 2] == 4) {
                    // The delay is a little-endian count of hundredths of a second; for example,
                    // bytes 0x0A 0x00 give 10 * 10 = 100 ms.
                    total += ((data[i + 4] & 0xff) | (data[i + 5] & 0xff) << 8) * 10;
                    // Together with the loop's own increment, this moves just past the 8-byte
                    // extension.
                    i += 7;
                }
            }
            return total;
        }

        // --- WAV

        private boolean readWav(File file) throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // Chunks start after the 12-byte RIFF header, and each has a 4-byte id followed by
                // a little-endian 4-byte size.
                long pos = 12;
                int byteRate = 0;
                final byte[] h = new byte[8];
                while (pos + 8 <= raf.length()) {
                    raf.seek(pos);
                    raf.readFully(h);
                    final String id = new String(h, 0, 4, StandardCharsets.ISO_8859_1);
                    final long size = le32(h, 4);
                    if ("fmt ".equals(id)) {
                        final byte[] fmt = new byte[16];
                        // The first 16 bytes of fmt hold format, channels, sample rate, byte rate,
                        // block align and bits per sample.
                        raf.readFully(fmt);
                        channels = le16(fmt, 2);
                        sampleRate = (int) le32(fmt, 4);
                        byteRate = (int) le32(fmt, 8);
                        // For example, 44100 Hz stereo 16-bit audio has a byte rate of 176400,
                        // which is 1411200 bits per second.
                        audioBitRate = byteRate * 8;
                    } else if ("data".equals(id)) {
                        // A declared size larger than what remains in the file is cut to the bytes
                        // actually present.
                        final long dataSize = Math.min(size, raf.length() - pos - 8);
                        if (byteRate > 0) {
                            // A length comes only when fmt precedes data; for example, 1764000
                            // bytes at 176400 bytes per second give 10000 ms.
                            duration = (int) (dataSize * 1000 / byteRate);
                        }
                    }
                    // Chunks are padded to an even length, so an odd size skips one extra byte;
                    // size 5 moves 14 bytes.
                    pos += 8 + size + (size & 1);
                }
            }
            // A WAV without a fmt chunk, or with 0 channels, is rejected.
            hasAudio = channels > 0;
            mime = "audio/wav";
            return hasAudio;
        }

        // --- MP3

        private static final int[][] MP3_BITRATES = {
                // MPEG-1 layer III
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                // MPEG-2/2.5 layer III
                {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
        /**
         * Rows are MPEG-1, MPEG-2 and MPEG-2.5; columns follow the 2-bit rate index, and index 3
         * is skipped before lookup.
         */
        private static final int[][] MP3_RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

        private boolean readMp3(File file) throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                long offset = 0;
                final byte[] h = new byte[10];
                raf.readFully(h);
                if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                    // The ID3v2 size is four 7-bit bytes after the 10-byte header, so audio starts
                    // at 10 plus that size; bytes 00 00 02 01 give 257 + 10 = 267.
                    offset = 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f));
                }
                // Looks for the first frame header within 64 KB.
                final byte[] buf = new byte[64 * 1024];
                raf.seek(offset);
                // n is -1 at end of file, which makes the loop run zero times and the method
                // return false.
                final int n = raf.read(buf);
                for (int i = 0; i + 4 <= n; i++) {
                    if ((buf[i] & 0xff) != 0xff || (buf[i + 1] & 0xe0) != 0xe0) {
                        continue;
                    }
                    final int versionBits = (buf[i + 1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
                    final int layerBits = (buf[i + 1] >> 1) & 3;  // 1: layer III
                    final int bitrateIndex = (buf[i + 2] >> 4) & 15;
                    final int rateIndex = (buf[i + 2] >> 2) & 3;
                    // Rejects the reserved version, anything but layer III, free and invalid
                    // bitrate indexes, and the reserved rate, so stray 0xFF bytes are passed over.
                    if (versionBits == 1 || layerBits != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                        continue;
                    }
                    final boolean mpeg1 = versionBits == 3;
                    // Row 0 is MPEG-1, row 1 is MPEG-2 (version bits 2), and row 2 is MPEG-2.5
                    // (version bits 0).
                    sampleRate = MP3_RATES[mpeg1 ? 0 : versionBits == 2 ? 1 : 2][rateIndex];
                    final int bitrate = MP3_BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
                    // Channel mode 3 is mono; every other mode counts as two channels.
                    channels = ((buf[i + 3] >> 6) & 3) == 3 ? 1 : 2;
                    final int samplesPerFrame = mpeg1 ? 1152 : 576;
                    // A Xing/Info header in the first frame gives the frame count of VBR files.
                    final int sideInfo = mpeg1 ? (channels == 1 ? 17 : 32) : (channels == 1 ? 9 : 17);
                    // The tag sits after the 4-byte header and the side info; for MPEG-1 stereo
                    // that is i + 36.
                    final int x = i + 4 + sideInfo;
                    if (x + 12 <= n) {
                        final String tag = new String(buf, x, 4, StandardCharsets.ISO_8859_1);
                        // Bit 0 of the flags word means a frame count follows the 4-byte tag and
                        // the 4-byte flags.
                        if (("Xing".equals(tag) || "Info".equals(tag)) && (buf[x + 7] & 1) != 0) {
                            final long frames = be32(buf, x + 8);
                            // For example, 1000 frames * 1152 samples * 1000 / 44100 gives 26122
                            // ms.
                            duration = (int) (frames * samplesPerFrame * 1000L / sampleRate);
                        }
                    }
                    if (duration <= 0 && bitrate > 0) {
                        // Without a frame count, the length is estimated from the bytes after the
                        // first frame header at that frame's bitrate; 4000000 bytes at 128000
                        // bit/s give 4000000 * 8000 / 128000 = 250000 ms.
                        duration = (int) ((raf.length() - offset - i) * 8000L / bitrate);
                    }
                    audioBitRate = bitrate;
                    hasAudio = true;
                    mime = "audio/mpeg";
                    // Only the first header that passes the checks is used.
                    return true;
                }
            }
            return false;
        }

        // --- MP4 / MOV / M4A

        private boolean readMp4(File file) throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // Only top-level boxes are searched, so a file without a moov box is rejected.
                final long[] moov = findBox(raf, 0, raf.length(), "moov");
                if (moov == null) {
                    return false;
                }
                // Stays -1 until an mvhd box is seen, since 0 is a valid movie length.
                long mvhdDuration = -1;
                long pos = moov[0];
                while (pos + 8 <= moov[1]) {
                    final long[] b = readBoxHeader(raf, pos, moov[1]);
                    if (b == null) {
                        break;
                    }
                    final String type = typeOf(b);
                    if ("mvhd".equals(type)) {
                        mvhdDuration = readMediaHeaderDuration(raf, b[1]);
                    } else if ("udta".equals(type)) {
                        description = readDescription(raf, b[1], b[2]);
                    } else if ("trak".equals(type)) {
                        readTrak(raf, b[1], b[2]);
                    }
                    pos = b[2];
                }
                // The movie header's length fills in only when no track gave a positive length;
                // readTrak keeps the longest track.
                if (mvhdDuration >= 0 && duration <= 0) {
                    duration = (int) mvhdDuration;
                }
            }
            if (hasVideo) {
                mime = "video/mp4";
            } else if (hasAudio) {
                mime = "audio/mp4";
            }
            // A file with neither video nor sound returns false, so read can still try it as a
            // HEIF or AVIF picture.
            return hasVideo || hasAudio;
        }

        private void readTrak(RandomAccessFile raf, long start, long end) throws IOException {
            int tkhdWidth = 0;
            int tkhdHeight = 0;
            int tkhdRotation = 0;
            String handler = null;
            long trackDuration = -1;
            long sampleCount = 0;
            // -1 means no stss box was seen, so every sample counts as a key frame.
            long syncCount = -1;
            int entryWidth = 0;
            int entryHeight = 0;
            int entryChannels = 0;
            int entryRate = 0;
            long totalSampleSize = 0;
            // Walks trak, mdia, minf and stbl; other boxes are skipped.
            final List<long[]> stack = new ArrayList<>();
            stack.add(new long[]{start, end});
            // Containers are pushed and walked after the current level; the order does not matter,
            // because each local is set by one box type.
            while (!stack.isEmpty()) {
                final long[] range = stack.remove(stack.size() - 1);
                long pos = range[0];
                while (pos + 8 <= range[1]) {
                    final long[] b = readBoxHeader(raf, pos, range[1]);
                    if (b == null) {
                        break;
                    }
                    final String type = typeOf(b);
                    switch (type) {
                        case "mdia":
                        case "minf":
                        case "stbl":
                            stack.add(new long[]{b[1], b[2]});
                            break;
                        case "tkhd": {
                            // Reads up to 96 bytes; version 1 has 64-bit times, which moves the
                            // matrix and size 12 bytes later than in version 0.
                            final byte[] data = readBytes(raf, b[1], (int) Math.min(96, b[2] - b[1]));
                            final int version = data[0];
                            final int matrixAt = version == 1 ? 52 : 40;
                            final int sizeAt = version == 1 ? 88 : 76;
                            if (data.length >= sizeAt + 8) {
                                // Width and height are 16.16 fixed point, and the shift keeps the
                                // integer part; 0x07800000 gives 1920.
                                tkhdWidth = (int) (be32(data, sizeAt) >>> 16);
                                tkhdHeight = (int) (be32(data, sizeAt + 4) >>> 16);
                                // The first two matrix entries are enough to tell the right-angle
                                // rotations apart.
                                final int a = (int) be32(data, matrixAt);
                                final int bb = (int) be32(data, matrixAt + 4);
                                tkhdRotation = rotationOf(a, bb);
                            }
                        }
                        break;
                        case "mdhd":
                            trackDuration = readMediaHeaderDuration(raf, b[1]);
                            break;
                        case "hdlr": {
                            // The handler type follows version/flags (4 bytes) and pre_defined (4
                            // bytes); vide marks video and soun marks sound.
                            final byte[] data = readBytes(raf, b[1], 12);
                            handler = new String(data, 8, 4, StandardCharsets.ISO_8859_1);
                        }
                        break;
                        case "stsd": {
                            final byte[] data = readBytes(raf, b[1], (int) Math.min(64, b[2] - b[1]));
                            // full box (4), entry count (4), entry size (4), format (4), reserved (6),
                            // data reference index (2), then the sample entry fields
                            if (data.length >= 44) {
                                // Both layouts are read from the same bytes: offset 40 is the
                                // width in a visual entry and the 16.16 sample rate in an audio
                                // entry, and the handler decides which pair is used.
                                entryWidth = be16(data, 16 + 24);
                                entryHeight = be16(data, 16 + 26);
                            }
                            if (data.length >= 36) {
                                entryChannels = be16(data, 16 + 16);
                                // For example, 0xAC440000 >>> 16 gives 44100.
                                entryRate = (int) (be32(data, 16 + 24) >>> 16);
                            }
                        }
                        break;
                        case "stts": {
                            final byte[] data = readBytes(raf, b[1], 8);
                            // Entries are (sample count, sample delta) pairs after 8 bytes, and
                            // only the counts are summed.
                            final long entries = be32(data, 4);
                            long pos2 = b[1] + 8;
                            // The loop also stops at the box end, so the entry count cannot make
                            // it read past the box.
                            for (long i = 0; i < entries && pos2 + 8 <= b[2]; i++, pos2 += 8) {
                                sampleCount += be32(readBytes(raf, pos2, 4), 0);
                            }
                        }
                        break;
                        case "stss":
                            // Only the entry count is read, and it equals the number of sync
                            // samples.
                            syncCount = be32(readBytes(raf, b[1], 8), 4);
                            break;
                        case "stsz": {
                            final byte[] data = readBytes(raf, b[1], 12);
                            final long fixed = be32(data, 4);
                            final long count = be32(data, 8);
                            // A non-zero fixed size applies to every sample; otherwise the
                            // per-sample sizes follow the 12-byte header.
                            if (fixed != 0) {
                                totalSampleSize = fixed * count;
                            } else {
                                long pos2 = b[1] + 12;
                                final long last = Math.min(b[2], pos2 + count * 4);
                                // At most 16 MiB of the table is summed, which is 4194304 sizes.
                                final byte[] sizes = readBytes(raf, pos2, (int) Math.min(last - pos2, 16 * 1024 * 1024));
                                for (int i = 0; i + 4 <= sizes.length; i += 4) {
                                    totalSampleSize += be32(sizes, i);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    pos = b[2];
                }
            }
            if ("vide".equals(handler)) {
                hasVideo = true;
                // The tkhd size wins, and the sample entry size is used when tkhd gave 0.
                width = tkhdWidth > 0 ? tkhdWidth : entryWidth;
                height = tkhdHeight > 0 ? tkhdHeight : entryHeight;
                rotation = tkhdRotation;
                if (trackDuration > 0) {
                    duration = Math.max(duration, (int) trackDuration);
                    if (sampleCount > 0) {
                        // For example, 300 samples over 10000 ms give 30 fps.
                        frameRate = sampleCount * 1000f / trackDuration;
                    }
                    // For example, 5000000 bytes over 10000 ms give 5000000 * 8000 / 10000 =
                    // 4000000 bit/s.
                    videoBitRate = (int) (totalSampleSize * 8000 / trackDuration);
                }
                // A later video track overwrites these facts. For example, 10 sync samples out of
                // 300 samples give false.
                allKeyFrames = syncCount < 0 || syncCount >= sampleCount;
            } else if ("soun".equals(handler)) {
                hasAudio = true;
                channels = entryChannels;
                sampleRate = entryRate;
                if (trackDuration > 0) {
                    duration = Math.max(duration, (int) trackDuration);
                    audioBitRate = (int) (totalSampleSize * 8000 / trackDuration);
                }
            }
        }

        /**
         * The description text of udta/meta/ilst/"\u00a9des" (or udta/"desc"), null when none.
         */
        private static String readDescription(RandomAccessFile raf, long start, long end) throws IOException {
            long pos = start;
            while (pos + 8 <= end) {
                final long[] b = readBoxHeader(raf, pos, end);
                if (b == null) {
                    return null;
                }
                final String type = typeOf(b);
                if ("meta".equals(type)) {
                    // meta is a full box: 4 bytes of version and flags come first.
                    final String found = readDescription(raf, b[1] + 4, b[2]);
                    if (found != null) {
                        return found;
                    }
                } else if ("ilst".equals(type)) {
                    final String found = readDescription(raf, b[1], b[2]);
                    if (found != null) {
                        return found;
                    }
                } else if ("\u00a9des".equals(type) || "desc".equals(type)) {
                    // Only the first child is checked, and it has to be a data box.
                    final long[] data = readBoxHeader(raf, b[1], b[2]);
                    if (data != null && "data".equals(typeOf(data))) {
                        // data: type (4) and locale (4), then the text
                        final byte[] text = readBytes(raf, data[1] + 8, (int) Math.min(4096, data[2] - data[1] - 8));
                        return new String(text, StandardCharsets.UTF_8);
                    }
                }
                pos = b[2];
            }
            return null;
        }

        /**
         * Duration of an mvhd or mdhd box in ms.
         */
        private static long readMediaHeaderDuration(RandomAccessFile raf, long at) throws IOException {
            final byte[] data = readBytes(raf, at, 32);
            final long timescale;
            final long length;
            // In version 1, the 64-bit times move the timescale to 20 and a 64-bit length to 24;
            // version 0 has them at 12 and 16.
            if (data[0] == 1) {
                timescale = be32(data, 20);
                length = be32(data, 24) << 32 | be32(data, 28);
            } else {
                timescale = be32(data, 12);
                length = be32(data, 16);
            }
            // An all-ones 32-bit length marks an unknown duration; it gives -1, as does a zero
            // timescale.
            if (timescale <= 0 || length == 0xffffffffL) {
                return -1;
            }
            // For example, length 900000 at timescale 90000 gives 10000 ms.
            return length * 1000 / timescale;
        }

        /**
         * Rotation from the first row of the track matrix (16.16 fixed point).
         */
        private static int rotationOf(int a, int b) {
            // (0, 1.0) is 90 degrees, (-1.0, 0) is 180, and (0, -1.0) is 270; anything else,
            // including scaled or mirrored matrices, counts as 0.
            if (a == 0 && b == 0x10000) {
                return 90;
            }
            if (a == -0x10000 && b == 0) {
                return 180;
            }
            if (a == 0 && b == -0x10000) {
                return 270;
            }
            return 0;
        }

        private static long[] findBox(RandomAccessFile raf, long start, long end, String wanted) throws IOException {
            long pos = start;
            while (pos + 8 <= end) {
                final long[] b = readBoxHeader(raf, pos, end);
                if (b == null) {
                    return null;
                }
                if (wanted.equals(typeOf(b))) {
                    // Returns the content range, from after the header to the box end.
                    return new long[]{b[1], b[2]};
                }
                pos = b[2];
            }
            return null;
        }

        /**
         * {type, content start, box end}; null for a broken header.
         */
        private static long[] readBoxHeader(RandomAccessFile raf, long pos, long end) throws IOException {
            final byte[] h = readBytes(raf, pos, 16);
            if (h.length < 8) {
                return null;
            }
            long size = be32(h, 0);
            long header = 8;
            // A size of 1 means a 64-bit size follows the type, which makes the header 16 bytes
            // long.
            if (size == 1) {
                if (h.length < 16) {
                    return null;
                }
                size = be32(h, 8) << 32 | be32(h, 12);
                header = 16;
            } else if (size == 0) {
                // A size of 0 means the box runs to the end of its parent.
                size = end - pos;
            }
            // A size smaller than its header, or one running more than 8 bytes past the parent
            // end, counts as broken; ends within that slack are clipped to the parent.
            if (size < header || pos + size > end + 8) {
                return null;
            }
            // The type is kept as a 32-bit number, and typeOf turns it into text.
            return new long[]{be32(h, 4), pos + header, Math.min(end, pos + size)};
        }

        private static String typeOf(long[] box) {
            final long t = box[0];
            return new String(new byte[]{(byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t},
                    StandardCharsets.ISO_8859_1);
        }

        private static byte[] readBytes(RandomAccessFile raf, long at, int count) throws IOException {
            // Near the end of the file this returns only the bytes present, or none past the end,
            // so callers check lengths.
            final long available = Math.max(0, raf.length() - at);
            final byte[] data = new byte[(int) Math.min(count, available)];
            raf.seek(at);
            raf.readFully(data);
            return data;
        }

        private static byte[] readAll(File file, int limit) throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                return readBytes(raf, 0, (int) Math.min(limit, raf.length()));
            }
        }

        /**
         * Returned as a long, so unsigned 32-bit values above 2^31 stay positive.
         */
        private static long be32(byte[] d, int i) {
            return (d[i] & 0xffL) << 24 | (d[i + 1] & 0xffL) << 16 | (d[i + 2] & 0xffL) << 8 | (d[i + 3] & 0xffL);
        }

        private static int be16(byte[] d, int i) {
            return (d[i] & 0xff) << 8 | (d[i + 1] & 0xff);
        }

        /**
         * Little-endian, as WAV uses; returned as a long for the same reason as be32.
         */
        private static long le32(byte[] d, int i) {
            return (d[i] & 0xffL) | (d[i + 1] & 0xffL) << 8 | (d[i + 2] & 0xffL) << 16 | (d[i + 3] & 0xffL) << 24;
        }

        private static int le16(byte[] d, int i) {
            return (d[i] & 0xff) | (d[i + 1] & 0xff) << 8;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s %dms %dx%d rot%d video=%b audio=%b", mime, duration, width,
                    height, rotation, hasVideo, hasAudio);
        }
    }
}
