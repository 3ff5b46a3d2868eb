package com.chat.base.net;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The error text of the last failed upload of each object path.
 */
public final class UploadErrorCapture {
    private static final ConcurrentHashMap<String, String> ERRORS = new ConcurrentHashMap<>();

    public static void record(String path, String error) {
        if (path != null && error != null) ERRORS.put(path, error);
    }

    public static String getError(String path) {
        return path == null ? null : ERRORS.get(path);
    }

    private UploadErrorCapture() {
    }
}
