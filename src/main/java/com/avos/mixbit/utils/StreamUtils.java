package com.avos.mixbit.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static final int DefaultBlockAllocationSize = 81920; // 80k

    public static void writeStreamToStream(InputStream srcStream, OutputStream destStream) throws IOException {
        writeStreamToStream(srcStream, destStream, DefaultBlockAllocationSize);
    }

    /**
     * Copies until read returns end of stream. Neither stream is closed, so the caller still owns
     * both.
     */
    public static void writeStreamToStream(InputStream srcStream, OutputStream destStream, int blockSize) throws IOException {
        byte[] byteBuff = new byte[blockSize];

        while (true) {
            int count = srcStream.read(byteBuff, 0, byteBuff.length);
            if (count <= 0)
                break;
            destStream.write(byteBuff, 0, count);
        }
        destStream.flush();
    }

    /**
     * Copies at most numBytes. An int argument selects the blockSize overload instead, so pass a
     * long.
     */
    public static void writeStreamToStream(InputStream srcStream, OutputStream destStream, long numBytes) throws IOException {
        byte[] byteBuff = new byte[DefaultBlockAllocationSize];

        long numBytesWritten = 0;
        while (true) {
            // Reads no more than is left to copy, so no source byte past numBytes is consumed and,
            // once numBytes are copied, the zero-length read ends the loop without waiting. For
            // example, with numBytes 100000, 81920 bytes are read first, then 18080.
            int count = srcStream.read(byteBuff, 0, (int) Math.min(byteBuff.length, numBytes - numBytesWritten));
            if (count <= 0)
                break;

            // Final partial write; not reached while each read asks for at most what is left.
            if (count + numBytesWritten > numBytes) {
                destStream.write(byteBuff, 0, (int)(numBytes - numBytesWritten));
                break;
            }

            destStream.write(byteBuff, 0, count);
            numBytesWritten += count;
        }
        destStream.flush();
    }
}
