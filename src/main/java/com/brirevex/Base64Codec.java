package com.brirevex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 with UTF-8 for text on both sides. */
public class Base64Codec {

    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String decode(String base64) {
        return new String(decodeBytes(base64), StandardCharsets.UTF_8);
    }

    /** Line breaks in the encoded text (as XML may carry it) are skipped. */
    public static byte[] decodeBytes(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }
}
