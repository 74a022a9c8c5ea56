/*
 * Declares native trim and create operations on four paths that return ints; the ffmpegcall
 * library loads when the class initializes.
 */
package com.avos.mixbit.utils;

public class VideoEngine {
    public static void main(String[] args) {
    }

    public native int trim(String workPath, String inputPath, String picturePath, String outputPath);
    public native int create(String workPath, String inputPath, String picturePath, String outputPath);

    static {
        System.loadLibrary("ffmpegcall");
    }
}
