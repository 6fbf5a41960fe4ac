/*
 * Describes one filter for the engine's visuals and carries it between Android components as a
 * Parcelable. Setters change fields in place and return this, so calls can be chained. build()
 * turns the set fields into a VisualM.FilterParams, and each subclass adds its own keys after the
 * base ones. Writing puts a kind tag first, then the base fields, then any subclass fields; the
 * top-level CREATOR reads the tag and picks the matching constructor, which reads in the same
 * order. copy() creates a fresh object and lets copyBase, plus copyValue in two subclasses, take
 * over the values.
 */
package com.alvaza.models;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.VisualM;

import java.util.Arrays;

/**
 * 滤镜配置: a built-in filter id with its parameters, or a lookup (LUT) image filter.
 * build() turns it into the parameters the engine's visuals take.
 */
public class VisualFilterConfig implements Parcelable {
    /**
     * 背景暗化
     */
    public static final int FILTER_ID_DARK = 65547;
    /**
     * 高斯模糊
     */
    public static final int FILTER_ID_GAUSSIAN_BLUR = 65548;
    /**
     * 查找表(LUT)滤镜, the lookup image is the filter file
     */
    public static final int FILTER_ID_LOOKUP = 65555;
    /**
     * 美颜
     */
    public static final int FILTER_ID_BEAUTIFY = 65556;
    /**
     * 大眼瘦脸
     */
    public static final int FILTER_ID_FACE_ADJUSTMENT = 65557;
    /**
     * 抠色
     */
    public static final int FILTER_ID_CHROMA_KEY = 65560;

    /**
     * Written first, so that a list of configs read back through {@link #CREATOR} keeps the
     * subclass of each entry.
     */
    private static final int KIND_BASE = 0;
    /**
     * Tags for the three subclasses: each subclass's getKind returns its own, and CREATOR switches
     * on them, so a new subclass needs a tag, a getKind override and a case in that switch.
     */
    private static final int KIND_CHROMA_KEY = 1;
    private static final int KIND_FACE_ADJUSTMENT = 2;
    private static final int KIND_SKIN_BEAUTY = 3;

    /**
     * Reads the kind tag before anything else because writeToParcel writes it first; the chosen
     * constructor then reads the remaining fields from the current parcel position.
     */
    public static final Creator<VisualFilterConfig> CREATOR = new Creator<VisualFilterConfig>() {
        @Override
        public VisualFilterConfig createFromParcel(Parcel in) {
            final int kind = in.readInt();
            switch (kind) {
                case KIND_CHROMA_KEY:
                    return new ChromaKey(in);
                case KIND_FACE_ADJUSTMENT:
                    return new FaceAdjustment(in);
                case KIND_SKIN_BEAUTY:
                    return new SkinBeauty(in);
                // Any tag that is not one of the three subclass tags, KIND_BASE included, is read
                // as a plain config.
                default:
                    return new VisualFilterConfig(in);
            }
        }

        @Override
        public VisualFilterConfig[] newArray(int size) {
            return new VisualFilterConfig[size];
        }
    };

    /**
     * Built-in filter id; the String constructor sets it to FILTER_ID_LOOKUP.
     */
    private int mId;
    /**
     * Optional numeric parameters, sent to the engine in order as param0, param1 and so on; null
     * sends none.
     */
    private float[] mParams;
    /**
     * Path of the lookup image; null means no filePath key is sent.
     */
    private String mFilterFilePath;
    /**
     * 滤镜强度 0~1, NaN: the filter's own default
     */
    private float mDefaultValue = Float.NaN;
    /**
     * 锐化 0~1, NaN: not set
     */
    private float mSharpen = Float.NaN;
    /**
     * 亮度 (0 unchanged), 对比度 and 饱和度 (1 unchanged), 白平衡 (0 unchanged); NaN: not set
     */
    private float mBrightness = Float.NaN;
    private float mContrast = Float.NaN;
    private float mSaturation = Float.NaN;
    private float mWhiteBalance = Float.NaN;
    /**
     * 边缘羽化, NaN: not set (the global feather may then apply)
     */
    private float mFeatherX = Float.NaN;

    /**
     * @param id 内置滤镜id, 0 is no filter
     */
    public VisualFilterConfig(int id) {
        // Leaves the parameters and path null and every float at NaN, so build sends nothing for
        // them.
        mId = id;
    }

    /**
     * @param id     内置滤镜id
     * @param params 滤镜参数
     */
    public VisualFilterConfig(int id, float... params) {
        mId = id;
        // Varargs keep the array as given: a caller passing its own float[] shares it with this
        // config, and a call with no values stores an empty array rather than null.
        mParams = params;
    }

    /**
     * @param filterFilePath 查找表(LUT)图片路径
     */
    public VisualFilterConfig(String filterFilePath) {
        // The path constructor always makes a lookup filter; the id can't be chosen here.
        mId = FILTER_ID_LOOKUP;
        mFilterFilePath = filterFilePath;
    }

    /**
     * Reads the base fields in exactly the order writeToParcel writes them after the kind tag; the
     * tag itself must already have been consumed by the calling CREATOR.
     */
    protected VisualFilterConfig(Parcel in) {
        mId = in.readInt();
        // createFloatArray returns null when a null array was written, so a config without
        // parameters comes back without them.
        mParams = in.createFloatArray();
        mFilterFilePath = in.readString();
        mDefaultValue = in.readFloat();
        mSharpen = in.readFloat();
        // Feather is read between sharpen and brightness to match the write order, not the order
        // the fields are declared in.
        mFeatherX = in.readFloat();
        mBrightness = in.readFloat();
        mContrast = in.readFloat();
        mSaturation = in.readFloat();
        mWhiteBalance = in.readFloat();
    }

    /**
     * Package-private hook that writeToParcel uses for the tag; each subclass overrides it.
     */
    int getKind() {
        return KIND_BASE;
    }

    /**
     * Copies the values of src into this config.
     */
    void copyBase(VisualFilterConfig src) {
        // Every base field is overwritten, the id included, so the id given to the new object's
        // constructor does not survive.
        mId = src.mId;
        // The parameter array is duplicated, so later edits to either config's array don't reach
        // the other; the other fields are numbers or an immutable String.
        mParams = src.mParams != null ? Arrays.copyOf(src.mParams, src.mParams.length) : null;
        mFilterFilePath = src.mFilterFilePath;
        mDefaultValue = src.mDefaultValue;
        mSharpen = src.mSharpen;
        mFeatherX = src.mFeatherX;
        mBrightness = src.mBrightness;
        mContrast = src.mContrast;
        mSaturation = src.mSaturation;
        mWhiteBalance = src.mWhiteBalance;
    }

    /**
     * The engine parameters of this filter. Values not set (NaN, null) are left out, so the
     * engine uses its defaults.
     */
    public VisualM.FilterParams build() {
        // Starts from a new FilterParams and adds only what is set; example: params {0.3, 0.8}
        // with strength 0.5 and nothing else gives param0=0.3, param1=0.8, value=0.5.
        VisualM.FilterParams params = new VisualM.FilterParams();
        if (mParams != null) {
            for (int i = 0; i < mParams.length; i++) {
                params.put("param" + i, mParams[i]);
            }
        }
        if (mFilterFilePath != null) {
            params.put("filePath", mFilterFilePath);
        }
        // NaN is the not-set marker for every float checked below, so passing NaN to one of the
        // setters clears that value again.
        if (!Float.isNaN(mDefaultValue)) {
            params.put("value", mDefaultValue);
        }
        if (!Float.isNaN(mSharpen)) {
            params.put("sharpen", mSharpen);
        }
        if (!Float.isNaN(mFeatherX)) {
            params.put("feather", mFeatherX);
        }
        if (!Float.isNaN(mBrightness)) {
            params.put("brightness", mBrightness);
        }
        if (!Float.isNaN(mContrast)) {
            params.put("contrast", mContrast);
        }
        if (!Float.isNaN(mSaturation)) {
            params.put("saturation", mSaturation);
        }
        if (!Float.isNaN(mWhiteBalance)) {
            params.put("whiteBalance", mWhiteBalance);
        }
        // Subclasses call this first and then add their own keys to the same object.
        return params;
    }

    public VisualFilterConfig copy() {
        // Builds a plain base config that copyBase then fills; subclasses override copy so the
        // copy keeps their type and their own fields.
        VisualFilterConfig config = new VisualFilterConfig(mId);
        config.copyBase(this);
        return config;
    }

    public int getId() {
        return mId;
    }

    /**
     * NaN until setDefaultValue is called with a number.
     */
    public float getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * 设置滤镜强度
     *
     * @param value 0~1
     */
    public VisualFilterConfig setDefaultValue(float value) {
        // Stored as given; the 0~1 range is not checked here.
        mDefaultValue = value;
        return this;
    }

    public String getFilterFilePath() {
        return mFilterFilePath;
    }

    public VisualFilterConfig setFilterFilePath(String filterFilePath) {
        // Changes only the path, not the id, so a config built with another id keeps that id.
        mFilterFilePath = filterFilePath;
        return this;
    }

    public float getSharpen() {
        return mSharpen;
    }

    public VisualFilterConfig setSharpen(float sharpen) {
        mSharpen = sharpen;
        return this;
    }

    public VisualFilterConfig setBrightness(float brightness) {
        // Brightness, contrast, saturation and white balance have setters but no getters; they are
        // read back only through build, copyBase, the parcel and toString.
        mBrightness = brightness;
        return this;
    }

    public VisualFilterConfig setContrast(float contrast) {
        mContrast = contrast;
        return this;
    }

    public VisualFilterConfig setSaturation(float saturation) {
        mSaturation = saturation;
        return this;
    }

    public VisualFilterConfig setWhiteBalance(float whiteBalance) {
        mWhiteBalance = whiteBalance;
        return this;
    }

    public float getFeatherX() {
        return mFeatherX;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The kind tag goes first so the top-level CREATOR can choose the class before reading
        // anything else; every following write must stay in step with the Parcel constructor.
        dest.writeInt(getKind());
        dest.writeInt(mId);
        // writeFloatArray accepts null and marks it, so createFloatArray returns null on reading.
        dest.writeFloatArray(mParams);
        dest.writeString(mFilterFilePath);
        dest.writeFloat(mDefaultValue);
        dest.writeFloat(mSharpen);
        dest.writeFloat(mFeatherX);
        dest.writeFloat(mBrightness);
        dest.writeFloat(mContrast);
        dest.writeFloat(mSaturation);
        dest.writeFloat(mWhiteBalance);
    }

    @Override
    public String toString() {
        return "VisualFilterConfig{" +
                "id=" + mId +
                ", params=" + Arrays.toString(mParams) +
                ", filterFilePath='" + mFilterFilePath + '\'' +
                ", defaultValue=" + mDefaultValue +
                ", sharpen=" + mSharpen +
                ", featherX=" + mFeatherX +
                ", brightness=" + mBrightness +
                ", contrast=" + mContrast +
                ", saturation=" + mSaturation +
                ", whiteBalance=" + mWhiteBalance +
                '}';
    }

    /**
     * 抠色(色度键): removes the colours near the key colour.
     */
    public static class ChromaKey extends VisualFilterConfig {
        public static final Creator<ChromaKey> CREATOR = new Creator<ChromaKey>() {
            @Override
            public ChromaKey createFromParcel(Parcel in) {
                // the kind written first is always KIND_CHROMA_KEY here
                in.readInt();
                // After the tag the parcel is at the base fields, which the ChromaKey(Parcel)
                // constructor reads through super(in).
                return new ChromaKey(in);
            }

            @Override
            public ChromaKey[] newArray(int size) {
                return new ChromaKey[size];
            }
        };
        /**
         * Set only by the constructor and copied only through it; there is no setter, so another
         * colour needs a new object.
         */
        private int mColor;
        /**
         * 1: keep the matched colours, 2: remove them
         */
        private int mMode = 1;
        /**
         * Both thresholds start at 0.5 and, like color and mode, are always sent by build.
         */
        private float mThresholdUpper = 0.5f;
        private float mThresholdLower = 0.5f;

        /**
         * @param color 抠除的颜色 (ARGB)
         */
        public ChromaKey(int color) {
            // The id is fixed to FILTER_ID_CHROMA_KEY; the base fields keep their defaults, NaN or
            // null.
            super(FILTER_ID_CHROMA_KEY);
            mColor = color;
        }

        ChromaKey(Parcel in) {
            // super(in) reads the base block first, matching writeToParcel, which writes the base
            // fields before the four key fields.
            super(in);
            mColor = in.readInt();
            mMode = in.readInt();
            mThresholdUpper = in.readFloat();
            mThresholdLower = in.readFloat();
        }

        @Override
        int getKind() {
            return KIND_CHROMA_KEY;
        }

        @Override
        public VisualM.FilterParams build() {
            VisualM.FilterParams params = super.build();
            // Unlike the base float fields, the four key values are put without any NaN check.
            params.put("color", mColor);
            params.put("mode", mMode);
            params.put("thresholdUpper", mThresholdUpper);
            params.put("thresholdLower", mThresholdLower);
            return params;
        }

        @Override
        public ChromaKey copy() {
            // The constructor sets the colour and id, copyBase then copies the base fields, and
            // the remaining key fields are copied by hand.
            ChromaKey key = new ChromaKey(mColor);
            key.copyBase(this);
            key.mMode = mMode;
            key.mThresholdUpper = mThresholdUpper;
            key.mThresholdLower = mThresholdLower;
            return key;
        }

        public int getColor() {
            return mColor;
        }

        public int getMode() {
            return mMode;
        }

        public ChromaKey setMode(int mode) {
            // Changes only the mode; both thresholds keep their values.
            mMode = mode;
            return this;
        }

        /**
         * Sets the mode and both thresholds at once.
         */
        public ChromaKey setMode(int mode, float thresholdUpper, float thresholdLower) {
            mMode = mode;
            mThresholdUpper = thresholdUpper;
            mThresholdLower = thresholdLower;
            return this;
        }

        public float getThresholdUpper() {
            return mThresholdUpper;
        }

        public ChromaKey setThresholdUpper(float thresholdUpper) {
            mThresholdUpper = thresholdUpper;
            return this;
        }

        public float getThresholdLower() {
            return mThresholdLower;
        }

        public ChromaKey setThresholdLower(float thresholdLower) {
            mThresholdLower = thresholdLower;
            return this;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The four key fields follow the base block, in the order ChromaKey(Parcel) reads
            // them.
            super.writeToParcel(dest, flags);
            dest.writeInt(mColor);
            dest.writeInt(mMode);
            dest.writeFloat(mThresholdUpper);
            dest.writeFloat(mThresholdLower);
        }
    }

    /**
     * 大眼瘦脸: works on the landmarks of one face.
     */
    public static class FaceAdjustment extends VisualFilterConfig {
        public static final Creator<FaceAdjustment> CREATOR = new Creator<FaceAdjustment>() {
            @Override
            public FaceAdjustment createFromParcel(Parcel in) {
                // Skips the kind tag that the base writeToParcel writes first, so the constructor
                // starts at the base fields.
                in.readInt();
                return new FaceAdjustment(in);
            }

            @Override
            public FaceAdjustment[] newArray(int size) {
                return new FaceAdjustment[size];
            }
        };
        /**
         * 大眼 0~1
         */
        private float mBigEyes;
        /**
         * 瘦脸 0~1
         */
        private float mFaceLift;
        /**
         * Face landmarks, null when not set; build sends them only when present.
         */
        private PointF[] mFacePoints;

        public FaceAdjustment() {
            // Big eyes and face lift start at 0 and no landmarks are set.
            super(FILTER_ID_FACE_ADJUSTMENT);
        }

        FaceAdjustment(Parcel in) {
            super(in);
            mBigEyes = in.readFloat();
            mFaceLift = in.readFloat();
            // createTypedArray returns null for a null array written by writeTypedArray, so
            // missing landmarks stay null.
            mFacePoints = in.createTypedArray(PointF.CREATOR);
        }

        @Override
        int getKind() {
            return KIND_FACE_ADJUSTMENT;
        }

        @Override
        public VisualM.FilterParams build() {
            VisualM.FilterParams params = super.build();
            // bigEyes and faceLift are always sent, as 0 when never set.
            params.put("bigEyes", mBigEyes);
            params.put("faceLift", mFaceLift);
            if (mFacePoints != null) {
                params.put("facePoints", mFacePoints);
            }
            return params;
        }

        @Override
        public FaceAdjustment copy() {
            FaceAdjustment adjustment = new FaceAdjustment();
            adjustment.copyBase(this);
            // copyValue follows copyBase because copyBase handles only base fields; the strengths
            // and landmarks come from copyValue.
            adjustment.copyValue(this);
            return adjustment;
        }

        /**
         * Takes the strengths and landmarks of src, keeping this object.
         */
        public FaceAdjustment copyValue(FaceAdjustment src) {
            mBigEyes = src.mBigEyes;
            mFaceLift = src.mFaceLift;
            // The array is new but its PointF entries are the same objects as in src, so moving a
            // point in one shows in the other.
            mFacePoints = src.mFacePoints != null ? Arrays.copyOf(src.mFacePoints, src.mFacePoints.length) : null;
            return this;
        }

        public FaceAdjustment setBigEyes(float bigEyes) {
            mBigEyes = bigEyes;
            return this;
        }

        public FaceAdjustment setFaceLift(float faceLift) {
            mFaceLift = faceLift;
            return this;
        }

        /**
         * @param facePoints the face's landmarks, in pixels of the frame
         */
        public FaceAdjustment setFacePoints(PointF[] facePoints) {
            // The array is stored as given, not copied.
            mFacePoints = facePoints;
            return this;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(mBigEyes);
            dest.writeFloat(mFaceLift);
            // writeTypedArray writes each PointF through its own Parcelable writer, after the two
            // strengths, as FaceAdjustment(Parcel) reads them.
            dest.writeTypedArray(mFacePoints, flags);
        }
    }

    /**
     * 美颜: smoothing (beauty), whitening and ruddiness.
     */
    public static class SkinBeauty extends VisualFilterConfig {
        public static final Creator<SkinBeauty> CREATOR = new Creator<SkinBeauty>() {
            @Override
            public SkinBeauty createFromParcel(Parcel in) {
                // Skips the kind tag, as the other subclass CREATORs do.
                in.readInt();
                return new SkinBeauty(in);
            }

            @Override
            public SkinBeauty[] newArray(int size) {
                return new SkinBeauty[size];
            }
        };
        /**
         * 磨皮 0~1
         */
        private float mBeauty;
        /**
         * 美白 0~1
         */
        private float mWhitening;
        /**
         * 红润 0~1
         */
        private float mRuddy;

        public SkinBeauty() {
            // All three strengths start at 0.
            super(FILTER_ID_BEAUTIFY);
        }

        SkinBeauty(Parcel in) {
            // The strengths follow the base block in the order writeToParcel writes them.
            super(in);
            mBeauty = in.readFloat();
            mWhitening = in.readFloat();
            mRuddy = in.readFloat();
        }

        @Override
        int getKind() {
            return KIND_SKIN_BEAUTY;
        }

        @Override
        public VisualM.FilterParams build() {
            VisualM.FilterParams params = super.build();
            // The three strengths are always sent, even when left at 0.
            params.put("beauty", mBeauty);
            params.put("whitening", mWhitening);
            params.put("ruddy", mRuddy);
            return params;
        }

        @Override
        public SkinBeauty copy() {
            SkinBeauty beauty = new SkinBeauty();
            // copyBase handles the base fields and copyValue the three strengths.
            beauty.copyBase(this);
            beauty.copyValue(this);
            return beauty;
        }

        /**
         * Takes the three strengths of src, keeping this object.
         */
        public SkinBeauty copyValue(SkinBeauty src) {
            // Only the strengths are taken; the id, lookup path and other base fields of this
            // object stay as they are.
            mBeauty = src.mBeauty;
            mWhitening = src.mWhitening;
            mRuddy = src.mRuddy;
            return this;
        }

        public SkinBeauty setBeauty(float beauty) {
            mBeauty = beauty;
            return this;
        }

        public SkinBeauty setWhitening(float whitening) {
            mWhitening = whitening;
            return this;
        }

        public SkinBeauty setRuddy(float ruddy) {
            mRuddy = ruddy;
            return this;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Base block first, then beauty, whitening and ruddy, as SkinBeauty(Parcel) reads
            // them.
            super.writeToParcel(dest, flags);
            dest.writeFloat(mBeauty);
            dest.writeFloat(mWhitening);
            dest.writeFloat(mRuddy);
        }
    }
}
