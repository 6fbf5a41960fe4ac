/*
 * Reads a whole file into a byte array and throws FileNotFoundException when the path does not
 * exist. BaiduAiUtil uses it to upload raw image files without decoding them.
 */
package com.dalrivio.lite.ae;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 读取文件的字节数据 工具类
 */
public class FileBytesReader {

    /**
     * 读取文件的字节数据
     */
    public static byte[] readFileBytes(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        // The output buffer is pre-sized to the file length, so it usually never needs to grow.
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream((int) file.length());
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 only at end of stream; each chunk of up to 1024 bytes is appended as
            // it arrives.
            while (-1 != (len = in.read(buf, 0, buf.length))) {
                swapStream.write(buf, 0, len);
            }
            return swapStream.toByteArray();
        } finally {
            // A failure to close the input is logged instead of thrown, so it cannot replace the
            // returned bytes or an earlier exception.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            swapStream.close();
        }
    }
}
