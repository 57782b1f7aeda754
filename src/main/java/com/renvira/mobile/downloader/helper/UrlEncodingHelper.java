package com.renvira.mobile.downloader.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncodingHelper {

    /**
     * URL-encodes s with the given charset, or ISO-8859-1 if none is given.
     */
    public static String encode(String s, String charset) {
        try {
            return URLEncoder.encode(s, charset == null ? "ISO-8859-1" : charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked exception, so callers need no try
            // block.
            throw new IllegalArgumentException(e);
        }
    }
}
