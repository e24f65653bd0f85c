/*
 * Decodes standard base64 with Guava's BaseEncoding and reads the bytes as UTF-8. These are the
 * two steps that turn the inline MPD back into text.
 */
package com.ralronia.aegis.core.util;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;

/**
 * The inline MPD of the metadata is base64 of its UTF-8 text.
 */
public final class StringTransform {

    public static byte[] decode(String base64) {
        return BaseEncoding.base64().decode(base64);
    }

    public static String toText(byte[] utf8) {
        return new String(utf8, StandardCharsets.UTF_8);
    }
}
