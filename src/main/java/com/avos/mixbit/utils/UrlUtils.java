/*
 * Percent-encodes and decodes strings as UTF-8 form data; encode also escapes dots, so "a b.c"
 * becomes "a+b%2Ec". UTF-8 is always supported, so neither catch runs.
 */
package com.avos.mixbit.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlUtils {

    public static String encode(String s) {
        String result = null;
        try {
            result = URLEncoder.encode(s, "UTF-8")
            .replace(".", "%2E");  // URLEncoder leaves . unencoded
        } catch (UnsupportedEncodingException e) {}
        return result;
    }

    public static String decode(String s) {
        String result = null;
        try {
            result = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        return result;
    }
}
