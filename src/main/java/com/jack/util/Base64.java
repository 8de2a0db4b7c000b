package com.jack.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
    // Base64 of the UTF-8 bytes of s; one line, or MIME lines when breakLines is true
    public static String encodeString(String s, boolean breakLines) {
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        if (breakLines)
            return java.util.Base64.getMimeEncoder().encodeToString(data);
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String decodeToString(String s) {
        return new String(java.util.Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
