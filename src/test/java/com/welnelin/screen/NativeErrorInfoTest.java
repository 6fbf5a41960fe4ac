package com.welnelin.screen;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/**
 * How the recorder maps the native encoder's error numbers to the app's result codes: codes below
 * -65535 carry a type in the high 16 bits and the native number in the low 16 bits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecorder.class})
public class NativeErrorInfoTest {
    private Recorder recorder;
    private Method getNativeErrorInfo;

    @Before
    public void setUp() throws Exception {
        recorder = new Recorder(RuntimeEnvironment.getApplication(), 0, new Handler(Looper.getMainLooper()));
        getNativeErrorInfo = Recorder.class.getDeclaredMethod("getNativeErrorInfo", int.class);
        getNativeErrorInfo.setAccessible(true);
    }

    private NativeErrorInfo map(int code) throws Exception {
        return (NativeErrorInfo) getNativeErrorInfo.invoke(recorder, code);
    }

    private static int nativeCode(int type, int number) {
        return -((type << 16) | number);
    }

    @Test
    public void aKnownNumberMapsToItsResult() throws Exception {
        assertEquals(-11, map(nativeCode(3, 4)).appResult);
        assertEquals("打开视频编码器失败！", map(nativeCode(3, 4)).errorInfo);
    }

    @Test
    public void unknownNumberKeepsItsNumberAndType() throws Exception {
        NativeErrorInfo info = map(nativeCode(2, 99));
        assertEquals(-99, info.appResult);
        assertEquals(-99, info.nativeErrorNo);
        assertEquals("", info.errorInfo);
        assertEquals(2, info.errorLine);
    }

    @Test
    public void codesFromMinus65535UpAreNotSplit() throws Exception {
        // Number 0 has no entry, so the result is 0, which the callers turn into a failure of
        // their own.
        assertEquals(0, map(-5).appResult);
        assertEquals(0, map(-65535).appResult);
        assertEquals(0, map(1).appResult);
    }
}
