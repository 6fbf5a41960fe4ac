/*
 * Feeds packed and plain codes to NativeErrorInfo.fromCode and checks the app result, the text and
 * the native line it derives.
 */
package com.alvaza.recorder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the camera recorder maps the encoder's results: packed native errors -(line << 16 | errno)
 * through the table, anything else passed on (0 becomes -1).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeErrorInfoTest {

    /**
     * Packs the line into the high 16 bits and negates, e.g. packed(12, 401) = -((12 << 16) | 401)
     * = -(786432 + 401) = -786833.
     */
    private static int packed(int line, int errno) {
        return -((line << 16) | errno);
    }

    @Test
    public void packedAuthFailureIsMinus401() {
        NativeErrorInfo info = NativeErrorInfo.fromCode(packed(12, 401));
        assertEquals(-401, info.appResult);
        assertEquals("auth failed", info.errorInfo);
    }

    @Test
    public void unknownPackedErrorKeepsItsNumberAndLine() {
        NativeErrorInfo info = NativeErrorInfo.fromCode(packed(7, 99));
        assertEquals(-99, info.appResult);
        assertEquals(7, info.nativeErrorLine);
    }

    @Test
    public void plainCodesPassAndZeroBecomesMinusOne() {
        assertEquals(-1, NativeErrorInfo.fromCode(0).appResult);
        assertEquals(-5, NativeErrorInfo.fromCode(-5).appResult);
    }
}
