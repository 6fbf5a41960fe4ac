/*
 * Maps raw native error numbers to app result codes and messages. fromCode accepts two kinds of
 * value. One is a packed value whose negation holds a source line in the high bits and a native
 * error number in the low 16 bits; that number is looked up in ERROR_TABLE. The other is a plain
 * code, passed through as is. Instances are immutable records of the native number, app result,
 * message and line.
 */
package com.alvaza.recorder;

import com.alvaza.utils.Log;

class NativeErrorInfo {
	
	public final static int  OPEN_VIDEOENCODER_FAILED = -11;			//OPEN_VIDEOENCODER_FAILED
	public final static int  OPEN_AUDIOENCODER_FAILED = -12;			//OPEN_AUDIOENCODER_FAILED
	public final static int  OPEN_VIDEODECODER_FAILED = -13;			//OPEN_VIDEODECODER_FAILED
	public final static int  OPEN_AUDIODECODER_FAILED = -14;			//OPEN_AUDIODECODER_FAILED
	public final static int  VIDEO_ENCODE_FAILED = -15;					//VIDEO_ENCODE_FAILED
	public final static int  AUDIO_ENCODE_FAILED = -16;					//AUDIO_ENCODE_FAILED
	public final static int  VIDEO_DECODE_FAILED = -17;					//VIDEO_DECODE_FAILED
	public final static int  AUDIO_DECODE_FAILED = -18;					//AUDIO_DECODE_FAILED
	public final static int  INVALID_PARAMETER = -19;					//INVALID_PARAMETER

    private static final int ERROR_IMAGEREADER_INVALID_FORMAT = -201;//surface invalid format
    private static final int AV_ERROR_IMAGEREADER_INVALID_FORMAT = 10056;//native error number
    public final static int ERROR_AUTH_FAILED = -401;//auth failed
	
    /**
     * Each entry pairs a native number, given first, with the app result returned for it.
     */
    private final static NativeErrorInfo[] ERROR_TABLE = {
                
        new NativeErrorInfo(4, OPEN_VIDEOENCODER_FAILED, 				"Open video encoder failed"),
        new NativeErrorInfo(5, OPEN_AUDIOENCODER_FAILED,				"Open audio encoder failed"),
        
        new NativeErrorInfo(6, OPEN_VIDEODECODER_FAILED,				"Open video decoder failed"),
        new NativeErrorInfo(7, OPEN_AUDIODECODER_FAILED, 				"Open audio decoder failed"),
        new NativeErrorInfo(8, VIDEO_ENCODE_FAILED,						"Video encode failed！"),
        new NativeErrorInfo(9, AUDIO_ENCODE_FAILED,						"Audio encode failed"),
        new NativeErrorInfo(10,VIDEO_DECODE_FAILED,						"Video decode failed！"),
        new NativeErrorInfo(11,AUDIO_DECODE_FAILED,						"Audio decode failed"),
        new NativeErrorInfo(14,INVALID_PARAMETER,						"Invalid parameter"),

        new NativeErrorInfo(AV_ERROR_IMAGEREADER_INVALID_FORMAT, //ImageReader invalid surface format
                ERROR_IMAGEREADER_INVALID_FORMAT, "ImageReader invalid surface format"),
        new NativeErrorInfo(401, ERROR_AUTH_FAILED, "auth failed"),
    };

    public static NativeErrorInfo fromCode(int errorNo) {

        if (errorNo < -65535) {
            int nErrorLine = (-errorNo)>>16;              //error line
            int nNativeErrorNo = (-errorNo)&0xffff;       //error value
            for(int i =0; i<ERROR_TABLE.length;i++)
            {
                if(ERROR_TABLE[i].nativeErrorNo == nNativeErrorNo)
                {
                    Log.e("Recorder", String.format(
                            "errorLine:%d,errorNo:%d,appResult:%d",
                            nErrorLine, ERROR_TABLE[i].nativeErrorNo,
                            ERROR_TABLE[i].appResult));
                    return ERROR_TABLE[i];
                }
            }
            // A packed number missing from the table keeps its line and uses the negated native
            // number as both codes, with an empty message.
            return new NativeErrorInfo(-nNativeErrorNo, -nNativeErrorNo, "", nErrorLine);
        }
        // A plain zero is reported as -1; other plain codes keep their value and carry no message.
        if (errorNo == 0) {
            errorNo = -1;
        }
        return new NativeErrorInfo(errorNo, errorNo, null);
    }

	
	public final int appResult;
	public final int nativeErrorNo;
	public final String errorInfo;
	/**
	 * Source line decoded from a packed code; 0 when none was given.
	 */
	public final int nativeErrorLine;
	public NativeErrorInfo(int nativeErrorNo, int appResult,
                           String errorInfo) {
		// The three-argument form records no line and uses 0.
		this(nativeErrorNo, appResult, errorInfo, 0);
	}
	public NativeErrorInfo(int nativeErrorNo, int appResult,
			String errorInfo,
                           int nativeErrorLine) {
		this.nativeErrorNo = nativeErrorNo;
		this.appResult = appResult;
		this.errorInfo = errorInfo;
		this.nativeErrorLine = nativeErrorLine;
	}
	
	@Override
	public String toString() {
		return "NativeErrorInfo [nAppResult=" + appResult + ", nNativeErrorNo="
				+ nativeErrorNo + ", strErrorInfo=" + errorInfo
				+ ", nNativeErrorLine=" + nativeErrorLine + "]";
	}
}
