// Robolectric shadow standing in for Android's screen mirroring into an ImageReader (the system
// compositor that fills a mirroring virtual display, which Robolectric does not have). The reader
// holds the latest frame in its own size, one RGBA plane; nothing of the screen is composed, so
// the pixels are blank. Robolectric's own reader shadow keeps the surface.
package com.sr.core;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

@Implements(ImageReader.class)
public class ShadowMirroredImageReader extends ShadowImageReader {
    @RealObject
    private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        final int width = reader.getWidth();
        final int height = reader.getHeight();
        final ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        final Image.Plane plane = new Image.Plane() {
            @Override
            public int getRowStride() {
                return width * 4;
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                return pixels;
            }
        };
        return new Image() {
            @Override
            public int getFormat() {
                return reader.getImageFormat();
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return new Plane[]{plane};
            }

            @Override
            public void close() {
            }
        };
    }
}
